/*
 * Turns a session user's checked-out credentials into dynamic ESSO applications, each addressed by
 * a string id of the form "UCM::<target id>::<credential id>" with optional "ri=", "ct=" and "s1="
 * segments. VirtualESSOAppMap walks the checkout entries, keeps the ones that fit a gateway or
 * normal session, and records one id per credential along with its checkout entry. It can also
 * resolve each id to an application. getESSOApplication parses an id, fills the target resource's
 * ADF template through replaceTemplateValues and imports the resulting XML. getESSOAppAttrs then
 * gives the client rows of [appId, attribute name, value], such as user id, password, gateway
 * target and request data, narrowed by an optional appId filter.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.privpwd.ADFTemplate;
import com.galtenex.am.core.privpwd.IPasswordTargetResource;
import com.galtenex.am.core.privpwd.IPasswordTargetResourceHandler;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.PasswordTargetResource;
import com.galtenex.am.core.privpwd.UCMCheckoutEntry;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMJdbcConnectorEnum;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestSearchCriteria;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.QueryUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Has only static members; callers go through getAppIds, getESSOAppAttrs, getESSOApplication and
 * isApplicable.
 */
public class UCMDynamicESSO {
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(UCMDynamicESSO.class);
	
	/**
	 * Virtual application id: the fields are joined into a string by toString and read back by
	 * parse, and that string is the key in every map of VirtualESSOAppMap.
	 */
	private static class VirtualAppId {
		String targetResourceId;
		String targetResourceStoreId;
		String credentialId;
		String requestIP;
		String clientType;
		
		/**
		 * Segments are written in a fixed order: target id, credential id, ri=, ct=, then s1=. For
		 * example, target "srv1", credential "c1" and store "S2" give "UCM::srv1::c1::s1=S2".
		 */
		public String toString() {			
			StringBuffer b = new StringBuffer("UCM");
			if (targetResourceId!=null) b.append("::"+targetResourceId);
			if (credentialId!=null) b.append("::"+credentialId);
			if (requestIP!=null) b.append("::ri="+requestIP);
			if (clientType!=null) b.append("::ct="+clientType);
			if (targetResourceStoreId!=null) b.append("::s1="+targetResourceStoreId);
			return b.toString();			
		}
		/**
		 * Prefix test only; the rest of the string is not checked here.
		 */
		static boolean isVirtualAppId(String appId) {
			return appId.startsWith("UCM::");			
		}
		/**
		 * Positions 1 and 2 are always read as target id and credential id. After them, the tagged
		 * segments may come in any order, and unknown tags are ignored.
		 */
		static VirtualAppId parse(String s) {
			if (s==null) return null;
			// The separator regex matches a literal "::", the same separator toString writes.
			String ss[] = s.split("\\:\\:");
			if (!"UCM".equals(ss[0])) throw new SystemException.JavaRuntimeException("Invalid format: "+s);
			VirtualAppId id = new VirtualAppId();
			id.targetResourceId = ss[1];
			id.credentialId = ss[2];
			for (int i=3; i<ss.length; i++) {
				if (ss[i].startsWith("s1="))id.targetResourceStoreId=ss[i].substring(3);
				else if (ss[i].startsWith("ri="))id.requestIP=ss[i].substring(3);
				else if (ss[i].startsWith("ct="))id.clientType=ss[i].substring(3);
			}
			return id;
		}
	}
	
	/**
	 * Built once per request from the session user's checkout entries. It maps each virtual app id
	 * to its credential, its checkout entry and, optionally, its resolved application, and caches
	 * target resources by UUID.
	 */
	private static class VirtualESSOAppMap {
		/**
		 * Bit flags tested with '&'; getESSOAppAttrs passes both (4+8=12), while getAppIds passes
		 * 0 so no applications are resolved.
		 */
		final static int F_RETRIEVE_PWD = 4;
		final static int F_RETRIEVE_APP = 8;
		// <VirtualAppId.toString(), UCMCredentialTO>
		TreeMap<String, UCMCredentialTO> virtualAppIds = new TreeMap<String, UCMCredentialTO>();
		// for speed up retrieve
		HashMap<String, PasswordTargetResource> targetRscsByUUID = new HashMap<String, PasswordTargetResource>();
		// <VirtualAppId.toString(), IESSOApplication>
		HashMap<String, IESSOApplication> virtualApps = new HashMap<String, IESSOApplication>();
		// <VirtualAppId.toString(), UCMCheckoutEntry>
		HashMap<String, UCMCheckoutEntry> checkoutEntries = new HashMap<String, UCMCheckoutEntry>();
		
