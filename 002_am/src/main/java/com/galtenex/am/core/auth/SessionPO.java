/*
 * Persists authenticated sessions and applies the domain's concurrent-session policy at login,
 * refresh, validity check and invalidation. The static Auth_On* dispatchers near the end send each
 * event to UserAuthStateStore while its ON flag is set, and otherwise to Legacy.
 * UserAuthStateStore keeps one UserAuthState per user, with the session fields packed into a JSON
 * attribute string. Legacy stores SessionPO rows through the query and update services. Registered
 * ISessionInterceptor hooks are also notified of each event, and can reject authentication,
 * verification and refresh by throwing. SessionPO itself is a flat record whose identity is its
 * iid plus its server number.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.QueryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Starts out read-only, since isEditable and isNew both return false. Legacy code gets a copy to
 * change through the update service's edit and then saves that copy.
 */
public class SessionPO implements IReadOnly, IEditable {
	private static final long serialVersionUID = 1L;

	// not versioned
	public long getVersion() {
		return -1;
	}

	/**
	 * Legacy code sets this on the edited copy right before save, for expired, killed or
	 * invalidated rows.
	 */
	private boolean deleting;

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	public boolean isDeleting() {
		return deleting;
	}

	// it is initially "readonly"
	public boolean isEditable() {
		return false;
	}

	public boolean isNew() {
		return false;
	}

	/**
	 * Reads the policy from the domain on every call, so a policy change applies from the next
	 * login on.
	 */
	static EnumConstant.ConcurrentSessionPolicy getConcurrentLoginPolicy() {
		return J2seServerContext.getInstance().getDomain().getConcurrentSessionPolicy();
	}

	/**
	 * Fills this record from a live session and returns this same object. The segment and
	 * impersonator ids need extra lookups, so either can stay null when the lookup finds nothing.
	 */
	SessionPO setFrom(Session s) {
		SessionPO po = this;
		po.setServerIdInt(s.getServerIdInteger());
		po.setIid(s.getIId());
		po.setSessionToken(s.regenerateSessionToken());
		po.setRemoteAddr(s.getLoginLocation());
		po.setCreatedTime(s.getCreatedTime());
		// Converts the lifetime from seconds to milliseconds. A session created at 10:00:00 with a
		// 3600-second lifetime gets an expiry of 11:00:00, which is 3,600,000 ms later.
		po.setExpiryTime(new Date(s.getCreatedTime().getTime() + 1000 * s.getLifeTimeSecs()));
		po.setLastAccessedTime(s.getLastAccessTime());

		po.setUserUUID(s.getUserUUID());
		po.setUserId(s.getUserId());
		// The user store id is derived from the user UUID itself, not looked up.
		po.setUserStoreId(UUIDUtil.getUserStoreId(s.getUserUUID()));

		// The segment id is set only when the user has a parent UUID and a segment with that UUID
		// is found.
		if (s.getUser().getParentUUID() != null) {
			IServerContext cx = J2seServerContext.getInstance();
			ISegment seg = SegmentRepository.newInstance(cx).findSegmentByUUID(cx.getServerSession(),
					s.getUser().getParentUUID(), false);
			if (seg != null)
				po.setSegmentId(seg.getId());
		}

		po.setRealmId(s.getRealmId());
		// The impersonator UUID is copied whenever present, but its id is filled in only if
		// QueryUtil returns an object for it.
		if (s.getImpersonatorUUID() != null) {
			po.setImpersonatorUUID(s.getImpersonatorUUID());
			IBaseObject user = QueryUtil.getObject(s.getImpersonatorUUID(), false);
			if (user != null)
				po.setImpersonatorId(user.getId());
		}

		return po;
	}

	/**
	 * Builds the transfer object, passing the iid as the session token argument. The server's
	 * string id comes from the server cache, looked up by serverIdInt, and stays null if that
	 * server is not cached.
	 */
	public SessionTO toSessionTO() {
		String stoken = getIid();
		String svrId = null;
		IServer svr = ServerRepository.getInstance().getCompleteServerByIdIntegerFromCache(
				getServerIdInt());
		if (svr != null)
			svrId = svr.getId();
		SessionTO to = new SessionTO(stoken, /* isSuccess */true, svrId, getUserUUID(),
				getRemoteAddr());
		to.setLastAccessTime(getLastAccessedTime());
		to.setLoginLocation(getRemoteAddr());
		to.setRealmId(getRealmId());
		to.setLoginTime(getCreatedTime());
		to.setUserId(getUserId());
		to.setIId(getIid());
		to.setImpersonatorUUID(getImpersonatorUUID());
		return to;
	}

