/*
 * Copies a principal's authentication state from the AM4 JDBC user store tables into AM5
 * UserAuthState records. migrate is the entry point: it opens one store connection, reads the
 * principal's segment uid and last login strings, and saves those as login events. Then, depending
 * on the type argument, it turns pwdacct rows into authentication and login accounts, or
 * pwdhistory rows into per-login-module password histories. Specs chooses which AM4 pams are
 * copied, how they map to AM5 ids and which parts are written. A per-user marker record stores
 * when each table migration finished, so reruns skip that table unless forcing is on; the
 * simulation system property suppresses writes and prints results to stderr instead.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.JdbcUserStore;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Migrates user authentication states from AM4 user store tables to AM5.
 */
public class AM4UserStoreUserAuthStateMigrator {
	
	// maps an AM4 pam to the AM5 pam id
	public static interface PamIdMapper {
		/**
		 * Given the principal's segment uid and an AM4 pam, returns the AM5 id that rows for that
		 * pam are stored under, used for both login module and realm lookup.
		 */
		String getAM5PamId(String segUId, String pam);
	}
	/**
	 * Holds the choices for a run; with no pams added, no pwdacct or pwdhistory rows are copied,
	 * though migrate still saves the last login events.
	 */
	public static class Specs {
		private PamIdMapper pamIdMapper;
		/**
		 * AM4 pam ids selected for copying; rows whose pam is not in this set are skipped.
		 */
		private HashSet<String> pams = new HashSet<String>();
		private boolean forceMigration = false;
		
		public boolean isMigratingPam(String pam) { return pams.contains(pam); }
		public void addPam(String pam) { pams.add(pam); }
		public void setPamIdMapper(PamIdMapper mapper) { pamIdMapper = mapper; }
		public String getAM5PamId(String segUId, String pam) {
			// Without a mapper the AM4 pam id is used unchanged as the AM5 id.
			return pamIdMapper!=null ? pamIdMapper.getAM5PamId(segUId, pam) : pam;
		}
		public void setForceMigration(boolean force) { forceMigration=force; }
		private boolean includePwdAcctDetails = true;
		private boolean includeLoginHistory = true;
		/**
		 * Only the exact string "false" turns a flag off; a missing key, a null map or any other
		 * value keeps the current setting, and nothing here turns a flag back on.
		 */
		public void setMigrationParams(Map<String,String> map) {
			if(map!=null) {
				if("false".equals(map.get("includePwdAcctDetails"))) includePwdAcctDetails=false;
				if("false".equals(map.get("includeLoginHistory"))) includeLoginHistory=false;
			}
		}
		public String toString() {
			return "{pams="+pams+", force="+forceMigration+", pwdAcctDetails="+
					includePwdAcctDetails+", loginHistory="+includeLoginHistory+"}"; 
		}
	}
	private IServerContext cx;
	private static Logger logger = Logger.getLogger(AM4UserStoreUserAuthStateMigrator.class);

	private boolean simulation=false;
	
	public AM4UserStoreUserAuthStateMigrator(IServerContext c) {
		cx = c;
		// Read once per instance; when the property is "true", the migration methods compute and
		// print results but skip repository writes and marker updates.
		simulation = "true".equals(System.getProperty("AM4UserStoreUserAuthStateMigrator.simulation"));
	}
	