		// If not null, get credentials and apps applicable only to gateway target resource
		private IPasswordTargetResource gatewayTargetResource;
		/**
		 * Only the F_RETRIEVE_APP bit is tested in this class.
		 */
		private int flags;
		private IServerContext cx;
		private String requestorUUID; // UUID of the session user
		
		/**
		 * A gateway session is one where a gateway target resource was found in the constructor.
		 */
		boolean isGatewaySession() {
			return gatewayTargetResource != null;
		}

		/**
		 * Collects virtual ids at construction time, so the maps are complete once the constructor
		 * returns.
		 */
		VirtualESSOAppMap(ISession session, int flags, Properties otherParams) {
			this.flags = flags;
			cx = J2seServerContext.getInstance();
			// The session attribute is the default; a "UCM.GW.TGT" key in otherParams replaces it
			// even when the session has a value. The store id below follows the same rule.
			String gatewayTargetId = session.getAttribute("UCM.GW.TGT");
			if (otherParams!=null && otherParams.containsKey("UCM.GW.TGT"))
				gatewayTargetId = otherParams.getProperty("UCM.GW.TGT");
			UCMRepository repo = new UCMRepository();
			UCMRepository svc = new UCMRepository(cx);
			HashMap<String, String> parms = new HashMap<String, String>();

			// Retrieve the gateway Target Resource, if in gateway 
			if (gatewayTargetId!=null && gatewayTargetId.length()>0) {
				String storeId = session.getAttribute("UCM.GW.TGT.STO");
				if (otherParams!=null && otherParams.containsKey("UCM.GW.TGT.STO"))
					storeId = otherParams.getProperty("UCM.GW.TGT.STO");
				logger.info("getVirtualESSOApps: Gateway/RDP session: "+"UCM.GW.TGT" +"="+gatewayTargetId+", "+"UCM.GW.TGT.STO"+"="+storeId);
				// A gateway id that does not resolve stops the whole build with ObjectNotFound
				// instead of falling back to a normal session.
				gatewayTargetResource = repo.findPasswordTargetResourceById(cx.getServerSession(), storeId, gatewayTargetId, true, null);
				if (gatewayTargetResource == null) throw new QueryException.ObjectNotFound("Gateway target resource not found for store="+storeId+" id="+gatewayTargetId);
				requestorUUID = session.getUserUUID();
				logger.info("getVirtualESSOApps: Gateway/RDP="+gatewayTargetId+" session: requestorUUID="+requestorUUID);
			} else {
				requestorUUID = session.getUserUUID();
				logger.info("getVirtualESSOApps: normal session: requestorUUID="+session.getUserUUID());
			}
			parms.clear();
			parms.put("requestor.uuid", requestorUUID);
			
			// Entries are listed for the session's user; each one's credential is then looked up
			// by UUID and skipped if not found.
			List<UCMCheckoutEntry> cko = repo.listCheckoutEntries(null, null, null, session.getUser());
			logger.info("getVirtualESSOApps: checkout entries = "+cko.size());
			Date now = new Date();
			parms.clear();
			for (UCMCheckoutEntry ck : cko) {
				// Skips an entry only when it has a checkin time and its expiry time is not after
				// now.
				if (ck.getCheckinTime()!=null && !ck.getExpiryTime().after(now)) continue;
				logger.debug( cko.toString() );
				UCMCredentialTO cred = svc.findCredentialByUUID(session, ck.getCredentialUUID(), null);
				if (cred != null) {
					IUCMCredential ucmCred = new UCMCredential(cred);
					if (gatewayTargetResource != null) {
						IPasswordTargetResource gwtarg = ucmCred.getGatewayTargetResource();
						// Inside a gateway, only credentials whose own gateway target has the same
						// UUID as the session's gateway target are kept.
						if (gwtarg==null || !gwtarg.getUUID().equals( gatewayTargetResource.getUUID())) {
							continue;
						}
					}
					
					// A failure for one credential, such as a missing target resource or request,
					// is logged at debug level and the loop moves on to the next entry.
					try {
						add (cred, ck);
						logger.debug("added cred "+ucmCred.getId() + "@"+ucmCred.getTargetResource().getId());
					} catch (Exception e) {
						logger.debug("Failed to add credential to virtual esso app, credential id = "+ucmCred.getId(), e);
					}
				}
			}
		}

