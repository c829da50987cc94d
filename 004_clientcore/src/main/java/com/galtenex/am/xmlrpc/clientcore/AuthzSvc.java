/*
 * Client-side implementation of IAuthorizationService that turns each Java call into a remote
 * XML-RPC call named module + "." + the method's name, sent through the shared ApiProxy. Arguments
 * go out in one of three forms: through ApiProxy.translateToXmlRpcType, as raw values, or as maps
 * built by toMap(). Results come back through ApiProxy.fromXmlRpcType with a Class resolved once
 * and kept in a static field, through ApiProxy.booleanFromXmlRpcType, through a plain cast, or by
 * creating a transfer object per returned map and calling setFrom on it. Instances keep no state
 * between calls, so the methods can be called in any order.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Package-private, so only code in this package can create it, supplying the proxy and the module
 * prefix.
 */
class AuthzSvc
implements IAuthorizationService
{

  /**
   * Every remote call in this class goes through this one proxy; it is set once and never
   * replaced.
   */
  private final ApiProxy proxy;

  /**
   * Prefix for every remote method name. For example, with module "authz", authorizeForApplication
   * calls "authz.authorizeForApplication". It is set only in the constructor.
   */
  private String module;

  /**
   * Stores both values without checking them. A null module still concatenates, giving names such
   * as "null.findApplicationById".
   */
  AuthzSvc(ApiProxy proxy, String module) {
    this.proxy = proxy;
    this.module = module;
  }

  /**
   * The server receives its parameters by position, so the five translated values must stay in
   * this order: token, application, resource, method, params.
   */
  public AuthorizationResultTO authorizeForApplication(String sessionToken,String applicationId, String resource,String method, Map params)
  throws XmlRpcException
  {
		 Object m =proxy.execWithTimeout(module+".authorizeForApplication",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(applicationId),ApiProxy.translateToXmlRpcType(resource),ApiProxy.translateToXmlRpcType(method),ApiProxy.translateToXmlRpcType(params)});
		 // The conditional resolves AuthorizationResultTO on first use, stores it in the static
		 // cache, and reuses it on later calls. The reply is then converted to that type.
		 return (AuthorizationResultTO)ApiProxy.fromXmlRpcType(authorizationResultTOClass==null? authorizationResultTOClass=classForName("com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO"):authorizationResultTOClass,null,m);
  }

  public boolean isAuthorizedForApplication(String sessionToken,String applicationId, String resource,String method, Map params)
  throws XmlRpcException
  {
		 Object m =proxy.execWithTimeout(module+".isAuthorizedForApplication",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(applicationId),ApiProxy.translateToXmlRpcType(resource),ApiProxy.translateToXmlRpcType(method),ApiProxy.translateToXmlRpcType(params)});
		 // The boolean reply is converted by booleanFromXmlRpcType, not by the unboxing cast that
		 // oauthVerifyAccessToken uses.
		 return ApiProxy.booleanFromXmlRpcType(m);
  }

  public Map getWebApplicationUrls(String sessionToken,String[] applicationIds, Map params)
  throws XmlRpcException
  {
		 Object m =proxy.execWithTimeout(module+".getWebApplicationUrls",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(applicationIds),ApiProxy.translateToXmlRpcType(params)});
		 // The Map interface itself is the target type given to fromXmlRpcType. Its Class is
		 // cached like the transfer-object classes.
		 return (Map)ApiProxy.fromXmlRpcType(mapClass==null? mapClass=classForName("java.util.Map"):mapClass,null,m);
  }

  public ApplicationTO[] getWebApplications(String sessionToken,String[] applicationIds, Map params)
  throws XmlRpcException
  {
    Object m =proxy.execWithTimeout(module+".getWebApplications",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(applicationIds),ApiProxy.translateToXmlRpcType(params)});
      // The reply must be an Object[]. Any other type throws ClassCastException, and a null reply
      // fails at oo.length with NullPointerException.
      Object[] oo = (Object[])m;
      ApplicationTO[] array=new ApplicationTO[oo.length];
      for(int i=0;i<oo.length;i++) {
        // Each element is converted on its own. The applicationTOClass cache is shared with
        // findApplicationById, so whichever method runs first fills it.
        array[i]=(ApplicationTO)ApiProxy.fromXmlRpcType(applicationTOClass==null? applicationTOClass=classForName("com.galtenex.am.xmlrpc.clientcore.ApplicationTO"):applicationTOClass,null,oo[i]);
      }
      return array;
   
  }

  public ApplicationTO findApplicationById(String sessionToken,String applicationId, Map params)
  throws XmlRpcException
  {
		 Object m =proxy.execWithTimeout(module+".findApplicationById",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(applicationId),ApiProxy.translateToXmlRpcType(params)});
		 return (ApplicationTO)ApiProxy.fromXmlRpcType(applicationTOClass==null? applicationTOClass=classForName("com.galtenex.am.xmlrpc.clientcore.ApplicationTO"):applicationTOClass,null,m);
  }

  public String[] getAccessibleUrls(String sessionToken, String webAppId, Map params)
  throws XmlRpcException
  {
    // Unlike the methods above, the token, id and params are sent raw, without
    // translateToXmlRpcType.
    Object[] oo = (Object[])proxy.execWithTimeout(module+".getAccessibleUrls",new Object[]{sessionToken,webAppId,params});
    String[] urls=new String[oo.length];
    // The copy into a String[] needs every reply element to be a String; any other element throws
    // ArrayStoreException. A three-element reply gives a three-element array.
    System.arraycopy(oo,0,urls,0,urls.length);
    return urls;
  }
  
  public SecondaryAccountTO[] getSecondaryAccounts(
    String sessionToken, 
    String userStoreId, 
    String segmentId, 
    String userId, 
    String[] appIds, 
    Map params) throws XmlRpcException 
  {
    // The user is sent as one identity made of id, segment and store. The chained setters each
    // return the same BaseObjectIdentity.
    BaseObjectIdentity idu=new BaseObjectIdentity()
      .setId(userId)
      .setSegmentId(segmentId)
      .setStoreId(userStoreId);
    
    // Each application id becomes an identity with only its id set, then a map. A null appIds
    // array throws NullPointerException before anything is sent.
    Object[] idapps=new Object[appIds.length];
    for(int i=0;i<idapps.length;i++) {
      idapps[i]=new BaseObjectIdentity().setId(appIds[i]).toMap();
    }
    
    // Positional arguments: token, user identity map, array of application identity maps, then
    // params.
    Object[] oo =(Object[])proxy.execWithTimeout(module+".getSecondaryAccounts",new Object[]{sessionToken,idu.toMap(),idapps, params});
    SecondaryAccountTO[] accs=new SecondaryAccountTO[oo.length];
    for(int i=0;i<accs.length;i++) {
      // Each reply entry must be a Map. A fresh SecondaryAccountTO is filled from it by setFrom.
      accs[i]= new SecondaryAccountTO();
      accs[i].setFrom((Map)oo[i]);
    }
    return accs;
  }

  public ResultTO saveSecondaryAccounts(
    String sessionToken, 
    String userStoreId, 
    String segmentId, 
    String userId, 
    SecondaryAccountTO[] accts, 
    Map params) throws XmlRpcException 
  {
    BaseObjectIdentity idu = new BaseObjectIdentity()
      .setId(userId)
      .setSegmentId(segmentId)
      .setStoreId(userStoreId);
    
    // The accounts are flattened to maps in input order. A null entry throws NullPointerException
    // here, because this method does not check entries the way saveSecondaryAccounts2 does.
    Object[] mm=new Object[accts.length];
    for(int i=0;i<mm.length;i++) {
      mm[i]=accts[i].toMap();
    }
    // The reply must be a single Map, which is read into a new ResultTO.
    Map m=(Map)proxy.execWithTimeout(module+".saveSecondaryAccounts",new Object[]{sessionToken,idu.toMap(),mm, params});
    ResultTO rs=new ResultTO();
    rs.setFrom(m);
    return rs;
  }

  public ResultTO deleteSecondaryAccounts(
    String sessionToken, 
    String userStoreId, 
    String segmentId, 
    String userId, 
    String[] appIds, 
    Map params) throws XmlRpcException 
  {
    // The user identity is built the same way as in getSecondaryAccounts, so both calls send the
    // same user map for the same inputs.
    BaseObjectIdentity idu=new BaseObjectIdentity()
      .setId(userId)
      .setSegmentId(segmentId)
      .setStoreId(userStoreId);
    
    // Each application to delete is sent as an identity map holding only its id.
    Object[] mm=new Object[appIds.length];
    for(int i=0;i<mm.length;i++) {
      mm[i]=new BaseObjectIdentity().setId(appIds[i]).toMap();
    }
    
    // Same argument layout as getSecondaryAccounts. The outcome comes back as a map, not as an
    // array.
    Map m=(Map)proxy.execWithTimeout(module+".deleteSecondaryAccounts",new Object[]{sessionToken,idu.toMap(),mm, params});
    ResultTO rs=new ResultTO();
    rs.setFrom(m);
    return rs;
  }
  
  public SecondaryAccountTO[] getSecondaryAccounts2(String sessionToken,UserIdentifier userIdentifier, String appObjectClass, BaseObjectIdentifier[] appIdentifiers
			, Map params) throws XmlRpcException {
		// The identifier is checked first, so nothing is converted or sent when it is missing.
		if(userIdentifier==null) {
			throw new IllegalArgumentException(("userIdentifier is required"));
		}
		
		Object[] mm=new Object[appIdentifiers.length];
		for(int i=0;i<mm.length;i++) {
			// A null entry stops the call before anything is sent. For example, a null at index 2
			// gives "App identity (index 2) is empty".
			if(appIdentifiers[i]==null) {
				throw new IllegalArgumentException(("App identity (index ")
						+i+") is empty");
			}
			mm[i]=appIdentifiers[i].toMap();
		}
	    // appObjectClass goes raw between the user map and the application maps. The server sees
	    // five positional arguments.
	    Object[] oo =(Object[])proxy.execWithTimeout(module+".getSecondaryAccounts2",new Object[]{sessionToken,userIdentifier.toMap(),appObjectClass,mm, params});
	    SecondaryAccountTO[] accs=new SecondaryAccountTO[oo.length];
	    for(int i=0;i<accs.length;i++) {
	      accs[i]= new SecondaryAccountTO();
	      accs[i].setFrom((Map)oo[i]);
	    }
	    return accs;
  }

  @Override