	/**
	 * Looks up state by the triple of user UUID, type "SES" and a fixed auth UUID. Each lookup
	 * therefore returns at most one record per user, however many sessions that user has.
	 */
	static class UserAuthStateStore {
		/**
		 * Every dispatcher below tests this flag. Because it is static and non-final, changing it
		 * switches all later calls between this store and Legacy.
		 */
		static boolean ON = true;

		/**
		 * Maps the record onto a UserAuthState. The server number goes into successCount, and
		 * creation and expiry go into the start and end dates. Status is "A", the only status that
		 * isValid and list accept. The remaining string fields go into a JSON string under short
		 * keys, which toSessionPO reads back.
		 */
		static void toUserAuthState(SessionPO s, UserAuthState u) {
			u.setUserUUID(s.getUserUUID());
			u.setType("SES");
			u.setAuthUUID("CR#0803");
			u.setStatus("A");
			u.setSuccessCount(s.getServerIdInt());
			u.setStartDate(s.getCreatedTime());
			u.setEndDate(s.getExpiryTime());

			JSONObject jo = new JSONObject();
			JSONUtil.put(jo, "iid", s.getIid());
			JSONUtil.put(jo, "r", s.getRealmId());
			JSONUtil.put(jo, "ip", s.getRemoteAddr());
			JSONUtil.put(jo, "u1", s.getUserId());
			JSONUtil.put(jo, "u2", s.getUserStoreId());
			JSONUtil.put(jo, "u3", s.getSegmentId());
			JSONUtil.put(jo, "Iu0", s.getImpersonatorUUID());
			JSONUtil.put(jo, "Iu1", s.getImpersonatorId());
			u.setOtherAttrs(jo.toString());
		}

		/**
		 * Returns true only when the current time is strictly before expiry and the status is "A".
		 * A record expiring this exact millisecond counts as expired, and the status "X" written
		 * on invalidation also fails.
		 */
		static boolean isValid(SessionPO po, UserAuthState u) {
			boolean expired = !new Date().before(po.getExpiryTime());
			String status = u.getStatus();
			if (!expired && "A".equals(status))
				return true;
			return false;
		}

		/**
		 * Reverses toUserAuthState. optString returns an empty string for a missing key, so absent
		 * fields come back as "" rather than null. If the attribute string does not give a JSON
		 * object, only user UUID, server number and the dates are filled.
		 */
		static SessionPO toSessionPO(UserAuthState u) {
			SessionPO s = new SessionPO();
			s.setUserUUID(u.getUserUUID());
			s.setServerIdInt(u.getSuccessCount());
			s.setCreatedTime(u.getStartDate());
			s.setExpiryTime(u.getEndDate());
			s.setLastAccessedTime(u.getLastLoginDate());

			JSONObject jo = JSONUtil.toJSONObject(u.getOtherAttrs());
			if (jo != null) {
				s.setRealmId(jo.optString("r"));
				s.setRemoteAddr(jo.optString("ip"));
				s.setIid(jo.optString("iid"));
				s.setUserId(jo.optString("u1"));
				s.setUserStoreId(jo.optString("u2"));
				s.setSegmentId(jo.optString("u3"));
				s.setImpersonatorUUID(jo.optString("Iu0"));
				s.setImpersonatorId(jo.optString("Iu1"));
			}

			return s;
		}

		/**
		 * Uses the same user UUID, type and auth UUID triple as invalidateSession and list.
		 */
		static UserAuthState getUserAuthState(UserAuthStateRepository repo, Session s) {
			return repo.findUserAuthState(s.getUserUUID(), "SES", "CR#0803");
		}

		/**
		 * Returns the iid that setLinkedIId stored on this session. It returns null if none was
		 * stored, if no expiry is stored, or if that expiry has passed. When out_hash is given and
		 * an expiry exists, out_hash[0] receives the checksum recomputed from that expiry.
		 */
		private static String getLinkedIId(Session s, String[] out_hash) {
			String iid = (String) s.getAttribute("SessionPO.iid");

			if (iid != null) {
				String exp = (String) s.getAttribute("SessionPO.end");
				if (exp == null) {
					iid = null;
				} else {
					long t = Long.parseLong(exp);
					if (t < System.currentTimeMillis())
						iid = null;
					if (out_hash != null)
						out_hash[0] = hashLinkedIId(s, t);
				}
			}
			return iid;
		}