	/**
	 * Migrates the principal's last login info, then the pwdacct records for type "R" or "L",
	 * or the password history for type "PWD". Errors are logged, not thrown.
	 */
	public void migrate(Specs sp, UserAuthStateRepository repo, JdbcUserStore am4Store, String am4PrnId, 
			String userUUID, String type) {
		if(am4Store==null) return;
		
		JdbcUserStore.ConnectionWrapper cw = null; 
		// Called before the try block, so an exception from this lookup propagates to the caller
		// instead of being logged below.
		IUser u = (IUser)QueryUtil.getCompleteObject(userUUID); 
		try {
			cw = am4Store.createConnection(null); 
			// Joins principals to segments to get the segment uid for the pam mapper and the AM4
			// last login strings; if no row matches, all three stay null, no last login is saved
			// and the mapper receives a null segment uid.
			String sql = "select seg_uid,last_login_ok,last_login_fail from segments s, principals p where prn_id=? and p.seg_id=s.seg_id";
			String segUId=null, lastLoginOk=null, lastLoginFail=null;
			ResultSet rs = cw.executePreparedStatement(sql, new String[]{am4PrnId}, null);
			if(rs.next()) {
				segUId = rs.getString(1);
				lastLoginOk = rs.getString(2);
				lastLoginFail = rs.getString(3);
			}
			rs.close(); 
			
			// Runs for every type before the type-specific step; a ParseException here also skips
			// that step, since it lands in the catch below.
			migratePrnLastLoginInfo(sp, repo, cw, u, lastLoginOk, lastLoginFail);

			// Types "R" and "L" copy pwdacct rows and "PWD" copies password history; any other
			// type stops after the last login info.
			if("R".equals(type) || "L".equals(type)) {
				migratePwdAcct(sp, repo, cw, segUId, am4PrnId, u); 
			}
			else if("PWD".equals(type)) {
				migratePwdHistory(sp, repo, cw, segUId, am4PrnId, u); 
			}
		}
		catch(Exception e) { 
			// Every exception is logged and not rethrown; the finally block releases the
			// connection either way.
			logger.error("Error migrating type="+type, e); 
		}
		finally { if(cw!=null) cw.close(); }
	}
	
	
	/**
	 * Splits on single spaces and parses tokens 1 and 2, joined by a space, with the pattern
	 * dd/MM/yyyy HH:mm:ss. With five or more tokens token 4 becomes the remote host; with three or
	 * four only the time is set; with fewer than three neither is set. Tokens 0 and 3 are never
	 * read, and a malformed date throws ParseException.
	 */
	public static IUser.LoginEvent parseAM4PrnLoginEvent(String loginEvent, String realmId, boolean success) throws ParseException {
		String[] parts = loginEvent.split(" ");
		IUser.LoginEvent ev = new IUser.LoginEvent();
		ev.realmId=realmId; 
		// Created per call because SimpleDateFormat keeps mutable parse state and this method is
		// public and static.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
		if(parts.length>=5) {
			ev.remoteHost = parts[4]; 
			ev.time = df.parse(parts[1]+' '+parts[2]);
		}
		else if(parts.length>=3) {
			ev.time = df.parse(parts[1]+' '+parts[2]);
		}
		ev.successful=success;
		return ev;
	}
	
	private void migratePrnLastLoginInfo(Specs sp, UserAuthStateRepository repo, JdbcUserStore.ConnectionWrapper cw, 
			IUser u, String lastLoginOk, String lastLoginFail) throws ParseException {
		ArrayList<IUser.LoginEvent> evs = new ArrayList<IUser.LoginEvent>(); 
		if(lastLoginOk!=null) evs.add(parseAM4PrnLoginEvent(lastLoginOk, "-1", true)); 
		if(lastLoginFail!=null) evs.add(parseAM4PrnLoginEvent(lastLoginFail, "-1", false)); 
		// Both events go into one record for realm "-1"; nothing is saved when both strings are
		// null or in simulation.
		if(evs.size()>0 && !simulation) repo.save(UserAuthState.toUserAuthState(u, "-1", evs));
	}
	
	/**
	 * Returns the existing per-user marker of type "$MG" for "AM4JDBCSTORE", or a new unsaved one.
	 * Its last login date field holds the pwdhist migration time and its last status changed field
	 * holds the pwdacct migration time.
	 */
	private UserAuthState getMigrationRecord(UserAuthStateRepository repo, IUser u) throws BaseException {
		UserAuthState ust = repo.findUserAuthState(u.getUUID(), "$MG", "AM4JDBCSTORE");
		if(ust==null) {
			ust = new UserAuthState(); 
			ust.setUserUUID(u.getUUID());
			ust.setType("$MG");
			ust.setAuthUUID("AM4JDBCSTORE");
		}
		return ust; 
	}

	private Date getMigrationDateForPwdHist(UserAuthStateRepository repo, IUser u) throws BaseException {
		UserAuthState ust = getMigrationRecord(repo, u); 
		if(ust==null) return null;
		return ust.getLastLoginDate();
	}
	/**
	 * Re-reads the marker before setting one date, so the other stored date is kept when the
	 * record is saved.
	 */
	private void saveMigrationDateForPwdHist(UserAuthStateRepository repo, IUser u, Date d) throws BaseException {
		UserAuthState ust = getMigrationRecord(repo, u); 
		ust.setLastLoginDate(d);
		repo.save(ust);
	}
	