		/**
		 * Derives the virtual id for one credential and records it. It returns early without
		 * recording anything when the gateway rules below exclude the credential.
		 */
		void add (UCMCredentialTO cred, UCMCheckoutEntry cko) {
			// The cache saves repeated lookups when several credentials share a target;
			// getESSOAppAttrs reads this cache later.
			PasswordTargetResource tgt = targetRscsByUUID.get(cred.getTargetResourceUUID());
			if (tgt == null) {
				tgt = (PasswordTargetResource)QueryUtil.getObject(cred.getTargetResourceUUID(), false);
				if (tgt == null) throw new QueryException.ObjectNotFound("Target resource for credential="+cred.getId());
				targetRscsByUUID.put(cred.getTargetResourceUUID(), tgt);
			}
			
			IUCMCredential ucmCred = new UCMCredential(cred);

			// In a gateway session, the RDP gateway credential itself is left out.
			if (isGatewaySession()) {
				// Rule summary: inside a gateway, every credential except the RDP gateway
				// credential is kept. Outside a gateway, a gateway-account credential is kept, and
				// a normal credential is kept only if its checkout entry has no gateway credential
				// UUID.
				if (ucmCred.isRDPGatewayCredential()) {
					logger.info("Inside gateway, exclude gateway credential : "+cred.getId() + "@"+ucmCred.getTargetResource().getId());					
					return;
				} else {
					logger.info("Inside gateway, include non-gateway credential only: "+cred.getId() + "@"+ucmCred.getTargetResource().getId());
				}
			} else {
				// go here if not inside gateway
				
				if (cred.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialGatewayAcct) {
					// Outside a gateway, include the checked out gateway account credential.
					logger.info("Outside gateway, include checked out gateway credential only: "+cred.getId() + "@"+ucmCred.getTargetResource().getId());
				} else {
					// Skip normal credentials checked out through a gateway credential.
					if (cko.getGatewayCredentialUUID()!=null) return;
					logger.info("Always include normal credential without gateway: "+cred.getId() + "@"+ucmCred.getTargetResource().getId());
				}
			}

			VirtualAppId vappId = new VirtualAppId ();
			vappId.targetResourceId = tgt.getId();
			vappId.credentialId = cred.getId();
			
			// Add the request IP to the virtual id
			// find UCMRequest first
			IServerContext cx = J2seServerContext.getInstance();
			
			// The checkout entry's locking request is the key used to find the request that
			// carries the request IP and client type.
			UCMRequestSearchCriteria criteria = new UCMRequestSearchCriteria(cko.getLockingRequest());
			UCMRequestTO request = cx.getUCMService().findUCMRequestBySearchCriteria(cx.getServerSession(), criteria);
			

			LazyLoadedList<UCMRelationTO> history = request.getChangeHistory();
			// take the request IP of the first change history entry that has one
			String requestIP = null;
			// Picks the first history entry whose request IP is non-empty and whose reason is not
			// "". Later entries are not looked at.
			for (int i=0; i<history.size(); i++) {
				UCMRelationTO rel = history.get(i);
				if (rel.asChangeHistory.getRequestIP() != null 
						&& rel.asChangeHistory.getRequestIP().length()>0 
						&& !rel.asChangeHistory.getReason().equals("") ){
					requestIP = rel.asChangeHistory.getRequestIP();
					break;
				}
			}

			//try to set the request ip value to vappId.requestIP
			if (requestIP == null || requestIP.length() <=0 || requestIP.equals("")){
			
			}else{
				vappId.requestIP = requestIP;
			}
			
			// Add the client type to the virtual id
			String clientType = request.getClientType();
			if (clientType == null || clientType.equals("")){
				
			}else{
				vappId.clientType = clientType;
			}				
			
			// Add the store id of the target resource to the virtual id
			String tgtRscStoreId = UUIDUtil.getUserStoreId(tgt.getUUID());
			// The "s1=" segment is added only for a non-empty store id; getESSOApplication and
			// getESSOAppAttrs later pass it to lookups.
			if (tgtRscStoreId.length()>0) {
				vappId.targetResourceStoreId = tgtRscStoreId;												
			}

			String appId = vappId.toString();
			
			// Two credentials that produce the same id string share one key, and the later one
			// replaces the earlier.
			virtualAppIds.put(appId, cred);
			logger.info("Associate essoApp " + appId +" with "+cred.getId()+"@"+ucmCred.getTargetResource().getId());
			if (cko != null) checkoutEntries.put(appId, cko);
			
			// The application is built from the same id string, so every segment added above
			// reaches getESSOApplication through parse.
			if ((flags & F_RETRIEVE_APP) != 0) {
				IESSOApplication app = getESSOApplication(cx.getServerSession(), appId, null);
				if (app != null) {						
					virtualApps.put(appId, app);
					logger.info("Virtual esso app "+appId +" added successfully");
				} else {
					logger.warn("Cannot resolve esso App id " + appId + ", please check ADF template is correctly associated");
				}
			}
		}
		