public ResultTO saveSecondaryAccounts2(String sessionToken,UserIdentifier userIdentifier, SecondaryAccountTO[] accts, 
			Map params) throws XmlRpcException {
		// The same precondition as getSecondaryAccounts2: no call is made without a user
		// identifier.
		if(userIdentifier==null) {
			throw new IllegalArgumentException(("userIdentifier is required"));
		}
		
		Object[] mm=new Object[accts.length];
		for(int i=0;i<mm.length;i++) {
			// The error message reuses the application wording even though these entries are
			// accounts. The index still points at the null account.
			if(accts[i]==null) {
				throw new IllegalArgumentException(("App identity (index ")
						+i+") is empty");
			}
			mm[i]=accts[i].toMap();
		}
	    // Unlike saveSecondaryAccounts, the user is sent through UserIdentifier.toMap rather than
	    // a BaseObjectIdentity built here.
	    Map m=(Map)proxy.execWithTimeout(module+".saveSecondaryAccounts2",new Object[]{sessionToken,userIdentifier.toMap(),mm, params});
	    ResultTO rs=new ResultTO();
	    rs.setFrom(m);
	    return rs;
 }

  public ResultTO deleteSecondaryAccounts2(String sessionToken,UserIdentifier userIdentifier,String appObjectClass,BaseObjectIdentifier[] appIdentifiers, Map params) throws XmlRpcException {
		// Rejected before any network work, just as in the other two variants taking a
		// UserIdentifier.
		if(userIdentifier==null) {
			throw new IllegalArgumentException(("userIdentifier is required"));
		}
		
		Object[] mm=new Object[appIdentifiers.length];
		for(int i=0;i<mm.length;i++) {
			// Entries before the null one have already been converted, but the exception prevents
			// the call, so nothing is deleted.
			if(appIdentifiers[i]==null) {
				throw new IllegalArgumentException(("App identity (index ")
						+i+") is empty");
			}
			mm[i]=appIdentifiers[i].toMap();
		}
	    // Same argument order as getSecondaryAccounts2, with appObjectClass before the identity
	    // maps. The reply is read as a single result map.
	    Map m=(Map)proxy.execWithTimeout(module+".deleteSecondaryAccounts2",new Object[]{sessionToken,userIdentifier.toMap(),appObjectClass,mm, params});
	    ResultTO rs=new ResultTO();
	    rs.setFrom(m);
	    return rs;
  } 

  /**
   * Each request entry is flattened to a Map. The result array's length follows the reply, not the
   * number of requests, and the code does not check that they match.
   */
  public AuthzEntry.Result[] authorizeForApplications(String sessionToken,AuthzEntry.Param[] authzParams, Map params) throws XmlRpcException {
      Map[] mm=new Map[authzParams.length];
      for(int i=0;i<mm.length;i++) {
          mm[i]=authzParams[i].toMap();
      }
      Object[] oo =(Object[])proxy.execWithTimeout(module+".authorizeForApplications",new Object[]{sessionToken,mm,params});
      AuthzEntry.Result[] rs=new AuthzEntry.Result[oo.length];
      for(int i=0;i<oo.length;i++) {
          rs[i]=new AuthzEntry.Result();
          rs[i].setFrom((Map)oo[i]);
      }
      return rs;
  }

  public ApplicationTO[] findApplicationsByIds(String sessionToken, String[] applicationIds, Map params) throws XmlRpcException {
      // The token goes raw while the ids and params are translated. The result is built with
      // setFrom on each map, not with fromXmlRpcType as in getWebApplications.
      Object[] mm=(Object[])proxy.execWithTimeout(module+".findApplicationsByIds",new Object[]{sessionToken,ApiProxy.translateToXmlRpcType(applicationIds),ApiProxy.translateToXmlRpcType(params)});
      ApplicationTO[] apps=new ApplicationTO[mm.length];
      for(int i=0;i<apps.length;i++) {
          apps[i]=new ApplicationTO();
          apps[i].setFrom((Map)mm[i]);
      }
      return apps;
  }


  /**
   * No session token is sent; the call carries only the request, the relay state and the params.
   */
  public SAMLAuthnContext samlReadAuthnRequest(String authenticationRequest, String relayState, Map params) throws XmlRpcException {
        Object m =proxy.execWithTimeout(module+".samlReadAuthnRequest",new Object[]{ApiProxy.translateToXmlRpcType(authenticationRequest),ApiProxy.translateToXmlRpcType(relayState),ApiProxy.translateToXmlRpcType(params)});
        return (SAMLAuthnContext)ApiProxy.fromXmlRpcType(samlAuthnContextClass==null? samlAuthnContextClass=classForName("com.galtenex.am.xmlrpc.clientcore.SAMLAuthnContext"):samlAuthnContextClass,null,m);
  }

  public SAMLAuthnResponse samlGenerateAuthnResponse(String sessionToken, String authenticationRequest, String relayState, Map params) throws XmlRpcException {
      Object m =proxy.execWithTimeout(module+".samlGenerateAuthnResponse",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),
              ApiProxy.translateToXmlRpcType(authenticationRequest),ApiProxy.translateToXmlRpcType(relayState),ApiProxy.translateToXmlRpcType(params)});
      // The samlAuthnResponseClass cache is shared by the three methods that return
      // SAMLAuthnResponse.
      return (SAMLAuthnResponse)ApiProxy.fromXmlRpcType(samlAuthnResponseClass==null? samlAuthnResponseClass=classForName("com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse"):samlAuthnResponseClass,null,m);
  }


  public SAMLAuthnResponse samlGenerateAuthnResponseIdPInitiated(String sessionToken, String spId, Map params) throws XmlRpcException {
        Object m =proxy.execWithTimeout(module+".samlGenerateAuthnResponseIdPInitiated",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),ApiProxy.translateToXmlRpcType(spId),ApiProxy.translateToXmlRpcType(params)});
        // Sends only the token, the service provider id and the params. The reply type is the same
        // as for samlGenerateAuthnResponse.
        return (SAMLAuthnResponse)ApiProxy.fromXmlRpcType(samlAuthnResponseClass==null? samlAuthnResponseClass=classForName("com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse"):samlAuthnResponseClass,null,m);
  }

  public SAMLAuthnResponse samlGenerateAuthnResponseIdPInitiatedEx(String sessionToken, String spId, String relayState, Map attributes, Map params) throws XmlRpcException {
        // Extends the call above with a relay state and a map of attributes, each translated
        // before sending.
        Object m =proxy.execWithTimeout(module+".samlGenerateAuthnResponseIdPInitiatedEx",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(spId),ApiProxy.translateToXmlRpcType(relayState),ApiProxy.translateToXmlRpcType(attributes),ApiProxy.translateToXmlRpcType(params)});
        return (SAMLAuthnResponse)ApiProxy.fromXmlRpcType(samlAuthnResponseClass==null? samlAuthnResponseClass=classForName("com.galtenex.am.xmlrpc.clientcore.SAMLAuthnResponse"):samlAuthnResponseClass,null,m);
  }



  public String samlGenerateArtifactForAuthnResponse(String sessionToken, String SPIdOrIssuer, Map params) throws XmlRpcException {
        // The reply is cast straight to String with no conversion step. A reply of any other type
        // throws ClassCastException.
        return (String)proxy.execWithTimeout(module+".samlGenerateArtifactForAuthnResponse",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),
        		ApiProxy.translateToXmlRpcType(SPIdOrIssuer),ApiProxy.translateToXmlRpcType(params)});
  }


  public OAuthResponse oauthProcessAuthorizationRequest(String sessionToken, String clientId, String responseType, String redirectUri,
        String scope, Map params) throws XmlRpcException {
        // Six translated arguments, in the same order as the parameters, with params last.
        Object m =proxy.execWithTimeout(module+".oauthProcessAuthorizationRequest",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(clientId),ApiProxy.translateToXmlRpcType(responseType),ApiProxy.translateToXmlRpcType(redirectUri),ApiProxy.translateToXmlRpcType(scope),ApiProxy.translateToXmlRpcType(params)});
        return (OAuthResponse)ApiProxy.fromXmlRpcType(oAuthResponseClass==null? oAuthResponseClass=classForName("com.galtenex.am.xmlrpc.clientcore.OAuthResponse"):oAuthResponseClass,null,m);
    }


    public OAuthResponse oauthProcessAccessTokenRequest(String authorizationCode, String clientId, String clientSecret, String redirectUri, Map params) throws XmlRpcException {
        // Identifies the caller by authorization code and client credentials instead of a session
        // token.
        Object m =proxy.execWithTimeout(module+".oauthProcessAccessTokenRequest",new Object[]{ApiProxy.translateToXmlRpcType(authorizationCode),
                ApiProxy.translateToXmlRpcType(clientId),ApiProxy.translateToXmlRpcType(clientSecret),ApiProxy.translateToXmlRpcType(redirectUri),ApiProxy.translateToXmlRpcType(params)});
        return (OAuthResponse)ApiProxy.fromXmlRpcType(oAuthResponseClass==null? oAuthResponseClass=classForName("com.galtenex.am.xmlrpc.clientcore.OAuthResponse"):oAuthResponseClass,null,m);
    }


    public UserInfoBean oauthGetUserInfo(String accessToken, String expectedClientId, UserInfoBean userTemplate, Map params) throws XmlRpcException {
        // The caller's template bean is translated and sent along with the token and the expected
        // client id.
        Object m =proxy.execWithTimeout(module+".oauthGetUserInfo",new Object[]{ApiProxy.translateToXmlRpcType(accessToken),
        		ApiProxy.translateToXmlRpcType(expectedClientId),ApiProxy.translateToXmlRpcType(userTemplate),ApiProxy.translateToXmlRpcType(params)});
        return (UserInfoBean)ApiProxy.fromXmlRpcType(userInfoBeanClass==null? userInfoBeanClass=classForName("com.galtenex.am.xmlrpc.clientcore.UserInfoBean"):userInfoBeanClass,null,m);
    }

    public String oauthGetUserSecondaryAccount(String accessToken, String expectedClientId, Map params) throws XmlRpcException {
        // Like samlGenerateArtifactForAuthnResponse, the String reply is cast, not converted.
        return (String)proxy.execWithTimeout(module+".oauthGetUserSecondaryAccount",new Object[]{ApiProxy.translateToXmlRpcType(accessToken),
        		ApiProxy.translateToXmlRpcType(expectedClientId),ApiProxy.translateToXmlRpcType(params)});
    }



    public BaseObjectInfoBean oauthGetClientInfo(String sessionToken, String clientId, BaseObjectInfoBean template, Map params) throws XmlRpcException {
        // The template is sent to the server. The returned BaseObjectInfoBean is a new object
        // built from the reply.
        Object m =proxy.execWithTimeout(module+".oauthGetClientInfo",new Object[]{ApiProxy.translateToXmlRpcType(sessionToken),
        		ApiProxy.translateToXmlRpcType(clientId),ApiProxy.translateToXmlRpcType(template),ApiProxy.translateToXmlRpcType(params)});
        return (BaseObjectInfoBean)ApiProxy.fromXmlRpcType(baseObjectInfoBeanClass==null? baseObjectInfoBeanClass=classForName("com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean"):baseObjectInfoBeanClass,null,m);
    }



    public boolean oauthVerifyAccessToken(String accessToken, String expectedClientId, Map params) throws XmlRpcException {
        // The cast unboxes a Boolean, so a null reply throws NullPointerException rather than
        // returning false.
        return (Boolean)proxy.execWithTimeout(module+".oauthVerifyAccessToken",new Object[]{ApiProxy.translateToXmlRpcType(accessToken),
        		ApiProxy.translateToXmlRpcType(expectedClientId),ApiProxy.translateToXmlRpcType(params)});
    }

    public boolean deleteImpersonationRule(String sessionToken, ImpersonationRule rule) throws XmlRpcException {
        // Unpacks the rule into its two UUIDs and its sequence, then delegates. A null rule throws
        // NullPointerException.
        return deleteImpersonationRule(sessionToken, rule.getImpersonatedUUID(), rule.getImpersonatorUUID(), rule.getSequence());
    }

    public boolean deleteImpersonationRule(String sessionToken, String impersonatedUUID, String impersonatorUUID, int sequenceNumber) throws XmlRpcException {
        // Sends no params map. The sequence number is boxed to Integer for the positional array.
        return (Boolean)proxy.execWithTimeout(module+".deleteImpersonationRule",new Object[]{sessionToken,impersonatedUUID,impersonatorUUID,new Integer(sequenceNumber)});
    }

    public ImpersonationRule[] findImpersonationRules(String sessionToken, ImpersonationRule.SearchParams sp) throws XmlRpcException {
        // The search criteria go out as a single map. Each returned map becomes an
        // ImpersonationRule through setFrom.
        Object[] oo =(Object[])proxy.execWithTimeout(module+".findImpersonationRules",new Object[]{sessionToken,sp.toMap()});
        ImpersonationRule[] rules=new ImpersonationRule[oo.length];
        for(int i=0;i<oo.length;i++) {
          rules[i]=new ImpersonationRule();
          rules[i].setFrom((Map)oo[i]);
        }
        return rules;
    }

    public boolean saveImpersonationRule(String sessionToken, ImpersonationRule.Specs specs) throws XmlRpcException {
        // The whole specification is flattened by toMap. The reply is unboxed like that of
        // deleteImpersonationRule.
        return (Boolean)proxy.execWithTimeout(module+".saveImpersonationRule",new Object[]{sessionToken,specs.toMap()});
    }
    
    
    
    public SamlAppInfoBean[] samlListUserAssignedSP(String sessionToken,Map params) throws XmlRpcException{
        // params goes raw here, and each reply map is read into a SamlAppInfoBean.
        Object[] oo =(Object[])proxy.execWithTimeout(module+".samlListUserAssignedSP",new Object[]{sessionToken,params});
        SamlAppInfoBean[] bb=new SamlAppInfoBean[oo.length];
        for(int i=0;i<bb.length;i++) {
          bb[i]=new SamlAppInfoBean();
          bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

    public OAuthClientTO[] oauthListUserAssignedOAuthClient(String sessionToken,BaseObjectIdentifier identifier,Map params) throws XmlRpcException{
        // The identifier is flattened with toMap. A null identifier throws NullPointerException
        // before the call.
        Object[] oo =(Object[])proxy.execWithTimeout(module+".oauthListUserAssignedOAuthClient",new Object[]{sessionToken,identifier.toMap(),params});
        OAuthClientTO[] bb=new OAuthClientTO[oo.length];
        for(int i=0;i<bb.length;i++) {
          bb[i]=new OAuthClientTO();
          bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }
    
    public OAuthClientTO[] oauthListGroupAssignedOAuthClient(String sessionToken,BaseObjectIdentifier identifier,Map params) throws XmlRpcException{
        // Same shape as the user variant; only the remote method name differs.
        Object[] oo =(Object[])proxy.execWithTimeout(module+".oauthListGroupAssignedOAuthClient",new Object[]{sessionToken,identifier.toMap(),params});
        OAuthClientTO[] bb=new OAuthClientTO[oo.length];
        for(int i=0;i<bb.length;i++) {
          bb[i]=new OAuthClientTO();
          bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

    public OAuthClientTO[] oauthListAllOAuthClients(String sessionToken,Map params) throws XmlRpcException{
        // Needs no identifier; only the token and the params are sent.
        Object[] oo =(Object[])proxy.execWithTimeout(module+".oauthListAllOAuthClients",new Object[]{sessionToken,params});
        OAuthClientTO[] bb=new OAuthClientTO[oo.length];
        for(int i=0;i<bb.length;i++) {
          bb[i]=new OAuthClientTO();
          bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

	@Override
	public AuthnRequestTO samlGenerateAuthnRequest(String sessionToken, String issuer, String authnContext, Map params)
			throws XmlRpcException {
		 // The token, issuer and authnContext are sent raw; only params passes through
		 // translateToXmlRpcType.
		 Object m =proxy.execWithTimeout(module+".samlGenerateAuthnRequest",new Object[]{sessionToken,
				issuer, authnContext,ApiProxy.translateToXmlRpcType(params)});
         return (AuthnRequestTO)ApiProxy.fromXmlRpcType(authnRequestTOClass==null? authnRequestTOClass=classForName("com.galtenex.am.xmlrpc.clientcore.AuthnRequestTO"):authnRequestTOClass,null,m);
	}

	@Override
	public AuthnResponseTO samlParseAuthnResponse(String sessionToken, String authnResponse,
			String spId,String idpId, boolean isIDPInitiatedResp, Map params)
			throws XmlRpcException {
		 // The boolean flag is translated along with params. The other four arguments go raw.
		 Object m =proxy.execWithTimeout(module+".samlParseAuthnResponse",new Object[]{sessionToken,
				authnResponse, spId,idpId,ApiProxy.translateToXmlRpcType(isIDPInitiatedResp),ApiProxy.translateToXmlRpcType(params)});
        return (AuthnResponseTO)ApiProxy.fromXmlRpcType(authnResponseTOClass==null? authnResponseTOClass=classForName("com.galtenex.am.xmlrpc.clientcore.AuthnResponseTO"):authnResponseTOClass,null,m);
	}

	@Override
	public AuthnResponseTO samlResolveArtifactForAuthnResponse(String sessionToken, String SPId,
			String idpId, String artifact, String relayState, Map params)
			throws XmlRpcException {
		 // Shares the authnResponseTOClass cache and result type with samlParseAuthnResponse.
		 Object m =proxy.execWithTimeout(module+".samlResolveArtifactForAuthnResponse",new Object[]{sessionToken,
				 SPId, idpId, artifact, relayState,ApiProxy.translateToXmlRpcType(params)});
        return (AuthnResponseTO)ApiProxy.fromXmlRpcType(authnResponseTOClass==null? authnResponseTOClass=classForName("com.galtenex.am.xmlrpc.clientcore.AuthnResponseTO"):authnResponseTOClass,null,m);
	}
    /**
     * These static Class caches start null and are filled by the first method that needs each one.
     * All instances share them, and they stay set for the life of the class.
     */
    static Class authorizationResultTOClass;

    static Class mapClass;

    static Class applicationTOClass;

    static Class samlAuthnContextClass;

    static Class samlAuthnResponseClass;

    static Class oAuthResponseClass;

    static Class userInfoBeanClass;

    static Class baseObjectInfoBeanClass;

    static Class authnRequestTOClass;

    static Class authnResponseTOClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * as its cause, so the callers need no catch block. The cast is needed because initCause
     * returns a Throwable.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
