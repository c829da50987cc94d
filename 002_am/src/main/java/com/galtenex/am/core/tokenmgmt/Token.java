/*
 * Models a security token as a BaseObject whose fields live in named attributes. Vendor and serial
 * number are packed into the id. The token's internal data is kept in one of two places. It is
 * either in the "_InternalData" JSON attribute, or split into per-funcId TokenAuthState records
 * held by the token store handler; new or already migrated tokens use the second form. Custom Java
 * serialization goes through a TokenTO, and reading one back uses merge, so both paths must stay
 * in step. Status history is kept as a compact JSON list in an attribute, and setTokenInfo fills
 * an info bean, using a template's non-null fields to pick what to include.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.StatusHistoryTO;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.QueryUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Token extends BaseObject implements IToken {

    private static final long serialVersionUID = 1L;

    /**
     * Not written by the default serializer because writeObject is custom, so readObject builds a
     * fresh one.
     */
    private TokenRepository repository = new TokenRepository();

    static Logger logger = Logger.getLogger(Token.class);

    public TokenEvent toTokenEvent() {
        return new TokenEvent(this);
    }

    /**
     * A token with no status is assignable. Otherwise its status name must appear among the
     * domain's "TokenAssignableStatuses" values. For example, with values {"NEW","UNASSIGNED"} a
     * token in status NEW passes and any other status fails.
     */
    @Override
    public boolean isAssignable() {
        if (getStatus() == null)
            return true;
        String[] statuses = J2seServerContext.getInstance().getDomain().getAttributeStringMultiValuesWithDefault("TokenAssignableStatuses");
        for (String status : statuses) {
            if (status.equals(getStatus().name()))
                return true;
        }
        return false;
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.Token;
    }

    /**
     * Writes a TokenTO instead of the object's fields, so everything sent must be reachable
     * through toTokenTO. For vendor "SMS" the internal data string follows as a second object, and
     * readObject must read the two objects in this same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        TokenTO to = toTokenTO();
        oos.writeObject(to);
        if("SMS".equals(getVendor())) {
            oos.writeObject(getInternalData().toString());
            if(logger.isDebugEnabled())
                logger.debug("Writing token "+getUUID()+" to oos ...");
        }
    }

    /**
     * Java deserialization does not run this class's field initializers, so every field that merge
     * and the getters touch is rebuilt here, before merge runs. Without that, setInternalData
     * would fail on a null separatedInternalData, and getTokenGroups would fail on a null
     * repository.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        if(separatedInternalData==null)
            separatedInternalData = new SeparatedInternalData();
        repository = new TokenRepository();
        addedTokenGroups = new HashMap<String, TokenGroup>();
        removedTokenGroups = new HashSet<String>();
        properties = new ArrayList<Map<String,String>>();
        TokenTO tokenTO = (TokenTO) ois.readObject();
        merge(tokenTO,true);
        // Checked after merge because the vendor comes from the id that merge has just set.
        if("SMS".equals(getVendor())) {
            String data = (String) ois.readObject();
            try {
                setInternalData(new JSONObject(data));
                if(logger.isDebugEnabled())
                    logger.debug("Reading token "+getUUID() +" from ois ...");
            } catch (JSONException e) {
                logger.error(e);
            }
        }
    }
    /**
     * The "_Batch" attribute holds a base-object reference. Everything after the first colon is
     * taken as the UUID, so "x:abc" gives "abc", and a value with no colon is returned whole.
     */
    public String getBatchUUID() {
        AttributeImpl attribute = (AttributeImpl)getAttribute("_Batch");
        if (attribute == null)
            return null;
        String value = attribute.getBaseObjectValueAsString();
        int index = value.indexOf(':');
        return ((index > -1) ? value.substring(index + 1) : value);
    }

    @Override
    public ITokenBatch getBatch() {
        String batchUUID = getBatchUUID();
        if(batchUUID == null)
            return null;
        // Resolved through the cached object repository. Callers such as toTokenTO call this
        // several times, and each call does a fresh lookup.
        return (ITokenBatch) getBaseServerContext().getCachedObjectRepository().getObjectByUUID(batchUUID);
    }

    @Override
    public void setBatch(ITokenBatch batch) {

        setAttribute("_Batch", batch, AttributeTO.DataType.BASEOBJECT);

    }

    @Override
    public String getModel() {
        return getAttributeStringValue("_Model");
    }

    @Override
    public void setModel(String model) {
        setAttribute("_Model", model, AttributeTO.DataType.STRING);
    }

    /**
     * The vendor is the part of the id before the first '-'. For example, "ABC-123-4" gives "ABC",
     * and an id with no '-' gives null.
     */
    @Override
    public String getVendor() {
        int i = this.getId().indexOf('-');
        if (i < 0)
            return null;
        return this.getId().substring(0, i);
    }

    /**
     * Builds the id that getVendor and getSerialNum split apart again. A vendor that itself
     * contains '-' would not round-trip.
     */
    public void setVendorAndSerialNum(String vendor, String serialNum) {
        this.setId(vendor + '-' + serialNum);
    }

    /**
     * The serial number is everything after the first '-'. For example, "ABC-123-4" gives "123-4",
     * and an id with no '-' is returned unchanged.
     */
    @Override
    public String getSerialNum() {
        int i = this.getId().indexOf('-');
        if (i < 0)
            return this.getId();
        return this.getId().substring(i + 1);
    }

    @Override
    public String getLastAssignee() {
        return getAttributeStringValue("_LastAssignee");
    }

    @Override
    public void setLastAssignee(String lastAssignee){
        setAttribute("_LastAssignee", lastAssignee, AttributeTO.DataType.STRING);
    }

    @Override
    public Date getLastAssignedTime() {
        return getAttributeDateValue("_LastAssignedTime");
    }

    @Override
    public void setLastAssignedTime(Date lastAssignedTime) {
        setAttribute("_LastAssignedTime", lastAssignedTime, AttributeTO.DataType.TIMESTAMP);
    }

    // Keeps the token's internal data as TokenAuthState records, one per funcId, in the token store
    private class SeparatedInternalData {
        /**
         * Per-instance logger for the inner class.
         */
        private Logger log = Logger.getLogger(getClass());

        /**
         * False until load succeeds. A failed load leaves it false, so the next ensureLoaded tries
         * again.
         */
        volatile private boolean loaded = false;

        /**
         * Returns null when the handler for this token does not implement the auth-state
         * repository. In that case load, save and delete all skip the store.
         */
        private ITokenStoreHandler.ITokenAuthStateRepository getTokenAuthStateRepository() {
            ITokenStoreHandler handler = TokenRepository.getTokenStoreHandler(Token.this);
            return (handler instanceof ITokenStoreHandler.ITokenAuthStateRepository) ? (ITokenStoreHandler.ITokenAuthStateRepository) handler : null;
        }

        /**
         * Cache of auth states keyed by funcId. The key "*" marks data stored whole, without a
         * split by funcId.
         */
        private final HashMap<String,TokenAuthState> statesByFuncId = new HashMap<String,TokenAuthState>();

        /**
         * FuncIds whose security data changed since the last load or save. Only these states are
         * written by save.
         */
        private final HashSet<String> modifiedFuncIds = new HashSet<String>();

        /**
         * Clears the cache and dirty set so the next access reloads from the store.
         */
        final void reset() {
            loaded=false;
            statesByFuncId.clear();
            modifiedFuncIds.clear();
        }

        final void ensureLoaded() {
            if(!loaded)
                load();
        }

        /**
         * Puts every stored state into the cache, and a later state with the same funcId replaces
         * an earlier one. BaseRuntimeException passes through unchanged, while any other exception
         * is wrapped as a JavaRuntimeException.
         */
        private void load() {
            try {
                ITokenStoreHandler.ITokenAuthStateRepository service = getTokenAuthStateRepository();
                if(service != null) {
                    java.util.List<TokenAuthState> states = service.getTokenAuthStates(Token.this.getUUID(), null, null);
                    for (TokenAuthState state:states)
                        statesByFuncId.put(state.getFuncId(), state);
                    log.debug("TokenAuthStates loaded="+states.size()+" svc="+service);
                } else {
                    log.debug("TokenAuthStates loaded="+statesByFuncId.size()+" svc="+service);
                }
                loaded=true;
            }catch(BaseRuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                throw new SystemException.JavaRuntimeException("load TokenAuthStates", e);
            }
        }

        /**
         * A token counts as migrated when at least one auth state exists after loading.
         */
        final boolean isMigrated() {
            ensureLoaded();
            return statesByFuncId.size() > 0;
        }

        /**
         * When a "*" entry exists, its security data is the whole internal data and is returned as
         * is. Otherwise a new object is built that maps each funcId to its parsed security data.
         */
        final JSONObject getAllBlobs() {
            if (statesByFuncId.containsKey("*")) { // migrated without funcid, the whole data is kept under "*"
                String secdata = statesByFuncId.get("*").getSecurityData();
                return com.galtenex.am.core.util.JSONUtil.toJSONObject(secdata);
            } else {
                JSONObject allBlobs = new JSONObject();
                for (String funcId : statesByFuncId.keySet()) {
                    JSONObject blob = com.galtenex.am.core.util.JSONUtil.toJSONObject(statesByFuncId.get(funcId).getSecurityData());
                    com.galtenex.am.core.util.JSONUtil.put(allBlobs, funcId, blob);
                }
                return allBlobs;
            }
        }

        final JSONObject getBlob(String funcId, String authMode) {
            JSONObject allBlobs = getAllBlobs();
            return findJSONObject(allBlobs, funcId, authMode);
        }

        /**
         * Each key whose value is a JSON object becomes one blob, with that object's "authMode" as
         * its mode. For example, {"app1":{"authMode":"otp"}} makes one state for "app1". Values
         * that are not objects are kept only when no key holds an object. Then the whole input
         * goes under "*" with mode "*", so {"k":1} is stored whole under "*".
         */
        final void setAllBlobs(JSONObject internalData) {
            java.util.Iterator keys = internalData.keys();
            int funcblobs = 0;
            int nonblobs = 0;
            while (keys.hasNext()) {
                String funcId = (String)keys.next();
                JSONObject blob = internalData.optJSONObject(funcId);
                if (blob != null) {
                    this.setBlob(funcId, blob.optString("authMode"), blob);
                    funcblobs++;
                } else
                    nonblobs++;
            }
            if (funcblobs == 0 && nonblobs > 0) // lack of funcid, store the whole data under "*"
                this.setBlob("*", "*", internalData);
        }

        /**
         * A new state takes its authMode from the first call for that funcId, and later calls
         * leave the stored mode as it is. The dirty flag is set only when the serialized blob text
         * differs from the stored security data, so writing identical content causes no save.
         */
        final void setBlob(String funcId, String authMode, JSONObject blob) {
            if (funcId == null || funcId.length() == 0)
                throw new com.galtenex.am.dto.exception.UpdateException.InvalidField("funcId (appId) should not be empty");
            TokenAuthState state = this.statesByFuncId.get(funcId);
            if(state==null) {
                state = new TokenAuthState();
                state.setTokenUUID(Token.this.getUUID());
                state.setFuncId(funcId);
                state.setAuthMode(authMode);
                statesByFuncId.put(funcId, state);
            }

            String blobString = blob.toString();
            if (!blobString.equals(state.getSecurityData())) { // content has changed?
                state.setSecurityData(blobString);
                modifiedFuncIds.add(funcId);
            }
        }

        /**
         * Sends only the dirty states in one call, then resets so the cache reloads from the
         * store. With no repository the method returns at once and the in-memory changes stay.
         */
        final void save() {
            ITokenStoreHandler.ITokenAuthStateRepository service = getTokenAuthStateRepository();
            if(service==null)
                return;
            java.util.ArrayList<TokenAuthState> states = new java.util.ArrayList<TokenAuthState>();
            for (String funcId:modifiedFuncIds)
                states.add(statesByFuncId.get(funcId));

            if(states.size()>0)
                try {
                    service.save(Token.this, states);
                    reset();
                }catch(BaseRuntimeException e) {
                    throw e;
                }
                catch(Exception e) {
                    throw new SystemException.JavaRuntimeException("save token auth states", e);
                }
        }

        /**
         * Loads first so that states stored but not yet cached are deleted too. It then resets on
         * success.
         */
        final void delete() {
            ITokenStoreHandler.ITokenAuthStateRepository service = getTokenAuthStateRepository();
            if(service==null)
                return;
            ensureLoaded();

            java.util.ArrayList<TokenAuthState> states = new java.util.ArrayList<TokenAuthState>();
            states.addAll(statesByFuncId.values());
            if(states.size()>0)
                try {
                    service.delete(states);
                    reset();
                }catch(BaseRuntimeException e) {
                    throw e;
                }
                catch(Exception e) {
                    throw new SystemException.JavaRuntimeException("delete token auth states", e);
                }
        }
    }
    private SeparatedInternalData separatedInternalData =  new SeparatedInternalData();

    /**
     * Copies the data out of "_InternalData" into auth-state records. getInternalData must be read
     * before setAllBlobs, because once the cache holds states the token counts as migrated and
     * getInternalData would return the separated data. It does nothing when states already exist.
     */
    public void migrateInternalData() {
        if (!separatedInternalData.isMigrated()) {
            JSONObject all = getInternalData();
            separatedInternalData.setAllBlobs(all);
            separatedInternalData.save();
            logger.info("TokenAuthStates Migrated blobs " + all.length());
        }
    }

    /**
     * Writes only blobs changed through setBlob since the last save. Inline attribute data is
     * saved with the token's attributes instead.
     */
    public void saveInternalData() {
        //Whether separated or not, saves it to authstate if it was modified earlier
        separatedInternalData.save();
    }

    public void deleteInternalData() {
        separatedInternalData.delete();
    }

    /**
     * New tokens always go straight to the separated store, while existing ones do so only after
     * migration. Each call may trigger a store load through isMigrated.
     */
    public boolean isInternalDataSeparatedFromToken() {
        return isNew() || separatedInternalData.isMigrated();
    }

    @Override
    public JSONObject getInternalData() {
        if (isInternalDataSeparatedFromToken())
            return separatedInternalData.getAllBlobs();
        else {
            // Inline mode returns an empty object rather than null when the attribute is unset.
            JSONObject internalData = getAttributeJSONValue("_InternalData");
            if (internalData == null)
                internalData = new JSONObject();
            return internalData;
        }
    }

    @Override
    public JSONObject getInternalData(String funcId, String authMode) {
        if (isInternalDataSeparatedFromToken())
            return separatedInternalData.getBlob(funcId, authMode);
        else {
            JSONObject internalData = getInternalData();
            return findJSONObject(internalData, funcId, authMode);
        }
    }

    /**
     * With a funcId, the lookup is by key, and a blob whose "authMode" differs from a given
     * non-null authMode throws. With only an authMode, the first blob in key order whose mode
     * matches is returned. With both null, the result is null.
     */
    private static JSONObject findJSONObject(JSONObject allData, String funcId, String authMode) {
        JSONObject found = null;
        if (funcId != null) {
            found = allData.optJSONObject(funcId);
            if (found != null && authMode != null && !authMode.equals(found.optString("authMode")))
                throw new SystemException.JavaRuntimeException("found funcId=" +funcId +"," +"authMode=" +found.optString("authMode") +" different from specified authMode=" +authMode);
        } else if (authMode != null) {
            java.util.Iterator keys = allData.keys();
            while (found == null && keys.hasNext()) {
                String key = (String)keys.next();
                JSONObject candidate = allData.optJSONObject(key);
                if (candidate != null && authMode.equals(candidate.optString("authMode")))
                    found = candidate;
            }
        }       
        return found;
    }

    /**
     * In separated mode the data is split by funcId and only marked dirty, so saveInternalData
     * must follow to persist it. In inline mode it replaces the "_InternalData" attribute.
     */
    @Override
    public void setInternalData(JSONObject internalData) {
        if (isInternalDataSeparatedFromToken())
            separatedInternalData.setAllBlobs(internalData);
        else
            setAttribute("_InternalData", internalData, AttributeTO.DataType.JSON);
    }

    @Override
    public void setInternalData(String funcId, String authMode, JSONObject blob) {
        if (funcId == null || funcId.length() == 0)
            throw new com.galtenex.am.dto.exception.UpdateException.InvalidField("funcId (appId) should not be empty");

        if (isInternalDataSeparatedFromToken()) {
            separatedInternalData.setBlob(funcId, authMode, blob);
        } else {
            // Inline mode only replaces an existing blob. It checks the authMode through
            // findJSONObject, writes the new blob under funcId, then stores the whole object back
            // as the attribute.
            JSONObject allblobs = getInternalData();
            JSONObject existing = findJSONObject(allblobs, funcId, authMode);

            if (existing == null) {
                throw new com.galtenex.am.dto.exception.UpdateException.ObjectNotFound("no blob for funcId=" +funcId +", authMode=" +authMode);
            } else {
                com.galtenex.am.core.util.JSONUtil.put(allblobs, funcId, blob);
                setInternalData(allblobs);
            }
        }
    }

    @Override
    public Date getStartTime() {
        return getAttributeDateValue("StartTime");
    }

    public void setStartTime(Date startTime) {
        setAttribute("StartTime", startTime, AttributeTO.DataType.TIMESTAMP);
    }

    @Override
    public Date getEndTime() {
        return getAttributeDateValue("EndTime");
    }

    public void setEndTime(Date endTime) {
        setAttribute("EndTime", endTime, AttributeTO.DataType.TIMESTAMP);
    }

    /**
     * Pending group changes keyed by group UUID. getTokenGroups reads them over the stored group
     * list.
     */
    private Map<String, TokenGroup> addedTokenGroups = new HashMap<String, TokenGroup>();
    private Set<String> removedTokenGroups = new HashSet<String>();

    /**
     * Tokens of vendor "SMS" report no groups and skip the store. For the rest, the group UUIDs
     * linked to this token are fetched first, then the groups themselves with an OR of UUID
     * equalities.
     */
    public Collection<TokenGroup> getTokenGroups() {
        List<TokenGroup> dirtyGrps = null;
        if("SMS".equals(getVendor())) {
            return Collections.emptyList();
        }
        dirtyGrps = new ArrayList<TokenGroup>();
        List<String> groupUUIDs = repository.findTokenGroupUUIDByTokenUUID(
                J2seServerContext.getInstance().getServerSession(), getUUID(), null);
        if (groupUUIDs == null || groupUUIDs.isEmpty()) {
        } else {
            Disjunction disjunction = Restrictions.disjunction();
            for (String groupUUID:groupUUIDs)
                disjunction.add(Restrictions.eq("UUID", groupUUID));
            List<TokenGroup> groups = repository.findTokenGroupByCriteria(
                    J2seServerContext.getInstance().getServerSession(), disjunction, false, null);
            // Stored groups marked removed are dropped. Groups also in the added map are skipped
            // here, because the added versions are appended below, so each UUID appears once.
            for (TokenGroup grp : groups) {
                if (removedTokenGroups.contains(grp.getUUID()))
                    continue;

                if (addedTokenGroups.containsKey(grp.getUUID()))
                    continue;

                dirtyGrps.add(grp);
            }

            for (TokenGroup grp : addedTokenGroups.values()) {
                dirtyGrps.add(grp);
            }
        }
        return Collections.unmodifiableCollection(dirtyGrps);
    }

    @Override
    public BaseObjectTO toBaseObjectTO() {
        return toTokenTO();
    }

    /**
     * Builds the transfer object from the base attributes plus group UUIDs, batch identity,
     * internal data as bytes, properties, status histories and serial number. With no batch, the
     * id and name are empty strings and the UUID is null. merge reads the batch back only from a
     * non-empty UUID.
     */
    @Override
    public TokenTO toTokenTO() {
        BaseObjectTO baseObjectTO = super.toBaseObjectTO();
        java.util.ArrayList<String> tokenGroupUUIDs = new java.util.ArrayList<String>();
        Collection<TokenGroup> tokenGroups = getTokenGroups();
        for (TokenGroup grp : tokenGroups) {
            tokenGroupUUIDs.add(grp.getUUID());
        }
        TokenTO to = new TokenTO(baseObjectTO, tokenGroupUUIDs);
        if(getBatch() != null) {
            to.set_BatchId(getBatch().getId());
            to.setBatchUUID(getBatch().getUUID());
            to.set_BatchName(getBatch().getName());
        }else{
            to.set_BatchId("");
            to.set_BatchName("");
            to.setBatchUUID(null);
        }
        // getInternalData never returns null in inline mode, but may load from the token store in
        // separated mode.
        if(getInternalData()!=null)
            to.setSecurityData(EncodingUtil.toBytes(getInternalData().toString()));
        to.setProperties(getProperties());
        to.setStatusHistories(getStatusHistories());
        to.setSerialNum(getSerialNum());
        return to;
    }
    /**
     * Reads the "list" array from the status-history attribute. An element that is not a JSON
     * object becomes a null entry, and a missing attribute or list gives an empty list.
     */
    public List<StatusHistoryTO> getStatusHistories() {
        ArrayList<StatusHistoryTO> statusHistories = new ArrayList<StatusHistoryTO>();
        JSONObject statusHistoriesJson = getAttributeJSONValue(ATTR_StatusHistories);
        if(statusHistoriesJson != null && statusHistoriesJson.optJSONArray("list") != null) {
            JSONArray list = statusHistoriesJson.optJSONArray("list");
            for (int i = 0; i < list.length(); i++) { 
                statusHistories.add(toStatusHistoryTO(list.optJSONObject(i)));
            }
        }
        return statusHistories;
    }

    /**
     * Resolves the batch as a complete object from its UUID, or clears it when the UUID is null or
     * empty. Internal data is replaced only when withSecurityData is true and the TO carries
     * bytes. Status histories are always replaced, so the TO's list must not be null.
     */
    public void merge(TokenTO t,boolean withSecurityData) {
        super.merge(t);
        ITokenBatch batch = null;
        if (t.getBatchUUID() != null && t.getBatchUUID().length() > 0)
            batch = (ITokenBatch) QueryUtil.getCompleteObject(t.getBatchUUID());
        this.setBatch(batch);
        if(withSecurityData) {
            if(t.getSecurityData() != null)
                try {
                    setInternalData(new JSONObject(EncodingUtil.toString(t.getSecurityData())));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        java.util.List<StatusHistoryTO> statusHistories = t.getStatusHistories();
        this.setStatusHistories(statusHistories);
    }
    
    /**
     * Rewrites the whole attribute from the given list. Each entry needs a non-null status,
     * because toJSON calls name() on it.
     */
    public void setStatusHistories(List<StatusHistoryTO> statusHistories) {
        JSONObject statusHistoriesJson = new JSONObject();
        JSONArray list = new JSONArray();
        com.galtenex.am.core.util.JSONUtil.put(statusHistoriesJson, "list", list);
        for(StatusHistoryTO statusHistory : statusHistories)
            list.put(toJSON(statusHistory));
        setAttribute(ATTR_StatusHistories, statusHistoriesJson, AttributeTO.DataType.JSON);
    }
    /**
     * Transient and not stored as an attribute. It travels only inside the TokenTO and is rebuilt
     * empty in readObject before merge.
     */
    private transient List<Map<String, String>> properties = new ArrayList<Map<String,String>>();

    public void setProperties(List<Map<String, String>> properties) {
        this.properties = properties;
    }
    public List<Map<String, String>> getProperties() {
        return properties;
    }
    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }
    /**
     * Goes through the update service with the current server session and returns the edited token
     * it gives back.
     */
    public IToken edit() {
        BaseServerContext cx = J2seServerContext.getInstance();
        return (IToken)getUpdateService().edit(cx.getServerSession(), this, null);
    }

    /**
     * Passed as the template to setBaseObjectInfo for each group and the batch in setTokenInfo.
     * Only its five identity fields are set, in the static block below.
     */
    static final com.galtenex.am.dto.bean.BaseObjectInfoBean TEMPLATE_BASEOBJECT_IDENTITY = new  com.galtenex.am.dto.bean.BaseObjectInfoBean();
    static {
        TEMPLATE_BASEOBJECT_IDENTITY.uuid = "";
        TEMPLATE_BASEOBJECT_IDENTITY.id = "";
        TEMPLATE_BASEOBJECT_IDENTITY.name = "";
        TEMPLATE_BASEOBJECT_IDENTITY.parentUUID = "";
        TEMPLATE_BASEOBJECT_IDENTITY.parentId = "";
    }

    //Fills the info bean with token details; internal (secret) data is not included.
    public void setTokenInfo(TokenInfoBean infoBean, TokenInfoBean template) {
        infoBean.uuid = getUUID();
        infoBean.id = getId();
        infoBean.status = getStatus() == null ? null : getStatus().name();
        // A null template includes every optional field. Otherwise a field is filled only when the
        // template's matching field is non-null, and properties, groups and batch need a non-null
        // template.
        if(template == null || template.serialNum != null) 
            infoBean.serialNum = getSerialNum();
        if(template == null || template.vendor != null) 
            infoBean.vendor = getVendor();
        if(template == null || template.model != null) 
            infoBean.model = getModel();
        if(template != null && template.properties != null) {
            infoBean.properties = new ArrayList<Map<String, String>>();
            infoBean.properties.addAll(getProperties());
        }
        //Adding custom attributes;
        infoBean.attributes = this.transferAttrsForInfoBean(this, template);

        if(template != null && template.groups != null) {
            infoBean.groups = new ArrayList<BaseObjectInfoBean>();
            for(TokenGroup group: getTokenGroups()) {
                BaseObjectInfoBean groupInfo = new BaseObjectInfoBean();
                ((BaseObject)group).setBaseObjectInfo(groupInfo, TEMPLATE_BASEOBJECT_IDENTITY);
                infoBean.groups.add(groupInfo);
            }
        }

        // Identity is copied from the batch as returned by getBatch. The batch is then fetched
        // complete only when needed, to read its expiry and manufacture times.
        if(template != null && template.batch != null) {
            ITokenBatch batch = getBatch();
            if(batch != null) {
                infoBean.batch = new BaseObjectInfoBean();
                ((TokenBatch)batch).setBaseObjectInfo(infoBean.batch, TEMPLATE_BASEOBJECT_IDENTITY);
                if(!batch.isComplete())
                    batch = (ITokenBatch)QueryUtil.getCompleteObject(batch);
                if(infoBean.batch.attributes == null)
                    infoBean.batch.attributes = new HashMap<>();
                if(batch.getExpiryTime() != null) 
                    infoBean.batch.attributes.put("ExpiryTime", batch.getExpiryTime()); 
                if(batch.getManufactureTime() != null) 
                    infoBean.batch.attributes.put("ManufactureTime", batch.getManufactureTime());
            }
        }
        // Assignments are looked up in the user store derived from this token's UUID. Each id or
        // UUID list is created only when requested, so the null checks in the loop fill only the
        // asked-for lists.
        if(template == null || template.assignedUserUUIDs != null || template.assignedUserIds != null) {
            IServerContext cx = J2seServerContext.getInstance();
            TokenRepository tokenRepository = new TokenRepository();
            String storeId = UUIDUtil.getUserStoreId(getUUID());
            ArrayList<String> tokenUUIDs = new ArrayList<String>();
            tokenUUIDs.add(getUUID());

            if(template == null || template.assignedUserIds != null) 
                infoBean.assignedUserIds = new java.util.ArrayList<String>();
            if(template == null || template.assignedUserUUIDs != null) 
                infoBean.assignedUserUUIDs = new java.util.ArrayList<String>();
            java.util.List<TokenAssignment> assignments =
                    tokenRepository.findTokenAssignmentsByHolderOrTokenUUIDs(cx.getServerSession(),
                            storeId, null, tokenUUIDs, null);
            for (TokenAssignment assignment : assignments) {
                IUser user = assignment.getHolder();
                // Assignments with no holder add nothing to either list.
                if (user != null) {
                    if(infoBean.assignedUserIds != null)
                        infoBean.assignedUserIds.add(user.getId());
                    if(infoBean.assignedUserUUIDs != null)
                        infoBean.assignedUserUUIDs.add(user.getUUID());
                }
            }
        }
    }

    @Override
    public JSONObject getActivationPassword() {
        return getAttributeJSONValueWithDefault("ActivationPassword");
    }

    /**
     * Stored with the encryption flag set.
     */
    @Override
    public void setActivationPassword(JSONObject activationPassword) {
        setAttribute("ActivationPassword", activationPassword, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.YES);
    }
    @Override
    public boolean isThresholdExceeded(String id, Map<String, String> params) {
        List<Map<String, String>> propertyList = getProperties();
        for (Map<String, String> property : propertyList) {
            if (id.equals(property.get("appId"))) {
                boolean thresholdExceeded = Boolean.parseBoolean(property.get("thresholdExceeded"));
            }
        }
        return false;
    }

    /**
     * Packs one history entry under short keys. s0 is the previous status, s the status, t the
     * time, r the remark, a the actor UUID, rc the reason code, wfmk the maker and wfck the
     * checker. toStatusHistoryTO reads these same keys.
     */
    private static JSONObject toJSON(StatusHistoryTO statusHistory) {
        JSONObject json = new JSONObject();
        com.galtenex.am.core.util.JSONUtil.put(json, "s0" , statusHistory.getPreviousStatus() == null ? null : statusHistory.getPreviousStatus().name());
        com.galtenex.am.core.util.JSONUtil.put(json, "s" , statusHistory.getStatus().name());
        com.galtenex.am.core.util.JSONUtil.put(json, "t" , statusHistory.getTime());
        com.galtenex.am.core.util.JSONUtil.put(json, "r" , statusHistory.getRemark());
        com.galtenex.am.core.util.JSONUtil.put(json, "a" , statusHistory.getActorUUID());
        com.galtenex.am.core.util.JSONUtil.put(json, "rc" , statusHistory.getReasonCode());
        com.galtenex.am.core.util.JSONUtil.put(json, "wfmk" , statusHistory.getMaker());
        com.galtenex.am.core.util.JSONUtil.put(json, "wfck" , statusHistory.getChecker());
        return json;
    }

    /**
     * The uuid and object class come from this token, not from the JSON. A missing reason code
     * reads as 0, a missing remark as an empty string, and a missing actor, maker or checker as
     * null.
     */
    private StatusHistoryTO toStatusHistoryTO(JSONObject json) {
        if(json == null)
            return null;
        StatusHistoryTO statusHistory = new StatusHistoryTO();
        statusHistory.setUuid(getUUID());
        statusHistory.setObjectClass(getObjectClass());
        // valueOf throws on an unknown or empty status, so every stored entry needs "s" set to a
        // valid name; "s0" is absent only for an entry without a previous status.
        statusHistory.setPreviousStatus(json.has("s0") ? EnumConstant.ObjectStatus.valueOf(json.optString("s0")) : null);
        statusHistory.setStatus(EnumConstant.ObjectStatus.valueOf(json.optString("s")));
        statusHistory.setTime(com.galtenex.am.core.util.JSONUtil.optDate(json, "t"));
        statusHistory.setRemark(json.optString("r"));
        statusHistory.setActorUUID(json.optString("a", null));
        statusHistory.setReasonCode(json.optInt("rc",0));
        statusHistory.setMaker(json.optString("wfmk", null));
        statusHistory.setChecker(json.optString("wfck", null));
        return statusHistory;
    }
    public void addStatusHistory(EnumConstant.ObjectStatus newStatus, String actorUUID, int reasonCode, String remark) {
        addStatusHistory(null, newStatus, actorUUID, reasonCode, remark);
    }
    /**
     * Reads the current list, appends one entry stamped with the present time, and writes the
     * whole list back. A null oldStatus falls back to getStatus(), so callers relying on that
     * default must add the history before changing the token's status.
     */
    public void addStatusHistory(EnumConstant.ObjectStatus oldStatus,  EnumConstant.ObjectStatus newStatus, String actorUUID, int reasonCode, String remark) {
        List<StatusHistoryTO> statusHistories = getStatusHistories();
        StatusHistoryTO statusHistory = new StatusHistoryTO();
        statusHistory.setActorUUID(actorUUID);
        statusHistory.setReasonCode(reasonCode);
        statusHistory.setTime(new Date());
        if(oldStatus == null)
            oldStatus = getStatus();
        statusHistory.setPreviousStatus(oldStatus);
        statusHistory.setStatus(newStatus);
        statusHistory.setRemark(remark);
        statusHistories.add(statusHistory);
        setStatusHistories(statusHistories);
    }
    /**
     * Attribute name under which status histories are stored as {"list":[...]}.
     */
    private static final String ATTR_StatusHistories = "_StatusHistories";

}
