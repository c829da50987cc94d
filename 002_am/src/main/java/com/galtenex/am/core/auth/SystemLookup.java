/*
 * Resolves a login id to a single user UUID by querying the User table, optionally limited to one
 * segment or to users outside any segment. initialize must run first: it loads the complete module
 * object and reads caseSensitiveLookup. That flag chooses between matching the id column as given
 * and matching idUpper against the upper-cased id. lookup turns the segmentId parameter into a
 * segment UUID and passes it to queryNow, which runs the chosen query.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.SegmentIdPath;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemLookup implements ILookupHandler,IModuleFeature.IHasAttributeDefinitions {
	static Logger logger = Logger.getLogger(SystemLookup.class);
	private ILookupModule module;
	private IServerContext serverContext;

	private boolean caseSensitiveLookup;
	public static String ATTR_caseSensitiveLookup = "caseSensitiveLookup";

	public static AttributeDefinition DEF_caseSensitiveLookup = new AttributeDefinition(
			ATTR_caseSensitiveLookup, AttributeTO.DataType.BOOLEAN,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);


    public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
    };

    public final static Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
        AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public IAttributeDefinition[] getAttributeDefinitions() {

		return ATTRIBUTE_DEFINITIONS;

	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {

		return ATTRIBUTE_DEFINITIONS_MAP;

	}

	public void initialize(IServerContext serverContext, IBaseObject module){
	this.serverContext = serverContext;
	this.module = (ILookupModule)module;
	// An incomplete module object is replaced by the complete one from the query service before
	// caseSensitiveLookup is read.
	if (!this.module.isComplete()) {
		this.module = (ILookupModule)serverContext.getQueryService().getCompleteObject(serverContext.getServerSession(), module, null, null);
	}
	caseSensitiveLookup = this.module.getAttributeBooleanValueWithDefault(ATTR_caseSensitiveLookup);
	
	}

	/**
	 * The case-insensitive queries compare idUpper, so their parameter must already be
	 * upper-cased; the segment variants add a parentUUID condition.
	 */
	private static String QUERY= "select UUID from User where idUpper=?";	
	private static String QUERY_WITH_SEG =QUERY+ " and parentUUID=?";
	private static String QUERY_NOT_IN_SEG =QUERY + " and parentUUID is NULL";
	private static String QUERY_CS= "select UUID from User where id=?";
	private static String QUERY_CS_WITH_SEG =QUERY_CS+ " and parentUUID=?";
	private static String QUERY_CS_NOT_IN_SEG =QUERY_CS + " and parentUUID is NULL";

	// A null segment UUID searches all users, an empty one only users outside any segment
	String queryNow(String lookupId,String segmentUUID) throws AuthenticationException {

		ArrayList<String> qparms =  new ArrayList<String>();
		qparms.add(lookupId);

		String sql;
		if (segmentUUID == null) {
			sql = (caseSensitiveLookup) ? QUERY_CS : QUERY;

		} else {
			if (segmentUUID.length() == 0){
				sql = (caseSensitiveLookup) ? QUERY_CS_NOT_IN_SEG : QUERY_NOT_IN_SEG;

			} else {
				qparms.add(segmentUUID);
				sql = (caseSensitiveLookup) ? QUERY_CS_WITH_SEG : QUERY_WITH_SEG;
			}
		}

		List<?> rs = serverContext.getQueryService().findByQuery(serverContext.getServerSession(),sql,qparms,null);

		// Two or more matches are treated as ambiguous and abort the lookup; zero matches return
		// null.
		if (rs.size() > 1) {
			throw new AuthenticationException.TooManyUsersFound();
		}

		return (rs.size()>0)? (String) rs.get(0): null;

	}

	public String lookup(String userId,ICredential cred,Map<String,String> params) throws AuthenticationException{
		String userUUID = null;

		if (logger.isDebugEnabled()){
			logger.debug("lookup, userId="+userId+", params="+params);
		}

		// String.toUpperCase() uses the JVM's default locale, and a null userId fails here.
		String lookupId =  (caseSensitiveLookup) ? userId : userId.toUpperCase();
		String segmentId = null;
		if (params != null) segmentId = params.get("segmentId");

		if (userUUID == null) {
			// An empty segmentId selects users with no parent segment; any other value is resolved
			// as a segment path, and an unknown path throws SegmentNotFound.
			if (segmentId !=null ) {
				if (segmentId.length()==0) {
					userUUID = queryNow(lookupId,"");
				} else {
					ISegment seg = SegmentIdPath.resolveSegmentIdPath("", segmentId);
					if (seg == null) throw new AuthenticationException.SegmentNotFound("segmentId="+segmentId);
					userUUID = queryNow(lookupId,seg.getUUID());
				}
			} else {
				userUUID = queryNow(lookupId,null);
			}
		}

		if (logger.isDebugEnabled() || logger.isTraceEnabled()){
			logger.debug("lookup, returns="+userUUID);
		}
		return userUUID;
	}
}
