/*
 * Models a workflow request as a fixed set of scalar columns plus JSON kept in named attributes
 * for its saveables, its action history and its field-modification history. Saveables arrive
 * either as live objects through setSaveables or as transfer objects through merge. Both paths
 * work out an action and a type, build one display content entry per saveable, and write
 * SaveableInfoTO records into the "_Saveables" attribute. getSaveables turns those records back
 * into base objects or commands and caches them in a transient list, which merge clears. The new,
 * editable and complete flags cascade, and toWorkflowRequestTO exports saveables and histories
 * only when the request is complete.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IEditableWorkflowObjectInternal;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CommandTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.HistoryEntryTO;
import com.galtenex.am.dto.bean.ModifiedFieldsEntryTO;
import com.galtenex.am.dto.bean.SaveableInfoTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.AbstractHasAttributes;
import com.galtenex.am.infra.ModifiedFieldsEntry;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CaseInsensitiveSet;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is the uuid alone, through equals and hashCode, so two instances loaded separately for
 * the same request compare equal and hash alike.
 */
public class WorkflowRequest extends AbstractHasAttributes implements IEditableWorkflowRequest,
        IEditableWorkflowObjectInternal, IHasTO {
    private static final long serialVersionUID = 1L;

    private String id;
    private String action;
    private String attr1Char16;
    private String attr2Char16;
    private String attr3Char32;
    private String attr4Char32;
    private String attr5Char64;
    private String attr6Char64;
    private String attr7Char128;
    private String attr8Char256;
    private Date checkedTime;
    private String checker;
    private Date createdTime;
    private String creator;
    private String entryUId;
    private Boolean flag1;
    private Boolean flag2;
    private Date madeTime;
    private String maker;
    private Date modifiedTime;
    private String modifier;
    private String name;
    private String nameUpper;
    private Long number1;
    private Long number2;
    private String status;
    private String target;
    private EnumConstant.ObjectClass targetClass;
    private String templateId;
    private Date time1;
    private Date time2;
    private String type;
    private String uuid;

    /**
     * Holds the display entries built from the saveables, one per saveable, as a single joined
     * string; getContent splits it back into an array.
     */
    private String contentAsString;

    /**
     * Splits the stored string on commas; when nothing has been stored yet it returns an empty
     * array instead of null.
     */
    @Override
    public String[] getContent() {
        return contentAsString != null ? contentAsString.split(",") : new String[0];
    }

    /**
     * Package-private; setSaveables and setSaveableInfos call it with one entry per accepted
     * saveable, in the same order as the saveable records they store.
     */
    void setContent(String[] contents) {
        if (contents == null) {
            contentAsString = "";
        }
        this.contentAsString = TypeUtil.stringJoin(contents);

    }

    private void setContentAsString(String content) {
        this.contentAsString = content;

    }

    private String getContentAsString() {
        return contentAsString;
    }

    /**
     * Stays at -1 until setVersion assigns a real value, so -1 means no version has been set on
     * this instance.
     */
    private long version = -1;
    /**
     * The flags below cascade only toward true: setNew(true) also makes the request editable, and
     * setEditable(true) also marks it complete, while setting a flag to false leaves the others
     * alone.
     */
    private boolean isComplete = false;
    private boolean isDeleting = false;
    private boolean isEditable = false;
    private boolean isNew = false;

    /**
     * Transient caches of the JSON attributes; they are not serialized, so after deserialization
     * they are null and get rebuilt from the attributes on the next read.
     */
    private transient LinkedList<HistoryEntry> _histories;
    private transient List<ISaveable> _saveables;
    private transient LinkedList<ModifiedFieldsEntry> _modificationHistories;
    /**
     * Only stored and returned here; callers read it to decide the includeNewEntry argument they
     * pass to addModificationEntry.
     */
    private boolean includeNewModificationHistory = false;

    @Override
    public void setSaveableAction(String action) {
        this.action = action;
    }

    @Override
    public void setAttr1Char16(String string) {
        this.attr1Char16 = string;
    }

    @Override
    public void setAttr2Char16(String string) {
        this.attr2Char16 = string;
    }

    @Override
    public void setAttr3Char32(String string) {
        this.attr3Char32 = string;
    }

    @Override
    public void setAttr4Char32(String string) {
        this.attr4Char32 = string;
    }

    @Override
    public void setAttr5Char64(String string) {
        this.attr5Char64 = string;
    }

    @Override
    public void setAttr6Char64(String string) {
        this.attr6Char64 = string;
    }

    @Override
    public void setAttr7Char128(String string) {
        this.attr7Char128 = string;
    }

    @Override
    public void setAttr8Char256(String string) {
        this.attr8Char256 = string;
    }

    @Override
    public void setCheckedTime(Date checkedTime) {
        this.checkedTime = checkedTime;
    }

    @Override
    public void setChecker(String checker) {
        this.checker = checker;
    }

    @Override
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public void setCreator(String creator) {
        this.creator = creator;
    }

    protected void setEntryUId(String entryUId) {
        this.entryUId = entryUId;
    }

    @Override
    public void setFlag1(Boolean flag) {
        this.flag1 = flag;

    }

    @Override
    public void setFlag2(Boolean flag) {
        this.flag2 = flag;

    }

    /**
     * The last action lives in the generic attribute "_LastAction" rather than in a field, so it
     * travels with the other attributes.
     */
    @Override
    public String getLastAction() {
        return this.getAttributeStringValue("_LastAction");
    }

    public void setLastAction(String lastAction) {
        this.setAttribute("_LastAction", lastAction);
    }

    /**
     * Read-only view, newest entry first, because addHistoryEntry inserts at the front.
     */
    @Override
    public List<HistoryEntry> getHistories() {
        return Collections.unmodifiableList(getModifyableHistories(false));
    }

    @Override
    public void setIncludeNewModificationHistory(boolean includeNewModificationHistory) {
        this.includeNewModificationHistory = includeNewModificationHistory;
    }

    @Override
    public boolean getIncludeNewModificationHistory() {
        return includeNewModificationHistory;
    }

    /**
     * Requires at least one history entry: getFirst on an empty list throws
     * NoSuchElementException. The first entry is the one most recently added.
     */
    void setCommentForLatestAction(String comment) {
        LinkedList<HistoryEntry> histories = getModifyableHistories(true);
        HistoryEntry entry = histories.getFirst();
        entry.setComment(comment);
        // Writing the list back is what persists the edited comment into the "_Histories"
        // attribute; changing the entry object alone would leave the attribute stale.
        this.setHistories(histories);
    }

    /**
     * Each new entry takes the current list size as its index and goes to the front. For example,
     * with two existing entries (indexes 1 and 0) the new entry gets index 2 and sits at position
     * 0.
     */
    void addHistoryEntry(Date workflowActionTime, String workflowAction, String actor, String comment) {
        LinkedList<HistoryEntry> histories = getModifyableHistories(true);
        HistoryEntry entry = new HistoryEntry(histories.size(), workflowActionTime, workflowAction, actor, comment);
        histories.addFirst(entry);
        this.setHistories(histories);
    }

    /**
     * Serializes the whole list each time, wrapping the array in an object under the same key
     * "_Histories" that getModifyableHistories reads back, and then replaces the cache with the
     * list passed in.
     */
    private void setHistories(LinkedList<HistoryEntry> histories) {
        JSONArray array = new JSONArray();
        for (HistoryEntry i : histories) {
            array.put(i.toJsonObject());
        }

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "_Histories", array);
        this.setAttribute("_Histories", json);

        this._histories = histories;
    }

    /**
     * Unlike action histories, modification entries are appended at the end, so this list runs
     * oldest first. With three entries already present, the new one gets index 3. When to is null
     * or includeNewEntry is false, nothing is added, but the list is still written back and
     * cached.
     */
    void addModificationEntry(ModifiedFieldsEntry to, boolean includeNewEntry) throws DataValidationException {
        LinkedList<ModifiedFieldsEntry> histories = getModificationHistories();
        if (to != null && includeNewEntry) {
            long idx = histories.size();
            to.setIndex(idx);
            histories.add(to);
        }
        this.setModificationHistories(histories);
    }

    /**
     * Serializes in the same wrapped form as setHistories, under "_ModificationHistories"; the
     * DataValidationException is declared on this path.
     */
    private void setModificationHistories(LinkedList<ModifiedFieldsEntry> modificationHistories)
            throws DataValidationException {
        JSONArray array = new JSONArray();
        for (ModifiedFieldsEntry i : modificationHistories) {
            array.put(i.toJsonObject());
        }

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "_ModificationHistories", array);
        this.setAttribute("_ModificationHistories", json);

        this._modificationHistories = modificationHistories;
    }

    /**
     * Returns the cache when one is present; otherwise it parses "_Histories" into a fresh list,
     * which stays uncached until setHistories stores it. A missing attribute yields an empty list,
     * and malformed JSON is rethrown as the system's JSONException wrapper.
     */
    private LinkedList<HistoryEntry> getModifyableHistories(boolean refreshCache) {
        if (this._histories != null) {
            return this._histories;
        }

        LinkedList<HistoryEntry> histories = new LinkedList<>();
        JSONObject json = this.getAttributeJSONValue("_Histories");
        if (json != null) {
            try {
                JSONArray array = json.getJSONArray("_Histories");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    histories.add(new HistoryEntry(entry));
                }
            } catch (JSONException e) {
                throw new SystemException.JavaRuntimeException.JSONException(e);
            }
        }

        return histories;
    }

    @Override
    public void setMadeTime(Date madeTime) {
        this.madeTime = madeTime;
    }

    @Override
    public void setMaker(String maker) {
        this.maker = maker;
    }

    @Override
    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    @Override
    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    /**
     * Keeps nameUpper in step with name; a null name clears both.
     */
    @Override
    public void setName(String name) {
        this.name = name;
        this.setNameUpper(name != null ? name.toUpperCase() : null);
    }

    private void setNameUpper(String nameUpper) {
        this.nameUpper = nameUpper;
    }

    @Override
    public void setNumber1(Long number) {
        this.number1 = number;
    }

    @Override
    public void setNumber2(Long number) {
        this.number2 = number;
    }

    private SaveableInfoTO createSaveableInfo(ITransferObject saveable, String resourceAction, String resourceClass) {
        return new SaveableInfoTO(saveable, resourceAction, resourceClass);
    }

    /**
     * Used by merge. It checks that the array itself is non-null, then skips null records and
     * records whose transfer object is null.
     */
    private void setSaveableInfos(SaveableInfoTO[] infos) {
        Preconditions.checkNull(infos, "SaveableInfo should not be NULL");
        List<SaveableInfoTO> checkedInfos = new ArrayList<>(infos.length);
        List<String> contents = new ArrayList<>(infos.length);
        for (SaveableInfoTO i : infos) {
            if (i != null) {
                String action = i.getAction();
                String type = i.getType();
                ITransferObject to = i.getTO();
                // A record without its own action or type inherits the request-level value, which
                // merge has already resolved, so every stored record carries both.
                if (action == null) {
                    action = this.action;
                }
                if (type == null) {
                    type = this.type;
                }
                if (to != null) {

                    checkedInfos.add(new SaveableInfoTO(to, action, type));
                    // The content entry is built only for accepted records, so content and
                    // saveable records stay the same length and in the same order.
                    String contentEntry = acquireContentEntry(i.getTO());
                    contents.add(contentEntry);
                }
            }
        }
        // Fails when every record was skipped. For example, an input of [null, a record with a
        // null transfer object] leaves the list empty and throws IllegalArgumentException before
        // anything is written.
        if (checkedInfos.size() == 0) {
            throw new IllegalArgumentException("There is no valid SaveableInfo");
        }

        this.setContent(contents.toArray(new String[contents.size()]));
        setSaveableInfosRaw(checkedInfos.toArray(new SaveableInfoTO[checkedInfos.size()]));
    }

    /**
     * Overwrites the whole "_Saveables" attribute with the given records, each converted by
     * JSONSerializer; it does no validation and does not touch content.
     */
    private void setSaveableInfosRaw(SaveableInfoTO[] infos) {
        JSONArray js = new JSONArray();
        JSONObject jsobj = new JSONObject();
        for (SaveableInfoTO i : infos) {
            js.put(JSONSerializer.toJSONObject(i));
        }

        JSONUtil.put(jsobj, "_Saveables", js);
        this.setAttribute("_Saveables", jsobj);
    }

    /**
     * Throws IllegalStateException when "_Saveables" is absent, so every reader of saveables needs
     * setSaveables or merge to have run on this request, or the attribute to have been loaded.
     */
    private SaveableInfoTO[] getSaveableInfosRaw() {
        JSONObject json = this.getAttributeJSONValue("_Saveables");
        if (json == null) {
            throw new IllegalStateException("Saveables should not be NULL, unless it is newly created");

        }
        try {
            JSONArray array = json.getJSONArray("_Saveables");
            SaveableInfoTO[] infos = new SaveableInfoTO[array.length()];
            for (int i = 0; i < array.length(); i++) {
                infos[i] = JSONSerializer.toObject(array.getJSONObject(i), SaveableInfoTO.class);
            }
            return infos;
        } catch (JSONException e) {
            throw new SystemException.JavaRuntimeException.JSONException(e);
        }
    }

    /**
     * Returns the stored records as they stand; the server context argument is not used in the
     * body.
     */
    SaveableInfoTO[] getSaveableInfos(IServerContext serverContext) {
        return getSaveableInfosRaw();
    }

    /**
     * Each saveable must implement IHasTO, and its transfer object must be a BaseObjectTO or
     * CommandTO, because getActionAndType throws for any other kind. The given objects are cached
     * as they are, so a later getSaveables without ignoreCache returns these same instances rather
     * than rebuilding them from JSON.
     */
    @Override
    public void setSaveables(ISaveable[] saveables) {
        _saveables = new ArrayList<>(saveables.length);
        List<SaveableInfoTO> infos = new ArrayList<>(saveables.length);
        List<String> contents = new ArrayList<>(saveables.length);
        for (ISaveable i : saveables) {
            if (!(i instanceof IHasTO)) {
                throw new IllegalArgumentException("Saveable object needs to implements IHasTO, saveable=" + i);
            }
            ITransferObject to = ((IHasTO) i).toTO();
            // Unlike merge, the action and type here come from each transfer object, not from the
            // request-level action and type fields.
            String[] actionType = getActionAndType(to);
            SaveableInfoTO info = createSaveableInfo(to, actionType[0], actionType[1]);
            infos.add(info);

            String contentEntry = acquireContentEntry(to);
            contents.add(contentEntry);

            _saveables.add(i);
        }

        this.setContent(contents.toArray(new String[contents.size()]));
        this.setSaveableInfosRaw(infos.toArray(new SaveableInfoTO[infos.size()]));
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void setTarget(String targetUUID) {
        this.target = targetUUID;
    }

    @Override
    public void setTargetClass(EnumConstant.ObjectClass targetClass) {
        this.targetClass = targetClass;
    }

    protected void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public void setTime1(Date time) {
        this.time1 = time;
    }

    @Override
    public void setTime2(Date time) {
        this.time2 = time;
    }

    @Override
    public void setSaveableType(String type) {
        this.type = type;
    }

    protected void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getSaveableAction() {
        return action;
    }

    @Override
    public String getAttr1Char16() {
        return this.attr1Char16;
    }

    @Override
    public String getAttr2Char16() {
        return this.attr2Char16;
    }

    @Override
    public String getAttr3Char32() {
        return this.attr3Char32;
    }

    @Override
    public String getAttr4Char32() {
        return this.attr4Char32;
    }

    @Override
    public String getAttr5Char64() {
        return this.attr5Char64;
    }

    @Override
    public String getAttr6Char64() {
        return this.attr6Char64;
    }

    @Override
    public String getAttr7Char128() {
        return this.attr7Char128;
    }

    @Override
    public String getAttr8Char256() {
        return this.attr8Char256;
    }

    @Override
    public Date getCheckedTime() {
        return this.checkedTime;
    }

    @Override
    public String getChecker() {
        return this.checker;
    }

    @Override
    public Date getCreatedTime() {
        return this.createdTime;
    }

    @Override
    public String getCreator() {
        return this.creator;
    }

    @Override
    public String getEntryUId() {
        return this.entryUId;
    }

    @Override
    public Boolean getFlag1() {
        return this.flag1;
    }

    @Override
    public Boolean getFlag2() {
        return this.flag2;
    }

    @Override
    public Date getMadeTime() {
        return this.madeTime;
    }

    @Override
    public String getMaker() {
        return this.maker;
    }

    @Override
    public Date getModifiedTime() {
        return this.modifiedTime;
    }

    @Override
    public String getModifier() {
        return this.modifier;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getNameUpper() {
        return this.nameUpper;
    }

    @Override
    public Long getNumber1() {
        return this.number1;
    }

    @Override
    public Long getNumber2() {
        return this.number2;
    }

    @Override
    public ISaveable[] getSaveables(IServerContext serverContext) {
        return getSaveables(serverContext, false);
    }

    /**
     * Rebuilds from the stored records when nothing is cached or when ignoreCache is true. The
     * rebuilt list then replaces the cache, so later calls without ignoreCache return those same
     * instances.
     */
    @Override
    public ISaveable[] getSaveables(IServerContext serverContext, boolean ignoreCache) {
        if (_saveables == null || ignoreCache) {
            List<ISaveable> saveables = new ArrayList<>();
            ITransferObject[] tos = getSaveablesTO();
            for (ITransferObject to : tos) {
                // Records whose transfer object is neither a BaseObjectTO nor a CommandTO convert
                // to null and are left out, so the result can be shorter than the stored record
                // list.
                ISaveable saveable = toSaveable(serverContext, to);
                if (saveable != null) {
                    saveables.add(saveable);
                }
            }
            this._saveables = saveables;
        }
        return this._saveables.toArray(new ISaveable[this._saveables.size()]);
    }

    /**
     * Never cached; each call builds new objects. Base objects are created fresh from their class,
     * handler and template, not fetched from the repository.
     */
    @Override
    public ISaveable[] getSaveablesAsRequestCopy(IServerContext serverContext) {
        List<ISaveable> saveables = new ArrayList<>();
        ITransferObject[] tos = getSaveablesTO();
        for (ITransferObject to : tos) {
            ISaveable saveable = toSaveable_RequestCopy(serverContext, to);
            if (saveable != null) {
                saveables.add(saveable);
            }
        }
        return saveables.toArray(new ISaveable[saveables.size()]);
    }

    /**
     * Base objects are obtained through GenericRepository.getEditableBaseObject for the session;
     * commands are created and merged from their transfer object. Other transfer types give null.
     */
    private ISaveable toSaveable(IServerContext serverContext, ITransferObject to) {
        ISaveable saveable = null;
        if (to instanceof BaseObjectTO) {
            IEditableBaseObject ebo = GenericRepository.getInstance().getEditableBaseObject(
                    serverContext.getServerSession(), (BaseObjectTO) to);
            saveable = ebo;
        } else if (to instanceof CommandTO) {
            ICommand cmd = ICommand.Factory.createAndMerge(serverContext, (CommandTO) to);
            saveable = cmd;
        }

        return saveable;
    }

    private ISaveable toSaveable_RequestCopy(IServerContext serverContext, ITransferObject to) {
        ISaveable saveable = null;
        if (to instanceof BaseObjectTO) {
            BaseObjectTO bto = (BaseObjectTO) to;
            Map<String, String> params = new HashMap<>();
            // Passes "isNew.check" set to false into merge on the freshly created object.
            params.put("isNew.check", Boolean.FALSE.toString());
            IEditableBaseObject ebo = (IEditableBaseObject) GenericRepository.getInstance().create(
                    serverContext.getServerSession(), bto.getObjectClass(), bto.getHandlerClass(),
                    bto.getFirstAttrTemplateId(), null);
            ebo.merge(bto, params, null);
            saveable = ebo;
        } else if (to instanceof CommandTO) {
            ICommand cmd = ICommand.Factory.createAndMerge(serverContext, (CommandTO) to);
            saveable = cmd;
        }

        return saveable;
    }

    /**
     * Keeps the stored order, so index i here matches index i of getContent when both were written
     * by the same call.
     */
    private ITransferObject[] getSaveablesTO() {
        SaveableInfoTO[] infos = getSaveableInfosRaw();
        ITransferObject[] saveables = new ITransferObject[infos.length];
        for (int i = 0; i < saveables.length; i++) {
            saveables[i] = infos[i].getTO();
        }

        return saveables;
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    @Override
    public String getTarget() {
        return this.target;
    }

    @Override
    public EnumConstant.ObjectClass getTargetClass() {
        return this.targetClass;
    }

    @Override
    public String getTemplateId() {
        return templateId;
    }

    @Override
    public Date getTime1() {
        return this.time1;
    }

    @Override
    public Date getTime2() {
        return this.time2;
    }

    @Override
    public String getSaveableType() {
        return type;
    }

    @Override
    public long getVersion() {
        return this.version;
    }

    /**
     * A null flag reads as false.
     */
    @Override
    public boolean isFlagged1() {
        Boolean flag = getFlag1();
        return flag != null ? flag.booleanValue() : false;
    }

    @Override
    public boolean isFlagged2() {
        Boolean flag = getFlag2();
        return flag != null ? flag.booleanValue() : false;
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.WorkflowRequest;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    @Override
    public boolean isDeleting() {
        return isDeleting;
    }

    @Override
    public void setDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting;
    }

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    protected void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    @Override
    public boolean isEditable() {
        return isEditable;
    }

    /**
     * Setting editable to true also marks the request complete, which makes toWorkflowRequestTO
     * export saveables and histories.
     */
    protected void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        if (isEditable()) {
            this.setComplete(true);
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    /**
     * Setting new to true cascades through setEditable to complete as well, so a new request can
     * be merged at once.
     */
    protected void setNew(boolean isNew) {
        this.isNew = isNew;
        if (isNew()) {
            this.setEditable(true);
        }
    }

    void setVersion(long version) {
        this.version = version;
    }

    @Override
    public IAttributeDefinition getAttributeDefinition(String attributeName) {
        return getAttributeDefinitionMap().get(attributeName);
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    /**
     * Builds a fresh set on each call, combining the attribute names actually stored with the
     * defined attribute names in a CaseInsensitiveSet.
     */
    @Override
    public Set<String> getAttributeNamesAndDefinedAttrNames() {
        Set<String> all = new CaseInsensitiveSet();
        all.addAll(getAttributeNames());
        all.addAll(this.getAttributeDefinitionMap().keySet());
        return all;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * isNew is checked before isDeleting, so a transfer object that is both new and deleting maps
     * to Create. Anything other than a BaseObjectTO gives null.
     */
    private static String acquireSaveableAction(ITransferObject to) {
        if (to instanceof BaseObjectTO) {
            BaseObjectTO bto = (BaseObjectTO) to;
            if (bto.isNew()) {
                return AdminOperationTO.ActionTO.Create.name();
            } else if (bto.isDeleting()) {
                return AdminOperationTO.ActionTO.Delete.name();
            } else {
                return AdminOperationTO.ActionTO.Edit.name();
            }
        }
        return null;
    }

    /**
     * The first record whose own action is non-empty according to TypeUtil.stringEmpty wins at
     * once. Otherwise the result is the first action derived from a record's transfer object. For
     * example, with [record with empty action and a new BaseObjectTO, record with action
     * "Approve"], the loop first derives "Create" and keeps it, then returns "Approve" from the
     * second record, because an explicit action anywhere takes precedence. An empty or null list
     * gives null.
     */
    private static String acquireSaveableAction(List<SaveableInfoTO> saveableInfos) {
        if (saveableInfos == null || saveableInfos.size() == 0) {
            return null;
        }

        String actionFromSaveable = null;
        for (SaveableInfoTO i : saveableInfos) {
            if (!TypeUtil.stringEmpty(i.getAction(), true)) {
                return i.getAction();
            } else if (actionFromSaveable == null) {
                actionFromSaveable = acquireSaveableAction(i.getTO());
            }
        }

        return actionFromSaveable;
    }

    /**
     * Uses the object class name of a BaseObjectTO and fails through Preconditions when that class
     * is missing; other transfer types give null.
     */
    private static String acquireSaveableType(ITransferObject to) {
        if (to instanceof BaseObjectTO) {
            BaseObjectTO bto = (BaseObjectTO) to;
            EnumConstant.ObjectClass objectClass = bto.getObjectClass();
            Preconditions.checkNull(objectClass, "All IHasUUID object SHOULD DEFINE ObjectClass, object="
                    + bto.getUUID());
            return objectClass.name();
        }
        return null;
    }

    /**
     * Same precedence as the action lookup: an explicit non-empty type on any record beats a type
     * derived from an earlier record's transfer object.
     */
    private static String acquireSaveableType(List<SaveableInfoTO> saveableInfos) {
        if (saveableInfos == null || saveableInfos.size() == 0) {
            return null;
        }

        String typeFromSaveable = null;
        for (SaveableInfoTO i : saveableInfos) {
            if (!TypeUtil.stringEmpty(i.getType(), true)) {
                return i.getType();
            } else if (typeFromSaveable == null) {
                typeFromSaveable = acquireSaveableType(i.getTO());
            }
        }

        return typeFromSaveable;
    }

    /**
     * Builds the text listed in the request content: "<ObjectClass> - <id>" for base objects and
     * the command's own workflow content for commands.
     */
    private static String acquireContentEntry(ITransferObject to) {
        if (to instanceof BaseObjectTO) {
            BaseObjectTO bto = (BaseObjectTO) to;
            EnumConstant.ObjectClass objectClass = bto.getObjectClass();
            Preconditions.checkNull(objectClass, "All IHasUUID object SHOULD DEFINE ObjectClass, object="
                    + bto.getUUID());

            String objectClassName = objectClass.name();
            // Domain objects are shown under a different label; for example, a Domain with id "d1"
            // becomes "Global Setting - d1".
            if (objectClassName.equals(EnumConstant.ObjectClass.Domain.name())) {
                objectClassName = "Global Setting";
            }

            return objectClassName + " - " + bto.getId();
        } else if (to instanceof CommandTO) {
            CommandTO cto = (CommandTO) to;
            return cto.getWorkflowContent();
        }
        // Other transfer types give null, and that null is still added as a content entry by the
        // callers.
        return null;
    }

    /**
     * Hashes only the uuid, which matches equals; with a null uuid the result is 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof WorkflowRequest)) {
            return false;
        }
        WorkflowRequest other = (WorkflowRequest) obj;
        // Two requests that both have a null uuid are equal, whatever their other fields hold.
        if (uuid == null) {
            if (other.uuid != null) {
                return false;
            }
        } else if (!uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    /**
     * Includes the identity hash so that log lines can tell apart instances that are equal by
     * uuid.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb
                .append(this.getObjectClass()).append(": ").append(this.getId()).append(" (").append(this.getUUID())
                .append(") - ").append(this.getName()).append(", entryUId=").append(this.getEntryUId())
                .append(", templateId=").append(this.getTemplateId()).append(", status=").append(this.getStatus())
                .append(", ver=").append(this.getVersion()).append(", hashCode=").append(this.hashCode())
                .append(", identityHashCode=" + System.identityHashCode(this));
        return sb.toString();
    }

    @Override
    public void merge(ITransferObject to) {
        merge(to, null, null);
    }

    /**
     * Requires a WorkflowRequestTO and an editable request, otherwise it throws before changing
     * anything. It overwrites the scalar columns from the transfer object, resolves the action and
     * type, rewrites the saveable records and content, and drops the saveable cache.
     */
    @Override
    public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
        if (!(to instanceof WorkflowRequestTO)) {
            throw new IllegalArgumentException("Failed to merge TO to object, since TO is not "
                    + WorkflowRequestTO.class.getName());
        }
        if (!isEditable()) {
            throw new IllegalStateException("WorkflowRequest object must be editable before merging, workflowRequest="
                    + this);
        }

        WorkflowRequestTO bto = (WorkflowRequestTO) to;
        // If both TO and object are new, take over the UUID and ID from the TO
        if (bto.isNew() && isNew()) {
            this.setUUID(bto.getUUID());
            this.setId(bto.getId());
        }

        // Fields such as status, the maker and checker fields, the timestamps and templateId are
        // not copied from the transfer object and keep their current values.
        action = bto.getSaveableAction();
        type = bto.getSaveableType();
        attr1Char16 = bto.getAttr1Char16();
        attr2Char16 = bto.getAttr2Char16();
        attr3Char32 = bto.getAttr3Char32();
        attr4Char32 = bto.getAttr4Char32();
        attr5Char64 = bto.getAttr5Char64();
        attr6Char64 = bto.getAttr6Char64();
        attr7Char128 = bto.getAttr7Char128();
        attr8Char256 = bto.getAttr8Char256();
        number1 = bto.getNumber1();
        number2 = bto.getNumber2();
        time1 = bto.getTime1();
        time2 = bto.getTime2();
        flag1 = bto.getFlag1();
        flag2 = bto.getFlag2();
        target = bto.getTarget();
        targetClass = bto.getTargetClass();

        List<SaveableInfoTO> saveabletos = bto.getSaveableInfos();

        // If action or type not present, search the saveables to find it
        if (action == null) {
            action = acquireSaveableAction(saveabletos);
        }
        if (type == null) {
            type = acquireSaveableType(saveabletos);
        }

        // Merge fails when neither the transfer object nor any of its records yields an action and
        // a type, leaving the scalar fields already overwritten above.
        if (action == null || type == null) {
            throw new SystemException.JavaRuntimeException("Action and type must be specified");
        }

        // Must run after the action and type are resolved, because setSaveableInfos fills each
        // record's missing action or type from these fields.
        this.setSaveableInfos(saveabletos.toArray(new SaveableInfoTO[saveabletos.size()]));
        // Clearing the cache makes the next getSaveables rebuild from the new records instead of
        // returning objects from before the merge.
        this._saveables = null;
    }

    @Override
    public ITransferObject toTO() {
        return toWorkflowRequestTO();
    }

    /**
     * Saveable records, histories and modification histories are exported only when the request is
     * complete; otherwise those arguments are null. The content list is always exported, and as an
     * empty list when nothing has been stored.
     */
    @Override
    public WorkflowRequestTO toWorkflowRequestTO() {

        List<SaveableInfoTO> saveableInfos = null;
        List<HistoryEntryTO> historyTOs = null;
        List<ModifiedFieldsEntryTO> modifiedFieldsEntryTOs = null;
        if (isComplete()) {
            // Reading the saveable records here throws IllegalStateException when a complete
            // request has no "_Saveables" attribute.
            saveableInfos = new ArrayList<>(Arrays.asList(this.getSaveableInfos(WorkflowRepository.getInstance()
                    .getServerContext())));
            historyTOs = IHasTO.Factory.toTO(this.getHistories(), HistoryEntryTO.class);
            if (this.getModificationHistories() != null) {
                modifiedFieldsEntryTOs = IHasTO.Factory.toTO(this.getModificationHistories(), ModifiedFieldsEntryTO.class);
            }
        }

        return new WorkflowRequestTO(uuid, id, templateId, action, type, status, targetClass, target, checkedTime,
                checker, createdTime, creator, madeTime, maker, modifiedTime, modifier, attr1Char16, attr2Char16,
                attr3Char32, attr4Char32, attr5Char64, attr6Char64, attr7Char128, attr8Char256, flag1, flag2, number1,
                number2, time1, time2, version, isComplete, isDeleting, isEditable, isNew,
                saveableInfos, historyTOs, new ArrayList<>(Arrays.asList(this.getContent())),
                modifiedFieldsEntryTOs);
    }

    /**
     * Unlike the private helpers, this throws for a transfer object that is neither a BaseObjectTO
     * nor a CommandTO. For a command, the action and type are whatever its workflow action and
     * workflow type hold. The result is always a two-element array ordered as action, then type.
     */
    public static String[] getActionAndType(ITransferObject to) {
        String action = null;
        String type = null;
        if (to instanceof BaseObjectTO) {
            BaseObjectTO bto = (BaseObjectTO) to;
            if (bto.isNew()) {
                action = AdminOperationTO.ActionTO.Create.name();
            } else if (bto.isDeleting()) {
                action = AdminOperationTO.ActionTO.Delete.name();
            } else {
                action = AdminOperationTO.ActionTO.Edit.name();
            }
            type = bto.getObjectClass().name();
        } else if (to instanceof CommandTO) {
            CommandTO cto = (CommandTO) to;
            action = cto.getWorkflowAction();
            type = cto.getWorkflowType();
        } else {
            throw new SystemException.JavaRuntimeException(
                    "This saveable is not supported by workflow request, saveable=" + to);
        }

        return new String[] { action, type };
    }

    /**
     * Applies the same rules to live objects: an IEditableBaseObject is treated as Create, Delete
     * or Edit with its class name as the type, and an ICommand supplies its own workflow action
     * and type.
     */
    public static String[] getActionAndType(ISaveable saveable) {
        String action = null;
        String type = null;
        if (saveable instanceof IEditableBaseObject) {
            IEditableBaseObject bto = (IEditableBaseObject) saveable;
            if (bto.isNew()) {
                action = AdminOperationTO.ActionTO.Create.name();
            } else if (bto.isDeleting()) {
                action = AdminOperationTO.ActionTO.Delete.name();
            } else {
                action = AdminOperationTO.ActionTO.Edit.name();
            }
            type = bto.getObjectClass().name();
        } else if (saveable instanceof ICommand) {
            ICommand cto = (ICommand) saveable;
            action = cto.getWorkflowAction();
            type = cto.getWorkflowType();
        } else {
            throw new SystemException.JavaRuntimeException(
                    "This saveable is not supported by workflow request, saveable=" + saveable);
        }

        return new String[] { action, type };
    }

    /*
     * Work List Data
     */
    @Override
    public String getContentAction() {
        // The content action and content type accessors are aliases for the saveable action and
        // type, so setting one pair also changes the other.
        return getSaveableAction();
    }

    @Override
    public String getContentType() {
        return getSaveableType();
    }

    @Override
    public String getWorkflowType() {
        // Reports the template id as the workflow type; it is not the saveable type.
        return this.getTemplateId();
    }

    @Override
    public void setContentAction(String contentAction) {
        setSaveableAction(contentAction);
    }

    @Override
    public void setContentType(String contentType) {
        setSaveableType(contentType);
    }

    /**
     * Returns the cache when one is present; otherwise it parses "_ModificationHistories" into a
     * new list, which stays uncached until addModificationEntry writes it back. A missing
     * attribute gives an empty list.
     */
    @Override
    public LinkedList<ModifiedFieldsEntry> getModificationHistories() {
        if (this._modificationHistories != null) {
            return this._modificationHistories;
        }

        LinkedList<ModifiedFieldsEntry> mhistories = new LinkedList<>();
        JSONObject json = this.getAttributeJSONValue("_ModificationHistories");
        if (json != null) {
            try {
                JSONArray array = json.getJSONArray("_ModificationHistories");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    mhistories.add(new ModifiedFieldsEntry(entry));
                }
            } catch (JSONException e) {
                throw new SystemException.JavaRuntimeException.JSONException(e);
            }
        }
        return mhistories;

    }

}