	private Date getMigrationDateForPwdAcct(UserAuthStateRepository repo, IUser u) throws BaseException {
		UserAuthState ust = getMigrationRecord(repo, u); 
		if(ust==null) return null;
		return ust.getLastStatusChangedDate();
	}
	private void saveMigrationDateForPwdAcct(UserAuthStateRepository repo, IUser u, Date d) throws BaseException {
		UserAuthState ust = getMigrationRecord(repo, u); 
		ust.setLastStatusChangedDate(d);
		repo.save(ust);
	}
	
	/**
	 * @param outReason The input is ignored. Output 2=Maximum Login Error Exceeded
	 */
	public static final EnumConstant.ObjectStatus getLoginAcctStatus(String am4stat, int[] outReason) {
		outReason[0]=0;
		
		if("A".equals(am4stat))
			return EnumConstant.ObjectStatus.Activated;
		else if("D".equals(am4stat))
			return EnumConstant.ObjectStatus.Disabled;
		else if("N".equals(am4stat))
			return EnumConstant.ObjectStatus.New;
		else if("S".equals(am4stat))
			return EnumConstant.ObjectStatus.Suspended; 
		else if("R".equals(am4stat))
			return EnumConstant.ObjectStatus.Revoked;
		else if("T".equals(am4stat))
			return EnumConstant.ObjectStatus.Terminated;
		else if("C".equals(am4stat)) {
			outReason[0] = 2; // max login error exceeded
			return EnumConstant.ObjectStatus.Disabled;
		}
		else if("P".equals(am4stat))
			return EnumConstant.ObjectStatus.PendingPrint; 
		else if("L".equals(am4stat))
			return EnumConstant.ObjectStatus.Disabled;
		else
			return EnumConstant.ObjectStatus.Disabled;
	}

	/** timestamps before NULL_DATE are treated as no date */
	private static final long NULL_DATE = 7*24*3600*1000;  // one week from 1970-1-1
	/**
	 * Null and any time below NULL_DATE, 7*24*3600*1000 = 604,800,000 ms after the epoch, both
	 * become null, so values in the epoch's first week are dropped.
	 */
	private static Date toDate(Timestamp t) {
		if(t==null || t.getTime()<NULL_DATE) return null;
		return new Date(t.getTime());
	}
	
	/**
	 * Holds the ten pwdacct custom attribute columns: the first three numeric, the rest strings.
	 */
	private static class CustomAttrs {
		long attr1;
		long attr2;
		long attr3;
		String attr4;
		String attr5;
		String attr6;
		String attr7;
		String attr8;
		String attr9;
		String attr10;
		
		/**
		 * Reads ten consecutive columns from firstColumn; with 12, as migratePwdAcct passes, that
		 * is columns 12 to 21, custom_attr1 to custom_attr10 of SQL_PWDACCT_SEL. getLong yields 0
		 * for SQL NULL.
		 */
		static CustomAttrs read(ResultSet rs, int firstColumn) throws SQLException {
			CustomAttrs attrs = new CustomAttrs();
			int column = firstColumn;
			attrs.attr1 = rs.getLong(column++);
			attrs.attr2 = rs.getLong(column++);
			attrs.attr3 = rs.getLong(column++);
			attrs.attr4 = rs.getString(column++);
			attrs.attr5 = rs.getString(column++);
			attrs.attr6 = rs.getString(column++);
			attrs.attr7 = rs.getString(column++);
			attrs.attr8 = rs.getString(column++);
			attrs.attr9 = rs.getString(column++);
			attrs.attr10 = rs.getString(column++);
			return attrs;
		}
		
		/**
		 * Writes only set values, numbers above zero and non-null strings, overwriting same-named
		 * keys; zero leaves an existing key unchanged. JSONException is rethrown unchecked.
		 */
		void updateJson(JSONObject jo) {
			try {
				if(attr1>0) jo.put("customAttr1", attr1);
				if(attr2>0) jo.put("customAttr2", attr2);
				if(attr3>0) jo.put("customAttr3", attr3);
				if(attr4!=null) jo.put("customAttr4", attr4);
				if(attr5!=null) jo.put("customAttr5", attr5);
				if(attr6!=null) jo.put("customAttr6", attr6);
				if(attr7!=null) jo.put("customAttr7", attr7);
				if(attr8!=null) jo.put("customAttr8", attr8);
				if(attr9!=null) jo.put("customAttr9", attr9);
				if(attr10!=null) jo.put("customAttr10", attr10);
			}
			catch(JSONException e) {
				throw new SystemException.JavaRuntimeException("JSON.put fails", e);
			}
		}
	}
	