		/**
		 * Stores the iid on the session with an expiry of now plus the domain idle timeout, and
		 * returns the checksum over that expiry. A 600-second timeout gives an expiry of now +
		 * 600,000 ms. Passing null clears the iid but leaves any earlier expiry attribute in
		 * place.
		 */
		private static String setLinkedIId(Session s, String iid) {
			s.setAttribute("SessionPO.iid", iid);
			if (iid != null) {
				long lifetime = J2seServerContext.getInstance().getDomain()
						.getSessionIdleTimeoutInSeconds()
						* 1000;
				// With a zero timeout the expiry would equal now, and getLinkedIId would treat the
				// link as expired almost at once; 300,000 ms is used instead.
				if (lifetime == 0) {
					lifetime = 300 * 1000; // 5 mins
					logger.warn("Session idle timeout not set - set linked IID lifetime to 5 mins");
				}
				long expmillis = System.currentTimeMillis() + lifetime;
				s.setAttribute("SessionPO.end", String.valueOf(expmillis));

				// hash it with domain uuid, session id, serverid & addtime
				return hashLinkedIId(s, expmillis);
			} else
				return null;
		}

		/**
		 * Returns the SHA-1 hex of iid, expiry, domain UUID, server number and creation time,
		 * concatenated without separators. The same inputs always give the same string, which lets
		 * the second login attempt check that the challenge's hashLinkedIId came back unchanged.
		 */
		private static String hashLinkedIId(Session s, long expmillis) {
			StringBuffer b = new StringBuffer();
			b.append(s.getIId());
			b.append(expmillis);
			b.append(J2seServerContext.getInstance().getDomain().getUUID());
			b.append(s.getServerIdInteger());
			b.append(s.getCreatedTime().getTime());
			byte[] h = CryptoUtil.sha1Digest(b.toString());
			return new String(HexBin.encode(h));
		}

		/**
		 * Tests the user's existing state against the concurrent policy, then saves a new state
		 * built from this session and returns it. outExistingSessions needs at least one slot; it
		 * receives the earlier record whenever one exists, valid or not. Disallow throws on a
		 * valid record. KillExistingSessions only logs. OptionToKillExistingSessions runs a
		 * two-step challenge.
		 */
		static SessionPO Auth_OnAuthenticated(Session s, SessionPO[] outExistingSessions)
				throws AuthenticationException {
			IServerContext cx = J2seServerContext.getInstance();
			UserAuthStateRepository repo = new UserAuthStateRepository(cx);

			UserAuthState u = getUserAuthState(repo, s);

			EnumConstant.ConcurrentSessionPolicy concur = getConcurrentLoginPolicy();
			Date now = new Date();
			SessionPO po = null;
			if (u != null) {
				po = toSessionPO(u);

				outExistingSessions[0] = po;
				if (isValid(po, u)) {
					if (concur == EnumConstant.ConcurrentSessionPolicy.Disallow) {
						throw new AuthenticationException.UserAlreadyLogin(
								"Concurrent login not allowed; existing session at "
										+ po.getCreatedTime() + " from " + po.getRemoteAddr());
					} else if (concur == EnumConstant.ConcurrentSessionPolicy.KillExistingSessions) {
						logger.warn("kill concurrent persistent session " + po.getIid() + ", created="
								+ po.getCreatedTime() + ", lastAccessed=" + po.getLastAccessedTime()
								+ ", expire=" + po.getExpiryTime());
					} else if (concur == EnumConstant.ConcurrentSessionPolicy.OptionToKillExistingSessions) {
						String[] out_hash1 = new String[1];
						// Whether a live link is already stored on the session tells the first
						// login attempt apart from the answer to a challenge.
						String existingIId = getLinkedIId(s, out_hash1);
						// First attempt: link the existing iid to this session, place its details
						// and the checksum in the challenge, and throw so the caller can offer to
						// end the other session.
						if (existingIId == null) {
							ChallengeTO c = new ChallengeTO("18891",
									"Option to terminate existing session", null);
							c.setAttribute("iid", po.getIid());
							c.setAttribute("realmId", po.getRealmId());
							c.setAttribute("remoteAddr", po.getRemoteAddr());
							c.setAttribute("loginTime", new BasicType(po.getCreatedTime()));
							out_hash1[0] = setLinkedIId(s, po.getIid());
							c.setAttribute("hashLinkedIId", out_hash1[0]);

							logger.warn("option offered to kill concurrent persistent session " + po.getIid()
									+ ", created=" + po.getCreatedTime() + ", lastAccessed="
									+ po.getLastAccessedTime() + ", expire=" + po.getExpiryTime());

							throw new AuthenticationException.OptionToTerminateExistingSession(c);
						} else {
							// Second attempt: the answered challenge arrives with the password
							// credential. The linked iid must equal both the challenge iid and the
							// persisted iid, and the checksum must match, otherwise login fails.
							ChallengeTO c = s.getCredential().getPassword().getChallenge();
							if (c != null) {
								String iid = c.getAttribute("iid");
								if (!existingIId.equals(iid)) {
									throw new AuthenticationException.OtherReasons(
											"invalid challenge; iid mismatch");
								} else if (!existingIId.equals(po.getIid())) {
									throw new AuthenticationException.OtherReasons(
											"session iid's mismatch");
								} else {
									// getLinkedIId recomputed out_hash1[0] from the expiry stored
									// on the session. It equals the challenge value only if that
									// expiry and the other hashed inputs are unchanged since
									// setLinkedIId.
									if (!out_hash1[0].equals(c.getAttribute("hashLinkedIId"))) {
										throw new AuthenticationException.OtherReasons(
												"linked iid failed checksum");
									}
								}
							} else {
								throw new AuthenticationException.PasswordNotFound(
										"challenge object not found");
							}

							logger.warn("option accepted to kill concurrent persistent session " + po.getIid()
									+ ", created=" + po.getCreatedTime() + ", lastAccessed="
									+ po.getLastAccessedTime() + ", expire=" + po.getExpiryTime());
						}
					}
				}
			}

			// reuse po
			po = new SessionPO();
			// The record looked up above is discarded; the returned record describes the session
			// that is logging in now.
			po.setFrom(s);

			// save into UserAuthState
			UserAuthState u2 = new UserAuthState();
			// Reached on every path that did not throw, including when there was no earlier state
			// or it had expired.
			toUserAuthState(po, u2);
			repo.save(u2);

			return po;
		}