		/**
		 * The keys come from a TreeMap, so the ids are returned in ascending string order.
		 */
		public String[] getVirtualAppIds() {
			return virtualAppIds.keySet().toArray(new String[virtualAppIds.size()]);
		}
	}
	
	/**
	 * Builds an application from a virtual id. The id and name come from the target resource id,
	 * and the body comes from an ADF template whose $ placeholders are filled from the target
	 * resource and credential id.
	 */
	public static IESSOApplication getESSOApplication(ISession session, String virtualAppId, Map<String, String> params) {		
		VirtualAppId vid = VirtualAppId.parse(virtualAppId);
		String rscTargetId = vid.targetResourceId;
		String credId = vid.credentialId;

		String requestIP = vid.requestIP;
		
		IServerContext cx = J2seServerContext.getInstance();		
		IEditableESSOApplication app = (IEditableESSOApplication) cx.getUpdateService().create(session, EnumConstant.ObjectClass.ESSOApplication, params);
		app.setId(rscTargetId);
		app.setName(rscTargetId);
		app.setDescription("Dynamic from " + rscTargetId);
		StringWriter out = new StringWriter();
		try {
			PasswordTargetResource rsc = null;
			java.io.Reader template;
			// Ids ending in ".adf" name a template under the "ucm/" class path folder. Any other
			// id is looked up as a password target resource.
			if (rscTargetId.endsWith(".adf")) {
				// ADF template bundled as a class path resource
				java.io.InputStream adf = ClassUtil.getResourceAsStream("ucm/"+rscTargetId);
				template = new java.io.InputStreamReader(adf, "UTF-8");
			} else {				
				{
					// The lookup uses the id's "s1=" store id, which is null when the id had no
					// such segment.
					rsc = (PasswordTargetResource)QueryUtil.getObject(vid.targetResourceStoreId, IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION, rscTargetId, EnumConstant.ObjectClass.PasswordTargetResource, true);
					if (rsc == null) throw new QueryException.ObjectNotFound("target resource id="+rscTargetId);
					ADFTemplate adf = (ADFTemplate) rsc.getAttributeBaseObjectValue("_ADFTemplate");
					if (adf == null) throw new QueryException.ObjectNotFound("No adf template found for target resource id="+rscTargetId);
					if (!adf.isComplete()) adf = (ADFTemplate)QueryUtil.getCompleteObject(adf);
					// Anything before the first '<' in the stored XML is dropped before parsing.
					int beginIndex = adf.getXml().indexOf('<');
					template =  new java.io.StringReader(adf.getXml().substring(beginIndex));
				}
			}

			// use the request IP from the adapter as the server address
			if (requestIP == null || requestIP.length() <=0 || requestIP.equals("")){
			
			}else{
				// When the id carries a request IP, it replaces "host" if that attribute has a
				// value (including a default), otherwise "serverName". This happens before the
				// template is filled, so ServerName and ServerIP placeholders that fall back to
				// these attributes pick up the request IP.
				if(rsc.getAttributeStringValueWithDefault("host") != null){
					rsc.setAttribute("host",requestIP);
				}else if(rsc.getAttributeStringValueWithDefault("serverName") != null){
					rsc.setAttribute("serverName",requestIP);
				}
			}			
			
			// The whole filled template is held in memory in a StringWriter, which is also what
			// the parse-error log prints.
			replaceTemplateValues(app, rsc, credId, template, out);
			template.close();
			// The filled XML is re-encoded as UTF-8 bytes for the factory import, matching the
			// UTF-8 reader used for class path templates.
			java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(out.toString().getBytes("UTF-8"));
			app = ESSOFactory.getInstance().importADFToESSOApp(app, bis, params);
			bis.close();
			((ESSOApplication)app).ucmUsoDynSetVersion(rsc);
			return app;
		} catch (BaseRuntimeException e) {
			// Errors of the product's own runtime type keep their type; everything else is wrapped
			// below.
			throw e;
		} catch (Throwable e) {
			// For an XML parse error, the filled ADF text is logged so the failing template
			// content can be seen.
			if (e instanceof org.xml.sax.SAXParseException) {
				logger.error("ADF parse exception: \n"+out.getBuffer());				
			}
			e.printStackTrace();
			throw new SystemException.JavaRuntimeException("Failed to get dynamic UCM ESSO Application", e);
		}		
	}
	
