/*
 * Gives report code access to tokens, token groups and token batches, using the query and update
 * services from the server context. Each instance is bound to a token store. Unless that store is
 * the system store, listTokens scopes its queries with the store id under "persistence.store.id".
 * The class also saves and deletes tokens and resolves which token status names a report shows.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.tokenmgmt.IToken;
import com.galtenex.am.core.tokenmgmt.ITokenStore;
import com.galtenex.am.core.tokenmgmt.TokenBatch;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.TokenService;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportTokenRepository {

	static IQueryService qs = J2seServerContext.getInstance().getQueryService();
	
	static IUpdateService us = J2seServerContext.getInstance().getUpdateService();

	static IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();

	static GenericRepository gs = new GenericRepository();
	
	static TokenService ts = new TokenService();
	
	/**
	 * Read only by listTokens, through getParams.
	 */
	private ITokenStore tokenStore;

	private ReportTokenRepository(){
		
	}
	
	public ReportTokenRepository(ITokenStore tokenStore) {
		super();
		this.tokenStore = tokenStore;
	}

	/**
	 * A null store or the system store gives an empty map, so the listing is not scoped to a
	 * store.
	 */
	private final Map<String, String> getParams(ITokenStore store) {
		Map<String, String> params = new HashMap<String, String>();
		if (store != null && store != UserStore.SYSTEM_STORE) {
			params.put("persistence.store.id", store.getId());
		}

		return params;
	}
	
	public IToken findTokenByUUID(ISession session, String tokenUUID) {
		IToken token = null;
		Preconditions.ensureParametersNotNull(session, tokenUUID);
		token = (IToken)qs.getObjectByUUID(session, tokenUUID, null);
		return token;
	}

	/**
	 * Returns null when no token has the UUID; otherwise it asks the query service for the
	 * complete object.
	 */
	public IToken getCompleteTokenByUUID(ISession session, String tokenUUID, Map params) {
		IToken token = findTokenByUUID(session, tokenUUID);
		if (token == null) {
			return token;
		}
		return (IToken) qs.getCompleteObject(session, token, null, null);
	}
	
	
	/**
	 * Caller params are added after the store param, so a caller key overrides it. A vendorId
	 * restricts results to UUIDs starting with vendorId followed by "-"; for example, "V1" matches
	 * "V1-..." but not "V10-...". It is joined to any given criterion with AND.
	 */
	public Collection<IToken> listTokens(ISession session, String vendorId, Criterion criterion,
			Map params) {
		Map params2 = getParams(tokenStore);
		if (params != null) {
			params2.putAll(params);
		}
		if (vendorId != null && vendorId.length() > 0) {
			Criterion c = Restrictions.like("UUID", vendorId + '-', LikeExpression.MatchMode.start);
			if (criterion == null) {
				criterion = c;
			}
			else {
				criterion = Restrictions.conjunction().add(criterion).add(c);
			}
		}
		IBaseObject[] baseObjects = qs.listObjects(session,
				EnumConstant.ObjectClass.Token, criterion, params2);
		ArrayList<IToken> tokens = new ArrayList<IToken>();
		for (int i = 0; i < baseObjects.length; i++) {
			// Only when the "complete" param is "true" are incomplete objects completed, one query
			// per object; otherwise the objects are returned as listed.
			if (!"true".equals(params2.get("complete")) || baseObjects[i].isComplete()) {
				tokens.add((IToken) baseObjects[i]);
			}
			else {
				tokens.add((IToken) qs.getCompleteObject(session, baseObjects[i], null, null));
			}
		}
		return tokens;
	}
	

	
	/**
	 * Every token is checked before one saveAll call stores the whole batch under the caller's
	 * session.
	 */
	public void addTokens(ISession session, Collection<IToken> tokens) {
		Preconditions.ensureParametersNotNull(session, tokens);
		Preconditions.ensureBaseObjectCollectionNotNull(tokens);
		for (IToken token : tokens) {
			Preconditions.ensureNoDuplicateBaseObject(token);
		}
		ISaveable[] saveablePrincipals = tokens.toArray(new ISaveable[tokens.size()]);
		J2seServerContext.getInstance().getUpdateService().saveAll(session, saveablePrincipals, null);
	}


	
	/**
	 * The edit uses the caller's session, but the deletion is saved with the server session.
	 */
	public void deleteToken(ISession session, IToken token) {
		Preconditions.ensureBaseObjectsNotNull(token);
		IEditable baseObject = J2seServerContext.getInstance().getUpdateService().edit(session,
				token, null);
		baseObject.setDeleting(true);
		us.save(J2seServerContext.getInstance().getServerSession(), baseObject, null);
	}
	

	/**
	 * A leading or trailing '%' on id chooses the match mode and is then stripped: "%abc%" matches
	 * anywhere, "%abc" at the end, "abc%" at the start, and "abc" exactly. A non-null id must not
	 * be empty, because charAt(0) is read first. A non-empty uuid adds an equality test.
	 */
	public  Collection<? extends IBaseObject> findTokenGroupById(ISession session, String id,String uuid) {
		boolean prefix  = false;
		boolean postfix = false;
		Conjunction  criteria = null;
		criteria = Restrictions.conjunction();
		if (id != null) {
			LikeExpression.MatchMode matchMode = LikeExpression.MatchMode.exact;
			if (id.charAt(0) == '%') {
				prefix = true;
				id = id.substring(1, id.length());
			}
			if (id.length() > 0 && id.charAt(id.length() - 1) == '%') {
				postfix = true;
				id = id.substring(0, id.length() - 1);
			}
			if (prefix && postfix) {
				matchMode = LikeExpression.MatchMode.anywhere;
			}
			else if (prefix && !postfix) {
				matchMode = LikeExpression.MatchMode.end;
			}
			else if (!prefix && postfix) {
				matchMode = LikeExpression.MatchMode.start;
			}
			criteria.add(Restrictions.like("id", id, matchMode));
		}
		if(uuid != null && uuid.length() > 0){
			criteria.add(Restrictions.eq("UUID", uuid));
		}
			
		Map<String, String> params = new HashMap<String, String>();
		StopWatch stopWatch = StopWatch.getInstance();
		stopWatch.lapse("findTokenGroupById");
		Collection<? extends IBaseObject> results =  gs.findObjectsByCriteria(session, "", criteria, EnumConstant.ObjectClass.TokenGroup, false,true, params);
		stopWatch.lapse("findTokenGroupById.returned");
		return results;
		
	}

	/**
	 * Adds each matching group to the caller's map keyed by UUID, so earlier entries with the same
	 * UUID are replaced, and returns that same map.
	 */
	public  Map<String,IBaseObject> getGroupDetailForDataRetrievalByGroup(ISession session, String groupId, Map<String,IBaseObject> tokenGroupMap) {
		StopWatch stopWatch =StopWatch.getInstance();
		stopWatch.lapse("findTokenGroupById");
		Collection<? extends IBaseObject>coll = findTokenGroupById(session,groupId,null);
		stopWatch.lapse("findTokenGroupById.returned");
		
		if (coll != null) {
			for (IBaseObject  tg : coll ) {
				tokenGroupMap.put(tg.getUUID(), tg);
				}
			}

		return tokenGroupMap;
	}
	/**
	 * Matches id and UUID exactly. The "where" or "and" keyword depends on whether the id filter
	 * already added a parameter, and the results are copied into a new list.
	 */
	public  Collection<TokenBatch> findCompleteTokenBatchById(ISession session, String id, String uuid) {
		StringBuffer  queryString = new StringBuffer();
		queryString.append("from TokenBatch ");
		List<String> Params = new ArrayList<String>();
		if (id != null && id.length() > 0) {
			queryString.append("where id = ? ");
			Params.add(id);
		}
		if(uuid != null && uuid.length() > 0){
			if(Params.size() == 0){
				queryString.append("where ");
			}else{
				queryString.append("and ");
			}
			queryString.append("UUID = ? ");
			Params.add(uuid);
		}
		
		Collection results=   gs.findByQuery(session, AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.Report, null, queryString.toString(), Params, true, null);
		return new ArrayList<TokenBatch>(results);
		
	}
	

	/**
	 * Picks the source by comparing it with the two option names. A null or unmatched source gives
	 * null.
	 */
	public String[] resolveTokenStatusList(String tokenStatusDisplayListSource, String Option_GlobalSetting,
			String Option_SystemList) {
		
		String[] statusList = null;
		if(tokenStatusDisplayListSource != null ){
			if(tokenStatusDisplayListSource.equals(Option_GlobalSetting)){
				statusList = getGlobalSettingTokenList();
			}else if(tokenStatusDisplayListSource.equals(Option_SystemList)){
				statusList = getSystemTokenList();
			}
		}
		return statusList;
	}

	/**
	 * Uses the domain's TokenStatusDisplayList when it is set and the full system list otherwise.
	 * If any entry equals "all", ignoring case, the full system list is returned.
	 */
	private String[] getGlobalSettingTokenList() {

		Domain domain = (Domain) (J2seServerContext.getInstance().getDomain());
		String[] statusList = (domain.getAttributeStringMultiValuesWithDefault("TokenStatusDisplayList") != null)
				?domain.getAttributeStringMultiValuesWithDefault("TokenStatusDisplayList") : getSystemTokenList();
		boolean hasAll=false;
		for(String s :statusList){
			if(s.equalsIgnoreCase("all")){
				hasAll = true;				
			}
			if (hasAll){
				statusList = getSystemTokenList();
			}
		}
		return statusList;
		
	}

	/**
	 * Lists the names of all Token statuses, in the order the enum returns them.
	 */
	private String[] getSystemTokenList() {
		String[] statusList = new String[EnumConstant.ObjectStatus.values(EnumConstant.ObjectClass.Token).length];
		
		int i=0;
		for (EnumConstant.ObjectStatus s : EnumConstant.ObjectStatus.values(EnumConstant.ObjectClass.Token)){
			
			statusList[i]  = s.name();
			i++;
	
		}
		return statusList;
	}
	

}
