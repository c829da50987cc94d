/*
 * Gives server code one entry point for finding, saving, deleting and reporting on tokens, token
 * batches, token groups and token assignments. Token and assignment lookups first choose an
 * ITokenStoreHandler from a store id: the memory store, one shared system store built on first
 * use, or a module handler registered in the server context. The call is then passed on to that
 * handler. Batch, group and delete work goes through a GenericRepository with an admin action, and
 * many queries are built as strings with positional parameters whose order must match their
 * placeholders. Group membership changes are made on edited group objects, saved in one saveAll
 * call, and then reported as one event per group and direction. The report methods count tokens
 * per group and status with two grouped queries and subtract one from the other to get unassigned
 * counts.
 */
package com.galtenex.am.core.tokenmgmt;

import static com.galtenex.am.util.Preconditions.checkNull;
import static com.galtenex.am.util.Preconditions.ensureParametersNotNull;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IProgressListener;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.util.SegmentIdPath;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AdminOperationTO.ActionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.EnumConstant.RelationNameTO;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.TokenConsts.TokenSearchKeys;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.dto.bean.TokenGroupTokenStatusCountTO;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CSVStringWriter;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Provides method to access and update Token types of objects.
 * This class is to be used for persistence using the repository
 * pattern commonly used in the popular domain driven design.
 */
public class TokenRepository {

  /**
   * Server-context singleton; this class takes the server session, the authorization service and
   * the update service from it.
   */
  private BaseServerContext context = J2seServerContext.getInstance();
  private Logger logger = Logger.getLogger(TokenRepository.class);
  /**
   * Handles the batch and group lookups, the query strings, and the delete commands that run under
   * an admin action.
   */
  private GenericRepository genericRepository = new GenericRepository();
  private ITokenService tokenService = J2seServerContext.getInstance().getTokenService();

  /**
   * Static, so every TokenRepository instance shares one system store;
   * getTokenStoreHandler(String) creates and initializes it on the first request that needs it.
   */
  private static SystemTokenStore systemTokenStore;

  private SegmentRepository segmentRepository;

  public TokenRepository() {
    // Built from the same server-context singleton that the context field holds.
    this.segmentRepository = SegmentRepository.newInstance(context);
  }

  /**
   * A null or blank id, such as "  ", which trims to nothing, keeps the system user store. Any
   * other id is looked up in the realm's cached UserStore objects, and a miss throws
   * ObjectNotFound.
   */
  private UserRepository getUserRepository(String nullableUserStoreId) {
    IUserStore userStore = IUserStore.SYSTEM_STORE;
    String userStoreId = nullableUserStoreId;

    if (userStoreId != null && userStoreId.trim().length() != 0) {
      userStore = (IUserStore) RealmRepository.getInstance().getCachedAuthnObjectById(
          EnumConstant.ObjectClass.UserStore, userStoreId);
    }

    // The message quotes the id exactly as the caller passed it, untrimmed.
    if (userStore == null) {
      throw new QueryException.ObjectNotFound("User store not found for userStoreId="
          + nullableUserStoreId);
    }

    return new UserRepository(userStore);
  }

  /**
   * Finds the user's assignments in the given token store. It then loads each assigned token
   * without properties and keeps the tokens whose vendor equals the vendor argument. A null vendor
   * matches nothing because the token vendor's equals is called with null. Each token's store
   * comes from its own UUID, not from tokenStoreId.
   */
  public List<Token> findAssignedTokens(IUser user, String tokenStoreId, String vendor,
      Map<String, String> params) throws AuthenticationException {
    String userUUID = user.getUUID();
    ArrayList<String> list = new ArrayList<String>();
    list.add(userUUID);
    // The lookup runs under the server session, not a caller session, so no caller authorization
    // applies here.
    List<TokenAssignment> ass = findTokenAssignmentsByHolderOrTokenUUIDs(
        context.getServerSession(), tokenStoreId, list, null, params);
    ArrayList<Token> toks = new ArrayList<Token>();
    for (TokenAssignment a : ass) {
      // Each token is read through a new TokenRepository with makeComplete false. Tokens the
      // handler cannot find come back null and are skipped.
      Token t = new TokenRepository().findTokenByUUID(context.getServerSession(), a
          .getTokenUUID(), false, params);
      if (t != null) {
        if (t.getVendor() != null && t.getVendor().equals(vendor)) {
          toks.add(t);
        }
      }
    }
    // With no match, the result is the immutable Collections.emptyList(), so callers must not add
    // to it.
    return (toks.size() == 0) ? Collections.<Token> emptyList() : toks;

  }

  /**
   * Find list of token assignments matching user UUIDs and token UUIDs.
   * @param session
   * @param nullableTokenStoreId
   * @param nullableHolderUUID
   * @param nullableTokenUUID
   * @param nullableParams
   * @return list of token assignment
   */
  public List<TokenAssignment> findTokenAssignmentsByHolderOrTokenUUIDs(ISession session,
      String nullableTokenStoreId, List<String> nullableHolderUUID, List<String> nullableTokenUUID,
      Map<String, String> nullableParams) {
    // Results from every holder and every token UUID are appended in turn. Duplicates are not
    // removed, so an assignment reached through both lists appears twice.
    List<TokenAssignment> list = new ArrayList<TokenAssignment>();
    ITokenStoreHandler handler = getTokenStoreHandler(nullableTokenStoreId);
    if (nullableHolderUUID != null) {
      for (String s : nullableHolderUUID) {
        // A null answer from the handler counts as no assignments.
        List<TokenAssignment> l = handler.findTokenAssignmentsByHolder(session, s, nullableParams);
        if (l != null) {
          list.addAll(l);
        }

        // The holder UUID is resolved to the stored object and cast to User so that its
        // token-sharing id can be read. This requires every holder UUID to name a User.
        User u = (User) QueryUtil.getObject(s, false); // Get actual user
        if (u.getTokenSharingId() != null) {
          // check for shared token
          String sharingHolderUUID = TokenAssignment.VirtualTokenSharingUser.toVirtualUserUUID(u
              .getTokenSharingId());
          l = handler.findTokenAssignmentsByHolder(session, sharingHolderUUID, nullableParams);
          if (l != null) {
            list.addAll(l);
          }
        }

      }
    }
    // Token UUIDs are looked up after the holders, so token-based assignments come last in the
    // list.
    if (nullableTokenUUID != null) {
      for (String s : nullableTokenUUID) {
        List<TokenAssignment> l = handler.findTokenAssignmentByToken(session, s, nullableParams);
        if (l != null) {
          list.addAll(l);
        }

      }
    }
    return list;
  }

  public TokenAssignment findTokenAssignment(ISession session, String segmentStoreId, String tUUID,
      String userUUID, Map<String, String> params) {
    // Only the store id picks the handler; token and user UUIDs are passed on unchanged.
    ITokenStoreHandler handler = getTokenStoreHandler(segmentStoreId);
    return handler.findTokenAssignment(session, tUUID, userUUID, params);
  }

  /**
   * The store id is read from the UUID, an external UUID is reduced to its external part, and that
   * store's handler finds the token. When makeComplete is set, the token's vendor handler fills in
   * its properties. A TokenException is logged, and the token is still returned without
   * properties.
   */
  public Token findTokenByUUID(ISession session, String UUID, boolean makeComplete,
      Map<String, String> params) {
    // This runs before the UUID is rewritten, because the store id has to come from the full UUID,
    // not from the external part.
    String tokenStoreId = UUIDUtil.getUserStoreId(UUID);
    if (UUIDUtil.isExternal(UUID)) {
      UUID = UUIDUtil.getExternalUUID(UUID);
    }
    ITokenStoreHandler handler = getTokenStoreHandler(tokenStoreId);
    Token token = handler.findTokenByUUID(session, UUID, makeComplete);
    if (makeComplete) {
      try {
        ITokenVendorHandler tokenHandler = GenericTokenService.getHandler(token);
        token.setProperties(tokenHandler.getTokenProperties(token, params));
      } catch (TokenException e) {
        logger.error(e);
      }
    }
    return token;
  }

  /**
   * Find token by token vendor and serial number.
   * @param session
   * @param tokenStoreId
   * @param vendor
   * @param serialNumber
   * @param makeComplete
   * @param params
   * @return Token
   */
  public Token findTokenBySerialNumber(ISession session, String tokenStoreId, String vendor,
      String serialNumber, boolean makeComplete, Map<String, String> params) {
    // Unlike findTokenByUUID, this does not ask a vendor handler for properties; makeComplete only
    // goes to the store handler.
    ITokenStoreHandler handler = getTokenStoreHandler(tokenStoreId);
    return handler.findTokenBySerialNum(session, vendor, serialNumber, makeComplete);
  }

  /**
   * retrieve UUID of the tokens falling within serial number range.
   * @param session
   * @param nullableTokenStoreId
   * @param vendor
   * @param sno1
   * @param sno2
   * @param nullableParams
   * @return List
   */
  public List<String[]> retrieveUUIDBySerial(ISession session, String nullableTokenStoreId,
      String vendor, String sno1, String sno2, Map<String, String> nullableParams) {
    ITokenStoreHandler handler = getTokenStoreHandler(nullableTokenStoreId);
    // The layout of each String[] row and the treatment of sno1 and sno2 as bounds are left to the
    // store handler.
    return handler.findTokenUUIDsBySerialNumberRange(session, vendor, sno1, sno2, nullableParams);
  }

  /**
   * Replaces an id criterion with the UUID criterion the handlers query on, and changes the
   * caller's map in place. For example, {GROUP_ID_EQUALS: g1} becomes {GROUP_UUID_EQUALS: <uuid of
   * group g1>} after g1 is found of class oc within the given segment. A null segment key means no
   * segment value is read.
   */
  void setUuidEqFromIdEq(Map<TokenSearchKeys, String> searchCriteria, TokenSearchKeys keySegStoreIdEq,
      TokenSearchKeys keySegIdEq, TokenSearchKeys keyIdEq, ObjectClass oc, TokenSearchKeys keyUuidEq) {

    String idEq = searchCriteria.get(keyIdEq);
    String segIdEq = null, segStoreIdEq = null;
    String storeId = "";
    if (keySegIdEq != null) {
      segIdEq = searchCriteria.get(keySegIdEq);
    }
    if (keySegStoreIdEq != null) {
      segStoreIdEq = searchCriteria.get(keySegStoreIdEq);
    }

    // An absent or zero-length id leaves the map unchanged, and no lookup is made.
    if (idEq != null && idEq.length() > 0) {
      IPersistenceProvider.SegmentCriterionFlag segFlag = IPersistenceProvider.SegmentCriterionFlag
          .newInstanceById(segStoreIdEq, segIdEq);
      IBaseObject b = QueryUtil.getObject(storeId, segFlag, idEq, oc, false);
      // An id that names no object stops the whole search with ObjectNotFound instead of returning
      // an empty result.
      if (b == null) {
        throw new QueryException.ObjectNotFound(oc.name() + " not found for id=" + idEq);
      }
      // The put comes before the remove. If keyIdEq and keyUuidEq were the same key, the new UUID
      // would be removed.
      searchCriteria.put(keyUuidEq, b.getUUID());
      searchCriteria.remove(keyIdEq);
    }

  }