		/**
		 * Marks the user's state "X" and stamps the change time instead of removing it, so later
		 * isValid calls fail. Returns the record as it was stored, or null when the user has no
		 * state.
		 */
		static SessionPO Auth_OnInvalidated(Session s) {
			IServerContext cx = J2seServerContext.getInstance();
			UserAuthStateRepository repo = new UserAuthStateRepository(cx);
			UserAuthState u = getUserAuthState(repo, s);
			SessionPO po = null;
			if (u != null) {
				// update status
				u.setStatus("X");
				u.setLastStatusChangedDate(new Date());
				repo.save(u);

				logger.info("Invalidated persisted session found for iid=" + s.getIId());
				po = toSessionPO(u);
			} else {
				logger.warn("No persisted session found for iid=" + s.getIId());
			}

			return po;
		}

		/**
		 * Works like Auth_OnInvalidated but needs only a user UUID, so a user's session can be
		 * ended without a Session object.
		 */
		static SessionPO invalidateSession(String userUUID) {
			IServerContext cx = J2seServerContext.getInstance();
			UserAuthStateRepository repo = new UserAuthStateRepository(cx);
			UserAuthState u = repo.findUserAuthState(userUUID, "SES", "CR#0803");
			SessionPO po = null;
			if (u != null) {
				// update status
				u.setStatus("X");
				u.setLastStatusChangedDate(new Date());
				repo.save(u);

				logger.info("Invalidated persisted session found for userUUID=" + userUUID);
				po = toSessionPO(u);
			}

			return po;
		}

		/**
		 * Accepts the session only if the user's state exists, passes isValid, and names either
		 * this session's iid or the iid linked during an option-to-kill challenge. Otherwise it
		 * throws SessionInvalid.
		 */
		static SessionPO Auth_OnCheckValidity(Session s) {
			IServerContext cx = J2seServerContext.getInstance();
			UserAuthStateRepository repo = new UserAuthStateRepository(cx);
			UserAuthState u = getUserAuthState(repo, s);
			SessionPO po = null;
			if (u != null) {
				po = toSessionPO(u);
			}
			String linkedIId = getLinkedIId(s, null);
			boolean matched = (po != null && (s.getIId().equals(po.getIid()) || po.getIid().equals(linkedIId)));

			if (u == null || !isValid(po, u) || !matched) {
				throw new SystemException.SecurityException.SessionInvalid(
						"Session may have been invalidated. Persisted session not found for session iid="
								+ s.getIId() + " created under concurrent policy="
								+ s.getConcurrentSessionPolicy());
			}

			return po;
		}

		/**
		 * Only checks and never writes. For a session with no user UUID or an interactive one, a
		 * state must exist and carry this session's iid, else SessionInvalid is thrown. Expiry and
		 * status are not tested here.
		 */
		static void Auth_OnRefreshed(Session s) {
			if (!s.isPersistent())
				return;

			if (s.getUserUUID() == null || s.isInteractive()) {
				IServerContext cx = J2seServerContext.getInstance();
				UserAuthStateRepository repo = new UserAuthStateRepository(cx);
				UserAuthState u = getUserAuthState(repo, s);
				SessionPO po = u == null ? null : toSessionPO(u);
				if (u == null || po == null) {
					throw new SystemException.SecurityException.SessionInvalid(
							"No persistent session matching given session " + s.getIId());
				} else if (po != null && !s.getIId().equals(po.getIid())) {
					throw new SystemException.SecurityException.SessionInvalid("No persistent session matching given session "
							+ s.getIId() + " vs " + po.getIid());
				}

				StopWatch.getInstance().lapse("sesPO refreshed");
			}
		}

