/*
 * Authenticates a user against an assigned hardware or virtual token through a small state machine
 * whose position is saved in the session between requests. prepareLogin_ goes from finding the
 * user's tokens, through picking one (possibly by sending back a choice challenge), to resolving
 * one token property map by appId or authMode, and may return a generated virtual OTP as a
 * challenge. verifyPassword_ reruns that preparation when it has not finished, then hands the
 * password to OTP, challenge-response or signature verification on the token service. The Memento
 * carries state, token UUID, appId and authMode as JSON in a session attribute. initialize must
 * run first, since it sets the context, module and store id that the other methods read.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.IEventNotificationPolicy;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.ITokenPolicy;
import com.galtenex.am.core.tokenmgmt.ITokenService;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class VascoTokenLogin implements ILoginHandler,IModuleFeature.IVerifyPassword,IModuleFeature.IHasAttributeDefinitions,IModuleFeature.IPrepareLogin
{
	private static Logger logger = Logger.getLogger(VascoTokenLogin.class);

	private IServerContext cx;
	/**
	 * Taken from the server singleton when the object is built, not from the context later passed
	 * to initialize.
	 */
	private ITokenService gs = J2seServerContext.getInstance().getTokenService();
	/**
	 * Passed to every assigned-token lookup to limit it to this store.
	 */
	private String storeId = null;
	private ILoginModule loginModule;

	public IEventNotificationPolicy getDefaultEventNotificationPolicy()
	{
		return (IEventNotificationPolicy)loginModule.getAttributeBaseObjectValue(ATTR_EventNotificationPolicy);
	}

	public String getVendor()
	{
		return loginModule.getAttributeStringValueWithDefault(ATTR_Vendor);
	}

	public Class<? extends ICredential> getCredentialImpl()
	{
		return UserCredential.class;
	}

	@Override public void initialize(IServerContext ctx,IBaseObject baseObj)
	{
		cx = ctx;
		loginModule = (ILoginModule)baseObj;
		// store used when looking up the tokens assigned to a user
		storeId = loginModule.getAttributeStringValue(_DEF_STORE_ID.getName());
	}

	/**
	 * Replaces the first howmany characters with maskchar and keeps the rest, e.g.
	 * mask("AB12345",'*',3) gives "***2345"; a zero or negative count leaves the string as it is,
	 * and a count at or above the length masks all of it.
	 */
	static String mask(String pwd,char maskchar,int howmany)
	{
		char[] m = new char[pwd.length()];
		for (int i = 0;i < m.length;i++)
		{
			if (i < howmany)
				m[i] = maskchar;
			else
				m[i] = pwd.charAt(i);
		}
		return new String(m);
	}

	/**
	 * The memento is written back in the finally block even when an exception leaves, so the next
	 * request resumes from the step that was reached.
	 */
	@Override public Challenge prepareLogin(ISession userSession,ICredential cred,Map<String, String> params) throws AuthenticationException
	{
		Memento m = Memento.parse(userSession);
		try
		{
			return prepareLogin_(userSession,m,userSession.getUser(),cred,params);
		}
		finally
		{
			if (m != null)
			{
				m.setInto((Session)userSession);
			}
		}
	}

	/**
	 * Loops until S_PreLoginOK, each pass moving the state one step; it returns a challenge when
	 * the client must answer (token choice or virtual OTP) and null when verification can go
	 * ahead.
	 */
	private Challenge prepareLogin_(ISession admSes,Memento m,IUser user,ICredential cred,Map<String, String> params) throws AuthenticationException
	{
		String vendor = getVendor();
		int z = 0;
		while (m.state != S_PreLoginOK)
		{
			logger.debug("PreLogin: z=" + z + " memento " + m);
			if (m.state == S_GetAuthMode)
			{
				m.state = S_GetAssgToks;
			}
			else if (m.state == S_GetAssgToks)
			{
				// Zero assignments fail, one is taken directly, and several need either a
				// preferred serial number in params or a choice from the client.
				List<Token> toks = new TokenRepository().findAssignedTokens(user,storeId,vendor,params);
				if (toks.size() == 0)
					throw new AuthenticationException.TokenNotFound("No token assignments found");
				if (toks.size() == 1)
				{
					m.tokenUUID = toks.get(0).getUUID();
					m.state = S_TokenFound;
				}
				else
				{
					String preferredSerNum = params.get(Memento.PARAM_Token_PreferredBySerialNum);
					if (preferredSerNum == null)
					{
						Challenge c = new Challenge();
						c.setCode("Too many tokens");
						c.setMessage("Please select a token");
						c.addMsgLabel("Lbl_SelectTokenToUse",null);
						List<String> vals = new ArrayList<String>();
						List<String> txts = new ArrayList<String>();
						for (Token token:toks)
						{
							vals.add(token.getUUID());
							// show only the last four characters of the serial number
							String sn = mask(token.getSerialNum(),'*',token.getSerialNum().length() - 4);
							txts.add(token.getModel() + ' ' + sn);
						}
						// The two arrays are parallel: the UUID at index i belongs to the text at
						// index i.
						c.setAttribute("choiceValues",vals.toArray(new String[vals.size()]));
						c.setAttribute("choiceTexts",txts.toArray(new String[txts.size()]));
						// Saved in the session so the next request reads the client's choice.
						m.state = S_SelectToken;
						return c;
					}
					else
					{
						for (Token token:toks)
						{
							if (preferredSerNum.equals(token.getSerialNum()))
							{
								m.tokenUUID = token.getUUID();
								m.state = S_TokenFound;
								break;
							}
						}
						// No serial matched, so the state is still S_GetAssgToks here.
						if (m.state != S_TokenFound)
							throw new AuthenticationException.TokenNotFound("No token assignment found for preferred serial number " + preferredSerNum);
					}
				}
			}
			else if (m.state == S_SelectToken)
			{
				if (cred == null || cred.getPassword() == null || cred.getPassword().getChallenge() == null)
					throw new AuthenticationException.TokenNotFound("Please select a token and return it as selectedChoice of challenge");
				m.tokenUUID = cred.getPassword().getChallenge().getSelectedChoice();
				// An empty choice sends the same challenge again and leaves the state at
				// S_SelectToken.
				if (m.tokenUUID == null || m.tokenUUID.length() == 0)
				{
					// repeat of First selection
					Challenge c = new Challenge();
					c.merge(cred.getPassword().getChallenge());
					return c;
				}
				boolean assigned = false;
				// The chosen UUID comes from the client, so it is accepted only if it is still
				// among this user's assigned tokens.
				for (Token token:new TokenRepository().findAssignedTokens(user,storeId,vendor,params))
				{
					if (m.tokenUUID.equals(token.getUUID()))
					{
						assigned = true;
						break;
					}
				}
				if (!assigned)
					throw new AuthenticationException.TokenNotFound("No token assignment found for selected token");
				m.state = S_TokenFound;
			}
			else if (m.state == S_TokenFound)
			{
				// Values in params overwrite those held in the memento, even with null when a key
				// is absent.
				if (params != null)
				{
					m.appId = params.get("appId");
					m.authMode = params.get("authMode");
				}
				List<Map<String,String>> blobsByAppId = new ArrayList<Map<String,String>>();
				List<Map<String,String>> blobsByAuthMode = new ArrayList<Map<String,String>>();
				// look up the token by uuid
				Token token = new TokenRepository().findTokenByUUID(cx.getServerSession(),m.tokenUUID,true,params);
				List<Map<String,String>> blobs = gs.getTokenProperties(cx.getServerSession(),token.getUUID(),params);
				// find either by appId or by authMode
				for (Map<String,String> blob:blobs)
				{
					if (m.appId != null)
					{
						if (m.appId.equals(blob.get("appId")))
							blobsByAppId.add(blob);
					}
					else if (m.authMode != null)
					{
						if (m.authMode.equals(blob.get("authMode")))
							blobsByAuthMode.add(blob);
					}
					else
					{
						// hand held token default: RO
						if ("RO".equals(blob.get("authMode")))
								blobsByAuthMode.add(blob);
					}
				}
				if (blobsByAppId.size() == 0 && blobsByAuthMode.size() == 0)
					throw new AuthenticationException.NotImplemented("Cannot get token blob for appId=" + m.appId + ", authMode=" + m.authMode);
				// Several entries with the same appId cannot be told apart, so this fails instead
				// of picking one.
				if (blobsByAppId.size() > 1)
					throw new AuthenticationException.TokenError("More than one application with appId=" + m.appId);
				Map<String,String> resolvedBlob;
				if (blobsByAppId.size() == 0)
				{
					// With several entries of the same authMode, only RO (or no mode) can be
					// settled, using the token policy's preferred appId; any other mode, or no
					// match, fails.
					if (blobsByAuthMode.size() > 1)
					{
						resolvedBlob = null;
						// several RO applications: pick the one named by the token policy's "PreferredAppId.RO" attribute
						if ("RO".equals(m.authMode) || m.authMode == null)
						{
							IServerContext cx = J2seServerContext.getInstance();
							ITokenBatch bat = (ITokenBatch)cx.getCachedObjectRepository().getObjectByUUID(token.getBatchUUID());
							ITokenPolicy pol = bat.getPolicy();
							// An incomplete policy object is replaced by the full one from the
							// cached repository before its attributes are read.
							if (!pol.isComplete())
								pol = (ITokenPolicy)cx.getCachedObjectRepository().getObjectByUUID(pol.getUUID());
							String appIdPref = pol.getAttributeStringValue("PreferredAppId.RO");
							for (int i = 0;appIdPref != null && i < blobsByAuthMode.size();i++)
							{
								if (blobsByAuthMode.get(i).get("appId").equals(appIdPref))
								{
									resolvedBlob = blobsByAuthMode.get(i);
									m.appId = appIdPref;
									break;
								}
							}
						}
						if (resolvedBlob == null)
							throw new AuthenticationException.TokenError("More than one application with authMode=" + m.authMode + "(default RO)");
					}
					else
					{
						// Exactly one entry: it is used and its appId recorded for the later
						// service calls.
						resolvedBlob = blobsByAuthMode.get(0);
						m.appId = resolvedBlob.get("appId");
					}
				}
				else
				{
					resolvedBlob = blobsByAppId.get(0);
					for (Map<String,String> blob:blobsByAuthMode)
					{
						if (!resolvedBlob.get("authMode").equals(blob.get("authMode")))
							throw new AuthenticationException.TokenError("Conflicting blob functions: appId=" + m.appId + ", authMode=" + resolvedBlob.get("authMode") + " versus authMode=" + blob.get("authMode"));
					}
				}

				if (resolvedBlob == null)
					throw new AuthenticationException.NotImplemented("Cannot get token blob for appId=" + m.appId + ", authMode=" + m.authMode);
				// Filled from the resolved entry so verifyPassword_ knows which verification to
				// run.
				if (m.authMode == null)
					m.authMode = resolvedBlob.get("authMode");
				if (params == null)
					params = new HashMap<String,String>();
				params.put("appId",m.appId);

				// For a virtual enabled RO token that is virtual only, or when useVirtualToken=true is passed,
				// a virtual OTP is generated and returned as challenge.
				if (resolvedBlob.get("authMode").equals("RO"))
				{
					boolean virtEnabled = "YES".equalsIgnoreCase(resolvedBlob.get("virtualTokenEnabled"));
					if (!virtEnabled)
						logger.debug("Token " + token.getSerialNum() + " is not virtual enabled");
					String vtype = resolvedBlob.get("virtualTokenType");
					int vstat = TypeUtil.parseInt(resolvedBlob.get("virtualTokenStatus"),-1);
					// Virtual only means PRIMARY with status 1 or BACKUP with status 2; a missing
					// status parses to -1 and so is never virtual only.
					boolean virtualOnly = ("PRIMARY".equals(vtype)&&vstat==1) || ("BACKUP".equals(vtype)&&vstat==2);
					if (!virtualOnly)
					{
						if (logger.isDebugEnabled())
							logger.debug("Token is not virtual only, vtype=" + vtype + ",vstat=" + vstat);
					}
					boolean useVirtualToken = (params != null && "true".equalsIgnoreCase(params.get("useVirtualToken")));
					// Enabled and either virtual only or requested: an OTP is generated and
					// returned. Not enabled but requested: fails. Otherwise the flow falls through
					// to S_PreLoginOK with no challenge.
					if (virtEnabled)
					{
						if (virtualOnly || useVirtualToken)
						{
							params = setEventNotificationPolicy(params);
							// The state is set to S_PreLoginOK before returning, so the next
							// authenticate goes straight to checking the password.
							Challenge c = (Challenge)gs.generateOTP(admSes,token.getUUID(),"",null,params);
							m.state = S_PreLoginOK;
							return c;
						}
					}
					else if (useVirtualToken)
					{
						throw new AuthenticationException.NotImplemented("Token cannot be used in virtual mode");
					}
				}
				m.state = S_PreLoginOK;
			}
			else
				throw new AuthenticationException.OtherReasons("PreLogin unhandled state " + m.state);
			// Upper bound on passes so a state that never advances cannot loop forever.
			if (++z > 50)
				throw new AuthenticationException.OtherReasons("PreLogin failed to terminate after iterations=" + z);
		}
		return null;
	}

	/**
	 * Keeps a policy id the caller already set; otherwise adds the module's default policy id when
	 * one is configured, creating the map if params is null.
	 */
	private Map<String,String> setEventNotificationPolicy(Map<String,String> params)
	{
		if (params != null && params.get("eventNotificationPolicyId") != null)
			// already set by the caller
			return params;
		if (params == null)
			params = new HashMap<String,String>();
		if (getDefaultEventNotificationPolicy() != null)
			params.put("eventNotificationPolicyId",getDefaultEventNotificationPolicy().getId());
		return params;
	}

	/**
	 * A completed verification clears the memento so the next login starts over; any other
	 * outcome, including a thrown challenge, saves it so the exchange can continue.
	 */
	@Override public void authenticate(SessionContext sessionContext,ICredential credential,Map<String,String>params) throws AuthenticationException
	{
		ISession ses = sessionContext.getSession();
		IUser user = sessionContext.getUser();
		Memento m = Memento.parse(ses);
		try
		{
			verifyPassword_(ses,m,user,credential,params);
		}
		finally
		{
			if (m != null)
			{
				if (m.state == S_Complete)
					m.clearFrom((Session)ses);
				else
					m.setInto((Session)ses);
			}
		}
	}

	/**
	 * Session-held progress of one login; a new instance starts at S_GetAuthMode.
	 */
	private static class Memento
	{
		private static final String CHAL_ATTR_STATE = "_VascoTokenLoginState";
		final static String PARAM_Token_PreferredBySerialNum = "token.serialNum.preferred";
		private int state;
		private String tokenUUID;
		private String appId;
		private String authMode;

		private Memento()
		{
			state = S_GetAuthMode;
		}

		@Override public String toString()
		{
			JSONObject jo = new JSONObject();
			JSONUtil.put(jo,"s",state);
			JSONUtil.put(jo,"uu",tokenUUID);
			JSONUtil.put(jo,"au",authMode);
			JSONUtil.put(jo,"a",appId);
			return jo.toString();
		}

		/**
		 * A missing session or an empty attribute yields a fresh memento; malformed JSON is
		 * printed and whatever fields were read before the error are kept.
		 */
		private static Memento parse(ISession ses)
		{
			String s = null;
			if (ses != null)
				s = ses.getAttribute(CHAL_ATTR_STATE);

			Memento m = new Memento();
			if (s == null || s.length() == 0)
				return m;

			try
			{
				JSONObject jo = new JSONObject(s);
				m.state = jo.optInt("s");
				m.tokenUUID = jo.optString("uu");
				m.authMode = jo.optString("au");
				m.appId = jo.optString("a");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return m;
		}

		private void setInto(Session s)
		{
			s.setAttribute(CHAL_ATTR_STATE,toString());
		}

		private void clearFrom(Session s)
		{
			s.setAttribute(CHAL_ATTR_STATE,null);
		}
	}

	/**
	 * Starts from a fresh memento that is never saved, so each call runs the full preparation and
	 * any needed challenge comes back as a thrown ChallengeResponse.
	 */
	@Override public void verifyPassword(ISession admSession,IUser user,ICredential credential,Map<String,String> params) throws AuthenticationException
	{
		verifyPassword_(admSession,Memento.parse(null),user,credential,params);
	}

	private void verifyPassword_(ISession admSession,Memento m,IUser user,ICredential credential,Map<String,String> params) throws AuthenticationException
	{
		// Preparation is skipped when an earlier request already reached S_PreLoginOK.
		if (m.state != S_PreLoginOK)
		{
			Challenge c = prepareLogin_(admSession,m,user,credential,params);
			if (c != null)
				throw AuthenticationException.ChallengeResponse.newInstance(c.toChallengeTO()); // we broke out early
			if (m.state != S_PreLoginOK)
				throw new AuthenticationException.OtherReasons("Failed to prepare successfully for login");
		}

		// look up the token again
		Token token = new TokenRepository().findTokenByUUID(cx.getServerSession(),m.tokenUUID,true,params);

		String tokenUUID = token.getUUID();
		String authMode = m.authMode;
		// The appId from the memento is copied into params for the token service calls.
		if (m.appId != null)
		{
			if (params == null)
				params = new HashMap<String,String>();
			params.put("appId",m.appId);
		}
		String pwd = credential.getPassword().getClearValue();
		if ("RO".equals(authMode))
		{
			gs.verifyOTP(admSession,tokenUUID,pwd,params);
		}
		else if ("CR".equals(authMode))
		{
			// An empty password in CR mode asks for a challenge; it is generated and thrown so the
			// client can answer it on the next request.
			if (pwd == null || pwd.length() == 0)
			{
				params = setEventNotificationPolicy(params);
				IResponse chal = gs.generateChallenge(admSession,tokenUUID,params);
				throw AuthenticationException.ChallengeResponse.newInstance(((com.galtenex.am.core.auth.Challenge)chal).toChallengeTO());
			}
			// The challenge the client is answering must come back as the "challenge" attribute of
			// the challenge it returns.
			ChallengeTO c = credential.getPassword().getChallenge();
			String chalCode = null;
			if (c != null)
				chalCode = c.getAttribute("challenge");
			if (chalCode == null || chalCode.length() == 0)
				throw new AuthenticationException.OtherReasons("Challenge not found - should be "
						+ "passed as 'challenge' param");
			gs.verifyResponse(admSession,tokenUUID,chalCode,pwd,params);
		}
		else if ("SG".equals(authMode))
		{
			ChallengeTO c = credential.getPassword().getChallenge();
			ArrayList<String> dat = new ArrayList<String>();
			Map<String,BasicType> pp = c.getParams();
			if (pp != null)
			{
				// Reads data.0, data.1 and so on up to data.24, stopping at the first gap: data.0,
				// data.1 and data.3 give two fields.
				for (int i = 0;i < 25;i++)
				{
					String key = "data." + i;
					BasicType bd = pp.get(key);
					if (bd == null)
						break;
					dat.add(bd.getStringValue());
				}
			}
			if (dat.size() < 1)
				throw new AuthenticationException.OtherReasons("Data fields not found");
			String[] data = dat.toArray(new String[dat.size()]);
			gs.verifyDigitalSignature(admSession,tokenUUID,data,pwd,params);
		}
		else
			throw new AuthenticationException.NotImplemented("for authMode=" + authMode);
		// Reached only when the service call did not throw; authenticate uses this state to clear
		// the session memento.
		m.state = S_Complete;
	}

	/**
	 * These codes are stored in the session JSON, so changing a value breaks logins that are
	 * midway through.
	 */
	private static final int S_GetAuthMode = 1;
	private static final int S_GetAssgToks = 2;
	private static final int S_SelectToken = 3; // in answer to a challenge
	private static final int S_TokenFound = 4; // Token found, selected or preferred
	private static final int S_GenOtp = 6;
	private static final int S_PreLoginOK = 11; // prelogin complete without exception
	private static final int S_Complete = 18; // verify password complete

	public static final String ATTR_EventNotificationPolicy = "EventNotificationPolicy";
	public static final AttributeDefinition DEF_EVENT_NOTIFICATION_POLICY = new AttributeDefinition(ATTR_EventNotificationPolicy,
			AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.EventNotificationPolicy);

	public static final String ATTR_Vendor = "Vendor";
	/**
	 * Required, defaulting to VASCO, and passed as the vendor filter on assigned-token lookups.
	 */
	public static final AttributeDefinition DEF_VENDOR = new AttributeDefinition(ATTR_Vendor,
			AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO,true).setDefaultValue("VASCO").setChoiceList(new String[]
			{"VASCO","VASCO_FM_ERACOM","VASCO_FM_NCIPHER"});

	/*----- AttributeDefinitions mgmt -----*/

	public static final IAttributeDefinition _DEF_STORE_ID = new AttributeDefinition("_StoreId",AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			_DEF_STORE_ID,
			DEF_EVENT_NOTIFICATION_POLICY,
			DEF_VENDOR
		};
	/**
	 * Built once when the class loads, from the same array that getAttributeDefinitions returns.
	 */
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override public IAttributeDefinition[] getAttributeDefinitions()
	{
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override public Map<String,IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
}