  /**
   * Translates batchId and tokenGroupId in searchCriteria Map to corresponding
   * batch and group UUIDs.
   * @param searchCriteria
   */
  void translateTokenSearchKeys(Map<TokenSearchKeys, String> searchCriteria) {

    // Batches are looked up with no segment keys; groups below use their segment store and segment
    // id keys.
    setUuidEqFromIdEq(searchCriteria, null, null, TokenSearchKeys.BATCH_ID_EQUALS,
        ObjectClass.TokenBatch, TokenSearchKeys.BATCH_UUID_EQUALS);

    setUuidEqFromIdEq(searchCriteria, TokenSearchKeys.GROUP_SEGMENT_STORE_ID_EQUALS,
        TokenSearchKeys.GROUP_SEGMENT_ID_EQUALS, TokenSearchKeys.GROUP_ID_EQUALS,
        ObjectClass.TokenGroup, TokenSearchKeys.GROUP_UUID_EQUALS);
  }

  /**
   * Retrieves a list of tokens matching the search criteria.
   * @param session
   * @return List of Tokens
   */
  public List<Token> findTokens(ISession session, String tokenStoreId,
      Map<TokenSearchKeys, String> searchCriteria, boolean makeComplete, Map<String, String> params) {

    // Resolves ids to UUIDs, runs the handler query, and then keeps only tokens the session may
    // view. A token whose View_Token check is denied or throws AuthorizationException is dropped
    // without notice.
    ITokenStoreHandler handler = getTokenStoreHandler(tokenStoreId);
    // Translation has to run before the handler query, because the handler receives the UUID keys.
    // It also changes the caller's searchCriteria map.
    translateTokenSearchKeys(searchCriteria);
    List<Token> tokens = handler.findTokens(session, searchCriteria, makeComplete, params);
    ArrayList<Token> tokens2 = new ArrayList<Token>();
    for (Token t : tokens) { // authorize each token
      IAuthorizationResult rs;
      try {
        rs = context.getAuthorizationService().authorize(session,
            AdminOperationTO.OpIdTO.View_Token, t, t.getObjectClass(), null);
        if (!rs.isAllowed()) {
          continue;
        }
      } catch (AuthorizationException e) {
        continue;
      }
      // Property loading happens after authorization, so properties are fetched only for tokens
      // that will be returned. Any failure is logged, and the token is still kept.
      if (makeComplete) {
        // needs to update token properties.
        try {
          ITokenVendorHandler tokenHandler = GenericTokenService.getHandler(t);
          t.setProperties(tokenHandler.getTokenProperties(t, params));
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
          e.printStackTrace();
        }
      }
      tokens2.add(t);
    }
    return tokens2;

  }

  /**
   * Wraps the single batch UUID in a list and delegates to the list overload.
   */
  public List<String> findTokenUUIDByBatchUUID(ISession session, String batchUUID,
      Map<String, String> params) {
    List<String> bats = new ArrayList<String>();
    bats.add(batchUUID);
    return findTokenUUIDByBatchUUID(session, bats, params);
  }

  /**
   * Returns UUIDs of tokens whose _Batch attribute points to one of the batches. The params keys
   * orderBySerialNum and orderDescending apply only when their value is exactly "true", and
   * groupUUID adds a MemberOf join to that group. The store id comes from the first batch UUID.
   */
  public List<String> findTokenUUIDByBatchUUID(ISession session, List<String> batchUUID,
      Map<String, String> params) {
    String storeId = null;
    boolean orderBySerNum = params != null && "true".equals(params.get("orderBySerialNum"));
    boolean orderDescending = params != null && "true".equals(params.get("orderDescending"));
    String groupUUID = params != null ? params.get("groupUUID") : null;

    if (batchUUID != null && !batchUUID.isEmpty()) {
      storeId = UUIDUtil.getUserStoreId(batchUUID.get(0));
    }

    StringBuffer queryString = new StringBuffer();
    queryString.append("select a.UUID");
    queryString.append(" from Attribute a");
    queryString.append(",Token o");

    // The relation alias m is added to the from clause only when a group filter is present, and
    // the matching where clause below depends on it.
    if (groupUUID != null) {
      queryString.append(",TwoWayRelation m");
    }

    queryString.append(" where");
    queryString.append(" a.name = ? and");
    queryString.append(" o.UUID=a.UUID and");
    if (groupUUID != null) {
      queryString.append(" m.object1UUID=a.UUID and m.name='MemberOf' and m.object2UUID=? and");
    }
    queryString.append(" a.baseObjectValueForPersistence in");

    List<String> queryParams = new ArrayList<String>();
    // Parameters are added in placeholder order: the attribute name first, then the optional group
    // UUID, then one value per batch.
    queryParams.add("_Batch");
    if (groupUUID != null) {
      queryParams.add(groupUUID);
    }
    // For batches [b1, b2] the clause becomes "in (?,?)" with parameters "TokenBatch:b1" and
    // "TokenBatch:b2".
    queryString.append(batchUUID != null && !batchUUID.isEmpty() ? "(" : "('");
    boolean hasMoreUuid = true;
    for (int i = 0; i < batchUUID.size(); i++) {
      if (i == batchUUID.size() - 1) {
        hasMoreUuid = false;
      }
      queryString.append("?");
      // The stored batch attribute value is the TokenBatch class name, a colon, and the batch
      // UUID, so the parameter is built in that form.
      queryParams.add(ObjectClass.TokenBatch.name() + ":" + batchUUID.get(i));
      if (hasMoreUuid) {
        queryString.append(",");
      }
    }

    queryString.append(batchUUID != null && !batchUUID.isEmpty() ? ")" : "')");

    // Orders by o.idUpper. A descending order is used only when orderBySerialNum is also "true".
    if (orderBySerNum) { // order by serialNum
      queryString.append("order by o.idUpper");
      if (orderDescending) {
        queryString.append(" desc");
      }
    }

    @SuppressWarnings("unchecked")
    List<String> uuids = (List<String>) genericRepository.findByQuery(session, ActionTO.View,
        ObjectClass.Token, storeId, queryString.toString(), queryParams, false, params);
    return uuids;
  }

  /**
   * Returns list of tokenUUID belonging to the given groupUUID.
   * @param session
   * @param groupUUID
   * @param params
   * @return list of tokenUUID
   */
  public List<String> findTokenUUIDByGroupUUID(ISession session, List<String> groupUUID,
      Map<String, String> params) {
    // Returns UUIDs of tokens with a MemberOf relation to any of the groups. The store id comes
    // from the first group UUID. The params keys filter.tokenUUID and filter.deletedObject narrow
    // the result.
    String storeId = null;

    if (groupUUID != null && !groupUUID.isEmpty()) {
      storeId = UUIDUtil.getUserStoreId(groupUUID.get(0));
    }

    // Boolean.parseBoolean treats a missing key and any value other than a case-insensitive "true"
    // as false.
    boolean filterDeletedObject = (params == null) ? false : Boolean.parseBoolean(params
        .get("filter.deletedObject"));
    String filterTokenUUID = null;
    if (params != null) filterTokenUUID = params.get("filter.tokenUUID");

    List<String> tokenUUID = new ArrayList<String>();
    List<String> queryParams = new ArrayList<String>();

    StringBuffer sb = new StringBuffer();
    sb.append("select m.object1UUID from TwoWayRelation m where m.name=? and m.object2UUID in (");
    // The first placeholder takes the MemberOf relation value from RelationName, not from
    // RelationNameTO as in the other queries.
    queryParams.add(RelationName.MemberOf.getEnumValue());

    // The group UUIDs are written into the query text by QueryHelper.buildInQuery instead of being
    // bound as parameters, so they add no entries to queryParams.
    sb.append(QueryHelper.buildInQuery(groupUUID) + ")");

    // Restricting to one token turns the query into a check of whether that token belongs to any
    // of the groups.
    if (filterTokenUUID != null) {
      sb.append(" and m.object1UUID=?");
      queryParams.add(filterTokenUUID);
    }

    // Leaves out tokens that have a DeletedObject record with class Token.
    if (filterDeletedObject) {
      sb.append(" and m.object1UUID not in (select d.UUID from DeletedObject d where d.objectClass = ?)");
      queryParams.add(ObjectClass.Token.name());
    }

    @SuppressWarnings("unchecked")
    List<String> uuids = (List<String>) genericRepository.findByQuery(session, ActionTO.View,
        ObjectClass.Token, storeId, sb.toString(), queryParams, false, params);
    // Copies the rows into a new list, which the caller can change.
    for (String uuid : uuids) {
      tokenUUID.add(uuid);
    }
    return tokenUUID;
  }

  /**
   * Find tokenUUID by userUUID.
   * @param session
   * @param userUUID
   * @param params
   * @return list of tokenUUID
   */
  public List<String> findTokenUUIDByUserUUID(ISession session, List<String> userUUID,
      Map<String, String> params) {
    // Returns UUIDs of tokens that hold a TokenAssignment relation to any of the given holder
    // UUIDs. The store id comes from the first holder UUID.
    String storeId = null;

    if (userUUID != null && !userUUID.isEmpty()) {
      storeId = UUIDUtil.getUserStoreId(userUUID.get(0));
    }

    List<String> tokenUUID = new ArrayList<String>();
    StringBuffer sb = new StringBuffer();

    // The holder UUIDs, the relation name and the class name are all written into the query text,
    // which is why null is passed as the parameter list.
    sb.append("select object1UUID from TwoWayRelation where object2UUID in (");
    sb.append(QueryHelper.buildInQuery(userUUID));
    sb.append(") and name = '");
    sb.append(RelationNameTO.TokenAssignment.name());
    sb.append("' and object1Class = '" + ObjectClass.Token.name() + "'");

    @SuppressWarnings("unchecked")
    List<String> uuids = (List<String>) genericRepository.findByQuery(session, ActionTO.View,
        ObjectClass.Token, storeId, sb.toString(), null, false, params);
    for (String uuid : uuids) {
      tokenUUID.add(uuid);
    }
    return tokenUUID;
  }

  /**
   * Returns the properties of a token identified by its UUID.
   */
  public List<Map<String, String>> getTokenPropertiesByUUID(ISession session, String tokenUUID,
      Map<String, String> params) throws AuthenticationException {
    // Loads the token with makeComplete set, then returns the property list from the token's
    // vendor handler in getTokenProperties.
    Token token = findTokenByUUID(session, tokenUUID, true, params);
    return getTokenProperties(session, token, params);
  }