	/**
	 * Same prefix rule as VirtualAppId.isVirtualAppId; the session is not consulted.
	 */
	public static boolean isApplicable(ISession session, String application_ID) {
		return application_ID.startsWith("UCM::");
	}
	
	public static String [] getAppIds(ISession session, Properties otherParams) {
		// Use this only for unit testing!
		String simulate = null;
		if (simulate!=null) {
		return new String [] {				
				"UCM::Tester01::Tester01-Pwd01",
				"UCM::putty-template.adf",
				"UCM::putty-AIX-template.adf",
				"UCM::rdp-AD-template.adf"
			};
		}
		// With flags 0, only the ids are collected, and no application is built.
		VirtualESSOAppMap apps = getVirtualESSOApps(session, 0, otherParams);
		return apps.getVirtualAppIds();
	}

	/**
	 * Parsed from the comma-separated "appId" property. Virtual ids add their credential id to
	 * filtCredIds, and all other ids go to filtUsoAppIds.
	 */
	private static class AppIdFilter {
		HashSet<String> filtCredIds = new HashSet<String>();
		HashSet<String> filtUsoAppIds = new HashSet<String>();

		/**
		 * Without an "appId" property both sets stay empty, so every credential passes
		 * includesCredId.
		 */
		AppIdFilter(Properties otherParams) {
			if (otherParams!=null && otherParams.getProperty("appId") != null) {
				String [] ss = otherParams.getProperty("appId").split(",");
				for (String s:ss) {
					logger.debug("filt appId="+s);
					// Virtual ids are parsed here, so a "UCM::" entry without a credential segment
					// fails parse.
					if (!VirtualAppId.isVirtualAppId(s)) {
						filtUsoAppIds.add(s);
					} else {
						VirtualAppId vid = VirtualAppId.parse(s);
						filtCredIds.add(vid.credentialId);
					}
				}
			}
		}

		/**
		 * True once any non-UCM application id was requested; it is only written to the log.
		 */
		boolean seemsLikeNotForUcm() {
			return filtUsoAppIds.size() > 0;
		}
		/**
		 * For example, appId="UCM::srv1::c1" passes "c1" and rejects "c2". appId="Outlook" alone
		 * leaves filtCredIds empty but filtUsoAppIds non-empty, so every credential is rejected.
		 */
		boolean includesCredId (String credId) {
			return (filtCredIds.size()==0 && filtUsoAppIds.size()==0) || filtCredIds.contains(credId);
		}
	}
	/**
	 * Builds a fresh map on each call; no result is cached between calls.
	 */
	public static VirtualESSOAppMap getVirtualESSOApps(ISession session, int flags, Properties otherParams) {
		return new VirtualESSOAppMap(session, flags, otherParams);
	}
	