		/**
		 * Returns states with status "A" and an end date no earlier than now. userUUID is null
		 * when params is null or lacks the key; how a null user UUID is matched is left to the
		 * repository.
		 */
		public static List<SessionPO> list(Map<String, String> params) {
			IServerContext cx = J2seServerContext.getInstance();

			UserAuthStateRepository repo = new UserAuthStateRepository(cx);
			UserAuthStateRepository.SearchParms sp = new UserAuthStateRepository.SearchParms();
			Date now = new Date();
			sp.status_eq = "A";
			sp.endDate_ge = now; // expiry
			sp.endDate_ge = now; // expiry
			String userUUID = null;
			if (params != null)
				userUUID = params.get("userUUID");

			List<UserAuthState> uu = repo.findUserAuthStates(userUUID, "SES", "CR#0803", sp);

			ArrayList<SessionPO> pos = new ArrayList<SessionPO>();
			for (int i = 0; i < uu.size(); i++) {
				pos.add(toSessionPO(uu.get(i)));
			}

			return pos;
		}
	}

	/**
	 * Interceptors are held in one static list shared by all sessions, and are called in the order
	 * they were added.
	 */
	public static void addInterceptor(ISessionInterceptor si) {
		InterceptorEng.interceptors.add(si);
	}

	public static void removeInterceptor(ISessionInterceptor si) {
		InterceptorEng.interceptors.remove(si);
	}

	/**
	 * Each event loops over an array copy taken under the class lock, so the list it iterates does
	 * not change mid-loop.
	 */
	private static class InterceptorEng {
		private static ArrayList<ISessionInterceptor> interceptors = new ArrayList<ISessionInterceptor>();

		static synchronized ISessionInterceptor[] getInterceptors() {
			return interceptors.toArray(new ISessionInterceptor[interceptors.size()]);
		}

		/**
		 * Decision 2 rejects the session by throwing SessionInvalid. A non-zero code and a
		 * non-null reason are attached to the exception; a zero code or null reason is left off.
		 * Any other decision lets the loop continue.
		 */
		private static void handle(ISessionInterceptor si, ISessionInterceptor.Result rs) {
			if (rs.decision == 2) {
				StringBuilder msg = new StringBuilder();
				if (rs.code != 0) {
					msg.append(rs.code).append(" 0x").append(Integer.toHexString(rs.code)).append(
							' ');
				}
				if (rs.reason != null)
					msg.append(rs.reason);

				SystemException.SecurityException sx = new SystemException.SecurityException.SessionInvalid();
				if (rs.code != 0)
					sx.setExtendedCode(rs.code);
				if (rs.reason != null)
					sx.setExtendedMessage(rs.reason);

				throw sx;
			}
		}

		/**
		 * The first hook that rejects ends the loop, so later hooks are not called.
		 */
		static void onAuthenticated(Session s) {
			ISessionInterceptor[] lst = getInterceptors();
			for (ISessionInterceptor si : lst) {
				ISessionInterceptor.Result rs = si.onAuthenticated(s);
				handle(si, rs);
			}
		}

		static void onRefreshed(Session s) {
			ISessionInterceptor[] lst = getInterceptors();
			for (ISessionInterceptor si : lst) {
				ISessionInterceptor.Result rs = si.onAuthenticated(s);
				handle(si, rs);
			}
		}

		static void onVerify(Session s) {
			ISessionInterceptor[] lst = getInterceptors();
			for (ISessionInterceptor si : lst) {
				ISessionInterceptor.Result rs = si.onVerify(s);
				handle(si, rs);
			}
		}

		/**
		 * Results are ignored here, so no hook can stop an invalidation.
		 */
		static void onInvalidated(Session s) {
			ISessionInterceptor[] lst = getInterceptors();
			for (ISessionInterceptor si : lst) {
				si.onInvalidated(s);
			}
		}
	}