  /**
   * Returns the properties of a token identified by vendor and serial number.
   */
  public List<Map<String, String>> getTokenPropertiesBySerialNumber(ISession session,
      String tokenStoreId, String vendor, String serialNumber, Map<String, String> params)
      throws AuthenticationException {
    // Same as getTokenPropertiesByUUID, except that the token is found by store, vendor and serial
    // number.
    Token token = findTokenBySerialNumber(session, tokenStoreId, vendor, serialNumber, true,
        params);
    return getTokenProperties(session, token, params);
  }

  private List<Map<String, String>> getTokenProperties(ISession session, Token token,
      Map<String, String> params) throws AuthenticationException {
    // The vendor handler is chosen from the token itself. A TokenException from it is translated
    // by translateAutheError and thrown as an authentication error.
    ITokenVendorHandler handler = GenericTokenService.getHandler(token);
    try {
      return handler.getTokenProperties(token, params);
    } catch (TokenException e) {
      throw GenericTokenService.translateAutheError(e);
    }
  }

  /**
   * Method to add tokens to their token store.
   * @param session
   * @param param
   * @param tokens
   */
  public IWorkflowRequest addToken(ISession session, boolean param, Token... tokens) {
    // Same as saveTokens: the flag is passed on as withSecurityData, and the result is null
    // whenever no exception is thrown.
    return saveTokens(session, param, tokens);

  }

  /**
   * Three cases. The id "MemoryTokenStore" gives the memory store singleton. A null or zero-length
   * id, or "SystemTokenStore", gives the shared system store. Any other id gives the TokenStore
   * module handler registered under that id in the server context.
   */
  public static ITokenStoreHandler getTokenStoreHandler(String tokenStoreId) {
    if ("MemoryTokenStore".equals(tokenStoreId)) {
      return MemoryTokenStore.getInstance(J2seServerContext.getInstance());
    }
    if (tokenStoreId == null || tokenStoreId.length() <= 0 || "SystemTokenStore".equals(tokenStoreId)) {
      // Return the always-present system token store.
      if (systemTokenStore == null) {
        systemTokenStore = new SystemTokenStore();
        systemTokenStore.initialize(J2seServerContext.getInstance(), null);
      }
      return systemTokenStore;
    }
    // The module handler is cast to ITokenStoreHandler, so an id registered for another handler
    // type fails with ClassCastException.
    return (ITokenStoreHandler) J2seServerContext.getInstance().getModuleHandler(
        ObjectClass.TokenStore, tokenStoreId);
  }

  /**
   * A token still held in the memory store's cache is routed to the memory store, even if its UUID
   * names another store. Other tokens go to the store named in their UUID.
   */
  static ITokenStoreHandler getTokenStoreHandler(Token t) {
    IServerContext serverContext = J2seServerContext.getInstance();

    if (MemoryTokenStore.getInstance(serverContext).getTokenByUUIDFromCache(t.getUUID()) != null) {
      return MemoryTokenStore.getInstance(serverContext);
    }
    return TokenRepository.getTokenStoreHandler(UUIDUtil.getUserStoreId(t.getUUID()));
  }

  /**
   * Method to save a token to the specific token store. This will save/update all the changes made
   * to the Token object.
   * @param session
   * @param nullableTokenStoreId
   * @param t
   * @param withSecurityData
   * @throws UpdateException
   */
  public void saveToken(ISession session, String nullableTokenStoreId, Token t,
      boolean withSecurityData) throws UpdateException {
    // The caller chooses the store here; the Token overload below works it out from the token.
    getTokenStoreHandler(nullableTokenStoreId).saveToken(session, t, withSecurityData);
  }

  public void saveToken(ISession session, Token t, boolean withSecurityData)
      throws UpdateException {

    // Routes the token through getTokenStoreHandler(Token), so tokens cached in memory are saved
    // to the memory store.
    getTokenStoreHandler(t).saveToken(session, t, withSecurityData);
  }

  // Instead of generating an event for every triplet (token, group, action), one event is
  // generated for every pair (group, action); the list of tokens is summarized in the event.
  List<ISaveable> saveTokenGroupAssignment(List<ISession> sessions, List<String> tokenUUIDs,
      List<String> groupsToAssign, List<String> groupsToUnassign,
      Map<String, String> params, IProgressListener progListener)
      throws AuthenticationException {
    // Every lookup, edit and save uses the first session. All sessions are passed to event
    // reporting only.
    ISession firstSession = sessions.get(0);
    BaseServerContext context = J2seServerContext.getInstance();
    IQueryService query = context.getQueryService();
    IUpdateService update = context.getUpdateService();

    Map<String, Holder> grpsAssigned = new HashMap<String, Holder>();
    Map<String, Holder> grpsUnassigned = new HashMap<String, Holder>();

    int count = 0;

    // authorization to make sure caller can do this operation
    if (tokenUUIDs != null && !tokenUUIDs.isEmpty()) {
      // Only the first token is checked for AssignMembership and only one group for View, with the
      // assign list taking priority. Write access on each group is checked later by update.edit.
      genericRepository.findObjectByUUID(firstSession, ActionTO.AssignMembership,
          ObjectClass.Token, tokenUUIDs.get(0), false, null);
    }
    if (groupsToAssign != null && !groupsToAssign.isEmpty()) {
      genericRepository.findObjectByUUID(firstSession, AdminOperationTO.ActionTO.View,
          ObjectClass.TokenGroup, groupsToAssign.get(0), false, null);
    } else if (groupsToUnassign != null && !groupsToUnassign.isEmpty()) {
      genericRepository.findObjectByUUID(firstSession, AdminOperationTO.ActionTO.View,
          ObjectClass.TokenGroup, groupsToUnassign.get(0), false, null);
    }
    List<ISaveable> saveables = new ArrayList<ISaveable>();
    List<Token> tokens = new ArrayList<Token>();
    // optimization: fetch entire list tokens
    for (String tokenUUID : tokenUUIDs) {
      Token token = (Token) query.findObjectByUUID(firstSession, tokenUUID, null);
      if (token != null) {
        token = (Token) query.getCompleteObject(firstSession, token, null, null);
        tokens.add(token);
      }
    }

    // A null group list counts as empty; loopCount is the longer length, and index i pairs
    // the i-th assign group with the i-th unassign group.
    int assignedGroupCount = (groupsToAssign == null) ? 0 : groupsToAssign.size();
    int unassignedGroupCount = (groupsToUnassign == null) ? 0 : groupsToUnassign.size();
    // For example, assigning [A, B] while unassigning [C] gives loopCount 2. At i=0 the tokens
    // join A and leave C; at i=1 they only join B.
    int loopCount = (assignedGroupCount > unassignedGroupCount) ? assignedGroupCount
        : unassignedGroupCount;

    List<Token> assignedToken = new ArrayList<Token>(); // list for updating token with status
    // trying to do swap assignment
    for (int i = 0; i < loopCount; i++) {
      boolean assign = false;
      boolean remove = false;
      TokenGroup assignedTokenGroup = null;
      TokenGroup unassignedTokenGroup = null;

      if (i < assignedGroupCount) {
        assignedTokenGroup = (TokenGroup) query.findObjectByUUID(firstSession, groupsToAssign.get(i),
            null);
        // The edit call returns the editable copy that gets changed and saved. A null result
        // leaves assign false, so that group is skipped.
        assignedTokenGroup = (TokenGroup) update.edit(firstSession, assignedTokenGroup, null); // to
                                                                                               // check
                                                                                               // authorization
                                                                                               // writable.
        if (assignedTokenGroup != null) {
          assign = true;
        }
      }

      if (i < unassignedGroupCount) {
        unassignedTokenGroup = (TokenGroup) query.findObjectByUUID(firstSession, groupsToUnassign
            .get(i), null);
        unassignedTokenGroup = (TokenGroup) update.edit(firstSession, unassignedTokenGroup, null); // to
                                                                                                   // check
                                                                                                   // authorization
                                                                                                   // writable.
        if (unassignedTokenGroup != null) {
          remove = true;
        }
      }

      // In one pass, each token is added to the assign group and removed from the unassign group,
      // and it is recorded under that group's UUID for the events below.
      for (Token token : tokens) {

        if (assign == true) {
          assignedTokenGroup.addToken(token);
          Holder.add(grpsAssigned, assignedTokenGroup, token);
          assignedToken.add(token);
        }

        if (remove == true) {
          unassignedTokenGroup.removeToken(token);
          Holder.add(grpsUnassigned, unassignedTokenGroup, token);
        }

        // count rises once per token per group index. Every 50 steps the thread yields, so long
        // assignments do not hold the CPU.
        count++;
        if ((count % 50) == 0) { // give other thread a chance
          Thread.yield();
        }
        // The progress value is 100 times count divided by the number of requested token UUIDs, in
        // integer arithmetic. With 200 UUIDs, step 50 reports 25.
        if (progListener != null) progListener.updateProgress(100 * count / tokenUUIDs.size(),
            token.toTokenTO());

      }

      // Each edited group is collected once, after all tokens have been applied to it, so a group
      // is saved with all its changes at once.
      if (assign) saveables.add(assignedTokenGroup);
      if (remove) saveables.add(unassignedTokenGroup);
    }
    // All changed groups are saved in a single saveAll call with no params, before any token
    // status changes or events.
    if (saveables != null && !saveables.isEmpty())
      update.saveAll(firstSession, saveables.toArray(new ISaveable[0]), null);

    // Runs only when the tokens were assigned to at least one group and params holds objectStatus.
    // ObjectStatus.valueOf throws IllegalArgumentException for a name that is not a constant.
    if (assignedToken != null && !assignedToken.isEmpty() && params != null
        && params.get("objectStatus") != null) {
      // only do this if the objectStatus flag is set.
      ObjectStatus status = ((params == null) ? null : ObjectStatus
          .valueOf(params.get("objectStatus")));
      List<IToken> editableTokens = new ArrayList<IToken>();
      for (Token t : assignedToken) {
        // Each token is edited separately and given the requested status. The editable copies are
        // then saved together with the caller's params.
        IToken editableToken = t.edit();
        editableToken.setStatus(status);
        editableTokens.add(editableToken);
      }
      update.saveAll(firstSession, editableTokens.toArray(new ISaveable[0]), params);
    }

    // Events
    Object[] groupMaps = new Object[] { grpsAssigned, grpsUnassigned };
    EnumConstant.EventTypeTO[] evts = new EnumConstant.EventTypeTO[] {
        EnumConstant.EventType.Token.AssignGroup, EnumConstant.EventType.Token.UnassignGroup };
    for (int i = 0; i < groupMaps.length; i++) {
      @SuppressWarnings("unchecked")
      Map<String, Holder> hm = (Map<String, Holder>) groupMaps[i];
      for (Holder h : hm.values()) {
        // A Challenge is used as the IResponse that carries the event attributes: the last token's
        // UUID and serial number, and the number of tokens for this group.
        IResponse res = new Challenge();

        // Because Holder orders tokens by serial number, t1 and t2 are the lowest and highest
        // serial numbers in the group's batch.
        Token t1 = h.first();
        Token t2 = h.last();
        TokenEvent te = TokenEvent.ev_set(res, t1, params);
        String tokIDRange;
        res.setAttribute("tokenUUID2", t2.getUUID());
        res.setAttribute("tokenSerNum2", t2.getSerialNum());
        res.setAttribute("tokenCount", h.size());

        // When both tokens have ids, a range such as "T-001 - T-050" is passed to reportEvent.
        // Otherwise the range argument is null.
        if (t1.getId() != null && t2.getId() != null) {
          tokIDRange = t1.getId() + " - " + t2.getId();

          TokenEvent.reportEvent(te, sessions, EnumConstant.EventCategoryTO.Token, evts[i],
              EventResult.SUCCESSFUL, h.holder, res, null, null, null, tokIDRange, null, params);

          // for each holder pair of tokens report an event.

        } else {
          TokenEvent.reportEvent(te, sessions, EnumConstant.EventCategoryTO.Token, evts[i],
              EventResult.SUCCESSFUL, h.holder, res, null, null, null, null, null, params);
        }
      }
    }
    // The saved groups are returned, and assignTokenGroup reports how many there are.
    return saveables;
  }

