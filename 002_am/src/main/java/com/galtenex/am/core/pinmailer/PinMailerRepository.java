/*
 * Stores and loads pin mailers whose named attribute values are persisted as separate attribute
 * rows, each value split into ordered parts. Every lookup goes through GenericRepository.
 * findByQuery casts the results and may narrow them by a parent or ancestor filter for user
 * content. It may also load attributes through makeComplete. makeComplete fetches the attribute
 * rows of up to 100 pin mailers in one query, then regroups consecutive rows into values, decoding
 * each by data type and decrypting encrypted ones. save does the reverse: it turns each attribute
 * value into part rows tagged with a data type and encryption flag, replaces the internal
 * attributes, then saves.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.AbstractCriteriaTranslator;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PinMailerRepository
{
    private static final Logger log = LogManager.getLogger(PinMailerRepository.class);
    
    /**
     * Upper bound on the collection size makeComplete accepts. Larger collections throw instead of
     * being split, so a findByQuery call with makeComplete true whose filtered result exceeds 100
     * fails.
     */
    public static final int QUERY_PINMAILERS_MAX = 100;
    
    /**
     * The caller can specify a query filter. If specified then only pinMailers associated with user under the
     * specified parent is returned. If user's parent cannot be determined then it is filtered out.
     */
    public static final String PARAM_FILTER_CONTENT_PARENT_UUID = "filter.content.parent-uuid";
    
    /**
     * The caller can specify a query filter. If specified then only pinMailers associated with user under the
     * specified ancestor (including at itself) is returned. If user's segments cannot be determined then it is filtered out.
     */
    public static final String PARAM_FILTER_CONTENT_ANCESTOR_UUID = "filter.content.ancestor-uuid";

    private final IServerContext serverContext;
    private final IUpdateService us;
    /**
     * Every query, object lookup and save in this repository goes through this one
     * GenericRepository instance.
     */
    private final GenericRepository gr = new GenericRepository();
    /**
     * Turns a Criterion into a where-clause string plus its positional parameter list, used only
     * by listByCriteria.
     */
    private final PinMailerCriteriaTranslator translator;
    
    public PinMailerRepository(IServerContext serverContext)
    {
        this.serverContext = serverContext;
        us = this.serverContext.getUpdateService();
        translator = new PinMailerCriteriaTranslator(serverContext);
    }
    
    /**
     * Create a pinMailer in the repository.
     */
    public IEditablePinMailer createPinMailer(ISession session, Map<String, String> params)
    {
        // The update service builds the object and the result is cast to the concrete PinMailer,
        // so the service must return that implementation for this object class.
        PinMailer pinMailer = (PinMailer) serverContext.getUpdateService().create(session, EnumConstant.ObjectClass.PinMailer, null);
        return pinMailer;
    }
    
    /**
     * Opens an existing pinMailer to make it editable. If pinMailer is editable then it is returned
     * as-is without any additional works. If pinMailer is complete then it is returned as-is.
     */
    public IEditablePinMailer editPinMailer(ISession session, IPinMailer pinMailer, Map<String, String> params)
    {
        PinMailer ePinMailer;
        // Only a non-editable pin mailer goes through the update service's edit. An editable one
        // is cast directly, which requires it to be a PinMailer instance.
        if (!pinMailer.isEditable())
        {
            ePinMailer = (PinMailer) serverContext.getUpdateService().edit(session, pinMailer, null);
        }
        else
        {
            ePinMailer = (PinMailer) pinMailer;
        }
        // When the pinMailer is not complete, its attributes are loaded. The list passed in holds
        // the result of edit.
        if (!ePinMailer.isComplete()) makeComplete(session, Arrays.asList((IPinMailer) ePinMailer));
        return ePinMailer;
    }

    /**
     * Find PinMailer by UUID.
     * 
     * @param session
     * @param uuid
     * @param makeComplete 
     * @return null if pinMailer cannot be found.
     */
    public IPinMailer findByUUID(ISession session, String uuid, boolean makeComplete)
    {
        // The UUID is bound as a positional parameter. Only the first row is used, so any further
        // rows with the same UUID are ignored.
        Collection<?> queryResult = gr.findByQuery(session, null, "from PinMailer where UUID=?", Arrays.asList(uuid), false, null);
        IPinMailer result = (queryResult != null && !queryResult.isEmpty()) 
                ? (IPinMailer) queryResult.iterator().next() : null;
        // Attributes are loaded only when asked for and only when a pin mailer was found, so a
        // null result is returned as null.
        if (makeComplete && result != null) makeComplete(session, Arrays.asList(result));
        return result;
    }
    
    /**
     * Find PinMailer by Primary Key Value id.
     * @param session
     * @param id
     * @param makeComplete 
     * @return 
     */
    public IPinMailer findById(ISession session, String id, boolean makeComplete)
    {
        // Same lookup as findByUUID but on the id column; again only the first match is returned.
        Collection<?> queryResult = gr.findByQuery(session, null, "from PinMailer where id=?", Arrays.asList(id), false, null);
        IPinMailer result = (queryResult != null && !queryResult.isEmpty()) 
                ? (IPinMailer) queryResult.iterator().next() : null;
        if (makeComplete && result != null) makeComplete(session, Arrays.asList(result));
        return result;
    }
    
    /**
     * Find PinMailer by moduleId and status.
     * @param session
     * @param moduleId
     * @param status
     * @param makeComplete
     * @return 
     */
    public Collection<IPinMailer> findByModuleIdAndStatus(ISession session, String moduleId, String status, boolean makeComplete)
    {
        // moduleId is mandatory. Values are bound as parameters, never concatenated into the query
        // text.
        Preconditions.checkEmptyString(moduleId, true, "moduleId must be specified");
        StringBuffer queryString = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        queryString.append("from PinMailer where moduleId = ?");
        queryParams.add(moduleId);
        // An empty status leaves the condition out, matching every status. Example: moduleId "m1",
        // status null gives "from PinMailer where moduleId = ?" with parameters [m1].
        if(!TypeUtil.stringEmpty(status, true)) {
            queryString.append(" and status = ?");
            queryParams.add(status);
        }
        return findByQuery(session, queryString.toString(), queryParams, makeComplete, null);
    }
    
    /**
     * Find PinMailer by contentType, contentAction and status.
     * @param session
     * @param contentType
     * @param contentAction
     * @param status
     * @param makeComplete
     * @return 
     */
    public Collection<IPinMailer> findByContentTypeActionAndStatus(ISession session, String contentType, String contentAction, String status, boolean makeComplete)
    {
        // contentType is mandatory, while contentAction and status are each added only when
        // non-empty.
        Preconditions.checkEmptyString(contentType, true, "contentType must be specified");
        StringBuffer queryString = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        queryString.append("from PinMailer where contentType = ?");
        queryParams.add(contentType);
        // Example: contentType "User", contentAction "a", status empty gives "from PinMailer where
        // contentType = ? and contentAction = ?" with parameters [User, a].
        if(!TypeUtil.stringEmpty(contentAction, true)) {
            queryString.append(" and contentAction = ?");
            queryParams.add(contentAction);
        }
        if(!TypeUtil.stringEmpty(status, true)) {
            queryString.append(" and status = ?");
            queryParams.add(status);
        }
        return findByQuery(session, queryString.toString(), queryParams, makeComplete, null);
    }
    
    /**
     * Find pinMailers by criteria.
     * 
     * @param session
     * @param criteria
     * @param makeComplete 
     * @param params 
     * @return 
     */
    public Collection<IPinMailer> listByCriteria(ISession session, Criterion criteria, boolean makeComplete, Map<String, String> params)
    {
        AbstractCriteriaTranslator.TranslatedCriteria translated = translator.translate(
                EnumConstant.ObjectClass.PinMailer, criteria);
        StringBuilder queryString = new StringBuilder("from PinMailer");
        // An empty translated criterion adds no where clause, so the query then selects every pin
        // mailer before filtering.
        if (!TypeUtil.stringEmpty(translated.getCriteria(), true))
        {
            queryString.append(" where ").append(translated.getCriteria());
        }
        // The caller's params reach filter, so the parent or ancestor filters also apply to
        // criteria queries.
        return findByQuery(session, queryString.toString(), translated.getCriteriaParams(), makeComplete, params);
    }

    /**
     * Execute the specified query and return the query result i.e. a collection of {@link IPinMailer} objects.
     * 
     * @param session
     * @param queryString
     * @param queryParams
     * @param makeComplete
     * @param params The caller can specify a query filter. If specified then only pinMailers associated user under the
     *        specified parent is returned. If user's parent cannot be determined then it is filtered out.
     * @return 
     */
    public Collection<IPinMailer> findByQuery(ISession session, String queryString, List<?> queryParams, boolean makeComplete,
            Map<String, String> params)
    {
        // The query string is mandatory.
        Preconditions.checkEmptyString(queryString, true, "queryString must be specified");
        Collection<?> queryResult = gr.findByQuery(session, null, queryString, 
                queryParams, false, true, null);
        // Presized from the raw result. A null query result gives an empty list.
        List<IPinMailer> result = new ArrayList<IPinMailer>((queryResult != null) ? queryResult.size() : 0);
        TypeUtil.castCollection(queryResult, result, IPinMailer.class, false);
        // Filtering runs before makeComplete, so attributes are loaded only for pin mailers that
        // survive, and the 100 limit applies to the filtered count.
        return (makeComplete) ? makeComplete(session, filter(session, result, params)) : filter(session, result, params);
    }
    
    private Collection<IPinMailer> filter(ISession session, Collection<IPinMailer> pinMailers, Map<String, String> params)
    {
        // With no pin mailers or no params, the input collection is returned unchanged.
        if ((pinMailers == null) || (pinMailers.isEmpty()) || (params == null) || params.isEmpty()) return pinMailers;
        
        // The public filter keys take precedence over the "persistence.parentUUID" and
        // "persistence.ancestorUUID" fallback keys.
        String parentUUID = params.get(PARAM_FILTER_CONTENT_PARENT_UUID);
        if (parentUUID == null) parentUUID = params.get("persistence.parentUUID");
        String ancestorUUID = params.get(PARAM_FILTER_CONTENT_ANCESTOR_UUID);
        if (ancestorUUID == null) ancestorUUID = params.get("persistence.ancestorUUID");
        
        // The parent filter wins; when both a parent and an ancestor are given, the ancestor is
        // ignored.
        if (parentUUID != null)
        {
            pinMailers = filterByParentUUID(session, pinMailers, parentUUID);
        }
        else if (ancestorUUID != null)
        {
            pinMailers = filterByAncestorUUID(session, pinMailers, ancestorUUID);
        }
        return pinMailers;
    }

    private Collection<IPinMailer> filterByParentUUID(ISession session, Collection<IPinMailer> pinMailers,
            String parentUUID)
    {
        // Removes through the iterator, so the caller's list is mutated in place and also
        // returned. Pin mailers whose content type is not User are always kept.
        for (Iterator<IPinMailer> it = pinMailers.iterator(); it.hasNext();)
        {
            IPinMailer pinMailer = it.next();
            if (!EnumConstant.ObjectClass.User.name().equals(pinMailer.getContentType()))
            {
                continue;
            }
            
            // A pin mailer whose content comes from a different store than the parent is dropped
            // without loading the user.
            if (!UUIDUtil.isFromTheSameStore(pinMailer.getContentUUID(), parentUUID))
            {
                it.remove();
                continue;
            }
            
            // The user is loaded with the server session, not the caller's session. A user that
            // cannot be found causes removal.
            IUser user = (IUser) gr.findObjectByUUID(serverContext.getServerSession(), pinMailer.getContentUUID(),
                    false, null);
            if (user == null)
            {
                it.remove();
                continue;
            }
            
            // Only users whose direct parent is exactly parentUUID are kept; users nested deeper
            // are removed.
            if (!parentUUID.equals(user.getParentUUID())) it.remove();
        }
        return pinMailers;
    }

    private Collection<IPinMailer> filterByAncestorUUID(ISession session, Collection<IPinMailer> pinMailers, String ancestorUUID)
    {
        // The ancestor is resolved once from the cached object repository before the loop. If it
        // is missing, the whole query fails with ObjectNotFound rather than returning an empty
        // result.
        ISegment ancestor = (ISegment) serverContext.getCachedObjectRepository().getObjectByUUID(ancestorUUID);
        if (ancestor == null)
        {
            throw new QueryException.ObjectNotFound("Specified ancestor/segment cannot be found, ancestorUUID=" + ancestorUUID);
        }

        for (Iterator<IPinMailer> it = pinMailers.iterator(); it.hasNext();)
        {
            IPinMailer pinMailer = it.next();
            if (!EnumConstant.ObjectClass.User.name().equals(pinMailer.getContentType()))
            {
                continue;
            }
            
            if (!UUIDUtil.isFromTheSameStore(pinMailer.getContentUUID(), ancestorUUID))
            {
                it.remove();
                continue;
            }
            
            IUser user = (IUser) gr.findObjectByUUID(serverContext.getServerSession(), pinMailer.getContentUUID(),
                    false, null);
            if (user == null)
            {
                it.remove();
                continue;
            }
            
            // Membership under the ancestor segment is decided by the segment service, again using
            // the server session.
            if (!serverContext.getSegmentService().isObjectUnderSegment(serverContext.getServerSession(), ancestor, user, null))
            {
                it.remove();
                continue;
            }
        }
        return pinMailers;
    }
    
    /**
     * Compile all the attributes of the specified PinMailers in a single query. Up to 100 PinMailers
     * are allowed per invocation.
     * 
     * @param session
     * @param pinMailers
     * @return
     */
    @SuppressWarnings("unchecked")
    public Collection<IPinMailer> makeComplete(ISession session, Collection<IPinMailer> pinMailers)
    {
        // Null arguments are rejected, and the size limit is checked before the empty case returns
        // early.
        Preconditions.ensureParametersNotNull(session, pinMailers);
        if (pinMailers.size() > QUERY_PINMAILERS_MAX)
        {
            throw new SystemException.JavaRuntimeException("A maximum of " + QUERY_PINMAILERS_MAX + " per query is allowed");
        }
        if (pinMailers.isEmpty()) return pinMailers;
        Map<String, String> params = new HashMap<String, String>();
        params.put("persistence.query.limit", null);
        
        // Maps each row's UUID back to its pin mailer. If the input holds two objects with the
        // same UUID, the map keeps the last one, so only that one receives attributes.
        Map<String, IPinMailer> byUUID = new HashMap<String, IPinMailer>(pinMailers.size());
        List<String> uuids = new ArrayList<String>(pinMailers.size());
        // The placeholders are added one per pinMailer, in the same order as the uuids list. An
        // empty collection has already been returned above.
        StringBuilder sb = new StringBuilder("from PinMailerAttribute where UUID in (");
        for (IPinMailer i : pinMailers)
        {
            if (!uuids.isEmpty()) sb.append(',');
            sb.append('?');
            uuids.add(i.getUUID());
            byUUID.put(i.getUUID(), i);
        }
        // The ordering is what the grouping loop relies on: all rows of a pin mailer are adjacent,
        // and within one attribute name the parts come in partIndex order.
        sb.append(") order by UUID, name, partIndex");
        
        Collection<PinMailerAttribute> attrs = (Collection<PinMailerAttribute>) gr.findByQuery(
                session, null, 
                sb.toString(), 
                uuids, 
                false, 
                params);
        
        // Loop state: the pin mailer being filled, the attribute being assembled with its type and
        // encryption flag, and the parts collected so far.
        String currentUUID = null;
        String currentName = null;
        DataType currentType = null;
        EncryptionFlag currentEncFlag = null;
        IPinMailer pm = null;
        LinkedList<String> parts = new LinkedList<String>();
        // Set when switching to a new pin mailer so that its first row always starts a new
        // attribute.
        boolean isLastPart = false;
        
        for (PinMailerAttribute i : attrs)
        {
            String uuid = i.getUUID();
            String name = i.getName();

            // Entered on a new UUID, or while no pin mailer is current because the previous row's
            // UUID was unknown.
            if (!uuid.equals(currentUUID) || pm == null)
            {
                // flush the last attribute of the previous pinMailer before switching
                if (pm != null && currentName != null)
                {
                    Object value = getActualValue(pm, parts, currentType, currentEncFlag);
                    if (value != null) ((IEditablePinMailer) pm).setAttributeValue(currentName, value);
                    currentName = null;
                }
                // Rows whose UUID is not among the requested pin mailers are skipped. pm stays
                // null, so the next row re-enters this branch.
                pm = byUUID.get(uuid);
                if (pm == null)
                {
                    continue;
                }
                currentUUID = uuid;
                currentName = null;
                isLastPart = true;
            }

            // A change of name closes the previous attribute: its parts are converted and set
            // before the part list is cleared for the new name.
            if (isLastPart || (!name.equals(currentName)))
            {
                if (currentName != null)
                {
                    Object value = getActualValue(pm, parts, currentType, currentEncFlag);
                    if (value != null) ((IEditablePinMailer) pm).setAttributeValue(currentName, value);
                }
                
                currentName = name;
                currentType = i.getDataType();
                currentEncFlag = i.getEncFlag();
                    
                parts.clear();
                isLastPart = false;
            }

            // Each row adds one part. Example: rows (u1,a,0,"x"), (u1,a,1,"y"), (u1,b,0,"z") build
            // attribute a from [x,y], and b from [z] is flushed after the loop.
            parts.add(i.getValue());
        }

        // Flushes the last attribute. currentName is non-null only after a pin mailer was
        // assigned, so pm is set here.
        if (currentName != null)
        {
            Object value = getActualValue(pm, parts, currentType, currentEncFlag);
            if (value != null) ((IEditablePinMailer) pm).setAttributeValue(currentName, value);
        }
        
        // Every input pin mailer is marked complete, including those that had no attribute rows.
        for (IPinMailer i : pinMailers) ((PinMailer) i).setComplete(true);

        return pinMailers;
    }

    /**
     * If multiple parts are received, they are still in String format. Here we need to combine the parts together and
     * possibly transform to a String array (if multi-string) or JSON object (if datatype is JSON).
     */
    private Object getActualValue(IPinMailer pinMailer, List<String> values, DataType dataType, EncryptionFlag encFlag)
    {
        Object fieldValue = null;
        
        // CLOB parts are joined back into one string through TypeUtil.stringJoin, reversing the
        // split done by breakToParts on save.
        if (DataType.CLOB.equals(dataType))
        {
            fieldValue = TypeUtil.stringJoin(values, '\0', '\0');
        }
        else if (DataType.MULTISTRING.equals(dataType))
        {
            // MULTISTRING parts are not joined; each stored row becomes one array element.
            fieldValue = values.toArray(new String[values.size()]);
        }
        else if (DataType.JSON.equals(dataType))
        {
            // JSON text is rejoined and parsed. A parse failure is rethrown as a runtime JSON
            // exception, which aborts the whole makeComplete call.
            String string = TypeUtil.stringJoin(values, '\0', '\0');
            try
            {
                fieldValue = new JSONObject(string);
            }
            catch (JSONException e)
            {
                throw new SystemException.JavaRuntimeException.JSONException(
                        "Failed to recreate JSONObject, msg=" + e.getMessage(), e);
            }
        }
        
        // Other data types leave fieldValue null, and the callers then skip setting the attribute.
        // An encrypted CLOB is decrypted with the pin mailer's UUID and returned as a Password,
        // mirroring how save stores Password values.
        if (DataType.CLOB == dataType && EncryptionFlag.YES == encFlag)
        {
            String decrypted = serverContext.getCryptoService()
                    .decryptValue((String) fieldValue, pinMailer.getUUID(), null);
            fieldValue = new Password(decrypted);
        }
        
        return fieldValue;
    }

    public void save(ISession session, IEditablePinMailer pinMailer)
    {
        // Requires the concrete PinMailer, since its attribute map and internal attribute list are
        // used directly.
        PinMailer pmi = (PinMailer) pinMailer;
        List<PinMailerAttribute> attrs = new LinkedList<PinMailerAttribute>();
        // Each attribute value becomes zero or more rows. Values of unsupported types produce none
        // and are therefore not persisted.
        for (Entry<String, ?> i : pmi.getAttributes().entrySet())
        {
            attrs.addAll(createAuditAttributes(pinMailer, i.getKey(), i.getValue()));
        }
        // The rows are attached before saving so the save writes them along with the pin mailer.
        pmi.replaceInternalAttributes(attrs);
        gr.save(session, pinMailer);
    }

    /**
     * Uses the process-wide J2seServerContext instance, not this repository's serverContext.
     */
    HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean isReadOnly, String txId, Map params)
    {
        return ((PersistenceManager) J2seServerContext.getInstance().getPersistenceManager())
                .getSessionWrapper(isReadOnly, txId, params);
    }
    
    private List<PinMailerAttribute> createAuditAttributes(IPinMailer pinMailer, String name, Object value)
    {
        List<PinMailerAttribute> result;
        // A plain String is stored as CLOB parts without encryption. Loading returns it as a
        // String.
        if (value instanceof String)
        {
            DataType dataType = DataType.CLOB;
            List<String> parts = breakToParts((String) value);
            result = createPinMailerAttributes(pinMailer, name, dataType, EncryptionFlag.NO, parts);
        }
        else if (value instanceof String[])
        {
            // Each array element becomes its own row. This is why getActualValue rebuilds
            // MULTISTRING values as arrays without joining.
            DataType dataType = DataType.MULTISTRING;
            result = createPinMailerAttributes(pinMailer, name, dataType, EncryptionFlag.NO, Arrays.asList((String[]) value));
        }
        else if (value instanceof Password)
        {
            DataType dataType = DataType.CLOB;
            // The clear value is encrypted for the PINEncryption purpose, bound to the pin
            // mailer's UUID. The ciphertext is split into parts and flagged YES, so loading
            // decrypts it back into a Password.
            String encrypted = serverContext.getCryptoService()
                    .encryptValue(KeyInfo.Purpose.PINEncryption, ((Password) value).getClearValue(), pinMailer.getUUID(), null);
            List<String> parts = breakToParts(encrypted);
            result = createPinMailerAttributes(
                    pinMailer, name, dataType, EncryptionFlag.YES, parts);
        }
        else if (value instanceof Enum<?>)
        {
            DataType dataType = DataType.CLOB;
            // Only the enum constant's name is stored, as a CLOB, so on loading the value comes
            // back as a String, not an enum.
            List<String> parts = breakToParts(((Enum<?>) value).name());
            result = createPinMailerAttributes(pinMailer, name, dataType, EncryptionFlag.NO, parts);
        }
        else if (value instanceof Enum<?>[])
        {
            DataType dataType = DataType.MULTISTRING;
            // Enum arrays are turned into string lists through TypeUtil.toStringList and stored as
            // MULTISTRING, so they load back as a String array.
            result = createPinMailerAttributes(pinMailer, name, dataType, EncryptionFlag.NO, TypeUtil.toStringList(Arrays.asList((Enum<?>[]) value)));
        }
        else if (value instanceof JSONObject)
        {
            DataType dataType = DataType.JSON;
            // The JSON text is stored as parts under data type JSON, so loading parses it back
            // into a JSONObject.
            List<String> parts = breakToParts(value.toString());
            result = createPinMailerAttributes(
                    pinMailer, name, dataType, EncryptionFlag.NO, parts);
        }
        else
        {
            // Any other value type yields no rows.
            result = Collections.emptyList();
        }
        if (log.isTraceEnabled())
        {
            log.trace(result.size() + " pinmailer attributes created for name=" + name);
        }
        return result;
    }
    
    private static List<String> breakToParts(String string)
    {
        // Values are split with a chunk size of 3072, so a longer value spans several attribute
        // rows.
        return TypeUtil.breakToParts(string, 3072);
    }
    
    private List<PinMailerAttribute> createPinMailerAttributes(IPinMailer pinMailer, String name, DataType dataType,
            EncryptionFlag encFlag, List<String> parts)
    {
        // A null part list yields no rows.
        if (parts == null) return Collections.emptyList();
        List<PinMailerAttribute> result = new ArrayList<PinMailerAttribute>(parts.size());
        // The running index becomes each row's partIndex, starting at 0. makeComplete orders by it
        // to reassemble the value.
        int index = 0;
        for (String i : parts)
        {
            PinMailerAttribute attr = new PinMailerAttribute(
                    pinMailer.getUUID(), 
                    name, 
                    index, 
                    dataType,
                    encFlag,
                    i);
            result.add(attr);
            index++;
        }
        return result;
    }
}