	// Session persistence through SessionPO records, used when UserAuthStateStore is off
	static class Legacy {
		/**
		 * Returns null for non-interactive users. Otherwise it loads all rows for the user and
		 * deletes the expired ones. It then applies the policy to the live ones, and finally
		 * creates and saves a row for this session.
		 */
		static SessionPO Auth_OnAuthenticated(Session s, SessionPO[] outExistingSessions)
				throws AuthenticationException {
			EnumConstant.ConcurrentSessionPolicy concur = getConcurrentLoginPolicy();

			if (!s.getUser().isInteractive())
				return null;

			IServerContext cx = J2seServerContext.getInstance();
			ArrayList<String> parms = new ArrayList<String>();
			parms.add(s.getUserUUID());
			List pos = cx.getQueryService().findByQuery(cx.getServerSession(),
					"from SessionPO where userUUID=?", parms, null);

			if (pos.size() > 0) {
				// kill or disallow
				ArrayList<SessionPO> validSes = new ArrayList<SessionPO>();
				ArrayList<SessionPO> deleteSes = new ArrayList<SessionPO>();
				Date now = new Date();
				for (int i = 0; i < pos.size(); i++) {
					SessionPO s1 = (SessionPO) pos.get(i);
					// A row whose expiry equals now to the millisecond lands in neither list and
					// is only logged.
					if (now.before(s1.getExpiryTime())) {
						validSes.add(s1);
						logger.info("to check concurrent persistent session " + s1.getIid()
								+ ", created=" + s1.getCreatedTime() + ", lastAccessed="
								+ s1.getLastAccessedTime() + ", expire=" + s1.getExpiryTime());
					} else if (now.after(s1.getExpiryTime())) {
						deleteSes.add(s1);
						logger.info("to delete expired persistent session " + s1.getIid()
								+ ", created=" + s1.getCreatedTime() + ", lastAccessed="
								+ s1.getLastAccessedTime() + ", expire=" + s1.getExpiryTime());
					} else {
						logger.warn("unhandled persistent session " + s1.getIid() + ", created="
								+ s1.getCreatedTime() + ", lastAccessed=" + s1.getLastAccessedTime()
								+ ", expire=" + s1.getExpiryTime());
					}
				}

				// remove any expired
				for (SessionPO s1 : deleteSes) {
					// edit returns the copy that is then marked for deletion and saved.
					s1 = (SessionPO) cx.getUpdateService().edit(cx.getServerSession(), s1, null);
					s1.setDeleting(true);
					cx.getUpdateService().save(cx.getServerSession(), s1, null);
				}

				if (validSes.size() > 0) {

					// Disallow reports the first live row through outExistingSessions[0] and
					// throws before any new row is created.
					if (concur == EnumConstant.ConcurrentSessionPolicy.Disallow) {
						SessionPO s1 = validSes.get(0);
						outExistingSessions[0] = s1;
						throw new AuthenticationException.UserAlreadyLogin(
								"Concurrent login not allowed; existing session at "
										+ s.getCreatedTime() + " from " + s.getLoginLocation());
					} else if (concur == EnumConstant.ConcurrentSessionPolicy.KillExistingSessions) {
						// kill existing
						for (int i = 0; i < validSes.size(); i++) {
							SessionPO s1 = validSes.get(i);
							logger.warn("kill concurrent persistent session " + s1.getIid()
									+ ", created=" + s1.getCreatedTime() + ", lastAccessed="
									+ s1.getLastAccessedTime() + ", expire=" + s1.getExpiryTime());
							// After the loop, the slot holds the last row that was killed.
							outExistingSessions[0] = s1;

							s1 = (SessionPO) cx.getUpdateService().edit(cx.getServerSession(), s1,
									null);
							s1.setDeleting(true);
							cx.getUpdateService().save(cx.getServerSession(), s1, null);
						}
					}
				}
			}

			// Under any other policy, the live rows stay stored alongside the new one.
			SessionPO po = (SessionPO) cx.getUpdateService().create(cx.getServerSession(),
					EnumConstant.ObjectClass.SessionPO, null);
			po.setFrom(s);
			logger.debug("Auth_OnAuthenticated " + s.getIId() + " lastacc="
					+ po.getLastAccessedTime() + " idlesecs=" + s.getIdleTimeoutSecs());
			cx.getUpdateService().save(cx.getServerSession(), po, null);

			return po;
		}

		/**
		 * Deletes the row that matches this session's server number and iid. When none is found it
		 * logs and returns null.
		 */
		static SessionPO Auth_OnInvalidated(Session s) {
			IServerContext cx = J2seServerContext.getInstance();
			SessionPO po = Auth_getPersistedSession(s);
			if (po != null) {
				po = (SessionPO) cx.getUpdateService().edit(cx.getServerSession(), po, null);
				po.setDeleting(true);
				cx.getUpdateService().save(cx.getServerSession(), po, null);
			} else {
				logger.warn("No persisted session found for iid=" + s.getIId() + " sessionToken="
						+ s.regenerateSessionToken());
			}

			return po;
		}

		/**
		 * Returns null without any lookup for a session that is not authenticated, not interactive
		 * or not persistent. Otherwise a missing row throws SessionInvalid.
		 */
		static SessionPO Auth_OnCheckValidity(Session s) {
			SessionPO po = null;

			if (!s.isAuthenticated() || !s.getUser().isInteractive() || !s.isPersistent())
				return null;

			po = Auth_getPersistedSession(s);
			if (po == null) {
				throw new SystemException.SecurityException.SessionInvalid(
						"Session may have been invalidated. Persisted session not found for session iid="
								+ s.getIId() + " created under concurrent policy="
								+ s.getConcurrentSessionPolicy());
			}

			return po;
		}