  /**
   * Collects the tokens of one holder object, ordered by serial number.
   */
  static class Holder {
    /**
     * The group or other object whose tokens this holder collects; its UUID is the key in the maps
     * built by add.
     */
    private IBaseObject holder;

    private Holder(IBaseObject h) {
      this.holder = h;
    }

    /**
     * A TreeMap keeps the tokens sorted by serial number. A second token with the same serial
     * number replaces the first.
     */
    private TreeMap<String, Token> serNumMap = new TreeMap<String, Token>();

    void add(Token t) {
      serNumMap.put(t.getSerialNum(), t);
    }

    Token get(String snum) {
      return serNumMap.get(snum);
    }

    /**
     * Finds the holder under the object's UUID, creating and storing it on first use, and then
     * adds the token. Repeated calls for the same group collect into one holder.
     */
    static void add(Map<String, Holder> uuidMap, IBaseObject holder, Token t) {
      Holder h = uuidMap.get(holder.getUUID());
      if (h == null) {
        h = new Holder(holder);
        uuidMap.put(holder.getUUID(), h);
      }
      h.add(t);
    }

    /**
     * Holders are only created inside add, which adds a token at once, so the map is never empty
     * when first or last is called.
     */
    Token first() {
      Object key = serNumMap.firstKey();
      if (key == null) return null;
      return serNumMap.get(key);
    }

    Token last() {
      Object key = serNumMap.lastKey();
      if (key == null) return null;
      return serNumMap.get(key);
    }

    /**
     * The number of distinct serial numbers held, which is reported as the event's tokenCount.
     */
    int size() {
      return serNumMap.size();
    }
  }

  /**
   * 
   * @param session
   * @param param
   * @param tokens
   */
  public IWorkflowRequest saveTokens(ISession session, boolean param, Token... tokens) {
    // A null or empty array is rejected. Otherwise every token is saved in turn, and null is
    // returned.
    if (tokens == null || tokens.length == 0) {
      throw new IllegalArgumentException("Tokens cannot null or empty");
    } else {
      Token firstToken = tokens[0];
      // The handler is chosen from the first token only, so all tokens in one call go to that
      // token's store.
      ITokenStoreHandler handler = getTokenStoreHandler(firstToken);
      for (Token token : tokens) {
        handler.saveToken(session, token, param);
      }
      return null;
    }

  }

  public Result deleteToken(ISession session, String UUID, Map<String, String> params) {
    // The token is loaded complete so that prepareDelete can read its batch and groups.
    Token token = findTokenByUUID(session, UUID, true, params);
    return deleteToken(session, token, params);
  }

  public Result deleteTokenByTokenSerialNumber(ISession session, String tokenStoreId,
      String tokenVendorId, String tokenSerialNumber, Map<String, String> params) {
    // Looks up by serial number and hands the result to deleteToken.
    Token token = findTokenBySerialNumber(session, tokenStoreId, tokenVendorId, tokenSerialNumber,
        true, params);
    return deleteToken(session, token, params);
  }

  /**
   * The three arrays are read in parallel, indexed by the serial-number array. Any token that is
   * not found throws UpdateException.ObjectNotFound before any delete is queued.
   */
  public Result deleteTokensByTokenSerialNumber(ISession session, String[] tokenStoreIds,
      String[] tokenVendorIds, String[] tokenSerialNumbers, Map<String, String> params) {
    ArrayList<Token> tokens = new ArrayList<Token>();
    for (int i = 0; i < tokenSerialNumbers.length; i++) {
      Token token = findTokenBySerialNumber(session, tokenStoreIds[i], tokenVendorIds[i],
          tokenSerialNumbers[i], true, params);
      if (token == null) {
        throw new UpdateException.ObjectNotFound("token with store=" + tokenStoreIds[i]
            + " vendor=" + tokenVendorIds[i] + " serialNum=" + tokenSerialNumbers[i]);
      }
      tokens.add(token);
    }
    return deleteTokens(session, tokens, params);
  }

  /**
   * Builds a delete command that records the token's serial number, id, model, vendor, status,
   * batch id and group ids as named parameters. The params value "simulation"="true" sets the
   * command to simulation.
   */
  private CmdDeleteToken prepareDelete(Token token, Map<String, String> params) {
    CmdDeleteToken cmd = new CmdDeleteToken();
    cmd.setToken(token);
    cmd.setParameter("tokenSerial", token.getSerialNum());
    cmd.setParameter("tokenId", token.getId());
    cmd.setParameter("tokenModel", token.getModel());
    cmd.setParameter("tokenVendor", token.getVendor());
    // The token must have a non-null status here, because its toString is called directly.
    cmd.setParameter("tokenStatus", token.getStatus().toString());
    // The tokenBatch parameter is set only when the token has a batch.
    if (token.getBatch() != null) {
      cmd.setParameter("tokenBatch", token.getBatch().getId());
    }
    Collection<TokenGroup> groups = token.getTokenGroups();
    List<String> listGroups = new ArrayList<String>(groups.size());
    for (TokenGroup group : groups) {
      listGroups.add(group.getId());
    }
    // The group ids are joined into one string by TypeUtil.stringJoin, so the command holds a
    // single tokenGroup value.
    String strGroups = TypeUtil.stringJoin(listGroups);
    cmd.setParameter("tokenGroup", strGroups);
    cmd.setParameter("params", params);
    cmd.setSimulation((params != null) && "true".equals(params.get("simulation")));
    return cmd;
  }

  public Result deleteToken(ISession session, Token token, Map<String, String> params) {
    CmdDeleteToken cmd = prepareDelete(token, params);
    // Runs the single command as a Delete on Token and returns its Result.
    return genericRepository.saveAndGetResult(session, ActionTO.Delete, ObjectClass.Token, cmd);
  }

  public Result deleteTokens(ISession session, List<Token> tokens, Map<String, String> params) {
    // Prepares one command per token and submits the list in a single saveAndGetResult call.
    ArrayList<CmdDeleteToken> cmds = new ArrayList<CmdDeleteToken>();
    for (Token token : tokens) {
      CmdDeleteToken cmd = prepareDelete(token, params);
      cmds.add(cmd);
    }
    return genericRepository.saveAndGetResult(session, ActionTO.Delete, ObjectClass.Token, cmds);
  }
  
  /**
   * Returns UUIDs of tokens whose id starts with the vendor id and a hyphen, created before
   * creationTime. For example, vendor "V1" gives the pattern "V1-%". Token ids are stored as
   * vendor, hyphen and serial number, as the split in findByAssignmentFlagNTokenStates also
   * assumes.
   */
  public List<String> findTokensByVendorNCreationTime(ISession session,String store,String vendorId,Date creationTime,boolean makeComplete,Map<String,String> params){
    StringBuilder sb=new StringBuilder("select t.UUID from Token t"); 
    sb.append(" where t.id like ? and t.createdTime < ?");
    List<Object> queryParams=new ArrayList<Object>(2);
    queryParams.add(vendorId+"-%");
    queryParams.add(creationTime);
    return (List<String>)genericRepository.findByQuery(session,store,sb.toString(),queryParams,makeComplete,params);
    
  }

  /**
   * Returns the token batch whose UUID is equal to tokenBatchUUID.
   * @return the TokenBatch object (or null if not found).
   */
  public ITokenBatch findTokenBatchByUUID(ISession session, String UUID, boolean makeComplete,
      Map<String, String> params) {
    // A View lookup by UUID, cast to ITokenBatch.
    return (ITokenBatch) genericRepository.findObjectByUUID(session, ActionTO.View,
        ObjectClass.TokenBatch, UUID, makeComplete, params);
  }

  /**
   * Returns a complete instance of the token batch whose ID is equal to tokenBatchId.
   * @return the TokenBatch object (or null if not found).
   */
  public ITokenBatch findCompleteTokenBatchById(ISession session, String tokenBatchId,
      Map<String, String> params) {
    // Same as findTokenBatchById with makeComplete fixed at true.
    return (ITokenBatch) genericRepository.findObjectByIdClass(session, ActionTO.View,
        ObjectClass.TokenBatch, null, tokenBatchId, ObjectClass.TokenBatch, true, params);
  }

  /**
   * Returns the token batch whose ID is equal to tokenBatchId.
   * @return the TokenBatch object (or null if not found).
   */
  public ITokenBatch findTokenBatchById(ISession session, String id, boolean makeComplete,
      Map<String, String> params) {
    // Looks up the batch by id and class TokenBatch, with no store id.
    return (ITokenBatch) genericRepository.findObjectByIdClass(session, ActionTO.View,
        ObjectClass.TokenBatch, null, id, ObjectClass.TokenBatch, makeComplete, params);
  }

  /**
   * Returns a list of the token batches matching a search criterion.
   */
  @SuppressWarnings("unchecked")
  public List<ITokenBatch> findTokenBatchByCriteria(ISession session, Criterion criteria,
      boolean makeComplete, Map<String, String> params) {
    // Searches TokenBatch objects with the criterion under a View action and casts the results to
    // ITokenBatch.
    Collection<? extends IBaseObject> baseObjects = genericRepository.findObjectsByCriteria(
        session, ActionTO.View, ObjectClass.TokenBatch, null, criteria, ObjectClass.TokenBatch,
        makeComplete, true, params);
    return TypeUtil.castBaseObjects(baseObjects, ITokenBatch.class, false);
  }

  /**
   * Checks the batch licence and the session first. The new batch is created through the update
   * service with its id and name set, but it is not saved; addTokenBatch does that.
   */
  public ITokenBatch createTokenBatch(ISession session, String id, String name,
      Map<String, String> params) {

    LicenceModule.validateTokenBatchLicence();
    ensureParametersNotNull(session);
    ITokenBatch tokenBatch = (ITokenBatch) context.getUpdateService().create(session,
        ObjectClass.TokenBatch, params);
    tokenBatch.setId(id);
    tokenBatch.setName(name);
    return tokenBatch;
  }

