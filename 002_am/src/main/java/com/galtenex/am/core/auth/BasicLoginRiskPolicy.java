/*
 * Decides before login whether a session must move to another login realm, using rule pairs stored
 * on the domain: remote-address ranges first, then group memberships. The static evaluateRisk
 * entry point lazily creates one shared login policy object. It then builds a fresh handler bound
 * to that policy through initialize, and turns a refusal into a SpecificLoginRealmRequired
 * exception carrying the challenge. The challenge names the target realm and the rule that
 * matched. The after-login hooks return null, and the class declares no attributes of its own,
 * beside two static helpers that read and write text resources through the class loader.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

import socks.InetRange;

/**
 * Evaluate session and provide risk adaptive response.
 * 
 * Evaluate session with an initialize external policy.
 */
public class BasicLoginRiskPolicy implements ILoginPolicyHandler {
	static Logger logger = Logger.getLogger(BasicLoginRiskPolicy.class);
	/**
	 * Shared by all callers and created under the class lock in evaluateRisk; volatile so a reset
	 * from another thread is seen by the next evaluateRisk call.
	 */
	static volatile ILoginPolicy _policy;
	private BaseServerContext cx;
	/**
	 * UUID of the object passed to initialize; getPolicy uses it to fetch that policy from the
	 * repository cache when evaluateBeforeLogin is handed a null policy.
	 */
	private String policyUUID;
	