		/**
		 * Unlike the UserAuthStateStore version, this writes: it copies the session's last access
		 * time onto the row and saves it. It throws if the row is gone.
		 */
		static void Auth_OnRefreshed(Session s) {
			if (!s.isPersistent())
				return;

			IServerContext cx = J2seServerContext.getInstance();
			SessionPO po = Auth_getPersistedSession(s);
			if (po == null) {
				throw new SystemException.SecurityException.SessionInvalid("No persistent session matching given session "
						+ s.getIId());
			}

			po = (SessionPO) cx.getUpdateService().edit(cx.getServerSession(), po, null);
			po.setLastAccessedTime(s.getLastAccessTime());
			logger.debug("Auth_OnRefreshed " + s.getIId() + " lastacc="
					+ po.getLastAccessedTime() + " idlesecs=" + s.getIdleTimeoutSecs());
			cx.getUpdateService().save(cx.getServerSession(), po, null);
		}

		/**
		 * Returns every stored row for all users, live or expired, with no filter applied.
		 */
		public static List<SessionPO> list(Map<String, String> params) {
			IServerContext cx = J2seServerContext.getInstance();
			ArrayList<Serializable> parms = new ArrayList<Serializable>();
			List pos = cx.getQueryService().findByQuery(cx.getServerSession(),
					"from SessionPO", parms, null);
			return pos;
		}

		/**
		 * Matches on server number and iid, the same pair that equals and hashCode use. If several
		 * rows match, the first one is returned.
		 */
		static SessionPO Auth_getPersistedSession(Session s) {
			IServerContext cx = J2seServerContext.getInstance();
			ArrayList<Serializable> parms = new ArrayList<Serializable>();
			parms.add(new Integer(s.getServerIdInteger()));
			parms.add(s.getIId());
			List pos = cx.getQueryService().findByQuery(cx.getServerSession(),
					"from SessionPO where serverIdInt=? and iid=?", parms, null);
			if (pos.size() > 0) {
				return (SessionPO) pos.get(0);
			} else
				return null;
		}

		/**
		 * Deletes every row of the user and returns the last one handled, or null if the user had
		 * none.
		 */
		static SessionPO invalidateSession(String userUUID) {
			IServerContext cx = J2seServerContext.getInstance();
			ArrayList<Serializable> parms = new ArrayList<Serializable>();
			parms.add(userUUID);
			List pos = cx.getQueryService().findByQuery(cx.getServerSession(),
					"from SessionPO where userUUID=?", parms, null);
			SessionPO po = null;
			for (int i = 0; i < pos.size(); i++) {
				po = (SessionPO) pos.get(i);
				po = (SessionPO) cx.getUpdateService().edit(cx.getServerSession(), po, null);
				po.setDeleting(true);
				cx.getUpdateService().save(cx.getServerSession(), po, null);
			}
			return po;
		}

	}

	/**
	 * Marks the session persistent only when the domain says so; the other dispatchers test that
	 * mark through s.isPersistent(). In persistent mode, a non-interactive session returns null
	 * before store work or interceptors. In every other case interceptors run after the store
	 * step, so they can still reject a login whose state was already saved.
	 */
	static SessionPO Auth_OnAuthenticated(Session s, SessionPO[] outExistingSessions)
			throws AuthenticationException {
		boolean isPersistent = J2seServerContext.getInstance().getDomain().isSessionPersistent();
		SessionPO po = null;
		if (isPersistent) {
			s.setPersistent(isPersistent);
			if (!s.isInteractive())
				return null;

			if (UserAuthStateStore.ON)
				po = UserAuthStateStore.Auth_OnAuthenticated(s, outExistingSessions);
			else
				po = Legacy.Auth_OnAuthenticated(s, outExistingSessions);
		}

		InterceptorEng.onAuthenticated(s);
		return po;
	}

	/**
	 * Interceptors are notified first, before the null and persistence checks. Non-persistent
	 * sessions and identified non-interactive users then return null without touching the store.
	 */
	static SessionPO Auth_OnInvalidated(Session s) {
		
		InterceptorEng.onInvalidated(s);
		
		if (s == null || !s.isPersistent())
			return null;

		if (s.isUserIdentified() && !s.isInteractive())
			return null;

		if (UserAuthStateStore.ON) {
			return UserAuthStateStore.Auth_OnInvalidated(s);
		} else {
			return Legacy.Auth_OnInvalidated(s);
		}
	}