  /**
   * Checks the licence, then requires every batch to have a policy before any batch is saved, so
   * one batch without a policy stops the whole call.
   */
  public IWorkflowRequest addTokenBatch(ISession session, ITokenBatch... tokenBatches) {
    LicenceModule.validateTokenBatchLicence();
    for (ITokenBatch b : tokenBatches) {
      checkNull(b.getPolicy(), "Token policy is null");
    }
    return (IWorkflowRequest) genericRepository.save(session, ActionTO.Create,
        ObjectClass.TokenBatch, Arrays.asList(tokenBatches));
  }

  public IWorkflowRequest saveTokenBatch(ISession session, ITokenBatch... tokenBatches) {
    // Saves the batches as an Edit, with no licence or policy check.
    return genericRepository.save(session, ActionTO.Edit, ObjectClass.TokenBatch,
        Arrays.asList(tokenBatches));
  }

  public IWorkflowRequest deleteTokenBatch(ISession session, ITokenBatch... tokenBatches) {
    // Deletes the batches under a Delete action.
    return genericRepository.delete(session, ActionTO.Delete,
        ObjectClass.TokenBatch, Arrays.asList(tokenBatches));
  }

  /**
   * Wraps the optional criterion in a conjunction, so a null criterion searches all token groups.
   * Matches are converted to TokenGroupTO objects in result order.
   */
  public List<TokenGroupTO> findTokenGroups(ISession session, Criterion criterion,
      boolean makeComplete, Map<String, String> params) throws AuthenticationException {
    GenericRepository genericRepository = new GenericRepository();
    Conjunction crit = Restrictions.conjunction();
    if (criterion != null) crit.add(criterion);
    Collection<? extends IBaseObject> baseObjects = genericRepository.findObjectsByCriteria(
        session, null, crit, ObjectClass.TokenGroup, makeComplete, true, params);
    List<TokenGroup> gg = TypeUtil.castBaseObjects(baseObjects, TokenGroup.class, true);
    List<TokenGroupTO> tos = new ArrayList<TokenGroupTO>();
    for (int i = 0; i < gg.size(); i++) {
      tos.add(gg.get(i).toTokenGroupTO());
    }
    return tos;
  }

  public TokenGroup findTokenGroupByUUID(ISession session, String UUID, boolean makeComplete,
      Map<String, String> params) {
    // A View lookup by UUID, cast to TokenGroup.
    return (TokenGroup) genericRepository.findObjectByUUID(session, ActionTO.View,
        ObjectClass.TokenGroup, UUID, makeComplete, params);
  }

  public TokenGroup findTokenGroupById(ISession session, String id, boolean makeComplete,
      Map<String, String> params) {
    // Looks up the group by id and class TokenGroup, with no store id.
    return (TokenGroup) genericRepository.findObjectByIdClass(session, ActionTO.View,
        ObjectClass.TokenGroup, null, id, ObjectClass.TokenGroup, makeComplete, params);
  }

  @SuppressWarnings("unchecked")
  public List<TokenGroup> findTokenGroupByCriteria(ISession session, Criterion criteria,
      boolean makeComplete, Map<String, String> params) {
    // Searches TokenGroup objects with the criterion under a View action.
    Collection<? extends IBaseObject> baseObjects = genericRepository.findObjectsByCriteria(
        session, ActionTO.View, ObjectClass.TokenGroup, null, criteria, ObjectClass.TokenGroup,
        makeComplete, true, params);
    return TypeUtil.castBaseObjects(baseObjects, TokenGroup.class, false);
  }

  /**
   * Returns the UUIDs of the token groups the specified token is a member of.
   * @param session
   * @param tokenUUID
   * @param params Additional parameters, for specifying retrieval policy
   * @return list of token group UUIDs
   */
  public List<String> findTokenGroupUUIDByTokenUUID(ISession session, String tokenUUID,
      Map<String, String> params) {

    // Joins TokenGroup to the relation table on object2UUID, so only MemberOf relations that point
    // to an existing group count.
    StringBuffer sb = new StringBuffer();
    sb.append("select g.UUID from TokenGroup g, TwoWayRelation r");
    sb.append(" where g.UUID = r.object2UUID");
    sb.append(" and r.object1UUID = ?");
    sb.append(" and r.name = ?");

    List<String> queryParams = new ArrayList<String>();
    queryParams.add(tokenUUID);
    queryParams.add(RelationNameTO.MemberOf.name());

    @SuppressWarnings("unchecked")
    List<String> uuids = (List<String>) genericRepository.findByQuery(session, ActionTO.View,
        ObjectClass.TokenGroup, null, sb.toString(), queryParams, false, params);
    return uuids;
  }

  public Set<Identity> findTokenGroupIdentityByVendorId(ISession session, String nullableStoreId,
      String vendorId, Map<String, String> params) {
    // discriminator1 holds the vendor id. Each row is a UUID and id pair and becomes an Identity
    // with its remaining four fields null.
    String queryString = "select tg.UUID, tg.id from TokenGroup tg where tg.discriminator1 = ?";
    Collection<?> result = genericRepository.findByQuery(session, nullableStoreId, queryString,
        Arrays.asList(vendorId), false, params);
    Set<Identity> setIdentity = new HashSet<Identity>();
    for (Iterator<?> iter = result.iterator(); iter.hasNext();) {
      Object objResult = iter.next();
      Object[] object = (Object[]) objResult;
      setIdentity
          .add(new Identity(object[0].toString(), object[1].toString(), null, null, null, null));
    }
    return setIdentity;
  }

  /**
   * Creates a token group but does not add or save it to the token store.
   * @param session
   * @param id
   * @param name
   * @param params a list of optional parameters
   * @return token group
   */
  public TokenGroup createTokenGroup(ISession session, String id, String name,
      Map<String, String> params) {
    // Checks the group licence and the session, then creates the group through the update service
    // with its id and name set, without saving it.
    LicenceModule.validateTokenGroupLicence();
    ensureParametersNotNull(session);
    TokenGroup t = (TokenGroup) context.getUpdateService().create(session, ObjectClass.TokenGroup,
        params);
    t.setId(id);
    t.setName(name);
    return t;
  }

  /**
   * Add the token groups to the token store.
   * @param session
   * @param groups
   * @return workflow
   */
  public IWorkflowRequest addTokenGroup(ISession session, TokenGroup... groups) {
    // The licence is checked again at save time, because createTokenGroup and addTokenGroup can be
    // called separately.
    LicenceModule.validateTokenGroupLicence();
    return (IWorkflowRequest) genericRepository.save(session, ActionTO.Create,
        ObjectClass.TokenGroup, Arrays.asList(groups));
  }

  /**
   * Add or update the specified token groups.
   * 
   */
  public IWorkflowRequest saveTokenGroup(ISession session, TokenGroup... groups) {
    // Saves the groups as an Edit, with no licence check.
    return genericRepository.save(session, ActionTO.Edit, ObjectClass.TokenGroup,
        Arrays.asList(groups));
  }

  /**
   * Delete the specified token group from the token store.
   * @return workflow
   */
  public IWorkflowRequest deleteTokenGroup(ISession session, String tokenGroupUUID) {
    // Looks up the group without its complete data and deletes it through the varargs overload.
    TokenGroup tokenGroup = findTokenGroupByUUID(session, tokenGroupUUID, false, null);
    return deleteTokenGroup(session, tokenGroup);
  }

  /**
   * Delete the specified token groups from the token store.
   * @return workflow
   */
  public IWorkflowRequest deleteTokenGroup(ISession session, TokenGroup... groups) {
    // Deletes the groups under a Delete action.
    return genericRepository.delete(session, ActionTO.Delete,
        ObjectClass.TokenGroup, Arrays.asList(groups));
  }

  /**
   * Method to set the property of the token identified by vendor and serial number.
   */
  public Result setTokenPropertiesBySerialNumber(ISession session, String tokenStoreId,
      String vendor, String serialNumber, Map<String, String> properties, Map<String, String> params)
      throws UpdateException, AuthenticationException {

    // The token is loaded only to get its UUID, and then the UUID-based command is used.
    Token token = findTokenBySerialNumber(session, tokenStoreId, vendor, serialNumber, true, params);
    return setTokenProperties(session, token.getUUID(), properties, params);
  }

  /**
   * Set the properties of a token. These properties will be vendor specific.
   * @param session
   * @param tokenUUID the UUID of the token to set properties on.
   * @param properties
   * @param params
   * @throws UpdateException
   * @throws AuthenticationException
   */
  public Result setTokenProperties(ISession session, String tokenUUID,
      Map<String, String> properties, Map<String, String> params) throws UpdateException,
      AuthenticationException {

    // The command carries the token UUID, the vendor properties and the params, and it runs as an
    // Edit on Token through the generic repository.
    CmdSetTokenProperties cmd = new CmdSetTokenProperties();
    cmd.setTokenUUID(tokenUUID);
    cmd.setParameter("properties", properties);
    cmd.setParameter("params", params);
    return genericRepository.saveAndGetResult(session, ActionTO.Edit, ObjectClass.Token,
        cmd);
  }

  public List<Token> findUnassignedTokens(ISession session, String storeId, String vendor,
      String[] batchUUIDs, String[] tokenGroupUUIDs, boolean makeComplete,
      Map<String, String> params) throws AuthenticationException {
    // The caller's params are copied first, so adding the group key does not change the caller's
    // map.
    ITokenStoreHandler handler = getTokenStoreHandler(storeId);
    HashMap<String, String> params2 = new HashMap<String, String>();
    if (params != null) {
      params2.putAll(params);
    }
    // Only the first group UUID is passed, under the GROUP_UUID_EQUALS key name, so the handler
    // filters on one group at most.
    if (tokenGroupUUIDs != null && tokenGroupUUIDs.length > 0) {
      params2.put(TokenSearchKeys.GROUP_UUID_EQUALS.name(), tokenGroupUUIDs[0]);
    }
    List<Token> toks = handler.findUnassignedTokens(session, vendor, makeComplete,
        params2);
    List<Token> toks2 = new ArrayList<Token>();
    // From the handler's unassigned tokens, only those that report isAssignable are kept.
    for (Token t : toks) {
      if (t.isAssignable()) {
        toks2.add(t);
      }
    }
    return toks2;
  }