	/**
	 * Reads a class-path resource in 1024-char chunks with the platform default charset and
	 * returns its whole text. It returns null when the resource is absent or any read error
	 * occurs, after printing the stack trace.
	 */
	public static String readResource(String url) {
		try {
			InputStream in= SystemProperties.class.getClassLoader().getResourceAsStream(url);
			if(in==null)return null;
			InputStreamReader rin = new InputStreamReader(in);
			StringBuffer b = new StringBuffer();
			char[] chrs=new char[1024];
			int i;
			while((i=rin.read(chrs))>-1)
				b.append(chrs,0,i);
			rin.close();
			return b.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Overwrites the file that the class loader resolves the resource name to; any error is
	 * printed, not thrown.
	 */
	public static void saveResource(String url,String content) {
		try {
			URL u=SystemProperties.class.getClassLoader().getResource(url);
			System.err.println(" --- save resource url="+u+"; file="+u.getFile());
			FileWriter w=new FileWriter(u.getFile());
			w.write(content);
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Drops the shared policy so the next evaluateRisk call creates a new one.
	 */
	public static void reset() {
		_policy=null;
	}
	public static void evaluateRisk(ISession session) throws AuthenticationException {
		// The lock makes the null check and the creation one step, so concurrent first calls
		// create only one policy.
		synchronized(BasicLoginRiskPolicy.class) {
			if(_policy==null) {
				_policy=(ILoginPolicy)J2seServerContext.getInstance().getUpdateService().create(
						J2seServerContext.getInstance().getServerSession(),
						EnumConstant.ObjectClass.LoginPolicy,null);
			}
		}
		// A new handler per call; initialize records the context and the policy's UUID. Because a
		// non-null policy is passed below, evaluateBeforeLogin uses it directly, and the empty
		// user id, password and null module and params do not matter since only the session is
		// examined.
		BasicLoginRiskPolicy blrp = new BasicLoginRiskPolicy();
		blrp.initialize(J2seServerContext.getInstance(), _policy);
		EvalResult rs=blrp.evaluateBeforeLogin(_policy, session,null, "", "", null );
		// Every refusal from evaluateBeforeLogin carries a Challenge built by newChallenge, so the
		// cast holds.
		if(!rs.allowed) {
			Challenge ch=(Challenge)rs.response;
			AuthenticationException.SpecificLoginRealmRequired e=
				new AuthenticationException.SpecificLoginRealmRequired(ch.toChallengeTO());
			logger.warn("Login to realm "+session.getRealmId()+" not allowed: "+ch.getParams());
			throw e;
		}
	}

	/**
	 * Evaluate current session, which is not authenticated yet.
	 */
	@Override
	public EvalResult evaluateBeforeLogin(ILoginPolicy policy, ISession session,
			ILoginModule module, String userId,String password, Map<String, String> params)
			throws QueryException {
		// allowed is set only when a rule refuses or when both rule sets pass.
		EvalResult rs=new EvalResult();
		if(policy==null) // force local policy for this realm
			policy=getPolicy();
		IDomain dom=J2seServerContext.getInstance().getDomain();

		// if ip matches rule, move it to requested realm
		String[] rules=dom.getAttributeStringMultiValues("_LoginRealmPolicy.RemoteAddrRules");
		// Rules come in pairs: the even index holds an address range for InetRange, the next index
		// the realm id the session must use. The first pair whose range contains the session
		// address and whose realm differs from the session's realm ends the evaluation with a
		// refusal; a match on the session's own realm is passed over and later pairs are still
		// checked.
		if(rules!=null)
		for(int i=0;i<rules.length;i+=2) {
			String ip=rules[i];
			// A fresh range per rule, so each pair is tested on its own.
			socks.InetRange range=new socks.InetRange();
			
			
			range.add(ip);
			// With no login address no range can match; the warning is logged once per rule pair.
			if(session.getLoginLocation()==null)
				logger.warn("Cannot evaluate for null session remote addr");
			
			if(session.getLoginLocation()!=null && range.contains(session.getLoginLocation())) {
				String realmId=rules[i+1];
				if(!realmId.equals(session.getRealmId())) { // move to desired realm
					logger.trace(" - - - - eval session ip "+session.getLoginLocation()+
							", realm "+session.getRealmId()+
							" vs "+realmId+", range "+ip+" "+
							range.contains(session.getLoginLocation()));					
					// Example: pair (range R, realm B) with a session in realm A whose address
					// lies inside R gives allowed false, remark "IP R matches <address> -> realmId
					// B", and a challenge pointing to B.
					rs.allowed=false;
					rs.remark="IP "+ip+" matches "+session.getLoginLocation()+" -> realmId "+realmId;
					rs.response=newChallenge(session,realmId,rs.remark);
					return rs;
				}
			}
		}
		
		// if user matches group, move it to targeted realm
		rules=dom.getAttributeStringMultiValues("_LoginRealmPolicy.GroupRules");
		// Group rules are pairs as well, a group UUID then a realm id; they run only when the
		// session already has a user and no address rule refused.
		if(rules!=null && session.getUser()!=null) {
			IUser user=session.getUser();
			// The user's groups keyed by UUID, so each rule is a single map lookup.
			Map<String, IGroup> userGrps=TypeUtil.collectUUIDMap(user.getGroups());
			for(int i=0;i<rules.length;i+=2) {
				String uuid=rules[i];
				String realmId=rules[i+1];
				IGroup grp=userGrps.get(uuid);
				// Refuses only when the user is in that group and the target realm is not the
				// current one; otherwise the next pair is tried.
				if(grp!=null && !realmId.equals(session.getRealmId())) {
					rs.allowed=false;
					rs.remark="Group "+grp.getId()+" -> realmId "+realmId;
					rs.response=newChallenge(session,realmId,rs.remark);
					return rs;
				}
			}
		}
		// Reached when neither rule set is configured or no pair forces a move.
		rs.allowed=true;
		return rs;
	}
	
	/**
	 * The code carries the session's current realm, while the message and the two attributes carry
	 * the required realm and the rule remark.
	 */
	static Challenge newChallenge(ISession session,String realmId,String rule) {
		Challenge c=new Challenge();
		c.setCode("LoginRealmPolicy:"+session.getRealmId());
		c.setMessage("Required realmId="+realmId+"; rule="+rule);
		c.setAttribute("realmId", realmId);
		c.setAttribute("rule", rule);
		return c;
	}
	@Override
	public EvalResult evaluateAfterLoginSucceeded(ILoginPolicy rule,
			ISession session, ILoginModule module, String userId, String password,
			Map<String, String> params) throws QueryException {
		// No decision is made after a login, successful or failed; both hooks return null.
		return null;
	}

	@Override
	public EvalResult evaluateAfterLoginFailed(AuthenticationException e,
			ILoginPolicy rule, ISession session, ILoginModule module,
			String userId, String password, Map<String, String> params)
			throws QueryException {
		return null;
	}


	/**
	 * Valid only after initialize has set policyUUID.
	 */
	private ILoginPolicy getPolicy() {
		return (ILoginPolicy) PolicyRepository.getInstance().getCachedPolicyByUUID(policyUUID);
	}
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		cx=(BaseServerContext)ctx;
		policyUUID=baseObj.getUUID();
	}

	
	@Override
	public java.util.Map<String,IAttributeDefinition> getAttributeDefinitionMap(){
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	
	/**
	 * No configurable attributes are declared for this handler, so both getters return collections
	 * built from this empty array.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS=new IAttributeDefinition[]{
			
		};
		
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP=AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
		
}