	static String dump(IPrincipalApplicationAttribute attr) {
		return dump(attr.getName(), attr.getDefaultValue());
	}
	static String dump(String nam, String val) {
		// For log text: a null value prints "null", and the values of "%pwd.1" and "%suroot.1"
		// print only their length, e.g. a 8-character password gives "%pwd.1=*[8]".
		StringBuffer s = new StringBuffer(nam+"=");
		if (val == null) s.append("null");
		else if ("%pwd.1".equals(nam) || "%suroot.1".equals(nam)) s.append("*["+val.length()+"]");
		else s.append(val);
		return s.toString();
		
	}
	/**
	 * Seeds the attribute map with the application's default values, keyed by attribute name, so
	 * the credential and handler values put later under the same name replace them.
	 */
	private static void applyDefaultPrnAppAttrs (HashMap<String, String[]> currAppAttrs, String appId, IESSOApplication app, StringBuffer logb) {
		Map<String, IPrincipalApplicationAttribute> defaults = app.getPrincipalApplicationAttributes();
		if( defaults!=null){
			for (IPrincipalApplicationAttribute paa : defaults.values()) {
				currAppAttrs.put(paa.getName(), new String[]{appId, paa.getName(), paa.getDefaultValue()});
				logb.append("\n\t\t"+dump(paa));
			}
		}
	}
	
	/**
	 * 
	 * @param url Oracle JDBC URL
	 *           Oracle JDBC URL Form 1: jdbc:oracle:<drivertype>:@<database>
	 *           Oracle JDBC URL Form 2: jdbc:oracle:<drivertype>:@<TNSName>
	 *           Oracle JDBC URL Form 3: jdbc:oracle:<drivertype>:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=<host>)(PORT=<port>)))(CONNECT_DATA=(SERVICE_NAME=<service name>)))
	 */
	private static String getSidFromOracleJdbcUrl(String url) {
		// The thin driver takes the text after the last ':', e.g.
		// "jdbc:oracle:thin:@dbhost:1521:ORCL" gives "ORCL". Other URLs take the text after the
		// last '@', e.g. "jdbc:oracle:oci:@TNS1" gives "TNS1", and a URL with no '@' is returned
		// whole.
		String sid = "";
		if (url.toLowerCase().indexOf("jdbc:oracle:thin") > -1) {
			// find last colon
			sid = url.substring(url.lastIndexOf(":")+1);
		} else {
			// Otherwise
			sid = url.substring(url.lastIndexOf("@")+1);
		}
		return sid;
	}
	