  public WorkflowRequestTO assignTokenGroup(ISession session, List<String> tokensToAssign,
      List<String> groupsToAssign, List<String> groupsToUnassign, Map<String, String> params)
      throws AuthenticationException {
    // Wraps the one session in a list and runs the group assignment with no progress listener.
    List<ISession> sessions = new ArrayList<ISession>();
    sessions.add(session);
    List<ISaveable> saves = saveTokenGroupAssignment(sessions, tokensToAssign, groupsToAssign,
        groupsToUnassign, params, null);
    WorkflowRequestTO w = new WorkflowRequestTO();
    // number1 holds the number of saved groups. For example, assigning to [A] and unassigning from
    // [B], with both groups editable, gives 2.
    w.setNumber1(new Long(saves.size()));
    return w;
  }

  /**
   * Writes one CSV line per token with the serial number and the model, in list order, using the
   * platform default charset. An IOException is printed and the loop stops.
   */
  public void export(List<Token> tokenList, OutputStream stream, Map<String, String> params) {

    CSVStringWriter csvWriter = new CSVStringWriter();
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new OutputStreamWriter(stream));
      for (final Token token : tokenList) {
        String[] tokenDetailsInCsv = new String[2];
        tokenDetailsInCsv[0] = token.getSerialNum();
        tokenDetailsInCsv[1] = token.getModel();
        String csvDataLine = csvWriter.write(tokenDetailsInCsv);
        writer.write(csvDataLine);
        writer.newLine();
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        // Closing the BufferedWriter also closes the caller's stream, so the stream cannot be used
        // after export.
        writer.flush();
        writer.close();
      } catch (Exception e) {
        // failures while closing are ignored
      }
    }
  }

  /**
   * Finds the user by store, optional segment and id, then returns that user's assigned tokens,
   * filtered by model and vendor when those are non-empty.
   */
  public Token[] getAssignedTokensBySegmentAndUserAndTokenModel(ISession session,
      String tokenVendor, String tokenModel, String userStoreId, String userId, Map params)
      throws AuthenticationException {
    Preconditions.ensureParametersNotNull(userId);
    String segmentId = null;
    // The segment id comes from the raw params key userSegmentId. With no params, segmentId stays
    // null and findUser searches the whole user store.
    if (params != null) {
      segmentId = (params.get("userSegmentId") != null) ? (String) params.get("userSegmentId")
          : null;
    }
    UserTO user = findUser(session, userStoreId, segmentId, userId);
    String userUUID = (user != null) ? user.getUUID() : null;
    List<String> holderUUIDs = new ArrayList<String>();
    // findUser either returns a user or throws, so this check guards only against a user with a
    // null UUID.
    Preconditions.ensureParametersNotNull(userUUID);
    holderUUIDs.add(userUUID);
    List<TokenAssignment> assignments = findTokenAssignmentsByHolderOrTokenUUIDs(J2seServerContext
        .getInstance().getServerSession(), "", holderUUIDs, null, params);

    // Collected in a HashSet, so the order of the returned array is not defined.
    Set<Token> tokens = new HashSet<Token>();

    if (assignments == null || assignments.size() == 0) {
      logger.trace("isTokenAssigned = false");
    } else {
      logger.trace("isTokenAssigned = true");
      for (TokenAssignment assignment : assignments) {
        // Assignments whose token or model is missing are logged and skipped instead of failing
        // the call.
        if (assignment.getToken() == null) {
          logger.warn("token UUID=" + assignment.getTokenUUID() + " is not found");
          // Token not found. Skip it.
          continue;
        }
        if (assignment.getToken().getModel() == null) {
          logger.warn("token " + assignment.getToken().getId() + " has no model");
          // Token has no model. Skip it.
          continue;
        }

        // A null or empty model or vendor turns that filter off, so with both empty every assigned
        // token with a model is returned.
        if ((tokenModel != null && tokenModel.length() > 0)
            && !assignment.getToken().getModel().equals(tokenModel)) {
          // token has different model. Skip it.
          continue;
        }
        if ((tokenVendor != null && tokenVendor.length() > 0)
            && !tokenVendor.equals(assignment.getToken().getVendor())) {
          // token has different vendor. Skip it.
          continue;
        }

        // Add corresponding token to the array.
        tokens.add(assignment.getToken());
      }
    }
    return tokens.size() > 0 ? tokens.toArray(new Token[0]) : new Token[0];
  }

  /**
   * Returns the counts of assigned and unassigned tokens by status for each token group, based on
   * the token batch and segment.
   * @param session
   * @param tokenStoreId
   * @param vendor
   * @param tokenBatchId
   * @param segmentStoreId
   * @param segmentPath
   * @param params
   * @return list of token status counts, one per token group
   */
  public List<TokenGroupTokenStatusCountTO> findTokenCountsByCriteria(ISession session,
      String tokenStoreId,
      String vendor,
      String tokenBatchId, String segmentStoreId, String segmentPath, Map params) {
    // Needs either a batch id or both a segment store id and a segment path. For example, an empty
    // batch id with store "S" and no path is rejected.
    if ((tokenBatchId == null || tokenBatchId.length() == 0)
        && ((segmentStoreId == null || segmentStoreId.length() == 0) || (segmentPath == null || segmentPath
            .length() == 0))) {
      throw new DataValidationException("Token batch Id and Segment cannot be empty or null");
    }

    Map params1 = new HashMap();

    String tokenBatchUUID = null;
    if (tokenBatchId != null && tokenBatchId.length() > 0) {
      // A batch id that is not found leaves tokenBatchUUID null. An error is thrown only when
      // neither the batch nor the segment resolves.
      ITokenBatch tokenBatch = findTokenBatchById(session, tokenBatchId, false, params1);
      if (tokenBatch != null) {
        tokenBatchUUID = tokenBatch.getUUID();
      }
    }

    String segmentUUID = null;
    // If either segment value is given, both must be non-null, and the path must resolve to a
    // segment.
    if (((segmentStoreId != null && segmentStoreId.length() > 0) || (segmentPath != null && segmentPath
        .length() > 0))) {
      // Resolve Segment Id Path
      ensureParametersNotNull(segmentStoreId, segmentPath);
      ISegment segment = SegmentIdPath.resolveSegmentIdPath(segmentStoreId, segmentPath);
      if (segment == null) {
        throw new QueryException.ObjectNotFound("Segment path given not found");
      }
      segmentUUID = segment.getUUID();

    }

    if (tokenBatchUUID == null && segmentUUID == null) {
      throw new QueryException.ObjectNotFound("Token batch and segment path given not found");
    }
    // When both are given, the batch must have tokens in a group that sits directly under the
    // segment. Otherwise ObjectNotFound is thrown.
    if (tokenBatchUUID != null && segmentUUID != null) {
      List<String> validTokenBatchUUIDs = getTokenBatchUUIDsBySegmentUUID(session, segmentUUID);

      if (!validTokenBatchUUIDs.contains(tokenBatchUUID)) {
        throw new QueryException.ObjectNotFound("No tokens found with the given token batch ["
            + tokenBatchId + "] and segment path [" + segmentPath + "].");
      }
    }

    List<String> tokenGroupUUIDsUnderSegment = null;
    if (segmentUUID != null) {
      tokenGroupUUIDsUnderSegment = getTokenGroupUUIDsBySegment(session, segmentUUID);
    }
    List<String> tokenGroupUUIDs = getTokenGroupUUIDsByBatchAndSegment(session, tokenBatchUUID,
        segmentUUID);

    // If the segment has groups but none of them hold the batch's tokens, each group under the
    // segment is returned with empty assigned and unassigned counts.
    if (tokenGroupUUIDsUnderSegment != null && tokenGroupUUIDsUnderSegment.size() > 0
        && tokenGroupUUIDs != null && tokenGroupUUIDs.size() == 0) {
      List<TokenGroupTokenStatusCountTO> tokenCountByAssignmentStsAndTokenSts = new ArrayList<TokenGroupTokenStatusCountTO>();
      for (String grpUUID : tokenGroupUUIDsUnderSegment) {
        TokenGroup tg = findTokenGroupByUUID(J2seServerContext.getInstance().getServerSession(),
            grpUUID, false, params);
        TokenGroupTokenStatusCountTO t = new TokenGroupTokenStatusCountTO();
        t.setTokenGroupId(tg.getId());
        t.setTokenGroupName(tg.getName());
        t.setAssignedTokenStatusCount(new HashMap<String, Integer>());
        t.setUnassignedTokenStatusCount(new HashMap<String, Integer>());
        tokenCountByAssignmentStsAndTokenSts.add(t);
      }
      return tokenCountByAssignmentStsAndTokenSts;
    }
    // Otherwise the counts are built for the matching groups, filtered by batch and vendor.
    return getTokenCountByAssignmentStatusAndTokenStatus(tokenGroupUUIDs, tokenBatchUUID, vendor);

  }

  /**
   * Returns the counts of assigned and unassigned tokens by status for the given token group.
   * @param session
   * @param tokenStoreId
   * @param vendor
   * @param tokenGroupId
   * @param params
   * @return list of token status counts for the token group
   */
  public List<TokenGroupTokenStatusCountTO> findTokenCountsByTokenGroupId(ISession session,
      String tokenStoreId,
      String vendor,
      String tokenGroupId,
      Map params) {
    // The id is required. A group that is not found throws ObjectNotFound instead of returning an
    // empty list.
    if (tokenGroupId == null || tokenGroupId.length() == 0) {
      throw new DataValidationException("Token Group Id cannot be empty or null");
    }

    Map params1 = new HashMap();

    String tokenGroupUUID = null;
    TokenGroup tokenGroup = null;
    if (tokenGroupId != null && tokenGroupId.length() > 0) {
      tokenGroup = findTokenGroupById(session, tokenGroupId, false, params1);
      if (tokenGroup != null) {
        tokenGroupUUID = tokenGroup.getUUID();
      }
    }

    List<TokenGroupTokenStatusCountTO> returnResults = new ArrayList<TokenGroupTokenStatusCountTO>();

    if (tokenGroup == null) {
      throw new QueryException.ObjectNotFound("Token group Id [" + tokenGroupId + "] not found");
    }


    // Counts for this one group with no batch filter; only the vendor narrows the tokens.
    returnResults = getTokenCountByAssignmentStatusAndTokenStatus(TypeUtil.listSingleValue(tokenGroupUUID), null, vendor);
    return returnResults;
  }

  /**
   * retrieve list of token batch uuid given the segment uuid
   * @param session
   * @param segmentUUID
   * @return tokenBatchUUIDs
   */
  private List<String> getTokenBatchUUIDsBySegmentUUID(ISession session, String segmentUUID) {
    // Returns the batch UUIDs of tokens that are MemberOf some token group whose parent is the
    // segment.
    StringBuffer queryStr = new StringBuffer();
    List<String> queryParams = new ArrayList<String>();
    queryStr
        .append("select distinct tb.baseObjectValueForPersistence from TwoWayRelation tg, Attribute tb ");
    queryStr.append("where tg.name = ? and tg.object1Class = ? and tg.object2Class = ? and tg.object1UUID = tb.UUID and tb.name = ? ");

    // Prepare query parameters for token group assignment
    queryParams.add(EnumConstant.RelationNameTO.MemberOf.name());
    queryParams.add(EnumConstant.ObjectClass.Token.name());
    queryParams.add(EnumConstant.ObjectClass.TokenGroup.name());
    queryParams.add("_Batch");

    // Check for specific token group assignment
    queryStr
        .append("and tg.object2UUID in (select UUID from TokenGroup where parentObjectClass = ? and ");
    queryParams.add(EnumConstant.ObjectClass.Segment.name());
    queryStr.append("parentUUID = ? )");
    queryParams.add(segmentUUID);

    Map params = new HashMap();

    Collection results = (Collection) genericRepository.findByQuery(session,
        AdminOperationTO.ActionTO.View, ObjectClass.Report, null, queryStr.toString(), queryParams,
        false, null);
    List<String> list = new ArrayList<String>();
    Map<String, Integer> statusCountMap = new HashMap<String, Integer>();
    if (results != null) {

      List<String> resultsList = new ArrayList<String>(results);
      // Each stored value has the form class name, colon, UUID. The part after the first colon is
      // kept, so "TokenBatch:abc" becomes "abc".
      for (String tokenBatchUUID : resultsList) {
        String uuid = "";
        int j = tokenBatchUUID.indexOf(':');
        if (j > -1) {
          uuid = tokenBatchUUID.substring(j + 1, tokenBatchUUID.length());
        }
        list.add(uuid);
      }
    }
    return list;
  }

  /**
   * Three cases, chosen by segmentId: null searches the user store by id, zero-length uses a
   * parent-UUID filter, and any other value lists users with that id inside the named segment.
   * Each case throws when no user is found.
   */
  private UserTO findUser(ISession session, String storeId, String segmentId, String id) {
    Map params = new HashMap();
    if (segmentId == null) {
      IUser u = getUserRepository(storeId).findUserById(session, id, params);
      if (u == null) {
        throw new QueryException.ObjectNotFound("User not found for userId=" + id);
      }
      return u.toUserTO();

    } else if (segmentId.length() == 0) { // root only
      HashMap<String, String> p = new HashMap<String, String>();
      // An empty persistence.parentUUID is passed as a query hint, which the existing comment
      // above calls root only.
      p.put("persistence.parentUUID", "");
      IUser u = (IUser) genericRepository.findObjectByIdClass(session, storeId, id,
          ObjectClass.User, false, p);
      if (u == null) {
        throw new QueryException.ObjectNotFound("User not found for userId=" + id);
      } else {
        return u.toUserTO();
      }
    } else {
      SegmentRepository segmentRepository = SegmentRepository.newInstance(J2seServerContext
          .getInstance());
      // The segment is looked up in the user store given by storeId, and a missing segment throws
      // SpecifiedParentObjectNotFound.
      ISegment seg = segmentRepository.findSegmentById(session, storeId, segmentId, false, null);
      if (seg == null) {
        throw new QueryException.SpecifiedParentObjectNotFound("Segment not found for segmentId="
            + segmentId);
      }
      Criterion crit = Restrictions.eq("id", id);
      List<IBaseObject> objects = segmentRepository.listObjectsInSegment(session, seg,
          ObjectClass.User, crit, false, null);
      // Exactly one match is required. Two users with the same id in the segment throw
      // TooManyObjectsFound.
      if (objects.size() > 1) {
        throw new QueryException.TooManyObjectsFound("Too many users or userId is not unique within segment");
      } else if (objects.size() == 0) {
        throw new QueryException.ObjectNotFound("User not found for userId=" + id);
      } else {
        User u = (User) objects.get(0);
        return u.toUserTO();
      }
    }
  }

  /**
   * retrieve list of token group uuids holding tokens of the given token batch and/or segment.
   * @param session
   * @param tokenBatchUUID
   * @param segmentUUID
   * @return tokenGroupUUIds
   */
  private List<String> getTokenGroupUUIDsByBatchAndSegment(ISession session, String tokenBatchUUID,
      String segmentUUID) {
    // Returns the distinct group UUIDs of MemberOf relations from tokens that have a batch
    // attribute. The results can be narrowed to groups under a segment, to one batch, or to both.
    List<String> queryParams = new ArrayList<String>();
    StringBuffer queryString = new StringBuffer(
        "select distinct tg.object2UUID from TwoWayRelation tg, Attribute tb ");

    queryString
        .append("where tg.object1UUID = tb.UUID and tb.name = ? and tg.name = ? and tg.object1Class = ? and tg.object2Class = ? ");
    queryParams.add("_Batch");
    queryParams.add(EnumConstant.RelationNameTO.MemberOf.name());
    queryParams.add(EnumConstant.ObjectClass.Token.toString());
    queryParams.add(EnumConstant.ObjectClass.TokenGroup.toString());

    if (segmentUUID != null) {
      queryString
          .append("and tg.object2UUID in (select UUID from TokenGroup where parentObjectClass = ? and parentUUID = ? )");
      queryParams.add(EnumConstant.ObjectClass.Segment.name());
      queryParams.add(segmentUUID);
    }

    if (tokenBatchUUID != null) {
      queryString.append("and tb.baseObjectValueForPersistence = ? ");
      // Only the local parameter changes. The value is stored as the class name, a colon and the
      // UUID to match the persisted attribute.
      tokenBatchUUID = EnumConstant.ObjectClass.TokenBatch.toString() + ":" + tokenBatchUUID;
      queryParams.add(tokenBatchUUID);
    }

    Collection results = (Collection) genericRepository.findByQuery(session,
        AdminOperationTO.ActionTO.View, ObjectClass.Report, null, queryString.toString(),
        queryParams, false, null);

    return results != null ? new ArrayList<String>(results) : new ArrayList<String>();
  }

  /**
   * Returns a list of token group uuids under a segment.
   * @param session
   * @param segmentUUID
   * @return tokenGroupUUIds
   */
  private List<String> getTokenGroupUUIDsBySegment(ISession session, String segmentUUID) {
    // Returns the UUIDs of token groups whose parent is the given segment.
    List<String> queryParams = new ArrayList<String>();
    StringBuffer queryString = new StringBuffer(
        "select UUID from TokenGroup where parentObjectClass = ? and parentUUID = ? ");
    queryParams.add(EnumConstant.ObjectClass.Segment.name());
    queryParams.add(segmentUUID);

    Collection results = (Collection) genericRepository.findByQuery(session,
        AdminOperationTO.ActionTO.View, ObjectClass.Report, null, queryString.toString(),
        queryParams, false, null);

    return results != null ? new ArrayList<String>(results) : new ArrayList<String>();
  }

  /**
   * Builds, for each token group, the counts of assigned and unassigned tokens by status.
   * @param tokenGroupUUIds
   * @param tokenBatchUUID
   * @param vendor
   * @return list of token status counts, one per token group
   */
  private List<TokenGroupTokenStatusCountTO> getTokenCountByAssignmentStatusAndTokenStatus(
      List<String> tokenGroupUUIds, String tokenBatchUUID, String vendor) {
    // For each group, unassigned count per status is the total count minus the assigned count. For
    // example, totals {Active:10, Disabled:2} with assigned {Active:7} give unassigned {Active:3,
    // Disabled:2}.
    List<TokenGroupTokenStatusCountTO> tokenCountByAssignmentStsAndTokenSts = new ArrayList<TokenGroupTokenStatusCountTO>();

    Map<String, Map<String, Integer>> allGroupsTokenStatusCountMap = getTokensOfAllStatusByGroupBatch(
        tokenGroupUUIds, tokenBatchUUID, vendor);
    Map<String, Map<String, Integer>> allGroupsAssignedTokenStatusCountMap = getAssignedTokensOfAllStatusByGroup(
        tokenGroupUUIds, tokenBatchUUID, vendor);

    Map<String, String> params = new HashMap<String, String>();

    // Iterates over the groups in the totals map, so a group with no member tokens produces no
    // entry.
    for (String grpUUID : allGroupsTokenStatusCountMap.keySet()) {
      Map<String, Integer> allTokenStsCountMapByGroup = allGroupsTokenStatusCountMap.get(grpUUID);
      Map<String, Integer> assignedTokenStsCountMapByGroup = allGroupsAssignedTokenStatusCountMap
          .get(grpUUID);

      Map<String, Integer> unassignedTokenStsCountMapByGroup = new HashMap<String, Integer>();

      if (allTokenStsCountMapByGroup != null) {
        for (String sts : allTokenStsCountMapByGroup.keySet()) {
          Integer totalToken = allTokenStsCountMapByGroup.get(sts);
          Integer assignedToken = new Integer(0);

          if (assignedTokenStsCountMapByGroup != null) {
            assignedToken = ((assignedTokenStsCountMapByGroup.get(sts) != null) ? new Integer(
                assignedTokenStsCountMapByGroup.get(sts).intValue()) : new Integer(0));
          }

          int unassignedToken = totalToken.intValue() - assignedToken.intValue();
          unassignedTokenStsCountMapByGroup.put(sts, new Integer(unassignedToken));
        }
      }

      // The group's id and name are read under the server session, not the caller's session.
      TokenGroup tg = findTokenGroupByUUID(J2seServerContext.getInstance().getServerSession(),
          grpUUID, false, params);
      TokenGroupTokenStatusCountTO t = new TokenGroupTokenStatusCountTO();
      t.setTokenGroupId(tg.getId());
      t.setTokenGroupName(tg.getName());
      t.setAssignedTokenStatusCount((assignedTokenStsCountMapByGroup != null) ? assignedTokenStsCountMapByGroup
          : new HashMap<String, Integer>());
      t.setUnassignedTokenStatusCount(unassignedTokenStsCountMapByGroup);
      tokenCountByAssignmentStsAndTokenSts.add(t);
    }

    return tokenCountByAssignmentStsAndTokenSts;
  }

  /**
   * Counts member tokens that also hold a TokenAssignment relation, per group and status, with the
   * same optional group, vendor and batch filters as the totals query.
   */
  private Map<String, Map<String, Integer>> getAssignedTokensOfAllStatusByGroup(
      List<String> groupUUIds, String tokenBatchUUID, String vendor) {

    List<String> reportParams = new ArrayList<String>();

    StringBuffer queryString = new StringBuffer("select tg.object2UUID, t.status, count(*) ");
    queryString.append("from TwoWayRelation tg, Token t ");
    queryString.append("where tg.object1UUID = t.UUID ");
    queryString.append("and tg.name = ? ");
    reportParams.add(RelationNameTO.MemberOf.name());

    // An empty group list adds no group clause, so every group is counted.
    if (groupUUIds.size() > 0) {
      queryString.append("and tg.object2UUID in (?  ");
      reportParams.add(groupUUIds.get(0));
      for (int i = 1; i < groupUUIds.size(); i++) {
        queryString.append(",?");
        reportParams.add(groupUUIds.get(i));
      }
      queryString.append(") ");
    }
    queryString.append("and t.UUID in (select object1UUID from TwoWayRelation where name = ?) ");
    reportParams.add(RelationNameTO.TokenAssignment.name());

    queryString.append("and tg.object1Class = ? and tg.object2Class = ? ");
    reportParams.add(EnumConstant.ObjectClass.Token.toString());
    reportParams.add(EnumConstant.ObjectClass.TokenGroup.toString());

    // The vendor filter matches any token id that starts with the vendor text.
    if (vendor != null && vendor.length() > 0) {
      queryString.append("and t.id like ? ");
      reportParams.add(vendor + "%");
    }

    if (tokenBatchUUID != null) {
      queryString
          .append("and t.UUID in (select UUID from Attribute where name =? and baseObjectValueForPersistence = ? ) ");
      reportParams.add("_Batch");
      reportParams.add(EnumConstant.ObjectClass.TokenBatch.toString() + ":" + tokenBatchUUID);
    }

    // The grouping also includes t.id, so there is one row per token. For example, three assigned
    // Active tokens in G give three rows of count 1, which populateResultToStatusCountMap sums to
    // 3.
    queryString.append("group by tg.object2UUID, t.id, t.status ");
    queryString.append("order by tg.object2UUID, t.id, t.status");

    Collection results = (Collection<?>) genericRepository.findByQuery(J2seServerContext
        .getInstance().getServerSession(), AdminOperationTO.ActionTO.View,
        EnumConstant.ObjectClass.Report, null, queryString.toString(), reportParams, false, null);

    Map<String, Map<String, Integer>> assignedTokenStatusCountMap = new HashMap<String, Map<String, Integer>>();
    if (results != null && results.size() > 0) {
      assignedTokenStatusCountMap = populateResultToStatusCountMap(results);
    }
    return assignedTokenStatusCountMap;
  }

  private Map<String, Map<String, Integer>> getTokensOfAllStatusByGroupBatch(
      List<String> groupUUIds, String tokenBatchUUID, String vendor) {
    // Counts all member tokens per group and status, with the optional group, vendor and batch
    // filters. It supplies the totals that assigned counts are subtracted from.
    List<String> reportParams = new ArrayList<String>();

    StringBuffer queryString = new StringBuffer("select tg.object2UUID, ");
    queryString.append("t.status, count(*) from TwoWayRelation tg, Token t ");
    queryString.append("where tg.object1UUID =t.UUID and tg.name=? ");
    reportParams.add(EnumConstant.RelationNameTO.MemberOf.name());

    if (groupUUIds.size() > 0) {
      queryString.append(" and tg.object2UUID in (?  ");
      reportParams.add(groupUUIds.get(0));
      for (int i = 1; i < groupUUIds.size(); i++) {
        queryString.append(",?");
        reportParams.add(groupUUIds.get(i));
      }
      queryString.append(") ");
    }

    queryString.append("and tg.object1Class = ? and tg.object2Class = ? ");
    reportParams.add(EnumConstant.ObjectClass.Token.toString());
    reportParams.add(EnumConstant.ObjectClass.TokenGroup.toString());

    if (vendor != null && vendor.length() > 0) {
      queryString.append("and t.id like ? ");
      reportParams.add(vendor + "%");
    }

    if (tokenBatchUUID != null) {
      queryString
          .append("and t.UUID in (select UUID from Attribute where name =? and baseObjectValueForPersistence = ? ) ");
      reportParams.add("_Batch");
      tokenBatchUUID = EnumConstant.ObjectClass.TokenBatch.toString() + ":" + tokenBatchUUID;
      reportParams.add(tokenBatchUUID);
    }

    // Groups by group and status only, so each group and status pair gives one row.
    queryString.append(" group by tg.object2UUID, t.status");
    queryString.append(" order by tg.object2UUID, t.status");

    Collection results = (Collection) genericRepository.findByQuery(J2seServerContext.getInstance()
        .getServerSession(),
        AdminOperationTO.ActionTO.View, ObjectClass.Report, null, queryString.toString(),
        reportParams, false, null);

    Map<String, Map<String, Integer>> groupUUIDTokenStatusCountMap = new HashMap<String, Map<String, Integer>>();
    if (results != null && results.size() > 0) {
      groupUUIDTokenStatusCountMap = populateResultToStatusCountMap(results);
    }
    return groupUUIDTokenStatusCountMap;
  }

  /**
   * Each row is a group UUID, an ObjectStatus and a Number count. Counts are summed per status
   * name within each group, and a null count adds 0.
   */
  private Map<String, Map<String, Integer>> populateResultToStatusCountMap(Collection<Object[]> results) {
    Map<String, Map<String, Integer>> groupTokenStatusCountMap = new HashMap<String, Map<String, Integer>>();
    if (results != null && results.size() > 0 && results != null) {
      for (Iterator<Object[]> iter = results.iterator(); iter.hasNext();) {
        Object[] statusCountObj = iter.next();

        if (statusCountObj != null) {
          String grpUUID = (String) statusCountObj[0];
          Map<String, Integer> tokenStatusCountMap = null;
          // The status column is cast to the ObjectStatus enum, so the query has to return the
          // mapped enum type.
          EnumConstant.ObjectStatus status = (EnumConstant.ObjectStatus) statusCountObj[1];
          Integer count = ((Number) statusCountObj[2] == null) ? new Integer(0) : new Integer(((Number) statusCountObj[2]).intValue());
          int totalCount = 0;

          // A later row for the same group and status adds to the earlier total, which is what
          // lets the per-token rows from the assigned query sum correctly.
          if (groupTokenStatusCountMap.containsKey(grpUUID)) {
            tokenStatusCountMap = groupTokenStatusCountMap.get(grpUUID);
            totalCount = (tokenStatusCountMap.get(status.name()) != null) ? tokenStatusCountMap
                .get(status.name())
                .intValue() : 0;
          } else {
            tokenStatusCountMap = new HashMap<String, Integer>();
          }
          totalCount += count.intValue();
          tokenStatusCountMap.put(status.name(), totalCount);
          groupTokenStatusCountMap.put(grpUUID, tokenStatusCountMap);
        }
      }
    }

    return groupTokenStatusCountMap;
  }

  public Collection<TokenInfoBean> findByAssignmentFlagNTokenStates(ISession session,
      Collection<ObjectStatus> tokenStatus,
      boolean assignmentFlag,
      String tokenGroupId, Map<String, String> params) {
    // Selects each token's id, status, _Model attribute value and UUID. A true assignmentFlag
    // keeps only assigned tokens and a false one keeps only unassigned tokens. Statuses and the
    // group id narrow the list further, and the rows are ordered by id.
    StringBuilder queryString = new StringBuilder(
        "select tok.id, tok.status, at.stringValueForPersistence, tok.UUID from Token tok, Attribute at where at.UUID=tok.UUID and at.name=?");
    List<Object> queryParams = new ArrayList<Object>();
    queryParams.add("_Model");

    if (assignmentFlag) {
      queryString
          .append(" and tok.UUID in (select object1UUID from TwoWayRelation where name=?) ");
      // The relation parameter is the enum constant itself, not its name.
      queryParams.add(RelationNameTO.TokenAssignment);
    }

    if (tokenStatus != null && !tokenStatus.isEmpty()) {
      Collection<String> status = new ArrayList<String>();
      for (ObjectStatus s : tokenStatus) {
        status.add(s.name());
      }
      queryString.append(" and tok.status in ");
      // The statuses are written into the query text and take no placeholder, so the parameter
      // order stays: model name, the first assignment relation, the group UUID, the second
      // assignment relation.
      queryString.append(QueryHelper.buildInQuery(status));
    }
    // The group id must name an existing group, and only its UUID is bound. Any relation that
    // points to that group counts.
    if (tokenGroupId != null && tokenGroupId.length() > 0) {
      TokenGroup tGroup = findTokenGroupById(session, tokenGroupId, false, null);
      if (tGroup == null) {
        throw new QueryException.ObjectNotFound("Token group id=" + tokenGroupId);
      }
      queryString
          .append(" and tok.UUID in(select distinct rel.object1UUID from TwoWayRelation rel where rel.object2UUID=?)");
      queryParams.add(tGroup.getUUID());
    }

    if (!assignmentFlag) {
      queryString
          .append(" and tok.UUID not in (select object1UUID from TwoWayRelation where name=?) ");
      queryParams.add(RelationNameTO.TokenAssignment);
    }
    queryString.append(" order by tok.id ASC");

    // Runs with no store id under the caller's session and params.
    Collection<?> list = genericRepository.findByQuery(session, null, queryString.toString(),
        queryParams, false, params);
    Collection<TokenInfoBean> result = null;
    if (list != null) {
      result = new ArrayList<TokenInfoBean>();
      for (Object o : list) {
        Object[] values = (Object[]) o;
        String vendor;
        String sno;
        if (values[0] != null) {
          // The id is split at its first hyphen. "V1-000123" gives vendor "V1" and serial
          // "000123"; an id with no hyphen keeps the whole id as the serial and a new empty vendor
          // string.
          String[] parts = values[0].toString().split("-", 2);

          if (parts.length > 1) {

            vendor = parts[0];
            sno = parts[1];
          } else {
            sno = parts[0];
            vendor = new String();
          }

          // Rows with a null id or a null status are skipped. The model column is read with
          // toString, so it must be non-null.
          if (values[1] != null) {
            TokenInfoBean bean = new TokenInfoBean();
            bean.serialNum = sno;
            bean.vendor = vendor;
            bean.model = values[2].toString();
            bean.status = values[1].toString();

            // add in assigned user uuids and user ids
            putAssignedUUIDsAndIdsIntoTokenInfoBean(values[3], bean);
            result.add(bean);
          }
        }
      }
    }
    // The result is null only when the query itself returned null. Otherwise it is a list, which
    // may be empty.
    return result;
  }

  /**
   * Starts both lists empty, then adds the id and UUID of each assignment holder found for the
   * token UUID. The lookup uses the store derived from that UUID and the server session.
   */
  private void putAssignedUUIDsAndIdsIntoTokenInfoBean(Object tokUuid, TokenInfoBean bean) {
    bean.assignedUserIds = new ArrayList<String>();
    bean.assignedUserUUIDs = new ArrayList<String>();
    if (tokUuid != null) {
      String storeId = UUIDUtil.getUserStoreId(tokUuid.toString());
      ArrayList<String> tuuids = new ArrayList<String>();
      tuuids.add(tokUuid.toString());
      List<TokenAssignment> ass = findTokenAssignmentsByHolderOrTokenUUIDs(context.getServerSession(),
          storeId, null, tuuids, null);
      for (TokenAssignment a : ass) {
        IUser u = a.getHolder();
        if (u != null) {
          if (bean.assignedUserIds != null) bean.assignedUserIds.add(u.getId());
          if (bean.assignedUserUUIDs != null) bean.assignedUserUUIDs.add(u.getUUID());
        }
      }
    }
  }
}