	/**
	 * The store check runs only for persistent, authenticated sessions that are not dynamic
	 * agents, and whose user is interactive or not yet known. Interceptor verification runs for
	 * any authenticated session that is not a dynamic agent, whether persistent or not. The
	 * exception is the early return for a known non-interactive user, which skips verification
	 * too. Returns null when no store check ran.
	 */
	static SessionPO Auth_OnCheckValidity(Session s) {
		SessionPO po = null;
		if (s.isPersistent()) {

			if (s.getUserUUID() != null && !s.isInteractive())
				return null;

			// check whether expired already
			if (s.isAuthenticated() && !s.isDynamicAgent()) {

				if (UserAuthStateStore.ON)
					po = UserAuthStateStore.Auth_OnCheckValidity(s);
				else
					po = Legacy.Auth_OnCheckValidity(s);

			}
			StopWatch.getInstance().lapse("sesPO validated");
		}

		if (s.isAuthenticated() && !s.isDynamicAgent()) {
			InterceptorEng.onVerify(s);
		}

		return po;
	}

	/**
	 * The store refresh runs for persistent sessions. Interceptors are notified afterwards for
	 * authenticated sessions that are not dynamic agents.
	 */
	static void Auth_OnRefreshed(Session s) {

		if (s.isPersistent()) {

			if (UserAuthStateStore.ON) {
				UserAuthStateStore.Auth_OnRefreshed(s);
			} else {
				Legacy.Auth_OnRefreshed(s);
			}

		}

		if (s.isAuthenticated() && !s.isDynamicAgent()) {
			InterceptorEng.onRefreshed(s);
		}
	}

	/**
	 * Ends a user's stored session by user UUID without checking the domain's persistence setting.
	 */
	public static SessionPO invalidatePersistentSession(String userUUID) {
		if (UserAuthStateStore.ON) {
			return UserAuthStateStore.invalidateSession(userUUID);
		} else {
			return Legacy.invalidateSession(userUUID);
		}
	}

	static Logger logger = Logger.getLogger(SessionPO.class);

	/**
	 * Together with serverIdInt, this is the identity used by equals, hashCode and the Legacy row
	 * lookup.
	 */
	private String iid;
	private String sessionToken;
	private String remoteAddr;

	private String userUUID;
	private String realmId;
	private String userId;
	private String userStoreId;
	private String segmentId;
	private Date createdTime;
	private Date lastAccessedTime;
	private Date expiryTime;
	/**
	 * toSessionTO turns this integer into the server's string id through the server cache.
	 */
	private int serverIdInt;
	private String impersonatorUUID;
	private String impersonatorId;

	/**
	 * UserAuthStateStore returns only active, unexpired states, while Legacy returns every row.
	 */
	public static List<SessionPO> list(Map<String, String> params) {
		if (UserAuthStateStore.ON) {
			return UserAuthStateStore.list(params);
		} else {
			return Legacy.list(params);
		}
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getExpiryTime() {
		return expiryTime;
	}

	/**
	 * Private, so only setFrom and toSessionPO set the expiry.
	 */
	private void setExpiryTime(Date t) {
		this.expiryTime = t;
	}

	public String getIid() {
		return iid;
	}

	public void setIid(String iid) {
		this.iid = iid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String s) {
		userId = s;
	}

	public String getUserStoreId() {
		return userStoreId;
	}

	public void setUserStoreId(String s) {
		userStoreId = s;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String s) {
		segmentId = s;
	}

	public Date getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setLastAccessedTime(Date lastAccessTime) {
		this.lastAccessedTime = lastAccessTime;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getUserUUID() {
		return userUUID;
	}

	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}

	public int getServerIdInt() {
		return serverIdInt;
	}

	public void setServerIdInt(int serverIdInt) {
		this.serverIdInt = serverIdInt;
	}

	public String getImpersonatorUUID() {
		return impersonatorUUID;
	}

	public void setImpersonatorUUID(String uuid) {
		this.impersonatorUUID = uuid;
	}

	public String getImpersonatorId() {
		return impersonatorId;
	}

	public void setImpersonatorId(String id) {
		this.impersonatorId = id;
	}

	public String getRealmId() {
		return realmId;
	}

	public void setRealmId(String realmId) {
		this.realmId = realmId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iid == null) ? 0 : iid.hashCode());
		result = prime * result + serverIdInt;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof SessionPO))
			return false;
		SessionPO other = (SessionPO) obj;
		// Comparing hashes rejects most non-matches quickly. Equal records always share a hash
		// because both methods use the same two fields.
		if (hashCode() != obj.hashCode())
			return false;
		if (iid == null) {
			if (other.iid != null)
				return false;
		} else if (!iid.equals(other.iid))
			return false;
		if (serverIdInt != other.serverIdInt)
			return false;
		return true;
	}

}