	/**
	 * Returns one row per attribute as {appId, name, value}. Each id passed by the filter
	 * contributes its defaults, then its credential values, then any dynamic handler values, then
	 * its request id and title, with later puts under the same name winning.
	 */
	public static String [][] getESSOAppAttrs(ISession session, Properties otherParams) {
		AppIdFilter filter = new AppIdFilter(otherParams);
		logger.debug("appFilter: uso="+filter.filtUsoAppIds + " ucm="+filter.filtCredIds+",seemsLikeNotForUcm="+filter.seemsLikeNotForUcm());
		// Both flag bits are set so that each id's application, and therefore its default
		// attributes, is available below.
		VirtualESSOAppMap apps = getVirtualESSOApps(session, VirtualESSOAppMap.F_RETRIEVE_PWD + VirtualESSOAppMap.F_RETRIEVE_APP, otherParams);
		String [] appIds = apps.getVirtualAppIds();
		ArrayList<String[]> attrs = new ArrayList<String[]>();
		StringBuffer logb = new StringBuffer("getESSOAppAttrs: userUUID="+session.getUserUUID()+" userId="+session.getUserId()+" params="+otherParams);
		
		for (String appId:appIds) {
			logb.append("\nappId="+appId);
			// A fresh map per id, so attribute names only collide within one application.
			HashMap<String, String[]> currAppAttrs = new HashMap<String, String[]>();
			// Absent when F_RETRIEVE_APP could not resolve an application for this id; defaults
			// are then skipped.
			IESSOApplication app = apps.virtualApps.get(appId);						
			if (app != null) {
				logb.append("\n\tDefPrnAppAttrs");
				applyDefaultPrnAppAttrs(currAppAttrs, appId, app, logb);
			}
			
			UCMCredentialTO cred = apps.virtualAppIds.get(appId);
			// The defaults gathered above are only added to the result inside this branch, so an
			// id rejected by the filter contributes no rows at all.
			if (filter.includesCredId(cred.getId())) {
				IUCMCredential ucmCred = new UCMCredential(cred);
				logger.debug("filter includes: appId="+appId + " credId="+cred.getId());					
				// User id and password are sent for every included credential, along with the
				// credential's target resource id and store id under the "%UCM.GW.TGT" names.
				currAppAttrs.put("%uid.1", new String[]{appId, "%uid.1", cred.getUserId()});						
				// always put password attr back to client, like %uid.1
				currAppAttrs.put("%pwd.1", new String[]{appId, "%pwd.1", cred.getPassword().getClearValue()});
				currAppAttrs.put("%UCM.GW.TGT", new String[]{appId, "%UCM.GW.TGT", ucmCred.getTargetResource().getId()});
				currAppAttrs.put("%UCM.GW.TGT.STO", new String[]{appId, "%UCM.GW.TGT.STO", ucmCred.getTargetResource().getTargetResourceStoreId()});
				// The target resource comes from the cache filled by VirtualESSOAppMap.add; the
				// handler block is skipped if it is absent.
				PasswordTargetResource rsc = apps.targetRscsByUUID.get(cred.getTargetResourceUUID());
				IServerContext cx = J2seServerContext.getInstance();	
				if (rsc != null) {
					VirtualAppId vid = VirtualAppId.parse(appId);
					boolean isJdbc = IUCMConstant.TargetResource.isJdbc( ucmCred.getTargetResource().getHandlerClass());
					String jdbcType = ucmCred.getTargetResource().getAttributeStringValue("JdbcType");
					String jdbcUrl = ucmCred.getTargetResource().getAttributeStringValue("JdbcUrl");
					// For an Oracle JDBC target resource, the user id carries the Oracle SID.
					if (isJdbc && jdbcType.equals(UCMJdbcConnectorEnum.ORACLE.getDbType())) {
						// then remove %uid.1 and append @oracle sid after username
						currAppAttrs.remove("%uid.1");
						// For example, user "scott" with URL "jdbc:oracle:thin:@db:1521:ORCL"
						// becomes "scott@ORCL", replacing the plain user id.
						String userId = cred.getUserId() + "@" + getSidFromOracleJdbcUrl(jdbcUrl);
						System.out.println("userId: "+userId);
						currAppAttrs.put("%uid.1", new String[]{appId, "%uid.1", userId});
					}

					// The handler is looked up with the id's "s1=" store id together with the
					// cached resource's class and id.
					IModuleHandler handler = cx.getModuleHandlerEx(vid.targetResourceStoreId, rsc.getObjectClass(), rsc.getId());						
					IPrincipalApplicationAttribute atts[] = null;
					// Only handlers implementing the dynamic-attribute interface supply extra
					// values, given the user, the credential and this id's checkout entry.
					if (handler instanceof IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes) {
						IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes dynHandler = (IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes)handler;
						atts = dynHandler.getPrincipalApplicationAttributes(session.getUser(), cred, apps.checkoutEntries.get(appId));
					}
					if (atts != null) {
						logb.append("\n\tDynamicPrnAppAttrs");
						for (int i=0; atts!=null && i<atts.length; i++) {
							currAppAttrs.put(atts[i].getName(), new String[]{appId, atts[i].getName(), atts[i].getDefaultValue()});
							logb.append("\n\t\t"+dump(atts[i]));
						}
					}
				}
				UCMRepository repo = new UCMRepository();
				UCMCheckoutEntry cko = apps.checkoutEntries.get(appId);
				logger.debug("cko for appId "+appId+" is "+(cko==null ? "null" : cko.toString()));

				// Add the request number and title of the checkout
				if (cko != null) {
					// The request id is the checkout entry's locking request, the same value add
					// used to find the request.
					currAppAttrs.put("%UCMRequestID", new String[]{appId, "%UCMRequestID", cko.getLockingRequest()});
					
					UCMRequestTO req = repo.findUCMRequestByUUID(cx.getServerSession(), cko.getLockingRequest());
					// "External" stands in as the title when no request is found for that value.
					String title = req != null ? req.getTitle() : "External";
					
					currAppAttrs.put("%UCMRequestTitle", new String[]{appId,  "%UCMRequestTitle", title });
				}
				
				// Row order across ids follows the sorted id order, but within one id it follows
				// HashMap iteration order.
				for (String [] r : currAppAttrs.values()) attrs.add(r);
			}
		}
		String [][] arr = new String[attrs.size()] [];
		for (int i=0; i<arr.length; i++) {
			arr[i] = attrs.get(i);
			logb.append("\n\tatt: "+dump(arr[i][1], arr[i][2]));
		}
		logger.debug(logb.toString());
		return arr;
	}
	