	/**
	 * Looks up the login module by the given AM5 id; a missing module throws only when that same
	 * id is in the pam set, otherwise null is returned and callers skip the row.
	 */
	private ILoginModule getLoginModule(Specs sp, IUser u, String pam) {
		ILoginModule lm = (ILoginModule)cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.LoginModule, pam, ""); 
		if(lm==null && sp.isMigratingPam(pam)) throw new QueryException.ObjectNotFound("loginModule "+pam); 
		return lm; 
	}
	/**
	 * Returns null when no realm has this id; the caller then builds only a login account for the
	 * row.
	 */
	private IAuthnRealm getAuthnRealm(IUser u, String pam) {
		return (IAuthnRealm)cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.AuthnRealm, pam, "");
	}
	
	private static void printLog(String l) {
		System.out.println("am4usum> "+l); 
	}
	/**
	 * Column positions used below: 2 pam, 3 and 4 start and end, 5 status, 6 pwd control, 7 bad
	 * login count, 8 last pwd change, 9 and 10 last login and logout, 11 last status change, 12 to
	 * 21 custom attributes.
	 */
	private static final String SQL_PWDACCT_SEL = "select prn_id, pam, start_date,end_date, acct_stat,pwd_control,bad_login_num, last_pwd_change,last_login_time,last_logout_time,last_stat_change, custom_attr1,custom_attr2,custom_attr3,custom_attr4,custom_attr5,custom_attr6,custom_attr7,custom_attr8,custom_attr9,custom_attr10 from pwdacct where prn_id=?";	
	/**
	 * Returns early when the pwdacct marker is set and forceMigration is off. Otherwise folds the
	 * principal's pwdacct rows into accounts keyed by AM5 id, collects login and logout events,
	 * saves them in one repository call and stamps the marker with the current time.
	 */
	private void migratePwdAcct(Specs sp, UserAuthStateRepository repo, JdbcUserStore.ConnectionWrapper cw, 
			String segUId, String prnId, IUser u) throws BaseException, SQLException {
		if(simulation) System.err.println(" --- migratePwdAcct prnId="+prnId+", user="+u);
		Date migdate = getMigrationDateForPwdAcct(repo, u);
		logger.debug("migratePwdAcct entry prnId="+prnId+" userId="+u.getId()+" migratedDate="+migdate+" specs="+sp);
		if(migdate!=null) { 
			logger.debug("pwdacct already migrated at "+migdate);
			if(!sp.forceMigration)
				return; 
			else
				logger.info("force migration overriding migration at "+migdate);
		}
		
		ResultSet rs = cw.executePreparedStatement(SQL_PWDACCT_SEL, new Object[]{prnId}, null); 
		HashMap<String,AuthnAccount> authnAccts = new HashMap<String,AuthnAccount>();
		HashMap<String,LoginAccount> loginAccts = new HashMap<String,LoginAccount>(); 
		HashMap<String,ArrayList<IUser.LoginEvent>> loginEvents = new HashMap<String,ArrayList<IUser.LoginEvent>>();
		ArrayList<UserTO.LogoutEvent> logoutEvents = new ArrayList<UserTO.LogoutEvent>(); 
		while(rs.next()) {
			String pam4 = rs.getString(2);
			// Accounts are keyed by the mapped id, so AM4 pams mapping to one AM5 id share an
			// account and later rows overwrite earlier values.
			String pam5 = sp.getAM5PamId(segUId, pam4); 
			
			AuthnAccount authnAcct = authnAccts.get(pam5); 
			IAuthnRealm realm = getAuthnRealm(u, pam5);
			ILoginModule lm = getLoginModule(sp, u, pam5); 
			// A row is copied only when a login module exists and the AM4 pam id is in the set.
			if(lm!=null && sp.isMigratingPam(pam4)) {
				if(authnAcct==null && realm!=null) {
					authnAcct = new AuthnAccount();
					authnAcct.setRealmId(realm.getId()); 
					authnAccts.put(pam5, authnAcct); 
				}
				LoginAccount loginAcct = loginAccts.get(pam5); 
				if(loginAcct==null) {
					loginAcct = new LoginAccount(); 
					loginAcct.setLoginModuleId(lm.getId());
					loginAccts.put(pam5, loginAcct); 
				} 
				
				int[] outReason = new int[1];
				EnumConstant.ObjectStatus status = getLoginAcctStatus(rs.getString(5) /* account status */, outReason); 
				Date start=toDate(rs.getTimestamp(3)), end=toDate(rs.getTimestamp(4)); 
				Date lastLogin=toDate(rs.getTimestamp(9)), lastLogout=toDate(rs.getTimestamp(10));
				if(lastLogin!=null) {
					IUser.LoginEvent loginEvent = new IUser.LoginEvent(); 
					// The event's realm is the mapped pam id; add groups events per id so each id
					// gets its own login history record.
					loginEvent.realmId = pam5;
					loginEvent.successful = true;
					loginEvent.time = lastLogin; 
					add(loginEvents, loginEvent); 
				}
				if(lastLogout!=null) {
					UserTO.LogoutEvent logoutEvent = new UserTO.LogoutEvent();
					logoutEvent.time = lastLogout; 
					logoutEvent.realmId = pam5; 
					logoutEvents.add(logoutEvent); 
				}
				Date lastStatChg = toDate(rs.getTimestamp(11)); 
				CustomAttrs ca = CustomAttrs.read(rs, 12);
	
				if(authnAcct!=null) {
					authnAcct.setStartTime(start);
					authnAcct.setEndTime(end);
					// The authn account is always Activated and realm-assigned; the AM4 status
					// affects only the login account.
					authnAcct.setStatus(EnumConstant.ObjectStatus.Activated);
					authnAcct.setRealmAssigned(Boolean.TRUE);
					authnAcct.setLastLoginSuccessTime(lastLogin);
					authnAcct.setLastStatusChanged(lastStatChg);
					if(lastLogout!=null) authnAcct.setLastLogoutTime(lastLogout);
					JSONObject o = authnAcct.getCustomAttrs();
					ca.updateJson(o);
					authnAcct.setCustomAttrs(o);
				}
				
				loginAcct.setStartTime(start);
				loginAcct.setEndTime(end);
				// Reason 2, from status "C", uses the two-argument setter; reason 0 uses the plain
				// one.
				if(outReason[0]>0) {
					loginAcct.setStatus(status, outReason[0]);
				}
				else {
					loginAcct.setStatus(status);
				}
				// Only pwd_control "F" forces a password change; null or any other value clears
				// it.
				loginAcct.setForceChangePwd(("F".equals(rs.getString(6))));
				loginAcct.setBadLoginCount(rs.getInt(7));
				loginAcct.setLastPasswordChanged(toDate(rs.getTimestamp(8)));
				loginAcct.setLastStatusChanged(lastStatChg); 
				// The third numeric custom attribute also becomes the bad login count for password
				// change, narrowed from long to int.
				loginAcct.setBadLoginCountForChangePwd((int)ca.attr3);
				JSONObject o = loginAcct.getCustomAttrs();
				ca.updateJson(o);
				loginAcct.setCustomAttrs(o);
			}
		
		}
		
		ArrayList<UserAuthState> usts = new ArrayList<UserAuthState>(); 
		
		// With this flag off, rows are still read and login history is still saved, but no account
		// records are.
		if(sp.includePwdAcctDetails) {
			for(AuthnAccount authn : authnAccts.values()) {
				usts.add(UserAuthState.toUserAuthState(u, authn));
				if(simulation) System.err.println(" --- am4migrate pwdacct authacct: "+authn.getRealmId()+", "+
						authn.getStatus().name()+", "+authn.getStartTime()+" to "+authn.getEndTime());
			}
			for(LoginAccount login : loginAccts.values()) {
				usts.add(UserAuthState.toUserAuthState(u, login)); 
				if(simulation) System.err.println(" --- am4migrate pwdacct loginacct: "+login.getLoginModuleId()+", "+
						login.getStatus().name()+", "+login.getStartTime()+" to "+login.getEndTime()+
						", F="+login.isForceChangePwd()+" bad="+login.getBadLoginCount()+
						" lastpwdchg="+login.getLastPasswordChanged()+" laststatchg="+login.getLastStatusChanged());
			} 
		}
		// In simulation, account records are only printed and login history is dropped; nothing
		// reaches the repository.
		if(!simulation) {
			if(sp.includeLoginHistory) {
				for(String realmId : loginEvents.keySet()) {
					usts.add(UserAuthState.toUserAuthState(u, realmId, loginEvents.get(realmId))); 
				}
				if(logoutEvents.size()>0) { 
					UserAuthState ustLogoutEvent = UserAuthState.toUserAuthState(u, logoutEvents);
					usts.add(ustLogoutEvent);
				}
			}
			// All records go in one save call, made even when the list is empty.
			repo.save(usts);
		}
		
		// The marker is set even when no rows were copied, so a later run without force skips this
		// principal.
		migdate = new Date(); 
		if(!simulation) saveMigrationDateForPwdAcct(repo, u, migdate);
		logger.info("pwdacct successfully migrated at "+migdate+"; realms="+authnAccts.keySet()+
				", loginModules="+loginAccts.keySet()); 
	}
	
	/**
	 * Appends the event to its realm's list, creating the list on first use.
	 */
	private static void add(HashMap<String, ArrayList<IUser.LoginEvent>> loginEvents, IUser.LoginEvent ev) {
		ArrayList<IUser.LoginEvent> evs = loginEvents.get(ev.realmId); 
		if(evs==null) {
			evs = new ArrayList<IUser.LoginEvent>();
			loginEvents.put(ev.realmId, evs); 
		}
		evs.add(ev); 
	}

	/**
	 * Ordering by pam then descending seq_no keeps each pam's rows together, highest sequence
	 * first, which fixes the order of setCurrentPassword calls.
	 */
	private static final String SQL_PWDHIST_SEL = "select prn_id,pam,seq_no,password from pwdhistory where prn_id=? order by pam, seq_no desc";
	/**
	 * Uses the same skip and force rules as migratePwdAcct, with the marker's last login date
	 * field.
	 */
	private void migratePwdHistory(Specs sp, UserAuthStateRepository repo, JdbcUserStore.ConnectionWrapper cw, 
			String segUId, String prnId, IUser u) throws SQLException, BaseException {
		Date migdate = getMigrationDateForPwdHist(repo, u);
		if(migdate!=null) { 
			logger.debug("pwdhist already migrated at "+migdate); 
			if(!sp.forceMigration) 
				return;  
			else
				logger.info("force migration overriding migration at "+migdate);
		}
		ResultSet rs = cw.executePreparedStatement(SQL_PWDHIST_SEL, new Object[]{prnId}, null); 
		HashMap<String,LoginModulePasswordHistory> hists = new HashMap<String,LoginModulePasswordHistory>();
		
		while(rs.next()) {
			// The pam is read as an int and turned into its decimal string, so selected pams must
			// be in that form; SQL NULL becomes "0".
			String pam4 = ""+rs.getInt(2);
			String pwdraw = rs.getString(4);
			// Rows with null or empty password text are skipped before any lookup.
			if(pwdraw==null || pwdraw.length()==0) continue; 
			String pam5 = sp.getAM5PamId(segUId, pam4);
			ILoginModule lm = getLoginModule(sp, u, pam5);
			if(lm==null || !sp.isMigratingPam(pam4)) continue; 
			
			LoginModulePasswordHistory hist = hists.get(pam5); 
			if(hist==null) {
				// One history per AM5 id, so AM4 pams mapping to the same id feed a single
				// history.
				hist = LoginModulePasswordHistory.newInstance(u, lm);
				hists.put(pam5, hist); 
			}
			// Rows are applied in query order, so for each pam the row with the lowest seq_no is
			// applied last.
			hist.setCurrentPassword(new Password(pwdraw), 50);
		}
		
		// In simulation only counts are printed; otherwise each history is saved by its own call.
		for(String pam : hists.keySet()) {
			LoginModulePasswordHistory hist = hists.get(pam);
			if(simulation) {
				System.err.println(" --- am4migrate pwdhist: pam="+pam+" prevpwds="+hist.getPreviousPasswords().length
						+" currpwd="+hist.getCurrentPassword());
			}
			else {
				repo.savePasswordHistory(hist); 
			}
		}
		migdate = new Date(); 
		// The marker is written even when nothing was copied.
		if(!simulation) saveMigrationDateForPwdHist(repo, u, migdate);
		logger.info("pwdhist successfully migrated at "+migdate);
	}

}
