/*
 * Serves credential-management operations over XML-RPC. Each public method restores a Session from
 * the caller's token, calls the shared IUCMService (or, for realms, a QueryService), and turns the
 * returned transfer objects into nested maps that the XML-RPC layer can send. The nested *_t
 * classes are thin views over such maps, built on XmlRpcStruct. The UCM-prefixed ones fill a
 * result through updateFrom with a template, writing a field when the template is null or reports
 * that key as non-null, so callers choose which fields come back. Request_t, Credential_t and
 * their helpers fill every field without a template and serve the approval methods, while
 * UCMSearchParams_t and UCMSearchCriteriaRequest_t read incoming search maps. Every public method
 * pairs a MethodLogger enter with exit in finally and routes any Throwable to
 * MapSerializer.handleException, returning a fallback value if that call returns.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.privpwd.Device;
import com.galtenex.am.core.privpwd.ICiscoTargetResource;
import com.galtenex.am.core.privpwd.IPasswordSafe;
import com.galtenex.am.core.privpwd.IPasswordTargetResource;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.IUCMCredentialTag;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.privpwd.TargetResourceStore;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CommandRestrictionTO;
import com.galtenex.am.dto.bean.DeviceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PSMTargetResourceEventTO;
import com.galtenex.am.dto.bean.PasswordSafeTO;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCheckoutResult;
import com.galtenex.am.dto.bean.UCMCredCommandRestrictionTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMResourceTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.util.DatabaseUtil;
import com.galtenex.am.util.QueryUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcUCMService {
	/**
	 * Pattern for SimpleDateFormat: abbreviated month, two-digit day, four-digit year and 24-hour
	 * time with seconds. It is used for comment-history lines and for the last-verify status text.
	 * A new SimpleDateFormat is built at each use, so no instance of that non-thread-safe class is
	 * shared between calls.
	 */
	static final String dateFormat = "MMM dd yyyy HH:mm:ss";
	private static Logger logger = Logger.getLogger(XmlRpcUCMService.class);
	/**
	 * Static initializers run in textual order, and ucmSvc and querySvc read this context in
	 * theirs, so this declaration has to stay above them.
	 */
	private static BaseServerContext context = J2seServerContext.getInstance();
	/**
	 * Credential service shared by every nested struct and every XML-RPC method here. The
	 * target-resource and request converters also ask it whether PSM is enabled before adding
	 * their PSM fields.
	 */
	private static IUCMService ucmSvc = context.getUCMService();
	/**
	 * Used for user and group lookups by UUID, always with Session.SERVER_SESSION in this class,
	 * so the resolved names do not depend on the caller's session.
	 */
	private static IQueryService querySvc = context.getQueryService();

	/**
	 * Separate QueryService instance, read only by getAuthRealms.
	 */
	private static QueryService queryService = new QueryService();

	//
	// Java data structure for mapping to XmlRPC structure
	//
	static class UCMSearchCriteriaRequest_t extends XmlRpcStruct {

		//request
		private UCMSearchCriteriaRequestTO criteria = new UCMSearchCriteriaRequestTO();

		/**
		 * Builds a UCMSearchCriteriaRequestTO from a request-search map. Each criterion is read
		 * from an optional "_eq" value and an optional "_in" array sharing the same stem. The
		 * criteria object is created with the instance and filled only when getCriteria runs.
		 */
		public UCMSearchCriteriaRequest_t(Map<String, Object> params) {
			super(params);
		}
		
		/**
		 * Applies every setter to the one criteria object and returns it. A setter leaves its
		 * criterion untouched when neither of its keys holds a usable value, so absent keys mean
		 * no filter on that field. Calling getCriteria twice re-applies the same values to the
		 * same object rather than building a new one.
		 */
		public UCMSearchCriteriaRequestTO getCriteria() {
			//set the criteria
			setCriteriaLogicOperator();
			setCriteriaApproverUuid();
			setCriteriaConnectorId();
			setCriteriaConnectorType();
			setCriteriaConnectorUuid();
			setCriteriaCredentialId();
			setCriteriaCredentialType();
			setCriteriaCredentialUuid();
			setCriteriaCurrentApprovalLevel();
			setCriteriaRequesterGroupUuid();
			setCriteriaRequesterId();
			setCriteriaRequesterUuid();
			setCriteriaRequieredApprovalLevel();
			setCriteriaSafeId();
			setCriteriaSafeUuid();
			setCriteriaState();
			setCriteriaUuid();
			return this.criteria;
		}
		
		public String getLogicOperator() { return getString("logicOperator"); }
		/**
		 * The operator name must match a LOGIC_OPERATOR constant exactly, because valueOf is
		 * case-sensitive. An unknown name is logged and the criteria keeps whatever operator it
		 * already had; the local default assigned first is never written.
		 */
		private void setCriteriaLogicOperator(){
			String tmp = getLogicOperator();
			if (tmp != null && !tmp.isEmpty()){
				UCMSearchCriteriaTO.LOGIC_OPERATOR logic = UCMSearchCriteriaTO.LOGIC_OPERATOR.and;
				try {
					logic = UCMSearchCriteriaTO.LOGIC_OPERATOR.valueOf(tmp);
					this.criteria.setLogicOperator(logic);
				} catch(Exception e){
					logger.warn("logicOperator '" + tmp + "' unknown");
				}
			}
		}
		
		public String getUuid_eq() { return getString("uuid_eq"); }
		public String[] getUuid_in() { return getStrings("uuid_in"); }
		/**
		 * Merges the list and the single value into one equality criterion. The "_in" entries keep
		 * their order and any duplicates; the "_eq" value is appended only when non-empty and not
		 * already present. Example: uuid_in ["a","b"] with uuid_eq "b" gives ["a","b"]; uuid_eq
		 * "c" gives ["a","b","c"]; neither key set gives no criterion at all.
		 */
		private void setCriteriaUuid(){
			String value = getUuid_eq();
			String[] values = getUuid_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setUuid(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getApproverUuid_eq() { return getString("approverUuid_eq"); }
		public String[] getApproverUuid_in() { return getStrings("approverUuid_in"); }
		/**
		 * Same merge as setCriteriaUuid, applied to approver UUIDs.
		 */
		private void setCriteriaApproverUuid(){
			String value = getApproverUuid_eq();
			String[] values = getApproverUuid_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setApproverUuid(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getSafeUuid_eq() { return getString("safeUuid_eq"); }
		public String[] getSafeUuid_in() { return getStrings("safeUuid_in"); }
		/**
		 * Same merge for safe UUIDs; as with the other UUID criteria, no match mode is passed.
		 */
		private void setCriteriaSafeUuid(){
			String value = getSafeUuid_eq();
			String[] values = getSafeUuid_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setSafeUuid(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getSafeId_eq() { return getString("safeId_eq"); }
		public String[] getSafeId_in() { return getStrings("safeId_in"); }
		/**
		 * Same merge for safe ids, but LikeExpression.MatchMode.exact is passed along with the
		 * values; the connector-id, credential-id and requester-id setters do the same.
		 */
		private void setCriteriaSafeId(){
			String value = getSafeId_eq();
			String[] values = getSafeId_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setSafeId(UCMSearchCriteriaTO.OPERATOR.equal, LikeExpression.MatchMode.exact, res.toArray(new String[0]));
			}
		}
		
		public String getConnectorUuid_eq() { return getString("connectorUuid_eq"); }
		public String[] getConnectorUuid_in() { return getStrings("connectorUuid_in"); }
		/**
		 * Same merge for connector UUIDs.
		 */
		private void setCriteriaConnectorUuid(){
			String value = getConnectorUuid_eq();
			String[] values = getConnectorUuid_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setConnectorUuid(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getConnectorId_eq() { return getString("connectorId_eq"); }
		public String[] getConnectorId_in() { return getStrings("connectorId_in"); }
		/**
		 * Same merge for connector ids, passed with MatchMode.exact.
		 */
		private void setCriteriaConnectorId(){
			String value = getConnectorId_eq();
			String[] values = getConnectorId_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setConnectorId(UCMSearchCriteriaTO.OPERATOR.equal, LikeExpression.MatchMode.exact, res.toArray(new String[0]));
			}
		}
		
		public String getConnectorType_eq() { return getString("connectorType_eq"); }
		public String[] getConnectorType_in() { return getStrings("connectorType_in"); }
		/**
		 * Same merge for connector types, with no match mode.
		 */
		private void setCriteriaConnectorType(){
			String value = getConnectorType_eq();
			String[] values = getConnectorType_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setConnectorType(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getCredentialUuid_eq() { return getString("credentialUuid_eq"); }
		public String[] getCredentialUuid_in() { return getStrings("credentialUuid_in"); }
		/**
		 * Same merge for credential UUIDs.
		 */
		private void setCriteriaCredentialUuid(){
			String value = getCredentialUuid_eq();
			String[] values = getCredentialUuid_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setCredentialUuid(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getCredentialId_eq() { return getString("credentialId_eq"); }
		public String[] getCredentialId_in() { return getStrings("credentialId_in"); }
		/**
		 * Same merge for credential ids, passed with MatchMode.exact.
		 */
		private void setCriteriaCredentialId(){
			String value = getCredentialId_eq();
			String[] values = getCredentialId_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setCredentialId(UCMSearchCriteriaTO.OPERATOR.equal, LikeExpression.MatchMode.exact, res.toArray(new String[0]));
			}
		}
		
		public String getCredentialType_eq() { return getString("credentialType_eq"); }
		public String[] getCredentialType_in() { return getStrings("credentialType_in"); }
		/**
		 * Same merge for credential types.
		 */
		private void setCriteriaCredentialType(){
			String value = getCredentialType_eq();
			String[] values = getCredentialType_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setCredentialType(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getRequesterUuid_eq() { return getString("requesterUuid_eq"); }
		public String[] getRequesterUuid_in() { return getStrings("requesterUuid_in"); }
		/**
		 * Same merge for requester UUIDs.
		 */
		private void setCriteriaRequesterUuid(){
			String value = getRequesterUuid_eq();
			String[] values = getRequesterUuid_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setRequesterUuid(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		public String getRequesterId_eq() { return getString("requesterId_eq"); }
		public String[] getRequesterId_in() { return getStrings("requesterId_in"); }
		/**
		 * Same merge for requester ids, passed with MatchMode.exact.
		 */
		private void setCriteriaRequesterId(){
			String value = getRequesterId_eq();
			String[] values = getRequesterId_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setRequesterId(UCMSearchCriteriaTO.OPERATOR.equal, LikeExpression.MatchMode.exact, res.toArray(new String[0]));
			}
		}
		
		public String getRequesterGroupUuid_eq() { return getString("requesterGroupUuid_eq"); }
		public String[] getRequesterGroupUuid_in() { return getStrings("requesterGroupUuid_in"); }
		/**
		 * Same merge for requester-group UUIDs.
		 */
		private void setCriteriaRequesterGroupUuid(){
			String value = getRequesterGroupUuid_eq();
			String[] values = getRequesterGroupUuid_in();
			List<String> res = new ArrayList<String>();
			//add the values
			if (values != null && values.length > 0){
				res.addAll(Arrays.asList(values));
			}
			//add the eq value
			if (value != null && !value.isEmpty() && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setRequesterGroupUuid(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new String[0]));
			}
		}
		
		/**
		 * Returns -1 when the key is missing, empty or not an integer. -1 is the unset marker that
		 * setCriteriaState tests with value > -1, so any negative input is dropped as well.
		 * Example: "3" gives 3; "x" logs a warning and gives -1; "-2" parses but is then ignored.
		 */
		public int getState_eq() { 
			int res = -1;
			String tmp = getString("state_eq");
			try{
				if(tmp != null && !tmp.isEmpty())
					res = Integer.valueOf(tmp);
			} catch (Exception e){
				logger.warn("state_eq value is not integer, will be ignored");
			}
			return res;
		}
		/**
		 * Returns null when the key is missing or holds no entries. Otherwise it returns an array
		 * with one slot per entry, in input order, each parsed with Integer.valueOf. A parse
		 * failure is caught and logged once for the whole array rather than per entry.
		 */
		public int[] getState_in() { 
			int[] res = null;
			String[] tmp = getStrings("state_in");
			try{
				if(tmp != null && tmp.length > 0){
					res = new int[tmp.length];
					int nI = 0;
					for (String str : tmp){
						if(str != null && !str.isEmpty())
							res[nI] = Integer.valueOf(str);
						nI++;
					}
				}
			} catch (Exception e){
				logger.warn("state_in value is not integer, will be ignored");
			}
			return res; 
		}
		/**
		 * Integer version of the merge. All "_in" values go first, then the "_eq" value if it is
		 * above -1 and not already present; List.contains compares boxed Integers by value.
		 * Example: state_in ["2","5"] with state_eq "2" gives [2,5]; state_eq "7" alone gives [7].
		 */
		private void setCriteriaState(){
			int value = getState_eq();
			int[] values = getState_in();
			List<Integer> res = new ArrayList<Integer>();
			//add the values
			if (values != null && values.length > 0){
				for (int val : values)
					res.add(val);
			}
			//add the eq value
			if (value > -1 && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setState(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new Integer[0]));
			}
		}
		
		/**
		 * Same parsing rules as getState_eq, for the required-approval-level key.
		 */
		public int getRequieredApprovalLevel_eq() { 
			int res = -1;
			String tmp = getString("requieredApprovalLevel_eq");
			try{
				if(tmp != null && !tmp.isEmpty())
					res = Integer.valueOf(tmp);
			} catch (Exception e){
				logger.warn("requieredApprovalLevel_eq value is not integer, will be ignored");
			}
			return res;
		}
		/**
		 * Same parsing rules as getState_in, for the required-approval-level list.
		 */
		public int[] getRequieredApprovalLevel_in() { 
			int[] res = null;
			String[] tmp = getStrings("requieredApprovalLevel_in");
			try{
				if(tmp != null && tmp.length > 0){
					res = new int[tmp.length];
					int nI = 0;
					for (String str : tmp){
						if(str != null && !str.isEmpty())
							res[nI] = Integer.valueOf(str);
						nI++;
					}
				}
			} catch (Exception e){
				logger.warn("requieredApprovalLevel_in value is not integer, will be ignored");
			}
			return res; 
		}
		/**
		 * Same merge as setCriteriaState; the result is handed to setRequiredApprovalLevel.
		 */
		private void setCriteriaRequieredApprovalLevel(){
			int value = getRequieredApprovalLevel_eq();
			int[] values = getRequieredApprovalLevel_in();
			List<Integer> res = new ArrayList<Integer>();
			//add the values
			if (values != null && values.length > 0){
				for (int val : values)
					res.add(val);
			}
			//add the eq value
			if (value > -1 && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setRequiredApprovalLevel(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new Integer[0]));
			}
		}
		
		/**
		 * Same parsing rules as getState_eq, for the current approval level.
		 */
		public int getCurrentApprovalLevel_eq() { 
			int res = -1;
			String tmp = getString("currentApprovalLevel_eq");
			try{
				if(tmp != null && !tmp.isEmpty())
					res = Integer.valueOf(tmp);
			} catch (Exception e){
				logger.warn("CurrentApprovalLevel_eq value is not integer, will be ignored");
			}
			return res;
		}
		/**
		 * Same parsing rules as getState_in, for the current approval level.
		 */
		public int[] getCurrentApprovalLevel_in() { 
			int[] res = null;
			String[] tmp = getStrings("currentApprovalLevel_in");
			try{
				if(tmp != null && tmp.length > 0){
					res = new int[tmp.length];
					int nI = 0;
					for (String str : tmp){
						if(str != null && !str.isEmpty())
							res[nI] = Integer.valueOf(str);
						nI++;
					}
				}
			} catch (Exception e){
				logger.warn("CurrentApprovalLevel_in value is not integer, will be ignored");
			}
			return res; 
		}
		/**
		 * Same merge as setCriteriaState, for the current approval level.
		 */
		private void setCriteriaCurrentApprovalLevel(){
			int value = getCurrentApprovalLevel_eq();
			int[] values = getCurrentApprovalLevel_in();
			List<Integer> res = new ArrayList<Integer>();
			//add the values
			if (values != null && values.length > 0){
				for (int val : values)
					res.add(val);
			}
			//add the eq value
			if (value > -1 && !res.contains(value)){
				res.add(value);
			}
			//set the criteria value
			if (!res.isEmpty()) {
				criteria.setCurrentApprovalLevel(UCMSearchCriteriaTO.OPERATOR.equal, res.toArray(new Integer[0]));
			}
		}
		
	}
	
	/**
	 * Read-only view over the credential-search map used by the search, list and consume methods;
	 * each method reads only the keys it needs and ignores the rest.
	 */
	static class UCMSearchParams_t extends XmlRpcStruct {
		UCMSearchParams_t(Map<String, Object> m) { super(m); }
		public String  getStoreId_eq() { return getString("storeId_eq"); }
		public String[] getSafeId_in() { return getStrings("safeId_in"); }
		public String[] getTargetResourceId_in() { return getStrings("targetResourceId_in"); }
		/**
		 * Wraps each map of the "taggedBy" array as a UCMTag_t. It returns null, not an empty
		 * array, when the key yields no maps, and the callers' loops test for null before
		 * iterating.
		 */
		public UCMTag_t[] getTaggedBy() {
			Map<?, ?>[] mm = getMaps("taggedBy");
			UCMTag_t[] tt = null;
			if (mm != null) {
				tt = new UCMTag_t[mm.length];
				for (int i = 0; i < tt.length; i++)
					tt[i] = new UCMTag_t(mm[i]);
			}
			return tt;
		} 
		public boolean getAdfTemplate_exists() { return getBoolean("adfTemplate_exists"); }
		public String  getCredentialType_eq() { return getString("credentialType_eq"); } 
		public String  getTargetResourceStoreId_eq() { return getString("targetResourceStoreId_eq"); }
		public String  getUserId_eq() { return getString("userId_eq"); }
		public String  getCredentialId_like() { return getString("credentialId_like"); }
		public boolean getRequester_exists() { return getBoolean("requester_exists"); }
		public boolean getApprover_exists() { return getBoolean("approver_exists"); }
		/**
		 * Reads the key "status_eq", not "credentialStatus_eq". findCredentials upper-cases the
		 * value before matching it to a WorkflowState.
		 */
		public String  getCredentialStatus_eq() { return getString("status_eq"); }
		public String  getCredentialId_eq() { return getString("credentialId_eq"); }
		
		public String getPasswordConsumerId_eq() {
			return getString("passwordConsumerId_eq");
		}
		
		/**
		 * Only a NullPointerException from getInt is turned into 0; any other exception leaves the
		 * method.
		 */
		public int hasSsoProtocol(){
			int nRes = 0;
			try{
				nRes=this.getInt("ssoProtocol_exists");
			}
			catch(NullPointerException e){
				nRes=0;
			}
			return nRes;
		}
		/**
		 * Same fallback as hasSsoProtocol: a NullPointerException becomes sender code 0, which
		 * listCheckedOutCredentials passes on unchanged.
		 */
		public int getSenderCode(){
			int nRes = 0;
			try{
				nRes=this.getInt("senderCode_eq");
			}
			catch(NullPointerException e){
				nRes=0;
			}
			return nRes;
		}
		public String[] getHosts_in() { return getStrings("hosts_in");  }
	}
	
	/**
	 * Safe projection holding uuid, id, name and description.
	 */
	static class UCMSafe_t extends XmlRpcStruct {
		UCMSafe_t(Map<?, ?> m) { super(m); }
		
		public String getUUID() { return getString("uuid"); }
		public String getId() { return getString("id"); }
		public String getName() { return getString("name"); }
		public String getDescription() {return getString("description"); }
		
		/**
		 * Each field is copied when the template is null or carries that key, so a template
		 * holding only "id" yields a map with only "id". The credential converters pass a null
		 * template when their own template is null, and all four fields are then written.
		 */
		void updateFrom(IPasswordSafe s, UCMSafe_t template) {
			if (template == null || template.getUUID() != null)
				setString("uuid", s.getUUID());
			if (template == null || template.getId() != null)
				setString("id", s.getId());
			if (template == null || template.getName() != null)
				setString("name", s.getName());
			if (template == null || template.getDescription() != null)
			 setString("description", s.getDescription());
		}
	}

	static class UCMTag_t extends XmlRpcStruct {
		UCMTag_t(Map<?, ?> m) { super(m); }
		
		public String getId() { return getString("id"); }
		public String[] getTags() { return getStrings("tags"); }
		
		/**
		 * The template is not read. The id and a one-element tags array holding the tag value are
		 * always written, so a tag template cannot narrow these two fields.
		 */
		void updateFrom(UCMCredentialTagDescriptor tag, UCMTag_t template) {
			setString("id", tag.getTagId());
			setStrings("tags", new String[] { tag.getTagValue() });
		}
	}
	
	/**
	 * Target-resource projection. One updateFrom overload builds it from a
	 * PasswordTargetResourceTO, the other from a loaded IPasswordTargetResource; only the second
	 * can substitute a request IP into id, name and host.
	 */
	static class UCMTargetResource_t extends XmlRpcStruct {
		UCMTargetResource_t(Map<?, ?> m) { super(m); }
		
		public String getUUID() { return getString("uuid"); }
		public String getId() { return getString("id"); }
		public String getName() {return getString("name"); }
		public String getDescription() {return getString("description"); }

		public String getType() { return getString("type"); }
		public String getServertype() { return getString("serverType"); }
		public String getDomain() { return getString("domain"); }
		public String getSubtype() { return getString("subtype"); }
		public String getHost() { return getString("host"); }
		public String getPort() {return getString("port"); }
		public String getJdbcDriver() {return getString("jdbcDriver"); }
		public String getJdbcUrl() { return getString("jdbcUrl"); }
		
		public String getPsmLoginIdHeader() { return getString("PsmLoginIdHeader"); }
		public String getPsmLoginPasswordHeader() { return getString("PsmLoginPasswordHeader"); }
		public String getPsmLoginIdPos() {return getString("PsmLoginIdPos"); }
		public String getPsmLoginPasswordPos() {return getString("PsmLoginPasswordPos"); }
		public String getPsmPreloginEnvPos() { return getString("PsmPreloginEnvPos"); }
		public String getPsmPreloginType() { return getString("PsmPreloginType"); }

		/**
		 * get the IP address of the request in place of the default value when the target resource
		 * uses a shared password (Windows domain or Cisco ACS)
		 * @param s target resource
		 * @param request request of the checked out credential, may be null
		 * @param defValue value returned otherwise
		 * @return String value
		 */
		private String getTargetResourceIp(IPasswordTargetResource s, UCMRequestTO request, String defValue) {
			// A resource counts as shared-password when its handler is Windows with a non-empty
			// DomainName, or Cisco with a "type" attribute equal to the ACS connector name. For
			// any other handler, or without a request, defValue comes back unchanged.
			String handler = s.getHandlerClass();
			boolean isWindows = IUCMConstant.TargetResource.isWindows(handler);
			boolean isCisco = IUCMConstant.TargetResource.isCisco(handler);
			String domainName;	
			String res = defValue;
			boolean isUseSharedPwd = false;
			if(isWindows){
				domainName = s.getAttributeStringValue("DomainName");
				isUseSharedPwd = (domainName != null && !domainName.equals(""));
			}
			else if (isCisco){
				// The Cisco test calls equals on the stored "type" attribute itself, comparing it
				// against the ACS connector constant's name.
				isUseSharedPwd = (s.getAttributeStringValue("type").equals(ICiscoTargetResource.connector.ACS.name())); 
			}
			//shared password and a request: take the first request IP from the change history
			if(isUseSharedPwd && request != null){
				// Reads the change history in list order and stops at the first entry carrying a
				// non-empty request IP; later entries are not consulted.
				LazyLoadedList<UCMRelationTO> history = request.getChangeHistory();
				String tmpHost = null;
				for(int i=0; i<history.size(); i++){
					UCMRelationTO rel = history.get(i);
					if(rel.asChangeHistory.getRequestIP() != null && rel.asChangeHistory.getRequestIP().length() >0){
						tmpHost = rel.asChangeHistory.getRequestIP(); 
						break;
					}
				}
				// tmpHost stays null only when no entry had an IP, and then the default is kept;
				// an empty IP cannot reach here because the loop requires a non-zero length.
				res = (tmpHost != null && !tmpHost.equals(""))? tmpHost:defValue;	
			}
			return res;
		}
		
		/**
		 * Used by the template-only credential conversion, which has no request at hand, so id,
		 * name and host are written as stored. Each block follows the template rule: write when
		 * the template is null or has the key.
		 */
		void updateFrom(PasswordTargetResourceTO s, UCMTargetResource_t template) {
			String handler = s.getHandlerClass();
			if (template == null || template.getUUID() != null)
				setString("uuid", s.getUUID());
			if (template == null || template.getId() != null)
				setString("id", s.getId());
			if (template == null || template.getName() != null)
				setString("name", s.getName());
			if (template == null || template.getDescription() != null)
				setString("description", s.getDescription());
			if (template == null || template.getType() != null) {
				String type = "";
				// Network devices reload the stored Device through QueryUtil.getCompleteObject to
				// read vendor, type and model, joined with no separator; a null model adds
				// nothing. Example: vendor "V", type "T", no model gives "VT". A network device
				// without a "device" attribute keeps type "".
				if(IUCMConstant.TargetResource.isNetworkDevice(handler)) {
					Device device = (Device)s.getAttributeValue("device");
					if(device != null) {
						Device boDevice = (Device)QueryUtil.getCompleteObject(device.getUUID());
						String model = boDevice.getDeviceModel() ; 		
						type = boDevice.getDeviceVendor() + boDevice.getDeviceType() + (model ==null? "":model) ;
					}
				} else if (handler.equals(IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass())) {
					// Unix resources are reported as "SSH" followed by the handler name; any other
					// handler is reported as the handler name itself.
					type = "SSH" + s.getHandlerClass();
				} else {
					type = handler;
				}
				setString("type", type);
			}
			if (template == null || template.getServertype() != null) {
				// Starts from the "type" attribute and overrides it by handler. Network devices
				// become "NetworkDevice" and Windows becomes "Windows". For FTP, a value
				// containing "Windows" or "windows" becomes "Windows", exactly "SCO" becomes
				// "Linux", and other values pass through. The key is left out when the result is
				// null.
				String sServerType = s.getAttributeStringValue("type");
				if(IUCMConstant.TargetResource.isNetworkDevice(handler)){
					sServerType = "NetworkDevice";
				} else if (IUCMConstant.TargetResource.isWindows(handler)){
					sServerType = "Windows";
				} else if (IUCMConstant.TargetResource.isFtp(handler)){
					// matches() needs the whole string to fit, which the leading and trailing .*
					// allow; the class [W|w] accepts 'W', '|' or 'w' at that position, so "Server
					// Windows" matches.
					if (sServerType!=null && sServerType.matches(".*[W|w]indows.*")){
						sServerType = "Windows";
					} else if (sServerType!=null && sServerType.equals("SCO")) {
						sServerType = "Linux";
					}
				}
				if (sServerType != null) {
					setString("serverType", sServerType);
				}
			}
			if (template == null || template.getDomain() != null)
			{
				// The domain is written only for Windows handlers and only when DomainName is set;
				// other handlers never get a "domain" key from here.
				if (IUCMConstant.TargetResource.isWindows(handler))
				{
					String sDomain = s.getAttributeStringValue("DomainName");
					if (sDomain != null) {
						setString("domain", sDomain);
					}
				}
			}
			if (template == null || template.getSubtype() != null)
			{
				if (IUCMConstant.TargetResource.isJdbc(handler))
				{
					String sSubType = null;
					String sJdbcType = s.getAttributeStringValue("JdbcType");
					// Only a non-empty, all-digit JdbcType reaches DatabaseUtil.parseDbType; any
					// other value writes a null subtype for JDBC resources. A digit string beyond
					// int range makes Integer.parseInt throw NumberFormatException out of this
					// method.
					if (sJdbcType != null && !sJdbcType.equals("") && sJdbcType.matches("\\d*")) {
						sSubType = DatabaseUtil.parseDbType(Integer.parseInt(sJdbcType));
					}
					setString("subtype", sSubType);
				}
			}
			if (template == null || template.getHost() != null) {
				boolean isWindows = IUCMConstant.TargetResource.isWindows(handler);
				// Windows resources keep their host in "serverName", all others in "host"; the
				// result always goes out under "host".
				String attrName = isWindows
				  ? "serverName"
				  : "host";
				String host = s.getAttributeStringValue(attrName);
				setString("host", host);
			}
			if (template == null || template.getPort() != null)
				setString("port", s.getAttributeStringValueWithDefault("port"));
			
			if (template == null || template.getJdbcDriver() != null)
			{
				setString("jdbcDriver", s.getAttributeStringValue("JdbcDriver"));
			}
			if (template == null || template.getJdbcUrl() != null)
			{
				setString("jdbcUrl", s.getAttributeStringValue("JdbcUrl"));
			}
		// PSM fields are added only when the service reports PSM as enabled. Each one takes the
		// stored attribute and, when that is null or empty, a fixed comma-separated default.
		if (ucmSvc.isPsmEnabled()) {
			   if (template == null || template.getPsmLoginIdHeader() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.login.id.header");
			    	   if (value == null || value.isEmpty()) {
			    		   // The header default depends on whether the "protocol" attribute is
			    		   // exactly "TN3270"; any other or missing protocol takes the second
			    		   // value.
			    		   String protocol = s.getAttributeStringValueWithDefault("protocol");
				    	   if (protocol != null && protocol.equals("TN3270"))
				    		   value = "0,0,0,0,0,125,76,121,17,75,233" ;
				    	   else
				    		   value = "4,55,241,17,4,22";
			    	   }
			    	   setString("PsmLoginIdHeader", value);
			   }
			   
			   if (template == null || template.getPsmLoginPasswordHeader() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.login.pwd.header");
			    	   if (value == null || value.isEmpty()) {
			    		   String protocol = s.getAttributeStringValueWithDefault("protocol");
				    	   if (protocol != null && protocol.equals("TN3270"))
				    		   value = "17,76,249";
			    		   else
			    			   value = "17,4,47";
			    	   }
			    	   setString("PsmLoginPasswordHeader", value);
			   }
			   
			   if (template == null || template.getPsmLoginIdPos() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.login.id.pos");
			    	   // The position defaults do not depend on the protocol.
			    	   if (value == null || value.isEmpty())
			    		   value = "1,27";
			    	   setString("PsmLoginIdPos", value);
			   }
			   
			   if (template == null || template.getPsmLoginPasswordPos() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.Login.pwd.pos");
			    	   if (value == null || value.isEmpty())
			    		   value = "201,195";
			    	   setString("PsmLoginPasswordPos", value);
			   }
			   
			   if (template == null || template.getPsmPreloginEnvPos() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.prelogin.env.pos");
			    	   if (value == null || value.isEmpty())
			    		   value = "21,22";
			    	   setString("PsmPreloginEnvPos", value);
			   }
			
			   // Pre-login type has no fallback and may be written as null.
			   if (template == null || template.getPsmPreloginType() != null)
			    	   setString("PsmPreloginType", s.getAttributeStringValueWithDefault("Psm.prelogin.type"));
		   }
		}
		
		/**
		 * Used by the session-aware credential conversion. Id, name and host pass through
		 * getTargetResourceIp, so for a shared-password Windows or Cisco resource whose request
		 * recorded an IP, all three carry that IP instead of the stored values. All other fields
		 * follow the same rules as the transfer-object overload.
		 */
		void updateFrom(IPasswordTargetResource s, UCMRequestTO request, UCMTargetResource_t template) {
			String handler = s.getHandlerClass();
			if (template == null || template.getUUID() != null)
				setString("uuid", s.getUUID());
			if (template == null || template.getId() != null)
				setString("id", getTargetResourceIp(s, request, s.getId()));
			if (template == null || template.getName() != null)
				setString("name", getTargetResourceIp(s, request, s.getName()));
			if (template == null || template.getDescription() != null)
				setString("description", s.getDescription());
			
			if (template == null || template.getType() != null) {
				String type = "";
				if(IUCMConstant.TargetResource.isNetworkDevice(handler)) {
					Device device = (Device)s.getAttributeValue("device");
					if(device != null) {
						Device boDevice = (Device)QueryUtil.getCompleteObject(device.getUUID());
						String model =boDevice.getDeviceModel() ; 		
						type = boDevice.getDeviceVendor() + boDevice.getDeviceType() + (model ==null? "":model) ;
					}
				} else if (handler.equals(IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass())) {
					type = "SSH" + handler;
				} else {
					type = handler;
				}
				setString("type", type);
			}
			if (template == null || template.getServertype() != null) {
				String sServerType = s.getAttributeStringValue("type");
				if(IUCMConstant.TargetResource.isNetworkDevice(handler)){
					sServerType = "NetworkDevice";
				} else if (IUCMConstant.TargetResource.isWindows(handler)){
					sServerType = "Windows";
				} else if (IUCMConstant.TargetResource.isFtp(handler)){
					if (sServerType!=null && sServerType.matches(".*[W|w]indows.*")){
						sServerType = "Windows";
					} else if (sServerType!=null && sServerType.equals("SCO")) {
						sServerType = "Linux";
					}
				}
				if (sServerType != null) {
					setString("serverType", sServerType);
				}
			}
			if (template == null || template.getDomain() != null)
			{
				if (IUCMConstant.TargetResource.isWindows(handler)) {
					String sDomain = s.getAttributeStringValue("DomainName");
					if (sDomain != null) {
						setString("domain", sDomain);
					}
				}
			}
			if (template == null || template.getSubtype() != null)
			{
				if (IUCMConstant.TargetResource.isJdbc(handler))
				{
					String sSubType = null;
					String sJdbcType = s.getAttributeStringValue("JdbcType");
					if (sJdbcType != null && !sJdbcType.equals("") && sJdbcType.matches("\\d*")) {
						sSubType = DatabaseUtil.parseDbType(Integer.parseInt(sJdbcType));
					}
					setString("subtype", sSubType);
				}
			}
			if (template == null || template.getHost() != null) {
				boolean isWindows = IUCMConstant.TargetResource.isWindows(handler);
				String attrName = isWindows
				  ? "serverName"
				  : "host";
				String host = s.getAttributeStringValue(attrName);
				// The host default is the attribute read just above, so a missing host attribute
				// still yields the request IP whenever substitution applies.
				host = getTargetResourceIp(s, request, host);
				
				setString("host", host);
			}
			if (template == null || template.getPort() != null)
				setString("port", s.getAttributeStringValueWithDefault("port"));
			
			if (template == null || template.getJdbcDriver() != null)
			{
				setString("jdbcDriver", s.getAttributeStringValue("JdbcDriver"));
			}
			if (template == null || template.getJdbcUrl() != null)
			{
				setString("jdbcUrl", s.getAttributeStringValue("JdbcUrl"));
			}
		if (ucmSvc.isPsmEnabled()) {
			   if (template == null || template.getPsmLoginIdHeader() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.login.id.header");
			    	   if (value == null || value.isEmpty()) {
			    		   String protocol = s.getAttributeStringValueWithDefault("protocol");
				    	   if (protocol != null && protocol.equals("TN3270"))
				    		   value = "0,0,0,0,0,125,76,121,17,75,233" ;
				    	   else
				    		   value = "4,55,241,17,4,22";
			    	   }
			    	   setString("PsmLoginIdHeader", value);
			   }
			   
			   if (template == null || template.getPsmLoginPasswordHeader() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.login.pwd.header");
			    	   if (value == null || value.isEmpty()) {
			    		   String protocol = s.getAttributeStringValueWithDefault("protocol");
				    	   if (protocol != null && protocol.equals("TN3270"))
				    		   value = "17,76,249";
			    		   else
			    			   value = "17,4,47";
			    	   }
			    	   setString("PsmLoginPasswordHeader", value);
			   }
			   
			   if (template == null || template.getPsmLoginIdPos() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.login.id.pos");
			    	   if (value == null || value.isEmpty())
			    		   value = "1,27";
			    	   setString("PsmLoginIdPos", value);
			   }
			   
			   if (template == null || template.getPsmLoginPasswordPos() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.Login.pwd.pos");
			    	   if (value == null || value.isEmpty())
			    		   value = "201,195";
			    	   setString("PsmLoginPasswordPos", value);
			   }
			   
			   if (template == null || template.getPsmPreloginEnvPos() != null) {
			    	   String value = s.getAttributeStringValueWithDefault("Psm.prelogin.env.pos");
			    	   if (value == null || value.isEmpty())
			    		   value = "21,22";
			    	   setString("PsmPreloginEnvPos", value);
			   }
			
			   if (template == null || template.getPsmPreloginType() != null)
			    	   setString("PsmPreloginType", s.getAttributeStringValueWithDefault("Psm.prelogin.type"));
		   }
		}
	}

	/**
	 * Checkout-entry projection; updateFrom writes each of its six fields under the usual template
	 * rule.
	 */
	static class UCMCheckoutEntry_t extends XmlRpcStruct {
		UCMCheckoutEntry_t(Map<?, ?> m) { super(m); }
		public String getRequestorUUID() { return getString("requestorUUID"); }
		public Date   getCheckoutTime() { return getDate("checkoutTime"); }
		public Date   getCheckinTime() { return getDate("checkinTime"); }
		public Date   getExpiryTime() { return getDate("expiryTime"); }
		
		public String getRemark() { return getString("remark"); }
		public String getLockingRequest() { return getString("lockingRequest"); }
		
		void updateFrom(UCMCheckoutEntryTO ent, UCMCheckoutEntry_t template) {
			if (template == null || template.getRequestorUUID() != null)
				setString("requestorUUID", ent.getRequestorUUID());
			if (template == null || template.getCheckoutTime() != null)
				setDate("checkoutTime", ent.getCheckoutTime());
			if (template == null || template.getCheckinTime() != null)
				setDate("checkinTime", ent.getCheckinTime());
			if (template == null || template.getExpiryTime() != null)
				setDate("expiryTime", ent.getExpiryTime());
			if (template == null || template.getLockingRequest() != null)
				setString("lockingRequest", ent.getLockingRequest());
			if (template == null || template.getRemark() != null)
				setString("remark", ent.getRemark());
			
		}
	}
	
	/**
	 * Read-only privilege view exposing principalId and role; nothing in this class writes it.
	 */
	static class UCMCredentialPrivilege_t extends XmlRpcStruct {
		UCMCredentialPrivilege_t(Map<?, ?> m) { super(m); }
		public String getPrincipalId() { return getString("principalId"); }
		public String getRole() { return getString("role"); }
	}	
	
	/**
	 * Request projection returned by listMyTasks and getRequests and nested in credential results.
	 * submitRequestAction and updateRequest also use it to read incoming request maps.
	 */
	static class UCMRequest_t extends XmlRpcStruct {
		UCMRequest_t(Map<?, ?> m) { super(m); }
		public String getIsSharedRootEnabled() { return getString("IsSharedRootEnabled"); }
		public String  getUUID() { return getString("uuid"); }
		public String  getTitle() { return getString("title"); }
		public String  getWorkflowName() { return getString("workflowName"); }
		public String  getWorkflowId() { return getString("workflowId"); }
		public String  getWorkflowState() { return getString("workflowState"); }
		public String  getCurrentApprovalLevel() { return getString("currentApprovalLevel"); }
		public String  getRequiredApprovalLevels() { return getString("requiredApprovalLevels"); }
		public String  getCreatorUUID() { return getString("creatorUUID"); }
		public String  getCreatorId() { return getString("creatorId"); }
		public Date    getCreatedTime() { return getDate("createdTime"); }
		public String  getComment() { return getString("comment");  }
		public String[]  getCommentHistory() { return getStrings("comments");  }
		public String  getReason() { return getString("reason"); }
		public String  getRequestIP() { return getString("requestIP"); }
		public String  getCheckoutDuration() { return getString("checkoutDuration"); }
		public String  getMaxCheckoutDuration() { return getString("maxCheckoutDuration"); }
		public Date    getCheckoutStartTime() { return getDate("checkoutStartTime"); }
		public Date    getCheckoutEndTime() { return getDate("checkoutEndTime"); }
		public Date    getCheckoutExpiryTime() { return getDate("checkoutExpiryTime"); }
		public String  getLastModifierUUID() { return getString("lastModifierUuid"); }
		public String  getLastModifierId() { return getString("lastModifierId"); }
		public Date    getLastModifiedTime() { return getDate("lastModifiedTime"); }
		    public String  getSsoProtocol() { return getString("ssoProtocol"); }
    	public String  getSsoProtocolPort() { return getString("ssoProtocolPort"); }
		//compose
		public UCMCredential_t getCredential() {
			// Nested credential view; null when the map has no "credential" entry.
			Map<?, ?> m = getMap("credential");
			return (m == null) ? null : new UCMCredential_t(m);
		}
		void updateFrom(UCMRequestTO request, UCMRequest_t template) {
			// The shared-root flag is sent as the text "true" or "false".
			if (template == null || template.getIsSharedRootEnabled() != null)
				setString("IsSharedRootEnabled", String.valueOf(request.isSharedRootEnabled()));
			if (template == null || template.getUUID() != null)
				setString("uuid", request.getUUID());
			if (template == null || template.getTitle() != null)
				setString("title", request.getTitle());
			if (template == null || template.getWorkflowName() != null)
				setString("workflowName", request.getWorkflowName());
			if (template == null || template.getWorkflowId() != null)
				setString("workflowId", String.valueOf(request.getWorkflowId()));
			// The integer workflow state is turned into its WorkflowState constant name here,
			// whereas Request_t sends the raw integer as text.
			if (template == null || template.getWorkflowState() != null)
				setString("workflowState", IUCMConstant.WorkflowState.valueOf(request.getIntWorkflowState()).name());
			if (template == null || template.getCurrentApprovalLevel() != null)
				setString("currentApprovalLevel", String.valueOf(request.getCurrentApprovalLevel()));
			if (template == null || template.getRequiredApprovalLevels() != null)
				setString("requiredApprovalLevels", String.valueOf(request.getRequiredApprovalLevels()));
			if (template == null || template.getCreatorUUID() != null)
				setString("creatorUUID", request.getCreatorUUID());
			if (template == null || template.getCreatorId() != null) {
				String creatorId = "";
				// The creator UUID is resolved to a user id under the server session; no creator
				// UUID gives "".
				if (request.getCreatorUUID() != null) {
					IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION,request.getCreatorUUID(), null);
					creatorId = user.getId();
				}
				setString("creatorId", creatorId);
			}
			if (template == null || template.getCreatedTime() != null)
				setDate("createdTime", request.getCreatedTime());
			if (template == null || template.getComment() != null)
				setString("comment", request.getComment());
			if (template == null || template.getCommentHistory() != null) {
				// Copying the history into a TreeSet orders it by UCMRelationTO's natural ordering
				// and merges entries that compare as equal.
				SortedSet<UCMRelationTO> setRel = new TreeSet<UCMRelationTO>();
				for (int i=0; i<request.getChangeHistory().size(); i++)
					setRel.add(request.getChangeHistory().get(i));
				List<String> lst = new ArrayList<String>();
				for (UCMRelationTO rel : setRel){
					String comment = rel.asChangeHistory.getComment();
					String action = rel.asChangeHistory.getAction();
					if (action!=null && !action.equals("")){
						// Only request, approve, custodian-approve, reject and add-vetting actions
						// become comment lines; other actions, and entries with no action, are
						// skipped.
						if (action.equals(IUCMConstant.WorkflowAction.REQUEST.getName()) ||
								action.equals(IUCMConstant.WorkflowAction.APPROVE.getName()) ||
								action.equals(IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName()) ||
								action.equals(IUCMConstant.WorkflowAction.REJECT.getName()) ||
								action.equals(IUCMConstant.RequestSavePurpose.ADD_VETTING.getName())){
							UCMRelationTO.ChangeHistoryFacade cf = rel.asChangeHistory;
							String time = new SimpleDateFormat(dateFormat).format(cf.getTime());
							IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION, cf.getActorUUID(), null);
							String userId = user.getId() +" (" + user.getName() + ")";
							// Each line reads "<time> - <user id> (<user name>) - (<action>)
							// <comment>". Example: actor id "u1" named "User One" rejecting with
							// comment "no" gives "<time> - u1 (User One) - (<reject name>) no".
							lst.add(time + " - " + userId + " - (" + action + ") " + comment);
						}
					}
				}
				String[] arr = lst.toArray(new String[lst.size()]);
				setStrings("comments",arr);
			}
			if (template == null || template.getReason() != null){
				// The reason is the last non-null reason in history order. Example: reasons null,
				// "a", null, "b" give "b"; no history or no reasons give "".
				LazyLoadedList<UCMRelationTO> rels = request.getChangeHistory();
				String reason = "";
				if (rels != null){
					for (int i=0; i<rels.size(); i++){
						UCMRelationTO rel = rels.get(i);
						String r = rel.asChangeHistory.getReason();
						if (r != null)
							reason = r;
					}	
				}
				setString("reason", reason);
			}
			if (template == null || template.getRequestIP() != null)
				setString("requestIP", request.getRequestIP());
			// Only the base checkout duration is sent here; Request_t adds the extension to it.
			if (template == null || template.getCheckoutDuration() != null)
				setString("checkoutDuration", String.valueOf(request.getCheckOutDuration()));
			if (template == null || template.getMaxCheckoutDuration() != null)
				setString("maxCheckoutDuration", String.valueOf(request.getMaxCheckoutDuration()));
			if (template == null || template.getCheckoutStartTime() != null)
				setDate("checkoutStartTime", request.getCheckoutStartTime());
			if (template == null || template.getCheckoutEndTime() != null)
				setDate("checkoutEndTime", request.getCheckoutEndTime());
			if (template == null || template.getCheckoutExpiryTime() != null)
				setDate("checkoutExpiryTime", request.getCheckoutExpiryTime());
			if (template == null || template.getLastModifiedTime() != null)
				setDate("lastModifiedTime", request.getLastModifiedTime());
			if (template == null || template.getLastModifierUUID() != null)
				setString("lastModifierUuid", request.getLastModifierUUID() );
			if (template == null || template.getLastModifierId() != null) {
				String modifierId = "";
				if (request.getLastModifierUUID() != null) {
					IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION,request.getLastModifierUUID(), null);
					modifierId = user.getId();
				}
				setString("lastModifierId", modifierId );
			}
			// SSO protocol and port come from the request attributes "checkout.ssoProtocol" and
			// "checkout.ssoProtocolPort". They are added only when PSM is enabled, and left out
			// when the attribute or its string value is null.
			if (ucmSvc.isPsmEnabled()) {
			   if (template == null || template.getSsoProtocol() != null) {
				   UCMAttributeTO attr = request.getAttribute("checkout.ssoProtocol");
				   if (attr != null && attr.getStringValue()!=null)
					   setString("ssoProtocol", attr.getStringValue());
			   }
			   
			   if (template == null || template.getSsoProtocolPort() != null) {
				   UCMAttributeTO attr = request.getAttribute("checkout.ssoProtocolPort");
				   if (attr != null && attr.getStringValue()!=null)
					   setString("ssoProtocolPort", attr.getStringValue());
			   }
			}
			if (template == null || template.getCredential() != null)
			{
				// Only the first credential of the request is converted, with the template's
				// nested credential map choosing its fields. This path uses the credential
				// overload without a session, so no associated credentials or checkout entries are
				// added.
				UCMCredential_t cred_t = new UCMCredential_t(null);
				cred_t.updateFrom(request.getCredentials().get(0), template.getCredential());
				setMap("credential", cred_t.toMap());
			}
		}
	}
	
	/**
	 * Credential projection at the centre of the credential methods. Its getters read a template,
	 * its updateFrom overloads fill a result, and nested maps hold the request, safe, target
	 * resource, checkout entries, tags and associated credentials.
	 */
	static class UCMCredential_t extends XmlRpcStruct {
		UCMCredential_t(Map<?, ?> m) { super(m); }
		public String  getUUID() { return getString("uuid"); }
		public String  getId() { return getString("id"); }
		public String  getDescription() { return getString("description"); }
		public String  getUserId() { return getString("userId"); }
		public String  getPassword() { return getString("password"); }
		public String  getCredentialType() { return getString("credType");}
		public String  getStatus() { return getString("status"); }
		public  String [] getCommandAccessControl() { return getStrings("commandAccessControl");}
		public String isAutoPasswordUpdate() { return getString("isAutoPasswordUpdate"); }
		public String isAllowConcurentCheckout() { return getString("isAllowConcurentCheckout"); }
		public String isForceCheckin() { return getString("isForceCheckin"); }
		public String usageMode() { return getString("usageMode"); }
		
		public String  getLastCheckoutBy() { return getString("lastCheckoutBy"); }
		public java.util.Date    getLastCheckoutTime() { return getDate("lastCheckoutTime"); }
		public String  getLastApprovedBy() { return getString("lastApprovedBy"); }
		public java.util.Date    getLastApprovedTime() { return getDate("lastApprovedTime"); }
		public String  getLastCheckinBy() { return getString("lastCheckinBy"); }
		public java.util.Date    getLastCheckinTime() { return getDate("lastCheckinTime"); }
		public String  getLastVerifyStatus() { return getString("lastVerifyStatus"); }
		public UCMTag_t[]  getTaggedBy()  {
			Map<?, ?>[] mm = getMaps("taggedBy");
			UCMTag_t[] tags = null;
			if (mm != null) {
				tags = new UCMTag_t[mm.length];
				for (int i = 0; i < tags.length; i++)
					tags[i] = new UCMTag_t(mm[i]);
			}
			return tags;
		}
		/**
		 * Blanks this password and the passwords of the four associated credentials it may carry,
		 * writing each blanked nested map back under its key.
		 */
		public void removePassword() {
			setString("password", "");
			for (String key : new String[] {"privilegedCredential", "rootCredential", "functionalCredential", "enableCredential"}) {
				Map<?, ?> m = getMap(key);
				if (m != null) {
					UCMCredential_t ct = new UCMCredential_t(m);
					ct.removePassword();
					setMap(key, ct.toMap());
				}
			}
		}
		//compose
		public UCMRequest_t getRequest() {
			Map<?, ?> m = getMap("request");
			return (m == null) ? null : new UCMRequest_t(m);
		}
		public UCMSafe_t getSafe() {
			Map<?, ?> m = getMap("safe");
			return (m == null) ? null : new UCMSafe_t(m);
		}
		public UCMTargetResource_t getTargetResource() {
			Map<?, ?> m = getMap("targetResource");
			return (m == null) ? null : new UCMTargetResource_t(m);
		}
	
		/**
		 * Wraps each "checkoutEntries" map; null when the key is absent, which makes the
		 * checkout-list conversion return without writing.
		 */
		public UCMCheckoutEntry_t[] getCheckoutEntries() {
			Map<?, ?>[] mm = getMaps("checkoutEntries");
			UCMCheckoutEntry_t[] cc = null;
			if (mm != null) {
				cc = new UCMCheckoutEntry_t[mm.length];
				for (int i = 0; i < cc.length; i++)
					cc[i] = new UCMCheckoutEntry_t(mm[i]);
			}
			return cc;
		}

		public UCMCredentialPrivilege_t[] getPrivileges() {
			Map<?, ?>[] mm = getMaps("privileges");
			UCMCredentialPrivilege_t[] pp = null;
			if (mm != null) {
				pp = new UCMCredentialPrivilege_t[mm.length];
				for (int i = 0; i < pp.length; i++)
					pp[i] = new UCMCredentialPrivilege_t(mm[i]);
			}
			return pp;
		}
		
		/**
		 * Template-only conversion used for a request's nested credential. It needs no session,
		 * does not look up checked-out requests, and does not fill associated credentials or
		 * checkout entries.
		 */
		void updateFrom(UCMCredentialTO cto, UCMCredential_t template) {
			if (template == null || template.getUUID() != null)
				setString("uuid", cto.getUUID());
			if (template == null || template.getId() != null)
				setString("id", cto.getId());
			if (template == null || template.getDescription() != null)
				setString("description", cto.getDescription());
			if (template == null || template.getPassword() != null) {
				// The clear password is written only when the template asks for it and the
				// credential has one; without a password the key stays unset rather than empty.
				if(cto.getPassword()!=null)
					setString("password", cto.getPassword().getClearValue());
			}
			if (template == null || template.getCredentialType() != null)
				setString("credType", cto.getObjectClass().name());
			if (template == null || template.getStatus() != null)
				setString("status", cto.getWorkflowState().name());
			
			if (template == null || template.getUserId() != null) {
				setString("userId", cto.getUserId());
			}
			if (template == null || template.getCommandAccessControl() != null) {
				// Denied commands of the selected command restriction come first. The credential's
				// attribute list is used only when there is no restriction object at all, so a
				// restriction with nothing selected writes null even if the attribute list is set.
				String [] arr = null;
				UCMCredCommandRestrictionTO credCommandRestrictionTo = cto.getCommandRestriction();
				if(credCommandRestrictionTo != null){
					BaseObjectTO selectedCommandRestriction = credCommandRestrictionTo.getSelectedCommandRestriction();
					if (selectedCommandRestriction != null) {
						CommandRestrictionTO bo = new CommandRestrictionTO(selectedCommandRestriction);
						if(bo != null)
							arr =bo.getDeniedCommands();    	
					}
				}
				else if(cto.getAttrCommandAccessControl() != null){
					arr = cto.getAttrCommandAccessControl().toArray(new String[0]);
				}
				setStrings("commandAccessControl", arr);
				
			}
			if (template == null || template.isAutoPasswordUpdate() != null) {
				// Booleans are sent as the strings "true" or "false".
				setString("isAutoPasswordUpdate", cto.isAutoPasswordUpdate()+"");
			}
			if (template == null || template.isAllowConcurentCheckout() != null) {
				setString("isAllowConcurentCheckout", cto.isAllowConcurrentCheckout()+"");
			}
			if (template == null || template.isForceCheckin() != null) {
				setString("isForceCheckin", cto.isForceCheckIn()+"");
			}
			if (template == null || template.usageMode() != null) {
				setString("usageMode", cto.getUsageMode().name());
			}
			if (template == null || template.getUserId() != null) {
				setString("userId", cto.getUserId());
			}
			if (template == null || template.getLastCheckoutBy() != null) {
				// Each "last ... by" field resolves its UUID to a user id under the server
				// session; a null UUID gives "".
				String lastCheckoutBy = "";
				if (cto.getLastCheckedOutByUUID() != null) {
					IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION,cto.getLastCheckedOutByUUID(), null);
					lastCheckoutBy = user.getId();
				}
				setString("lastCheckoutBy", lastCheckoutBy);
			}
			if (template == null || template.getLastCheckoutTime() != null) {
				setDate("lastCheckoutTime", cto.getLastCheckedOutTime());
			}
			if (template == null || template.getLastApprovedBy() != null) {
				String lastApprovedBy = "";
				if (cto.getLastApprovedByUUID() != null) {
					IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION,cto.getLastApprovedByUUID(), null);
					lastApprovedBy = user.getId();
				}
				setString("lastApprovedBy", lastApprovedBy);
			}
			if (template == null || template.getLastApprovedTime() != null) {
				setDate("lastApprovedTime", cto.getLastApprovedTime());
			}
			if (template == null || template.getLastCheckinBy() != null) {
				String lastCheckinBy = "";
				if (cto.getLastCheckedInByUUID() != null){
					IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION,cto.getLastCheckedInByUUID(), null);
					lastCheckinBy = user.getId();
				}
				setString("lastCheckinBy", lastCheckinBy);
			}
			if (template == null || template.getLastCheckinTime() != null) {
				setDate("lastCheckinTime", cto.getLastCheckedInTime());
			}
			if (template == null || template.getLastVerifyStatus() != null) {
				// Status text by result: Successful gives "<time> - Successful"; Failed gives
				// "<time> - Failed - <message>"; Empty gives "Not Verified"; any other result
				// gives "-".
				IUCMConstant.Result result = IUCMConstant.Result.valueOf(cto.getLastTestLoginResult());
				StringBuffer sb = new StringBuffer();
				if (result == IUCMConstant.Result.Successful) {
					sb.append(new SimpleDateFormat(dateFormat).format(cto.getLastTestLoginTime())).append(" - ");
					sb.append(result.name());
				} else if (result == IUCMConstant.Result.Failed) {
					sb.append(new SimpleDateFormat(dateFormat).format(cto.getLastTestLoginTime())).append(" - ");
					sb.append(result.name()).append(" - ");
					sb.append(cto.getLastTestLoginMsg());
				} else if (result == IUCMConstant.Result.Empty) {
					sb.append("Not Verified");
				} else {
					sb.append("-");
				}
				setString("lastVerifyStatus", sb.toString());
			}
			
			if (template == null || template.getTaggedBy() != null) {
				// A null tag list leaves "taggedBy" unset; otherwise the list conversion checks
				// the template's own tag entries again.
				List<UCMCredentialTagDescriptor> credTags = cto.getCredentialTagDescriptors();
				if (credTags != null){
					updateFrom(credTags, template);
				}
			}
			
			
			UCMSafe_t tsaf = null;
			// tsaf is assigned inside the condition, so it holds the template's safe sub-map; with
			// a null template it stays null and all safe fields are written. The safe is reloaded
			// by UUID and left out when not found.
			if ((template == null || (tsaf = template.getSafe()) != null) && cto.getSafeUUID() != null)
			{
				IPasswordSafe saf = (IPasswordSafe)QueryUtil.getCompleteObject(cto.getSafeUUID());
				if (saf != null) {
					UCMSafe_t usaf = new UCMSafe_t(null);
					usaf.updateFrom(saf, tsaf);
					setMap("safe",usaf.toMap());
				}
					
			}
			if (template == null || template.getTargetResource() != null)
			{
				// The target resource comes from the transfer object's own copy, without
				// request-IP substitution.
				UCMTargetResource_t tr_t = new UCMTargetResource_t(null);
				tr_t.updateFrom(cto.getTargetResource(), template.getTargetResource());
				setMap("targetResource", tr_t.toMap());
			}


		
		}
	/**
	 * Session-aware conversion used by every XML-RPC credential method in this class. It first
	 * finds the caller's checked-out requests for this credential and keeps the first one, which
	 * drives the nested request map and the IP substitution in target resources. Fields, tags,
	 * safe and target resource follow the template rule; checkout entries and associated
	 * credentials are added only when a non-null template names their key.
	 */
	void updateFrom(UCMCredentialTO cto, UCMCredential_t template, Session session) {
		
		//Need to get the request of the checked out credential
		UCMRequestTO request = null;
		Collection<UCMRequestTO> reqs = ucmSvc.findCheckedOutRequestsByUserAndCredUuid(session, session.getUser(), cto.getUUID());
		
		if (reqs != null && reqs.size() > 0) {
			// toArray()[0] takes the first element in the collection's iteration order; a null or
			// empty result leaves request null.
			request = (UCMRequestTO)reqs.toArray()[0];
		}
		
			
		if (template == null || template.getUUID() != null)
			setString("uuid", cto.getUUID());
		if (template == null || template.getId() != null)
			setString("id", cto.getId());
		if (template == null || template.getDescription() != null)
			setString("description", cto.getDescription());
		if (template == null || template.getPassword() != null) {
			if(cto.getPassword()!=null)
				setString("password", cto.getPassword().getClearValue());
		}
		if (template == null || template.getCredentialType() != null)
			setString("credType", cto.getObjectClass().name());
		if (template == null || template.getStatus() != null)
			setString("status", cto.getWorkflowState().name());
		
		if (template == null || template.getUserId() != null) {
			setString("userId", cto.getUserId());
		}
		if (template == null || template.getCommandAccessControl() != null) {
			String [] arr = null;
			UCMCredCommandRestrictionTO credCommandRestrictionTo = cto.getCommandRestriction();
			if(credCommandRestrictionTo != null){
				BaseObjectTO selectedCommandRestriction = credCommandRestrictionTo.getSelectedCommandRestriction();
				if (selectedCommandRestriction != null) {
					CommandRestrictionTO bo = new CommandRestrictionTO(selectedCommandRestriction);
					if(bo != null)
						arr =bo.getDeniedCommands();    	
				}
			}
			else if(cto.getAttrCommandAccessControl() != null){
				arr = cto.getAttrCommandAccessControl().toArray(new String[0]);
			}
			setStrings("commandAccessControl", arr);
			
		}
		if (template == null || template.isAutoPasswordUpdate() != null) {
			setString("isAutoPasswordUpdate", cto.isAutoPasswordUpdate()+"");
		}
		if (template == null || template.isAllowConcurentCheckout() != null) {
			setString("isAllowConcurentCheckout", cto.isAllowConcurrentCheckout()+"");
		}
		if (template == null || template.isForceCheckin() != null) {
			setString("isForceCheckin", cto.isForceCheckIn()+"");
		}
		if (template == null || template.usageMode() != null) {
			setString("usageMode", cto.getUsageMode().name());
		}
		if (template == null || template.getUserId() != null) {
			setString("userId", cto.getUserId());
		}
		
		
		if (template == null || template.getTaggedBy() != null) {
			List<UCMCredentialTagDescriptor> credTags = cto.getCredentialTagDescriptors();
			if (credTags != null){
				updateFrom(credTags, template);
			}
		}
		
		//request of the checked out credential
		UCMRequest_t treq = null; 
		// treq is assigned inside the condition to the template's "request" sub-map, so the nested
		// request fields follow that template. Without a checked-out request there is no "request"
		// key.
		if ((template == null || (treq = template.getRequest()) != null) && request != null)
		{
			UCMRequest_t ureq = new UCMRequest_t(null);
			ureq.updateFrom(request, treq);
			setMap("request", ureq.toMap());
		}
		
		UCMSafe_t tsaf = null;
		if ((template == null || (tsaf = template.getSafe()) != null) && cto.getSafeUUID() != null)
		{
			IPasswordSafe saf = (IPasswordSafe)QueryUtil.getCompleteObject(cto.getSafeUUID());
			if (saf != null)
			{
				UCMSafe_t usaf = new UCMSafe_t(null);
				usaf.updateFrom(saf, tsaf);
				setMap("safe", usaf.toMap());
			}
		}
		UCMTargetResource_t ttarg = null;
		IPasswordTargetResource saf = null;	
		// The target resource is loaded by UUID rather than taken from the transfer object. The
		// found request is passed in, so id, name and host can carry the request IP.
		if ((template == null || (ttarg = template.getTargetResource()) != null) && cto.getTargetResourceUUID() != null) {
			saf = (IPasswordTargetResource)QueryUtil.getCompleteObject(cto.getTargetResourceUUID());
			if (saf != null) {
				UCMTargetResource_t usaf = new UCMTargetResource_t(null);
				usaf.updateFrom(saf, request, ttarg);
				setMap("targetResource", usaf.toMap());
			}
		}
		
	
		
		// Checkout entries are written only when the template has a "checkoutEntries" key. An
		// empty array is stored first and then replaced by the list conversion.
		if (template != null && template.getCheckoutEntries() != null)
		{
			setMaps("checkoutEntries", new Map[] {});
			updateFrom(cto.getCheckoutEntries(), template, session);
		}
		
		// Reloads the target resource when the block above did not load it, since its privileged
		// credential is needed next.
		if (saf == null)
			saf = (IPasswordTargetResource)QueryUtil.getCompleteObject(cto.getTargetResourceUUID());
		
		// Each associated credential is filled by a nested session-aware call. Its template holds
		// uuid, id, name, description, credType, status, userId and, when set, password. That
		// template has no associated-credential or checkout keys, so the nesting stops one level
		// down.
		if (saf != null && template != null && template.getMap("privilegedCredential") != null) {
			IUCMCredential c = saf.getPrivilegedCredential();
			if (c != null) {
				UCMCredential_t t = createAssociatedCredentialTemplate();
				t.setString("userId", c.getUserId());
				if (c.getPassword() != null) 
					t.setString("password", c.getPassword().getClearValue());
				
				UCMCredential_t ct = new UCMCredential_t(null);
				if (c.toCredentialTO() != null) {
					ct.updateFrom(c.toCredentialTO(), t, session);
					setMap("privilegedCredential", ct.toMap());
				}
			}
		}
		
		// Root, functional and enable credentials are found by UUID under the server session, not
		// the caller's, and each needs its own key in the caller's template.
		String rootUUID = cto.getSharedRootCredential();
		//retrieve the rootCredential here
		if (rootUUID != null && template != null && template.getMap("rootCredential") != null) {
			IUCMCredential cred = ucmSvc.findCredentialByUUID(Session.SERVER_SESSION, rootUUID, null);
			if (cred != null) {
				UCMCredential_t rootTemplate = createAssociatedCredentialTemplate();
				rootTemplate.setString("userId", cred.getUserId());
				if (cred.getPassword() != null) 
					rootTemplate.setString("password", cred.getPassword().getClearValue());
				
				UCMCredential_t ct = new UCMCredential_t(null);
				if (cred.toCredentialTO() != null) {
					ct.updateFrom(cred.toCredentialTO(), rootTemplate, session);
					setMap("rootCredential", ct.toMap());
				}
			}
		}
		
		String funcUUID = cto.getFunctionalIdCredential();
		//retrieve the functionalCredential here
		if (funcUUID != null && template != null && template.getMap("functionalCredential") != null) {
			IUCMCredential cred = ucmSvc.findCredentialByUUID(Session.SERVER_SESSION, funcUUID, null);
			if (cred != null) {
				UCMCredential_t functionalTemplate = createAssociatedCredentialTemplate();
				functionalTemplate.setString("userId", cred.getUserId());
				if (cred.getPassword() != null) 
					functionalTemplate.setString("password", cred.getPassword().getClearValue());
				
				UCMCredential_t ct = new UCMCredential_t(null);
				if (cred.toCredentialTO() != null) {
					ct.updateFrom(cred.toCredentialTO(), functionalTemplate, session);
					setMap("functionalCredential", ct.toMap());
				}
			}
		}
		
		String enableUUID = cto.getEnableCredential();
		//retrieve the enabledCredential here
		if (enableUUID != null && template != null && template.getMap("enableCredential") != null) {
			IUCMCredential cred = ucmSvc.findCredentialByUUID(Session.SERVER_SESSION, enableUUID, null);
			if (cred != null) {
				UCMCredential_t enableTemplate = createAssociatedCredentialTemplate();
				enableTemplate.setString("userId", cred.getUserId());
				if (cred.getPassword() != null) 
					enableTemplate.setString("password", cred.getPassword().getClearValue());
				
				UCMCredential_t ct = new UCMCredential_t(null);
				if (cred.toCredentialTO() != null) {
					ct.updateFrom(cred.toCredentialTO(), enableTemplate, session);
					setMap("enableCredential", ct.toMap());
				}
			}
		}
		
		String gtwayTargetRsc = cto.getRDPTargetResource();
		// The gateway target resource is written whenever the credential names one. gtarg stays
		// null, so every field is filled whatever the template says, and the request is passed for
		// IP substitution.
		if (gtwayTargetRsc != null) {
			UCMTargetResource_t gtarg = null;
			IPasswordTargetResource gsaf = (IPasswordTargetResource)QueryUtil.getCompleteObject(gtwayTargetRsc);
			saf = (IPasswordTargetResource)QueryUtil.getCompleteObject(cto.getTargetResourceUUID());
			if (gsaf != null) {
				UCMTargetResource_t usaf = new UCMTargetResource_t(null);
				usaf.updateFrom(gsaf, request, gtarg);
				setMap("gatewayTargetResource", usaf.toMap());
			}
		}
	
	}

	
	/**
	 * Builds the fixed template for associated credentials. updateFrom only tests whether each
	 * getter returns non-null, so the values set here select fields and are not copied into
	 * results.
	 */
	private UCMCredential_t createAssociatedCredentialTemplate(){
		UCMCredential_t template = new UCMCredential_t(null);
		
	    template.setString("uuid", "uuid");
		template.setString("id", "id");
		template.setString("name", "name");
		template.setString("description", "description");
		template.setString("credType", "credType");
		template.setString("status", "status");			
		
		return template;
	}
	
	/**
	 * With a template that has no taggedBy entries the method returns without writing. Otherwise
	 * the first template tag is handed on, though UCMTag_t.updateFrom ignores it. A null list
	 * writes null under "taggedBy".
	 */
	void updateFrom(List<UCMCredentialTagDescriptor> tags, UCMCredential_t template) {
		UCMTag_t tpl = null;
		if (template != null) {
			UCMTag_t[] ents = template.getTaggedBy();
			if (ents == null) return;
			if (ents.length > 0)
				tpl = ents[0];
		}

		Map<?, ?>[] mm = null;
		if (tags != null)
		{
			mm = new Map[tags.size()];
			int i = 0;
			for (UCMCredentialTagDescriptor tag : tags)
			{
				UCMTag_t t = new UCMTag_t(null);
				t.updateFrom(tag, tpl);
				mm[i] = t.toMap();
				++i;
			}
		}
		setMaps("taggedBy", mm);
	}
	
	/**
	 * Writes one checkout-entry map per entry and, for each entry naming a gateway credential, a
	 * fully filled credential map under "gatewayCredential". A template without "checkoutEntries"
	 * stops the method before anything is written; a null collection writes empty arrays.
	 */
	void updateFrom(Collection<UCMCheckoutEntryTO> ckos, UCMCredential_t template, Session session) {
		UCMCheckoutEntry_t tpl = null;
		if (template != null) {
			UCMCheckoutEntry_t[] ents = template.getCheckoutEntries();
			if (ents == null) return;
			// The first template entry becomes the per-entry template; an empty template array
			// leaves it null, so all six entry fields are written.
			if (ents.length > 0)
				tpl = ents[0];
		}

		Map<?, ?>[] mm = null;
		List<Map<?, ?>> gwCreds = new ArrayList<Map<?, ?>>();
		if (ckos != null)
		{
			mm = new Map[ckos.size()];
			int i = 0;
			for (UCMCheckoutEntryTO cko : ckos)
			{
				UCMCheckoutEntry_t t = new UCMCheckoutEntry_t(null);
				t.updateFrom(cko, tpl);
				mm[i] = t.toMap();
				++i;
				//the gateway credential of a checkout entry goes into gatewayCredential
				String gwuuid = cko.getGatewayCredentialUUID();
				if (gwuuid != null) {
					// The gateway credential is found under the server session and converted with
					// the same field set as associated credentials, including its clear password
					// when it has one.
					IUCMCredential cred = ucmSvc.findCredentialByUUID(Session.SERVER_SESSION, gwuuid, null);
					UCMCredential_t gtwTemplate = new UCMCredential_t(null);
					gtwTemplate.setString("uuid", "uuid");
					gtwTemplate.setString("id", "id");
					gtwTemplate.setString("name", "name");
					gtwTemplate.setString("description", "description");
					gtwTemplate.setString("credType", "credType");
					gtwTemplate.setString("status", "status");			
					gtwTemplate.setString("userId", cred.getUserId());
					if (cred.getPassword() != null) 
						gtwTemplate.setString("password", cred.getPassword().getClearValue());
					UCMCredential_t ct = new UCMCredential_t(null);
					ct.updateFrom(cred.toCredentialTO(), gtwTemplate, session);
					gwCreds.add(ct.toMap());
				}
			}
		} else {
			mm = new Map[] {};
		}
		setMaps("checkoutEntries", mm);
		
		// "gatewayCredential" is always written here, as an empty array when no entry named a
		// gateway credential.
		if(gwCreds.isEmpty()) {
			setMaps("gatewayCredential", new Map[] {});
		}
		else {
			setMaps("gatewayCredential", gwCreds.toArray(new Map[0]));
		}
	}
	
	/**
	 * For each privilege, writes its role name and its principal's id (under "principalUUID") onto
	 * the given template. Later privileges overwrite earlier ones, so only the last remains; an
	 * empty collection writes nothing.
	 */
	void updateFromPrivileges(Collection<UCMCredentialPrivilege> privileges, UCMCredential_t template){
		for (UCMCredentialPrivilege privilege : privileges){
			template.setString("role", privilege.getRole().name());
			template.setString("principalUUID", privilege.getPrincipal().getId());
		}
	}

	}

	/**helper**/
	private static void setUserId(XmlRpcStruct xmlrpcStruct, String name, String userUuid){
		// Resolves a user UUID to its id under the server session and writes it under name; a null
		// or empty UUID writes nothing.
		if (userUuid != null && !userUuid.isEmpty()){
			IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION, userUuid, null);
			xmlrpcStruct.setString(name, user.getId());
		}
	}

	private static void setGroupId(XmlRpcStruct xmlrpcStruct, String name, String groupUuid){
		// Group counterpart of setUserId: the object found by UUID is cast to IGroup and its id is
		// written.
		if (groupUuid != null && !groupUuid.isEmpty()){
			IGroup user = (IGroup) querySvc.getObjectByUUID(Session.SERVER_SESSION, groupUuid, null);
			xmlrpcStruct.setString(name, user.getId());
		}
	}

	/**
	 * Request view for the approval methods. Unlike UCMRequest_t it takes no template, reads the
	 * new comment from "newComment", sends the workflow state as its integer, and can embed the
	 * full credential and resource.
	 */
	static class Request_t extends XmlRpcStruct {
		public Request_t(Map<?, ?> m) { super(m); }
		public String  getIsSharedRootEnabled() { return getString("IsSharedRootEnabled"); }
		public String  getUUID() { return getString("uuid"); }
		public String  getTitle() { return getString("title"); }
		public String  getCurrentApprovalLevel() { return getString("currentApprovalLevel"); }
		public String  getRequiredApprovalLevels() { return getString("requiredApprovalLevels"); }
		public String  getCreatorUUID() { return getString("creatorUUID"); }
		public String  getCreatorId() { return getString("creatorId"); }
		public Date    getCreatedTime() { return getDate("createdTime"); }
		public String  getNewComment() { return getString("newComment");  }
		public String[]  getComments() { return getStrings("comments");  }
		public String  getReason() { return getString("reason"); }
		public String  getRequestIP() { return getString("requestIP"); }
		public String  getCheckoutDuration() { return getString("checkoutDuration"); }
		public String  getMaxCheckoutDuration() { return getString("maxCheckoutDuration"); }
		public Date    getCheckoutStartTime() { return getDate("checkoutStartTime"); }
		public Date    getCheckoutEndTime() { return getDate("checkoutEndTime"); }
		public Date    getCheckoutExpiryTime() { return getDate("checkoutExpiryTime"); }
		public String  getLastModifierId() { return getString("lastModifierId"); }
		public String  getLastModifierUuid() { return getString("lastModifierUuid"); }
		public Date    getLastModifiedTime() { return getDate("lastModifiedTime"); }
		public Credential_t getCredential(){Map<?,?> m = getMap("credential"); return m != null? new Credential_t(m):null;}
		public boolean getDisplayPasswordEnabled(){return getBoolean("displayPasswordEnabled");}
		public Resource_t getResource(){Map<?,?> m = getMap("resource"); return m != null? new Resource_t(m):null;}
		public boolean isApprovalCommentRequired(){return getBoolean("approvalCommentRequired");}
		public String  getWorkflowState() { return getString("workflowState"); }
		public boolean isAllowApproval(){return getBoolean("allowApproval");}
		
		//methods for updating the request_t from the requestTO
		public void updateFrom(UCMRequestTO request,
				boolean includeCredential,
				boolean includeConnector,
				boolean includePassword){
			// A null request leaves the struct untouched. Every field is written without a
			// template; user ids go through setUserId and are omitted when the UUID is null or
			// empty.
			if (request != null){
				setString("IsSharedRootEnabled", String.valueOf((request.isSharedRootEnabled())));
				setString("uuid", request.getUUID());
				setString("title", request.getTitle());
				setString("currentApprovalLevel", String.valueOf(request.getCurrentApprovalLevel()));
				setString("requiredApprovalLevels", String.valueOf(request.getRequiredApprovalLevels()));
				setString("creatorUUID", request.getCreatorUUID());
				setUserId(this, "creatorId", request.getCreatorUUID());
				setDate("createdTime", request.getCreatedTime());
				setString("newComment", request.getComment());
				setComments("comments", request);
				setString("reason", request.getRequestReason());
				setString("requestIP", request.getRequestIP());
				// The sent duration includes the extension. Example: a duration of 4 with an
				// extension of 2 gives "6".
				setString("checkoutDuration", String.valueOf(request.getCheckOutDuration() + request.getCheckOutDurationExtention()));
				setString("maxCheckoutDuration", String.valueOf(request.getMaxCheckoutDuration()));
				setDate("checkoutStartTime", request.getCheckoutStartTime());
				setDate("checkoutEndTime", request.getCheckoutEndTime());
				setDate("checkoutExpiryTime", request.getCheckoutExpiryTime());
				setDate("lastModifiedTime", request.getLastModifiedTime());
				setUserId(this, "lastModifierId", request.getLastModifierUUID());
				setString("lastModifierUuid", request.getLastModifierUUID());
				if (includeCredential){
					// The first credential is converted in full. When includePassword is false the
					// nested map is rewrapped, its password blanked, and the map stored back under
					// "credential".
					setCredential("credential", request.getCredentials().get(0));
					Map<?, ?> credMap = getMap("credential");
					if (!includePassword && credMap != null) {
						Credential_t credNoPwd = new Credential_t(credMap);
						credNoPwd.removePassword();
						setMap("credential", credNoPwd.toMap());
					}
				}
				// Whether the clear password may be displayed comes from the request's available
				// login strategy.
				setString("displayPasswordEnabled", String.valueOf(request.getAvailableLoginStrategy().isDisplayClearPasswordEnabled()));
				setResource("resource", request.getResource());
				setString("approvalCommentRequired", String.valueOf(request.isApproveRejectCommentMandatory()));
				// The state is sent as integer text, not as the constant name.
				setString("workflowState", String.valueOf(request.getIntWorkflowState()));
				setString("allowApproval", String.valueOf(request.isAllowApproval()));
			}
		}
		
		/**
		 * Builds the same comment-history lines as UCMRequest_t, with the same TreeSet order, the
		 * same five actions and the same line format.
		 */
		private void setComments(String name, UCMRequestTO request){
		//comments
		SortedSet<UCMRelationTO> setRel = new TreeSet<UCMRelationTO>();
		for (int i=0; i<request.getChangeHistory().size(); i++)
			setRel.add(request.getChangeHistory().get(i));
		List<String> lst = new ArrayList<String>();
		for (UCMRelationTO rel : setRel){
			String comment = rel.asChangeHistory.getComment();
			String action = rel.asChangeHistory.getAction();
			if (action!=null && !action.equals("")){
				if (action.equals(IUCMConstant.WorkflowAction.REQUEST.getName()) ||
						action.equals(IUCMConstant.WorkflowAction.APPROVE.getName()) ||
						action.equals(IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName()) ||
						action.equals(IUCMConstant.WorkflowAction.REJECT.getName()) ||
						action.equals(IUCMConstant.RequestSavePurpose.ADD_VETTING.getName())){
					UCMRelationTO.ChangeHistoryFacade cf = rel.asChangeHistory;
					String time = new SimpleDateFormat(dateFormat).format(cf.getTime());
					IUser user = querySvc.getUserByUUID(Session.SERVER_SESSION, cf.getActorUUID(), null);
					String userId = user.getId() +" (" + user.getName() + ")";
					lst.add(time + " - " + userId + " - (" + action + ") " + comment);
				}
			}
		}
		String[] arr = lst.toArray(new String[lst.size()]);
		setStrings(name,arr);

		}

		private void setCredential(String name, UCMCredentialTO credential){
			if (credential != null){
				Credential_t cred_t = new Credential_t(null);
				cred_t.updateFrom(credential);
				setMap(name, cred_t.toMap());
			}
		}

		private void setResource(String name, UCMResourceTO value){
			if (value != null){
				Resource_t value_t = new Resource_t(null);
				value_t.updateFrom(value);
				setMap(name, value_t.toMap());
			}
		}
	}

	/**
	 * Full credential view filled without a template, for Request_t; its removePassword blanks
	 * only its own password.
	 */
	static class Credential_t extends XmlRpcStruct {
		public Credential_t(Map<?, ?> m) { super(m); }
		public String  getUUID() { return getString("uuid"); }
		public String  getId() { return getString("id"); }
		public String  getDescription() { return getString("description"); }
		public String  getUserId() { return getString("userId"); }
		public String  getPassword() { return getString("password"); }
		public String  getCredentialType() { return getString("credType");}
		public String  getStatus() { return getString("status"); }
		public  String [] getCommandAccessControl() { return getStrings("commandAccessControl");}
		public String isAutoPasswordUpdate() { return getString("isAutoPasswordUpdate"); }
		public String isAllowConcurentCheckout() { return getString("isAllowConcurentCheckout"); }
		public String isForceCheckin() { return getString("isForceCheckin"); }
		public String usageMode() { return getString("usageMode"); }

		public String  getLastCheckoutBy() { return getString("lastCheckoutBy"); }
		public java.util.Date    getLastCheckoutTime() { return getDate("lastCheckoutTime"); }
		public String  getLastApprovedBy() { return getString("lastApprovedBy"); }
		public java.util.Date    getLastApprovedTime() { return getDate("lastApprovedTime"); }
		public String  getLastCheckinBy() { return getString("lastCheckinBy"); }
		public java.util.Date    getLastCheckinTime() { return getDate("lastCheckinTime"); }
		public String  getLastVerifyStatus() { return getString("lastVerifyStatus"); }
		public Tag_t[]  getTaggedBy()  {
			Map<?, ?>[] mm = getMaps("taggedBy");
			Tag_t[] tags = null;
			if (mm != null) {
				tags = new Tag_t[mm.length];
				for (int i = 0; i < tags.length; i++)
					tags[i] = new Tag_t(mm[i]);
			}
			return tags;
		}
		public void removePassword() {
			setString("password", "");
		}
		//compose
		public BaseObject_t getSafe() {
			Map<?, ?> safe = getMap("safe");
			return safe != null? new BaseObject_t(safe): null;
		}
		public Connector_t getTargetResource() {
			Map<?, ?> connector = getMap("targetResource");
			return connector != null? new Connector_t(connector): null;
		}

		public CheckoutEntry_t[] getCheckoutEntries() {
			Map<?, ?>[] mm = getMaps("checkoutEntries");
			CheckoutEntry_t[] cc = null;
			if (mm != null) {
				cc = new CheckoutEntry_t[mm.length];
				for (int i = 0; i < cc.length; i++)
					cc[i] = new CheckoutEntry_t(mm[i]);
			}
			return cc;
		}

		public UCMCredentialPrivilege_t[] getPrivileges() {
			Map<?, ?>[] mm = getMaps("privileges");
			UCMCredentialPrivilege_t[] pp = null;
			if (mm != null) {
				pp = new UCMCredentialPrivilege_t[mm.length];
				for (int i = 0; i < pp.length; i++)
					pp[i] = new UCMCredentialPrivilege_t(mm[i]);
			}
			return pp;
		}

		public UCMCredentialPrivilege_t[] getNextApprovers() {
			Map<?, ?>[] mm = getMaps("nextApprovers");
			UCMCredentialPrivilege_t[] pp = null;
			if (mm != null) {
				pp = new UCMCredentialPrivilege_t[mm.length];
				for (int i = 0; i < pp.length; i++)
					pp[i] = new UCMCredentialPrivilege_t(mm[i]);
			}
			return pp;
		}
		
		public String getSuperUserUuid(){return getString("superUserUuid");}

		//methods for updating the credential_t from the credentialTO
		public void updateFrom(UCMCredentialTO credential){
			// Writes every key from the transfer object. The "last ... by" data goes out both as
			// UUIDs and, when a UUID is set, as user ids under the "...ById" keys.
			setString("uuid", credential.getUUID());
			setString("id", credential.getId());
			setString("description", credential.getDescription());
			setString("userId", credential.getUserId());
			// A credential without a password sends "" rather than leaving the key out.
			setString("password", (credential.getPassword()!=null)?credential.getPassword().getClearValue():"");
			setString("credType", credential.getObjectClass().name());
			setString("status", credential.getWorkflowState().name());
			setCommandAccessControl("commandAccessControl", credential.getCommandRestriction());
			setString("isAutoPasswordUpdate", credential.isAutoPasswordUpdate()+"");
			setString("isAllowConcurentCheckout", credential.isAllowConcurrentCheckout()+"");
			setString("isForceCheckin", credential.isForceCheckIn()+"");
			setString("usageMode", credential.getUsageMode().name());
			setString("lastCheckoutByUUID", credential.getLastCheckedOutByUUID());
			setUserId(this, "lastCheckoutById", credential.getLastCheckedOutByUUID());
			setDate("lastCheckoutTime", credential.getLastCheckedOutTime());
			setString("lastApprovedByUUID", credential.getLastApprovedByUUID());
			setUserId(this, "lastApprovedById", credential.getLastApprovedByUUID());
			setDate("lastApprovedTime", credential.getLastApprovedTime());
			setString("lastCheckinByUUID", credential.getLastCheckedInByUUID());
			setUserId(this, "lastCheckinById", credential.getLastCheckedInByUUID());
			setDate("lastCheckinTime", credential.getLastCheckedInTime());
			setLastVerifyStatus("lastVerifyStatus", credential);
			setTag("taggedBy", credential.getCredentialTagDescriptors());
			setSafe("safe", credential.getSafe());
			setConnector("targetResource", credential.getTargetResource());
			setCheckoutEntries("checkoutEntries", credential.getCheckoutEntries());
			setRoleAssignments("privileges", credential.getRoleAssignments());
			setRoleAssignments("currentApprovers", credential.getCurrentApprovers());
			// "superUserUuid" carries the shared root credential's UUID.
			setString("superUserUuid", credential.getSharedRootCredential());
		}

		private void setCommandAccessControl(String name, UCMCredCommandRestrictionTO commandRestriction){
			// Only the selected restriction's denied commands are sent. With no restriction or no
			// selection the key is left out, and the credential's attribute list is not consulted.
			if(commandRestriction != null){
				BaseObjectTO selectedCommandRestriction = commandRestriction.getSelectedCommandRestriction();
				if (selectedCommandRestriction != null) {
					CommandRestrictionTO bo = new CommandRestrictionTO(selectedCommandRestriction);
					if(bo != null)
						setStrings(name, bo.getDeniedCommands());
				}
			}
		}
		private void setLastVerifyStatus(String name, UCMCredentialTO cto){
			// Same status text rules as UCMCredential_t: time and result, time with result and
			// message, "Not Verified", or "-".
			IUCMConstant.Result result = IUCMConstant.Result.valueOf(cto.getLastTestLoginResult());
			StringBuffer sb = new StringBuffer();
			if (result == IUCMConstant.Result.Successful) {
				sb.append(new SimpleDateFormat(dateFormat).format(cto.getLastTestLoginTime())).append(" - ");
				sb.append(result.name());
			} else if (result == IUCMConstant.Result.Failed) {
				sb.append(new SimpleDateFormat(dateFormat).format(cto.getLastTestLoginTime())).append(" - ");
				sb.append(result.name()).append(" - ");
				sb.append(cto.getLastTestLoginMsg());
			} else if (result == IUCMConstant.Result.Empty) {
				sb.append("Not Verified");
			} else {
				sb.append("-");
			}
			setString(name, sb.toString());
			}
		private void setSafe(String name, PasswordSafeTO safe){
			// A null safe leaves the key out.
			if (safe != null){
				BaseObject_t safe_t = new BaseObject_t(null);
				safe_t.updateFrom(safe);
				setMap(name, safe_t.toMap());
			}
		}
		private void setConnector(String name, PasswordTargetResourceTO connector){
			// The connector map is built through Connector_t.updateFrom, which writes base-object
			// fields and then the connector-specific ones.
			Connector_t connector_t = new Connector_t(null);
			connector_t.updateFrom(connector);
			setMap(name, connector_t.toMap());
		}
		private void setTag(String name, List<UCMCredentialTagDescriptor> tags){
			// Null or empty tag lists leave the key out.
			if (tags != null && !tags.isEmpty()) {
				Map<?, ?>[] mm = new Map[tags.size()];
				int i = 0;
				for (UCMCredentialTagDescriptor tag : tags){
					Tag_t t = new Tag_t(null);
					t.updateFrom(tag);
					mm[i] = t.toMap();
					i++;
				}
				setMaps(name,mm);
			}
		}
		private void setCheckoutEntries(String name, Collection<UCMCheckoutEntryTO> checkoutEntries){
			// Null or empty checkout lists leave the key out.
			if (checkoutEntries != null && !checkoutEntries.isEmpty()){
				Map<?, ?>[] mm = new Map[checkoutEntries.size()];
				int i = 0;
				for (UCMCheckoutEntryTO checkoutEntry : checkoutEntries)
				{
					CheckoutEntry_t t = new CheckoutEntry_t(null);
					t.updateFrom(checkoutEntry);
					mm[i] = t.toMap();
					++i;
				}
				setMaps(name, mm);
			}
		}

		private void setRoleAssignments(String name, LazyLoadedList<UCMCredentialPrivilegeTO> roleAssignments){
			// Copies the lazily loaded list by index into an ArrayList and hands it to the List
			// overload, which does the conversion.
			if (roleAssignments != null && roleAssignments.size() > 0){
				List<UCMCredentialPrivilegeTO> tmp = new ArrayList<UCMCredentialPrivilegeTO>();
				for(int i=0; i<roleAssignments.size(); i++)
					tmp.add(roleAssignments.get(i));
				setRoleAssignments(name, tmp);
			}
		}

		private void setRoleAssignments(String name, List<UCMCredentialPrivilegeTO> roleAssignments){
			// Each privilege becomes a CredentialPrivilege_t map, in list order; an empty list
			// leaves the key out.
			if (roleAssignments != null && roleAssignments.size() > 0){
				Map<?, ?>[] mm = new Map[roleAssignments.size()];
				for (int i=0; i<roleAssignments.size(); i++)
				{
					UCMCredentialPrivilegeTO roleAssignment = roleAssignments.get(i);
					CredentialPrivilege_t t = new CredentialPrivilege_t(null);
					t.updateFrom(roleAssignment);
					mm[i] = t.toMap();
				}
				setMaps(name, mm);
			}
		}
	}

	/**
	 * Tag view holding the tag id and a one-element array with its value.
	 */
	static class Tag_t extends XmlRpcStruct {
		public Tag_t(Map<?, ?> m) { super(m); }

		public String getId() { return getString("id"); }
		public String[] getTags() { return getStrings("tags"); }

		public void updateFrom(UCMCredentialTagDescriptor tag) {
			setString("id", tag.getTagId());
			setStrings("tags", new String[] { tag.getTagValue() });
		}
	}

	/**
	 * Checkout-entry view filled in full from the transfer object, with no template.
	 */
	static class CheckoutEntry_t extends XmlRpcStruct {
		public CheckoutEntry_t(Map<?, ?> m) { super(m); }
		public String getRequestorUUID() { return getString("requestorUUID"); }
		public Date   getCheckoutTime() { return getDate("checkoutTime"); }
		public Date   getCheckinTime() { return getDate("checkinTime"); }
		public Date   getExpiryTime() { return getDate("expiryTime"); }

		public String getRemark() { return getString("remark"); }
		public String getLockingRequest() { return getString("lockingRequest"); }
		public void updateFrom(UCMCheckoutEntryTO ent) {
			setString("requestorUUID", ent.getRequestorUUID());
			setDate("checkoutTime", ent.getCheckoutTime());
			setDate("checkinTime", ent.getCheckinTime());
			setDate("expiryTime", ent.getExpiryTime());
			setString("lockingRequest", ent.getLockingRequest());
			setString("remark", ent.getRemark());
		}
	}

	/**
	 * Privilege view carrying the principal's UUID, id and type, the role and the approval level.
	 */
	static class CredentialPrivilege_t extends XmlRpcStruct {
		public CredentialPrivilege_t(Map<?, ?> m) { super(m); }

		public String getPrincipalUuid() { return getString("principalUUID"); }
		public String getPrincipalId() { return getString("principalId"); }
		public String getPrincipalType() { return getString("principalType"); }
		public String getRole() { return getString("role"); }
		public String getApprovalLevel() { return getString("approvalLevel"); }

		//methods for updating the credential privilege from the related credential privilegeTO
		public void updateFrom(UCMCredentialPrivilegeTO privilege){
			setString("principalUUID", privilege.getPrincipalUUID());
			// Group principals resolve through setGroupId and all others through setUserId;
			// principalType sends the object-class name.
			if(privilege.getPrincipalObjectClass() == EnumConstant.ObjectClass.Group)
				setGroupId(this, "principalId", privilege.getPrincipalUUID());
			else
				setUserId(this, "principalId", privilege.getPrincipalUUID());
			setString("principalType", privilege.getPrincipalObjectClass().name());
			setString("role", privilege.getRole().name());
			// The approval level is sent as text.
			setString("approvalLevel", String.valueOf(privilege.getApprovalLevel()));
		}
	}

	/**
	 * Connector view: base-object fields plus type, server type, domain, subtype, host, port, JDBC
	 * settings and nested resources.
	 */
	static class Connector_t extends BaseObject_t {
		public Connector_t(Map<?, ?> m) { super(m); }
		public String getType() { return getString("type"); }
		public String getServertype() { return getString("serverType"); }
		public String getDomain() { return getString("domain"); }
		public String getSubtype() { return getString("subtype"); }
		public String getHost() { return getString("host"); }
		public String getPort() {return getString("port"); }
		public String getJdbcDriver() {return getString("jdbcDriver"); }
		public String getJdbcUrl() { return getString("jdbcUrl"); }
		public Resource_t[] getResources(){
			Map<?, ?>[] mm = getMaps("resources");
			Resource_t[] pp = null;
			if(mm != null){
				pp = new Resource_t[mm.length];
				for(int i = 0; i < pp.length; i++)
					pp[i] = new Resource_t(mm[i]);
			}
			return pp;
		}

		//methods for updating the connector_t from the connector TO
		private void setType(String name, BaseObjectTO connector){
			// Network devices read the DeviceTO attached to a PasswordTargetResourceTO and join
			// vendor, type and model with hyphens, e.g. "V-T-M", or "V-T" when the model is null.
			// Other connector classes, or a missing device, keep "". Unix and other handlers
			// follow the same rules as UCMTargetResource_t.
			String handler = connector.getHandlerClass();
			String type = "";

			if(IUCMConstant.TargetResource.isNetworkDevice(handler)) {
				if (connector instanceof PasswordTargetResourceTO){
					DeviceTO device = ((PasswordTargetResourceTO)connector).getDevice();
					if(device != null) {
						String model = device.getDeviceModel() ;
						type = device.getDeviceVendor() + "-" + device.getDeviceType() + (model == null? "": "-" + model) ;
					}
				}
			} else if (handler.equals(IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass())) {
				type = "SSH" + handler;
			} else {
				type = handler;
			}

			setString(name, type);
		}
		private void setServerType(String name, BaseObjectTO connector){
			// Same server-type mapping as UCMTargetResource_t: NetworkDevice, Windows, and the FTP
			// Windows and SCO rewrites; null leaves the key out.
			String handler = connector.getHandlerClass();
			String sServerType = connector.getAttributeStringValue("type");
			if(IUCMConstant.TargetResource.isNetworkDevice(handler)){
				sServerType = "NetworkDevice";
			} else if (IUCMConstant.TargetResource.isWindows(handler)){
				sServerType = "Windows";
			} else if (IUCMConstant.TargetResource.isFtp(handler)){
				if (sServerType!=null && sServerType.matches(".*[W|w]indows.*")){
					sServerType = "Windows";
				} else if (sServerType!=null && sServerType.equals("SCO")) {
					sServerType = "Linux";
				}
			}
			if (sServerType != null) {
				setString(name, sServerType);
			}
		}
		private void setDomain(String name, BaseObjectTO connector){
			// The domain is written only for Windows handlers with a DomainName.
			String handler = connector.getHandlerClass();
			if (IUCMConstant.TargetResource.isWindows(handler)) {
				String sDomain = connector.getAttributeStringValue("DomainName");
				if (sDomain != null) {
					setString(name, sDomain);
				}
			}
		}
		private void setSubtype(String name, BaseObjectTO connector){
			// Same JdbcType rule as UCMTargetResource_t: only a non-empty, all-digit value reaches
			// DatabaseUtil.parseDbType; otherwise null is written for JDBC connectors.
			String handler = connector.getHandlerClass();
			if (IUCMConstant.TargetResource.isJdbc(handler))
			{
				String sSubType = null;
				String sJdbcType = connector.getAttributeStringValue("JdbcType");
				if (sJdbcType != null && !sJdbcType.equals("") && sJdbcType.matches("\\d*")) {
					sSubType = DatabaseUtil.parseDbType(Integer.parseInt(sJdbcType));
				}
				setString(name, sSubType);
			}
		}
		private void setHost(String name, BaseObjectTO connector){
			// The host comes from the transfer object's getHost, only for
			// PasswordTargetResourceTO, and is left out when null or empty.
			if (connector instanceof PasswordTargetResourceTO){
				String host = ((PasswordTargetResourceTO)connector).getHost();
				if(host != null && !host.isEmpty())
					setString(name, host);
			}
		}
		private void setPort(String name, BaseObjectTO connector){
			if (connector instanceof PasswordTargetResourceTO){
				// String.valueOf never returns null, so only an empty string keeps "port" out.
				String port =String.valueOf(((PasswordTargetResourceTO)connector).getPort());
				if(port != null && !port.isEmpty())
					setString(name, port);
			}
		}
		private void setResources(String name, BaseObjectTO connector){
			// Each resource of the connector becomes a Resource_t map, in list order.
			if (connector instanceof PasswordTargetResourceTO){
				List<BaseObjectTO> resources = ((PasswordTargetResourceTO)connector).getResources();
				if(resources != null && resources.size() > 0){
					Map<?, ?>[] mm = new Map[resources.size()];
					for (int i=0; i<resources.size(); i++){
						BaseObjectTO resource = resources.get(i);
						Resource_t t = new Resource_t(null);
						t.updateFrom(resource);
						mm[i] = t.toMap();
					}
					setMaps(name, mm);
				}
			}
		}
		@Override public void updateFrom(BaseObjectTO connector){
			// Base fields go first, then the connector fields; jdbcDriver and jdbcUrl are written
			// even when those attributes are null.
			super.updateFrom(connector);
			setType("type", connector);
			setServerType("serverType", connector);
			setDomain("domain", connector);
			setSubtype("subtype", connector);
			setHost("host", connector);
			setPort("port", connector);
			setString("jdbcDriver", connector.getAttributeStringValue("JdbcDriver"));
			setString("jdbcUrl", connector.getAttributeStringValue("JdbcUrl"));
			setResources("resources", connector);
		}
	}

	/**
	 * Resource view: base-object fields plus its connector's UUID and id, its addresses and its
	 * launchers.
	 */
	static class Resource_t extends BaseObject_t{
		Resource_t(Map<?, ?> m){super(m);}

		public String getConnectorUuid(){return getString("connectorUuid");}
		public String getConnectorId(){return getString("connectorId");}
		public String[] getResourceAddresses(){return getStrings("resourceAddresses");}
		public BaseObject_t[] getLaunches(){
			Map<?, ?>[] mm = getMaps("launcher");
			BaseObject_t[] cc = null;
			if (mm != null){
				cc = new BaseObject_t[mm.length];
				for (int i=0; i<cc.length; i++)
					cc[i] = new BaseObject_t(mm[i]);
			}
			return cc;
		}

		private void setConnectorUuid(String name, BaseObjectTO resource){
			// Only a UCMResourceTO with a connector sets this key; other objects leave it out.
			if (resource instanceof UCMResourceTO){
				PasswordTargetResourceTO connector = ((UCMResourceTO)resource).getConnector();
				if(connector != null){
					setString(name, connector.getUUID());
				}
			}
		}

		private void setConnectorId(String name, BaseObjectTO resource){
			if (resource instanceof UCMResourceTO){
				PasswordTargetResourceTO connector = ((UCMResourceTO)resource).getConnector();
				if(connector != null){
					setString(name, connector.getId());
				}
			}
		}

		private void setResourceAddresses(String name, BaseObjectTO resource){
			if (resource instanceof UCMResourceTO){
				// Addresses are written only when the array has entries.
				String[] resourceAddress = ((UCMResourceTO)resource).getAttributeValueResourceAddress();
				if(resourceAddress != null && resourceAddress.length > 0){
					setStrings(name, resourceAddress);
				}
			}
		}

		private void setLaunchers(String name, BaseObjectTO resource){
			if (resource instanceof UCMResourceTO){
				// Each launcher is written as a plain BaseObject_t map, so launchers carry base
				// fields and attributes only.
				List<BaseObjectTO> launchers = ((UCMResourceTO)resource).getLauncher();
				if(launchers != null && !launchers.isEmpty()){
					Map<?, ?>[] mm = new Map[launchers.size()];
					int i = 0;
					for(BaseObjectTO launcher : launchers){
						BaseObject_t t = new BaseObject_t(null);
						t.updateFrom(launcher);
						mm[i] = t.toMap();
						i++;
					}
					setMaps(name, mm);
				}
			}
		}

		@Override public void updateFrom(BaseObjectTO resource){
			super.updateFrom(resource);
			setConnectorUuid("connectorUuid", resource);
			setConnectorId("connectorId", resource);
			setResourceAddresses("resourceAddresses", resource);
			setLaunchers("launchers", resource);
		}
	}

	/**
	 * Common view with uuid, id, name, description and a flat attribute map; Connector_t and
	 * Resource_t extend it.
	 */
	static class BaseObject_t extends XmlRpcStruct {
		public BaseObject_t(Map<?, ?> m) { super(m); }
		public String  getUUID() { return getString("uuid"); }
		public String  getId() { return getString("id"); }
		public String getName() {return getString("name"); }
		public String getDescription() {return getString("description"); }
		public Map<?, ?> getAttributes() {return getMap("attributes"); }

		private void setAttributes(String name, BaseObjectTO baseobject){
			// Each attribute becomes a string through toString of its object value. Names whose
			// attribute is null are skipped, and a null name set leaves "attributes" out.
			Set<String> attributeNames = baseobject.getAttributeNames();
			if (attributeNames != null){
				Map<String, String> mapAttributes = new HashMap<String, String>();
				for (String attributeName : attributeNames){
					AttributeTO attribute = baseobject.getAttribute(attributeName);
					if (attribute != null){
						mapAttributes.put(attributeName, attribute.getObjectValue().toString());
					}
				}
				setMap(name, mapAttributes);
			}
		}

		public void updateFrom(BaseObjectTO baseobject){
			setString("uuid", baseobject.getUUID());
			setString("id", baseobject.getId());
			setString("name", baseobject.getName());
			setString("description", baseobject.getDescription());
			setAttributes("attributes", baseobject);
		}
	}

	//
	// XmlRPC methods
	//
	public Map<?, ?> findCredentialById(String sessionToken, String id, Map<?, ?> template, Map<String, String> params) throws XmlRpcException {
		// Finds one credential by id with the caller's session and converts it with the
		// session-aware updateFrom. A missing credential raises ObjectNotFound, which goes through
		// handleException. The password stays in the result when the template asks for it.
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:findCredentialById");
		try {
			Session session = Session.restore(sessionToken);
			// This wrapper is never null, so the template == null branches in updateFrom are not
			// taken from here; field selection follows the keys the template carries.
			UCMCredential_t templat_t = new UCMCredential_t(template);
			if (templat_t.getPassword() != null && params == null) 
				params = new HashMap<String, String>();
			IUCMCredential cred = ucmSvc.findCredentialById(Session.restore(sessionToken), id, null);
			if (cred == null)
				throw new QueryException.ObjectNotFound();
			UCMCredential_t c = new UCMCredential_t(null);
			c.updateFrom(cred.toCredentialTO(), templat_t, session);
			return c.toMap();
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	/**
	 * Builds the filter lists from searchParams, queries the service, and converts each credential
	 * with the caller's template, blanking passwords before returning.
	 */
	public Object[] findCredentials(String sessionToken, Map<String, Object> searchParams, Map<?, ?> template, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:findCredentials");
		try {
			UCMSearchParams searchParamsParams = new UCMSearchParams();
			UCMSearchParams_t sp = new UCMSearchParams_t(searchParams);
			UCMCredential_t templat_t = new UCMCredential_t(template);
			ArrayList<IPasswordSafe> safes = new ArrayList<IPasswordSafe>();
			ArrayList<IPasswordTargetResource> targets = new ArrayList<IPasswordTargetResource>();
			ArrayList<IUCMCredentialTag> tags = new ArrayList<IUCMCredentialTag>();
			ArrayList<IUCMConstant.Role> roles = new ArrayList<IUCMConstant.Role>();
			ArrayList<IUCMConstant.WorkflowState> wfstates = new ArrayList<IUCMConstant.WorkflowState>();
			String[] safeIds = sp.getSafeId_in();
			Session session = Session.restore(sessionToken);	
			
			// Safe ids that do not resolve are skipped rather than failing the call.
			for (int i = 0; safeIds != null && i < safeIds.length; i++) {
				IPasswordSafe safe = (IPasswordSafe) QueryUtil.getObject(safeIds[i], EnumConstant.ObjectClass.PasswordSafe, false);
				if (safe != null)
					safes.add(safe);
			}
			String[] targIds = sp.getTargetResourceId_in();
			String targStorId = sp.getTargetResourceStoreId_eq();
			// A non-empty store id must exist, or ObjectNotFound is raised. An empty one passes
			// without lookup, and in both cases it is set on the search parameters.
			if (targStorId != null) {
				if (targStorId.length() > 0) {
					TargetResourceStore tgtRscStore = (TargetResourceStore)QueryUtil.getObject(targStorId, EnumConstant.ObjectClass.TargetResourceStore, false);
					if (tgtRscStore == null)
						throw new QueryException.ObjectNotFound("PasswordTargetResourceStore not found for id=" + targStorId);
				}
				searchParamsParams.setTargetResourceStoreId(targStorId);
			}
			for (int i = 0; targIds != null && i < targIds.length; i++) {
				// Target resources are looked up by id within the given store, which may be null;
				// one unknown id fails the whole call.
				IPasswordTargetResource targ = (IPasswordTargetResource) QueryUtil.getObject(targStorId, IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION, 
							targIds[i],	EnumConstant.ObjectClass.PasswordTargetResource, false);
				if (targ == null)
					throw new QueryException.ObjectNotFound("PasswordTargetResource not found for id=" + targIds[i] + ", storeId=" + targStorId);
				targets.add(targ);
			}
			UCMTag_t[] tagby = sp.getTaggedBy();
			for (int i = 0; tagby != null && i < tagby.length; i++) {
				IUCMCredentialTag tg = (IUCMCredentialTag) 
						QueryUtil.getCompleteObject(tagby[i].getId(), EnumConstant.ObjectClass.UCMCredentialTag);
				if (tg != null) {
					// The requested tag values are set on the loaded tag object's type-value
					// attribute, so the service receives each tag together with the values asked
					// for.
					tg.setAttribute(IUCMCredentialTag.DEF_TypeValue.getName(), tagby[i].getTags());
					tags.add(tg);
				}
			}
			if (sp.getAdfTemplate_exists())
				searchParamsParams.setAdfTemplateOnly(true);
			// The role flags become the role filter; with neither flag set, null is passed rather
			// than an empty list.
			if (sp.getApprover_exists())
				roles.add(IUCMConstant.Role.Approver);
			if (sp.getRequester_exists())
				roles.add(IUCMConstant.Role.Requester);
			// The status is upper-cased before WorkflowState.valueOf, so "checked_out" matches
			// CHECKED_OUT. An unknown name throws IllegalArgumentException into handleException.
			if (sp.getCredentialStatus_eq() != null)
				wfstates.add(IUCMConstant.WorkflowState.valueOf(sp.getCredentialStatus_eq().toUpperCase()));
			EnumConstant.ObjectClass credType = null;
			if(sp.getCredentialType_eq() != null){
				// The credential type must match an ObjectClass constant name exactly, case
				// included.
				credType = EnumConstant.ObjectClass.valueOf(sp.getCredentialType_eq());
			}			
			if(sp.getUserId_eq() != null){
				searchParamsParams.setAssignedUser(sp.getUserId_eq());
			}
			if(sp.getCredentialId_like() != null){ 
				searchParamsParams.setCredentialId(sp.getCredentialId_like());
			}
			Collection<UCMCredentialTO> creds =  ucmSvc.findCredentials(session,
				roles.size() == 0 ? null : roles, credType,
				safes, targets, tags, wfstates, searchParamsParams);
			Object[] oo = new Object[creds.size()];
			int i = 0;
				for (UCMCredentialTO cto: creds) {
					UCMCredential_t c = new UCMCredential_t(null);
					c.updateFrom(cto, templat_t, session);
					// Checked-out credentials get their checkout entries written again; this call
					// returns early when the template lacks "checkoutEntries".
					if(cto.getWorkflowState() == IUCMConstant.WorkflowState.CHECKED_OUT)
						c.updateFrom(cto.getCheckoutEntries(), templat_t, session);
					// removePassword also blanks the passwords of any associated credentials in
					// the map.
					c.removePassword();
					oo[i] = c.toMap();
					++i;
				}
			
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	/**
	 * Lists credentials the caller can request. The states are fixed to available-for-checkout and
	 * checked-out, the Requester role is always included with Approver optional, and only
	 * activated credentials are asked for. The user-id, status and credential-id keys are not read
	 * here.
	 */
	public Object[] listAvailableCredentials(String sessionToken, Map<String, Object> searchParams, Map<?, ?> template, Map<String, String> params1) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:listAvailableCredentials");
		try {
			UCMSearchParams searchParamsParams = new UCMSearchParams();
			UCMSearchParams_t sp = new UCMSearchParams_t(searchParams);
			UCMCredential_t templat_t = new UCMCredential_t(template);
			ArrayList<IPasswordSafe> safes = new ArrayList<IPasswordSafe>();
			ArrayList<IPasswordTargetResource> targets = new ArrayList<IPasswordTargetResource>();
			ArrayList<IUCMCredentialTag> tags = new ArrayList<IUCMCredentialTag>();
			ArrayList<IUCMConstant.WorkflowState> wfstates = new ArrayList<IUCMConstant.WorkflowState>();
			ArrayList<IUCMConstant.Role> roles = new ArrayList<IUCMConstant.Role>();
			String[] safeIds = sp.getSafeId_in(); 
			Session session = Session.restore(sessionToken);	
			for (int i = 0; safeIds != null && i < safeIds.length; i++) {
				IPasswordSafe safe = (IPasswordSafe) QueryUtil.getObject(safeIds[i], EnumConstant.ObjectClass.PasswordSafe, false);
				if (safe != null)
					safes.add(safe);
			}
			String[] targIds = sp.getTargetResourceId_in();
			String targStorId = sp.getTargetResourceStoreId_eq();
			if (targStorId != null) {
				if (targStorId.length() > 0) {
					TargetResourceStore tgtRscStore = (TargetResourceStore)QueryUtil.getObject(targStorId, EnumConstant.ObjectClass.TargetResourceStore, false);
					if (tgtRscStore == null)
						throw new QueryException.ObjectNotFound("PasswordTargetResourceStore not found for id=" + targStorId);
				}
				searchParamsParams.setTargetResourceStoreId(targStorId);
			}
			for (int i = 0; targIds != null && i < targIds.length; i++) {
				IPasswordTargetResource targ = (IPasswordTargetResource) QueryUtil.getObject(targStorId, IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION, 
							targIds[i],	EnumConstant.ObjectClass.PasswordTargetResource, false);
				if (targ == null)
					throw new QueryException.ObjectNotFound("PasswordTargetResource not found for id=" + targIds[i] + ", storeId=" + targStorId);
				targets.add(targ);
			}
			UCMTag_t[] tagby = sp.getTaggedBy();
			for (int i = 0; tagby != null && i < tagby.length; i++) {
				IUCMCredentialTag tg = (IUCMCredentialTag) 
						QueryUtil.getCompleteObject(tagby[i].getId(), EnumConstant.ObjectClass.UCMCredentialTag);
				if (tg != null) {
					tg.setAttribute(IUCMCredentialTag.DEF_TypeValue.getName(), tagby[i].getTags());
					tags.add(tg);
				}
			}
			if (sp.getAdfTemplate_exists())
				searchParamsParams.setAdfTemplateOnly(true);
			wfstates.add(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT);
			wfstates.add(IUCMConstant.WorkflowState.CHECKED_OUT);	
			roles.add(IUCMConstant.Role.Requester);
			if (sp.getApprover_exists())
				roles.add(IUCMConstant.Role.Approver);
			EnumConstant.ObjectClass credType = null;
			if(sp.getCredentialType_eq() != null){
				credType = EnumConstant.ObjectClass.valueOf(sp.getCredentialType_eq());
			}
			//give active credentials
			searchParamsParams.setObjectStatus(EnumConstant.ObjectStatus.Activated);
				
			Collection<UCMCredentialTO> creds =  ucmSvc.listCredentials(session,
				roles, credType,
				safes, targets, tags, wfstates, searchParamsParams);
			Object[] oo = new Object[creds.size()];
			int i = 0;
				for (UCMCredentialTO cto: creds) {
					UCMCredential_t c = new UCMCredential_t(null);
					c.updateFrom(cto, templat_t, session);
					// Passwords are blanked before returning.
					c.removePassword();
					oo[i] = c.toMap();
					++i;
				}
			
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	/**
	 * Lists the caller's checked-out credentials. Filters go into the checkedOutCredential part of
	 * UCMSearchParams, and the service receives the session's user instead of the session.
	 */
	public Object[] listCheckedOutCredentials(String sessionToken, Map<String, Object> searchParams, Map<?, ?> template, Map<String, String> params1) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:listCheckedOutCredentials");
		try {
			UCMSearchParams ucmSearchPrm = new UCMSearchParams();
			UCMSearchParams_t sp = new UCMSearchParams_t(searchParams);
			UCMCredential_t templat_t = new UCMCredential_t(template);
			Session session = Session.restore(sessionToken);
			String targStorId = sp.getTargetResourceStoreId_eq();
			if (targStorId != null) {
				if (targStorId.length() > 0) {
					TargetResourceStore tgtRscStore = (TargetResourceStore)QueryUtil.getObject(targStorId, EnumConstant.ObjectClass.TargetResourceStore, false);
					if (tgtRscStore == null)
						throw new QueryException.ObjectNotFound("PasswordTargetResourceStore not found for id=" + targStorId);
				}
				ucmSearchPrm.checkedOutCredential.setTargetResourceStoreId(targStorId);
			}
			// The sender code falls back to 0 when absent, and only activated credentials are
			// asked for.
			ucmSearchPrm.checkedOutCredential.setSenderCode(sp.getSenderCode());
			ucmSearchPrm.checkedOutCredential.setObjectStatus(EnumConstant.ObjectStatus.Activated);
			if(sp.getCredentialId_like() != null)
				ucmSearchPrm.checkedOutCredential.setCredentialId(sp.getCredentialId_like());
			
			Collection<UCMCredentialTO> creds =  ucmSvc.listCheckedOutCredentials(session.getUser(), ucmSearchPrm);	
			Object[] oo = new Object[creds.size()];
			int i = 0;
				// Passwords are not removed here, so they come back whenever the template asks for
				// them.
				for (UCMCredentialTO cto: creds) {
					UCMCredential_t c = new UCMCredential_t(null);
					c.updateFrom(cto, templat_t, session);
					oo[i] = c.toMap();
					++i;
				}
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	/**
	 * Checks out a credential for the caller and returns it together with the checkout entries
	 * from the service result.
	 */
	public Map<?, ?> checkout(String sessionToken, String storeId, String credentialId, String workflowRequest, int numHours, Map<?, ?> template, Map<String, String> params)	throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:checkout");
		try {
			UCMSearchParams ucmSearchPrm = new UCMSearchParams();
			Session session = Session.restore(sessionToken);
			UCMCredential_t tpl = new  UCMCredential_t(template);	
			IUCMCredential cred = ucmSvc.findCredentialById(session, credentialId, null);
			if(cred == null){
				throw new QueryException.ObjectNotFound();
			}
			UCMCredentialTO cto = cred.toCredentialTO();	
			GregorianCalendar expiryTime = new GregorianCalendar();
			// numHours counts minutes when params has "time.unit" equal to "minute" in any case,
			// otherwise hours. Example: 30 with minutes gives now plus 30 minutes; 2 without gives
			// now plus 2 hours.
			if (params != null && "minute".equalsIgnoreCase(params.get("time.unit"))) {
				expiryTime.add(Calendar.MINUTE, numHours);
			} else {
				expiryTime.add(Calendar.HOUR_OF_DAY, numHours);
			}
			
			if (params != null) {
				// View-only mode is set when the value is "yes" or "true" in any case; a null
				// params map leaves the search object's default.
				String isViewPasswordOnly = params.get("VIEW_ID_AND_PASSWORD_ONLY");
				ucmSearchPrm.setViewPasswordOnly(isViewPasswordOnly != null && 
						(isViewPasswordOnly.equalsIgnoreCase("yes") || isViewPasswordOnly.equalsIgnoreCase("true")));
			}
			
			// cto was read before the checkout, so the credential fields show its state before
			// this call, while the checkout entries come from the service result.
			UCMCheckoutResult rs = ucmSvc.checkOut(session, cto, workflowRequest, expiryTime.getTime(), ucmSearchPrm);
			UCMCredential_t c = new UCMCredential_t(null);
			c.updateFrom(cto, tpl, session);
			c.updateFrom(rs.getCheckoutEntries(), tpl, session);
			return c.toMap();
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}


	/**
	 * Checks the credential in, then converts the transfer object read before the check-in and
	 * blanks passwords.
	 */
	public Map<?, ?> checkin(String sessionToken, String storeId, String credentialId, String workflowRequest,	Map<?, ?> template, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:checkin");
		try {
			Session session = Session.restore(sessionToken);
			IUCMCredential cred = ucmSvc.findCredentialById(Session.restore(sessionToken), credentialId, null);
			if(cred == null){
				throw new QueryException.ObjectNotFound();
			}
			UCMCredentialTO cto = cred.toCredentialTO();
			ucmSvc.checkIn(Session.restore(sessionToken), cto, workflowRequest);
			UCMCredential_t tpl = new UCMCredential_t(template);
			UCMCredential_t c = new UCMCredential_t(null);
			c.updateFrom(cto, tpl, session);
			c.removePassword();
			return c.toMap();
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}
	
	/**
	 * Returns the credential the service hands back for the consumer id and credential id in
	 * searchParams; passwords are kept when the template asks for them.
	 */
	public Map<?, ?> consumePassword(String sessionToken, Map<String, Object> searchParams, Map<?, ?> template) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:consumePassword");
		try {
			UCMSearchParams_t sp_t = new UCMSearchParams_t(searchParams);
			Session session = Session.restore(sessionToken);
			UCMCredential_t template_t = new  UCMCredential_t(template);
			UCMCredential_t res_t = new UCMCredential_t(null);
			UCMCredentialTO cred = ucmSvc.consumePassword(session, sp_t.getPasswordConsumerId_eq(), sp_t.getCredentialId_eq());
			res_t.updateFrom(cred, template_t, session);
			return res_t.toMap();
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return null;
	}

	/**
	 * A null or blank id, tested after trim, is logged and answered false without restoring the
	 * session; otherwise true means the service found a log with that id.
	 */
	public boolean isExistingLoginLog(String sessionToken, String loginLogId) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:isExistingLoginLog");
		
		try {
			if (loginLogId == null || loginLogId.trim().equals("")) {
				logger.error("loginLogId is empty.");
				return false;
			}
			
			Session session = Session.restore(sessionToken);
			return ucmSvc.findExternalLoginLogById(session, loginLogId) != null;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Same checks as isExistingLoginLog, for session logs.
	 */
	public boolean isExistingSessionLog(String sessionToken, String sessionLogId) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:isExistingSessionLog");
		
		try {
			if (sessionLogId == null || sessionLogId.trim().equals("")) {
				logger.error("sessionLogId is empty.");
				return false;
			}
			
			Session session = Session.restore(sessionToken);
			return ucmSvc.findExternalSessionLogById(session, sessionLogId) != null;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * An empty or null batch returns true without restoring the session. Each element is converted
	 * to a UCMExternalLoginLogTO in order, and a conversion that throws ends the call before the
	 * service is reached.
	 */
	public boolean savePSMLoginLogs(String sessionToken, Object[] loginLogs, boolean reportEventOnly, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:savePSMLoginLogs");
		
		try {
			if (loginLogs == null || loginLogs.length < 1) {
				logger.info("No login logs to be saved.");
				return true;
			}
			
			Session session = Session.restore(sessionToken);
			List<UCMExternalLoginLogTO> loginLogsTO = new ArrayList<UCMExternalLoginLogTO>();
			
			for (Object loginLogMap : loginLogs) {
				loginLogsTO.add((UCMExternalLoginLogTO)MapSerializer.convertFromXmlRpcType(
						UCMExternalLoginLogTO.class, null, loginLogMap));
			}
			
			return ucmSvc.savePSMLoginLogs(session, loginLogsTO, reportEventOnly);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Same pattern for session-start logs, converted as UCMExternalSessionLogTO.
	 */
	public boolean savePSMSessionStartLogs(String sessionToken, Object[] sessionLogs, boolean reportEventOnly, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:savePSMSessionStartLogs");
		
		try {
			if (sessionLogs == null || sessionLogs.length < 1) {
				logger.info("No session logs to be saved.");
				return true;
			}
			
			Session session = Session.restore(sessionToken);
			List<UCMExternalSessionLogTO> sessionLogsTO = new ArrayList<UCMExternalSessionLogTO>();
			
			for (Object sessionLogMap : sessionLogs) {
				sessionLogsTO.add((UCMExternalSessionLogTO)MapSerializer.convertFromXmlRpcType(
						UCMExternalSessionLogTO.class, null, sessionLogMap));
			}
			
			return ucmSvc.savePSMSessionStartLogs(session, sessionLogsTO, reportEventOnly);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Same pattern for command logs, converted as UCMExternalCommandLogTO.
	 */
	public boolean savePSMCommandLogs(String sessionToken, Object[] commandLogs, boolean reportEventOnly, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:savePSMCommandLogs");
		
		try {
			if (commandLogs == null || commandLogs.length < 1) {
				logger.info("No session logs to be saved.");
				return true;
			}
			
			Session session = Session.restore(sessionToken);
			List<UCMExternalCommandLogTO> commandLogsTO = new ArrayList<UCMExternalCommandLogTO>();
			
			for (Object commandLogMap : commandLogs) {
				commandLogsTO.add((UCMExternalCommandLogTO)MapSerializer.convertFromXmlRpcType(
						UCMExternalCommandLogTO.class, null, commandLogMap));
			}
			
			return ucmSvc.savePSMCommandLogs(session, commandLogsTO, reportEventOnly);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Same pattern for logout logs, which reuse UCMExternalLoginLogTO.
	 */
	public boolean savePSMLogoutLogs(String sessionToken, Object[] loginLogs, boolean reportEventOnly, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:savePSMLogoutLogs");
		
		try {
			if (loginLogs == null || loginLogs.length < 1) {
				logger.info("No login logs to be saved.");
				return true;
			}
			
			Session session = Session.restore(sessionToken);
			List<UCMExternalLoginLogTO> loginLogsTO = new ArrayList<UCMExternalLoginLogTO>();
			
			for (Object loginLogMap : loginLogs) {
				loginLogsTO.add((UCMExternalLoginLogTO)MapSerializer.convertFromXmlRpcType(
						UCMExternalLoginLogTO.class, null, loginLogMap));
			}
			
			return ucmSvc.savePSMLogoutLogs(session, loginLogsTO, reportEventOnly);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Same pattern for session-end logs.
	 */
	public boolean savePSMSessionEndLogs(String sessionToken, Object[] sessionLogs, boolean reportEventOnly, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:savePSMSessionEndLogs");
		
		try {
			if (sessionLogs == null || sessionLogs.length < 1) {
				logger.info("No session logs to be saved.");
				return true;
			}
			
			Session session = Session.restore(sessionToken);
			List<UCMExternalSessionLogTO> sessionLogsTO = new ArrayList<UCMExternalSessionLogTO>();
			
			for (Object sessionLogMap : sessionLogs) {
				sessionLogsTO.add((UCMExternalSessionLogTO)MapSerializer.convertFromXmlRpcType(
						UCMExternalSessionLogTO.class, null, sessionLogMap));
			}
			
			return ucmSvc.savePSMSessionEndLogs(session, sessionLogsTO, reportEventOnly);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Finds credentials whose target resources match the given hosts, with the same store-id check
	 * as findCredentials; passwords are not removed.
	 */
	public Object[] findCredentialsByHosts(String sessionToken, Map<String, Object> searchParams, Map<?, ?> template) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:findCredentialsByHosts");
		
		try {
			UCMSearchParams searchPrms = new UCMSearchParams();
			UCMSearchParams_t sp = new UCMSearchParams_t(searchParams);
			UCMCredential_t templat_t = new UCMCredential_t(template);
			Session session = Session.restore(sessionToken);
			String targStorId = sp.getTargetResourceStoreId_eq();
			if (targStorId != null) {
				if (targStorId.length() > 0) {
					TargetResourceStore tgtRscStore = (TargetResourceStore)QueryUtil.getObject(targStorId, EnumConstant.ObjectClass.TargetResourceStore, false);
					if (tgtRscStore == null)
						throw new QueryException.ObjectNotFound("PasswordTargetResourceStore not found for id=" + targStorId);
				}
				searchPrms.setTargetResourceStoreId(targStorId);
			}
			if(sp.getCredentialId_like() != null)
				searchPrms.setCredentialId(sp.getCredentialId_like());
			if(sp.getHosts_in() != null)
				searchPrms.setTargetResourceHosts(sp.getHosts_in());
			
			Collection<UCMCredentialTO> creds =  ucmSvc.findCredentialsByHosts(session, searchPrms);	
			Object[] oo = new Object[creds.size()];
			int i = 0;
				for (UCMCredentialTO cto: creds) {
					UCMCredential_t c = new UCMCredential_t(null);
					c.updateFrom(cto, templat_t, session);
					oo[i] = c.toMap();
					++i;
				}
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return null;
	}
	
	/**
	 * Unlike the other methods, this one passes the raw token to the service rather than restoring
	 * a session here. An empty token, a null event map or a null conversion result returns false.
	 */
	public boolean reportEventForPSMTargetResource(String sessionToken, Map<?, ?> psmTragetResourceEvent, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:reportEventForPSMTargetResource");
		
		try {
			if (sessionToken == null || sessionToken.equals("")) {
				logger.error("session token is empty, event will not be reported.");
				return false;
			}
			
			if (psmTragetResourceEvent == null) {
				logger.error("psmTragetResourceEvent is null, no event will be reported.");
				return false;
			}
			
			PSMTargetResourceEventTO event = (PSMTargetResourceEventTO)MapSerializer.convertFromXmlRpcType(
					PSMTargetResourceEventTO.class, null, psmTragetResourceEvent); 
			
			if (event == null) {
				logger.error("event is null, no event will be reported.");
				return false;
			}
			
			return ucmSvc.reportEventForPSMTargetResource(sessionToken, event, params);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}

	/**
	 * Each of the caller's tasks is converted through UCMRequest_t with the caller's template.
	 */
	public Object[] listMyTasks(String sessionToken, Map<?, ?> template) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:listMyTasks");
		
		UCMRequest_t template_t = new UCMRequest_t(template);
		try {
			Session session = Session.restore(sessionToken);
			Collection<UCMRequestTO> reqs = ucmSvc.listMyTasks(session);	
			Object[] oo = new Object[reqs.size()];
			int i = 0;
				for (UCMRequestTO reqto: reqs) {
					UCMRequest_t c = new UCMRequest_t(null);
					c.updateFrom(reqto, template_t);
					oo[i] = c.toMap();
					++i;
				}
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return null;
	}

	/**
	 * Submits a workflow action on an existing request, or on a new one when the map has no uuid
	 * but names a credential. The action name is resolved through
	 * WorkflowAction.getWorkflowAction.
	 */
	public boolean submitRequestAction(String sessionToken, Map<?, ?> request, String action) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:submitRequestAction");
		
		UCMRequest_t request_t = new UCMRequest_t(request);
		try {
			Session session = Session.restore(sessionToken);
			IUCMConstant.WorkflowAction workflowAction = IUCMConstant.WorkflowAction.getWorkflowAction(action);
			// a request sent without a uuid is a new one, prepared for the credential it names
			UCMRequestTO req1 = request_t.getUUID() == null && request_t.getCredential() != null
					? ucmSvc.prepareNewRequest(session, request_t.getTitle(), request_t.getCredential().getUUID())
					: ucmSvc.findCompleteUCMRequestByUUID(session, request_t.getUUID());
			// A duration that does not parse is logged, and the request keeps its own.
			if (request_t.getCheckoutDuration() != null){
				int duration = -1;
				try {
					duration = Integer.valueOf(request_t.getCheckoutDuration());
					req1.setCheckOutDuration(duration);
				} catch (Exception e){
					logger.warn("Checkout duration not valid", e);
				}
			}
			if (request_t.getComment() != null)
				req1.setComment(request_t.getComment());
			if (request_t.getIsSharedRootEnabled() != null){
				try{
					// Boolean.valueOf gives true only for "true" in any case; any other text gives
					// false.
					req1.setSharedRootEnabled(Boolean.valueOf(request_t.getIsSharedRootEnabled()));
				} catch (Exception e){
					logger.warn("IsSharedRootEnabled not valid", e);
				}
			}
			
			UCMRequestTO req2 = ucmSvc.submitRequestAction(session, req1, workflowAction);
			// true means the service returned a request.
			return req2 != null;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}

	/**
	 * The criteria are built from UCMSearchCriteriaRequest_t before the try block; no matching
	 * requests gives an empty array.
	 */
	public Object[] getRequests(String sessionToken, Map<String, Object> searchParams, Map<?, ?> template) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:getRequests");
		
		UCMSearchCriteriaRequestTO crit = new UCMSearchCriteriaRequest_t(searchParams).getCriteria();
		UCMRequest_t template_t = new UCMRequest_t(template);
		try {
			Session session = Session.restore(sessionToken);
			Collection<UCMRequestTO> reqs = ucmSvc.getRequestTOs(session, crit, new UCMResultCriteriaRequestTO(true));	
			if (reqs == null || reqs.isEmpty()) {
				return new Object[0];
			}
			Object[] oo = new Object[reqs.size()];
			int i = 0;
				for (UCMRequestTO reqto: reqs) {
					UCMRequest_t c = new UCMRequest_t(null);
					c.updateFrom(reqto, template_t);
					oo[i] = c.toMap();
					++i;
				}
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return null;
	}
		
	/**
	 * Sends a fresh UCMRequestTO holding only the fields present and non-empty in the map. Number
	 * fields go through TypeUtil.parseInt with -1 as the fallback, and the modifier is read from
	 * "lastModifierUuid".
	 */
	public boolean updateRequest(String sessionToken, Map<?, ?> request) throws XmlRpcException{
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:updateRequest");
		
		UCMRequest_t request_t = new UCMRequest_t(request);
		try {
			Session session = Session.restore(sessionToken);
			String uuid = request_t.getUUID();
			String requiredApprovalLevel = request_t.getRequiredApprovalLevels();
			String currentApprovalLevel = request_t.getCurrentApprovalLevel();
			String actorUuid = request_t.getLastModifierUUID();
			String state = request_t.getWorkflowState();
			String newComment = request_t.getComment();
			String duration = request_t.getCheckoutDuration();
			String isSuperUserEnabled = request_t.getIsSharedRootEnabled();
			
			UCMRequestTO newRequest = new UCMRequestTO();
			if (uuid != null && !uuid.isEmpty())
				newRequest.setUUID(uuid);
			if (requiredApprovalLevel != null && !requiredApprovalLevel.isEmpty())
				newRequest.setRequiredApprovalLevels(TypeUtil.parseInt(requiredApprovalLevel, -1));
			if (currentApprovalLevel != null && !currentApprovalLevel.isEmpty())
				newRequest.setCurrentApprovalLevel(TypeUtil.parseInt(currentApprovalLevel, -1));
			if (actorUuid != null && !actorUuid.isEmpty())
				newRequest.setLastModifierUUID(actorUuid);
			if (state != null && !state.isEmpty())
				newRequest.setIntWorkflowState(TypeUtil.parseInt(state, -1));
			if (newComment != null && !newComment.isEmpty())
				newRequest.setComment(newComment);
			if (duration != null && !duration.isEmpty())
				newRequest.setCheckOutDuration(TypeUtil.parseInt(duration, -1));
			if (isSuperUserEnabled != null && !isSuperUserEnabled.isEmpty())
				newRequest.setSharedRootEnabled(Boolean.valueOf(isSuperUserEnabled));
			return ucmSvc.updateRequest(session, newRequest);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Converts new requests awaiting the caller's approval through Request_t, with the credential
	 * included and its password blanked.
	 */
	public Object[] getNewRequestsForApproval(String sessionToken, String quickSearch) throws XmlRpcException {
		
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:getNewRequestsForApproval");
		
		Object[] oo = null;
		try {
			Session session = Session.restore(sessionToken);
			Collection<UCMRequestTO> reqs = ucmSvc.getNewRequestTOsForApproval(session, quickSearch);	
			if (reqs == null || reqs.isEmpty()){
				oo = new Object[0];
			} else{
				oo = new Object[reqs.size()];
				int i = 0;
				for (UCMRequestTO reqto: reqs) {
					Request_t c = new Request_t(null);
					c.updateFrom(reqto, true, true, false);
					oo[i] = c.toMap();
					++i;
				}
			}
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			// If handleException returns, oo is returned as it stood: null, or a partly filled
			// array.
			return oo;
		} finally {
			ml.exit();
		}
		return oo;
	}
	
	/**
	 * Returns the request as a Request_t map with the credential's password blanked, or an empty
	 * map when none is found or handleException returns.
	 */
	public Object getRequestByUuid(String sessionToken, String uuid) throws XmlRpcException{
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:getRequestByUuid");
		Object oo = null;
		try{
			ISession session = Session.restore(sessionToken);
			UCMRequestTO req = ucmSvc.getRequestTOByUuid(session, uuid, new UCMResultCriteriaRequestTO(true));
			if (req != null){
				oo = new Object();
				Request_t c = new Request_t(null);
				c.updateFrom(req, true, true, false);
				oo = c.toMap();
				return oo;
			}
		}catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		return new HashMap<String, Object>();
	}
	
	public boolean approveRequest(String sessionToken, Map<?, ?> request) throws XmlRpcException{
		// Approves through the shared private method with the APPROVE action.
		return approveRequest(sessionToken, IUCMConstant.WorkflowAction.APPROVE, request);
	}
	
	public boolean custodianApproveRequest(String sessionToken, Map<?, ?> request) throws XmlRpcException{
		// Same path, with the CUSTODIAN_APPROVE action.
		return approveRequest(sessionToken, IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE, request);
	}
	
	/**
	 * Loads the complete request, applies the caller's changes and submits the action. Request_t
	 * keys are read here, so the comment comes from "newComment".
	 */
	private boolean approveRequest(String sessionToken, IUCMConstant.WorkflowAction workflowAction, Map<?, ?> request) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:approveRequest:" + workflowAction.getName());
		
		Request_t request_t = new Request_t(request);
		try {
			Session session = Session.restore(sessionToken);
			UCMRequestTO req1 = ucmSvc.findCompleteUCMRequestByUUID(session, request_t.getUUID());
			if (request_t.getCheckoutDuration() != null){
				// Only a duration that parses to zero or more replaces the request's own.
				int duration = TypeUtil.parseInt(request_t.getCheckoutDuration(), -1);
				if (duration > -1)
					req1.setCheckOutDuration(duration);
			}
			String newComment = request_t.getNewComment();
			if (newComment != null && !newComment.isEmpty()){
				req1.setComment(newComment);
			}
			String isSuperUserEnabled = request_t.getIsSharedRootEnabled();
			if (isSuperUserEnabled != null && !isSuperUserEnabled.isEmpty()){
				req1.setSharedRootEnabled(Boolean.valueOf(isSuperUserEnabled));
			}
			String lastModifierUuid = request_t.getLastModifierUuid();
			// A given modifier also stamps the modification time with the server's current time.
			if (lastModifierUuid != null && !lastModifierUuid.isEmpty()){
				req1.setLastModifierUUID(lastModifierUuid);
				req1.setLastModifiedTime(new Date());
			}
			UCMRequestTO req2 = ucmSvc.submitRequestAction(session, req1, workflowAction);
			return req2 != null;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	/**
	 * Rejects with the same comment and modifier handling as approval, without duration or
	 * shared-root changes.
	 */
	public boolean rejectRequest(String sessionToken, Map<?, ?> request) throws XmlRpcException{
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:rejectRequest");
		
		Request_t request_t = new Request_t(request);
		try {
			Session session = Session.restore(sessionToken);
			IUCMConstant.WorkflowAction workflowAction = IUCMConstant.WorkflowAction.REJECT;
			UCMRequestTO req1 = ucmSvc.findCompleteUCMRequestByUUID(session, request_t.getUUID());
			String newComment = request_t.getNewComment();
			if (newComment != null && !newComment.isEmpty())
				req1.setComment(newComment);
			String lastModifierUuid = request_t.getLastModifierUuid();
			if (lastModifierUuid != null && !lastModifierUuid.isEmpty()){
				req1.setLastModifierUUID(lastModifierUuid);
				req1.setLastModifiedTime(new Date());
			}
			UCMRequestTO req2 = ucmSvc.submitRequestAction(session, req1, workflowAction);
			return req2 != null;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return false;
	}
	
	public Object[] getAuthRealms() throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "UCM-xmlrpc:getAuthRealms");
		
		Object[] oo = null;
		try {
			// Each realm becomes a BaseObject_t map, and no realms gives an empty array; this
			// method takes no session token.
			List<BaseObjectTO> authRealms = queryService.findAuthnRealmsByCriteria("", null, true);
			if (authRealms == null || authRealms.isEmpty()){
				oo = new Object[0];
			} else {
				oo = new Object[authRealms.size()];
				int i = 0;
				for (BaseObjectTO authRealm: authRealms){
					BaseObject_t c = new BaseObject_t(null);
					c.updateFrom(authRealm);
					oo[i] = c.toMap();
					++i;
				}
			}
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
			ml.exit();
		}
		
		return oo;
	}
}