	/**
	 * Resolves one template placeholder name. The app name placeholders add the credential id,
	 * e.g. id "srv1" with credential "c1" gives "srv1-c1". Server, port, URL and domain names try
	 * the exact attribute name first, then alternative names.
	 */
	private static String get_var_value(IESSOApplication app, PasswordTargetResource rsc, String credId, String var) {
		
		// The first three names read the application fields set in getESSOApplication, not the
		// target resource.
		if ("USOUCMAppId".equals(var)) {
			String s = app.getId();
			if (credId!=null) s += '-'+credId;
			return s;
		} else if ("USOUCMAppName".equals(var)) {
			String s = app.getName();
			if (credId!=null) s += " - "+credId;
			return s;
		} else if ("USOUCMAppDesc".equals(var)) {
			return app.getDescription();
		} else if ("ServerName".equals(var)) {
			// Order of lookups: "ServerName", then "serverName", then "host"; each read includes
			// attribute defaults.
			String v = get_attr_string(rsc, var);
			if (v==null) v=get_attr_string(rsc, "serverName");
			if (v==null) v=get_attr_string(rsc, "host");
			return v;
		} else if ("ServerIP".equals(var)) {
			String v = get_attr_string(rsc, var);
			if (v==null) v=get_attr_string(rsc, "serverIP");
			if (v==null) v=get_attr_string(rsc, "host");
			return v;			
		} else if ("ServerPort".equals(var)) {
			String v = get_attr_string(rsc, var);
			if (v==null) v=get_attr_string(rsc, "serverPort");
			if (v==null) v=get_attr_string(rsc, "port");
			return v;
		} else if ("HttpURL".equals(var)) {
			String v = get_attr_string(rsc, var);
			if (v==null) v=get_attr_string(rsc, "LaunchingURL");
			if (v==null) {
				v=get_attr_string(rsc, "HttpURL");
			}
			return v;		
		} else if ("DomainName".equals(var)) {
			String v = get_attr_string(rsc, var);
			if (v==null) v=get_attr_string(rsc, "domainName");
			if (v==null) v=get_attr_string(rsc, "domain");
			return v;
		} else if (rsc.getAttribute(var) != null) {
			// Any other name that is an attribute of the resource is written as the string form of
			// its value.
			return ""+rsc.getAttributeValue(var);
		}
		// unknown variable: leave a marker in the output
		return "$"+var+"?";
	}

	/**
	 * Returns null when the attribute value, including its default, is null, so callers can chain
	 * fallbacks.
	 */
	private static String get_attr_string(IBaseObject o, String name) {
		Object v = o.getAttributeValueWithDefault(name);
		if (v==null) return null;
		return v.toString();
	}
	/**
	 * Copies the template to out while replacing "$name" placeholders with get_var_value results.
	 * A name is letters, digits and dots, and it ends at the first other character.
	 */
	private static void replaceTemplateValues(IESSOApplication app, PasswordTargetResource rsc, String credId, java.io.Reader adf, java.io.Writer out) throws java.io.IOException {
		boolean esc = false;
		boolean var = false;
		StringBuffer buf = new StringBuffer();
		int code = 0;
		// Reads one character at a time; -1 marks the end of the stream.
		while ((code = adf.read()) != -1) {
			char c = (char) code;
			if (esc) {
				out.write(c);
				esc = false;
				continue;
			} else if (var) {
				// Dots are part of names, so "$a.b" looks up the single name "a.b".
				if (c=='.' || Character.isLetterOrDigit(c)) {
					buf.append(c);
				} else {
					// A null value writes nothing, leaving just the terminating character.
					String v = get_var_value(app, rsc, credId, buf.toString());
					if (v!=null) out.write(v);
					// The character that ended the name is written as is, even when it is '$'. So
					// in "$a$b", "a" is replaced, and "$b" is copied literally.
					out.write(c);
					var=false;
				}
				continue;
			} else if (c == '$') {
				// The buffer is cleared at each '$', so every placeholder starts with an empty
				// name.
				buf.delete(0, buf.length());
				var = true;
				continue;
			}
			out.write(c);
		}
	}	

}
