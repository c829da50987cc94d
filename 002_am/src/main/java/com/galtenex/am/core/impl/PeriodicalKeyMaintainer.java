/*
 * Keeps one active key for a key info set and moves it forward along the index range
 * MIN_KEY_INDEX..MAX_KEY_INDEX. initialize makes sure an active key exists and generates up to
 * NUM_KEYS_TO_GENERATE unused indexes if there is none. rollover either takes the next activated
 * key within the next few indexes or generates fresh keys when no other activated key exists. It
 * then switches the active index and disables the old key in one save. housekeep deletes keys
 * whose indexes fall in the ranges computed around the active index, and every save is followed by
 * a reload of the cached keyInfoSet so later index reads see the new state.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IEditableKeyInfoSet;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyInfoSetHandler;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.KeyMaintainer;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Junction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.SequenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Periodically rolls the active key of a key info set over to the next key,
 * generating new keys when needed and removing obsolete ones.
 */
public class PeriodicalKeyMaintainer extends KeyMaintainer {
  
  private static Logger log = LogManager.getLogger(PeriodicalKeyMaintainer.class);
  
  public static final String ATTR_Rollover_Enabled = "RolloverEnabled";
  public static final String ATTR_Rollover_NumOfKeys = "RolloverNumOfKeys";
  public static final String ATTR_Rollover_Interval = "RolloverInterval";
  
  /**
   * Rollover stays off unless the key info set's own attribute turns it on.
   */
  public static final AttributeDefinition DEF_Rollover_Enabled =
      new AttributeDefinition(ATTR_Rollover_Enabled, AttributeTO.DataType.BOOLEAN,
          AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);

  /**
   * Value is read in minutes, and getRolloverIntervalInMillis raises anything below the floor to
   * the floor.
   */
  public static final AttributeDefinition DEF_Rollover_Interval =
      new AttributeDefinition(ATTR_Rollover_Interval, AttributeTO.DataType.LONG,
          AttributeTO.EncryptionFlag.NO, false).setDefaultValue(120L)  // Minutes
          .setFloor(60);  // One hour
  
  /**
   * Passed to SequenceUtil.getOutOfRange in housekeep, after being raised to the floor of 5 if
   * configured lower.
   */
  public static final AttributeDefinition DEF_Rollover_NumOfKeysToKeep =
      new AttributeDefinition(ATTR_Rollover_NumOfKeys, AttributeTO.DataType.INTEGER,
          AttributeTO.EncryptionFlag.NO, false).setDefaultValue(10).setFloor(5);
  
  private final BaseServerContext serverContext;

  /**
   * Not final: refreshKeyInfoSet replaces it after each save, so getActiveKeyIndex and the
   * attribute getters always read the last reloaded copy.
   */
  private IKeyInfoSet keyInfoSet;

  private IKeyInfoSetHandler keyInfoSetHandler;

  // Key storage
  private final KeyRepository kr = KeyRepository.getInstance();
  
  // Repository transaction provider
  private final GenericRepository gr = new GenericRepository();
  
  /**
   * Inclusive bounds given to every IntegerSequence and to getOutOfRange, so all key indexes
   * handled here lie in 1..65535.
   */
  private static final int MAX_KEY_INDEX = 65535, MIN_KEY_INDEX = 1;
  /**
   * Serves three roles: the number of keys generateKeys tries to create, the number of indexes
   * rollover probes, and the chunk size for deletes in housekeep.
   */
  private static final int NUM_KEYS_TO_GENERATE = 10;
  
  public PeriodicalKeyMaintainer(final IServerContext serverContext,
      final IKeyInfoSetHandler keyInfoSetHandler, final Map<String, String> params) {
    super();
    this.serverContext = (BaseServerContext) serverContext;
    this.keyInfoSetHandler = keyInfoSetHandler;
    this.keyInfoSet = this.keyInfoSetHandler.getKeyInfoSet();
  }
  
  @Override
  public String taskGetId() {
    // Appending the set id gives each key info set's maintainer a distinct task id.
    return getClass().getSimpleName() + "-" + keyInfoSet.getId();
  }

  private IKeyProvider getCompleteKeyProvider() {
    // The rollover server is taken from the handler registered as "SystemKeyProvider", not from
    // this set's own key provider.
    return serverContext.getKeyProviderHandler("SystemKeyProvider").getKeyProvider();
  }

  @Override
  protected long getRolloverIntervalInMillis() {
    // Example: a configured 30 is raised to the 60 floor and returns 3,600,000 ms, while the
    // default 120 returns 7,200,000 ms.
    long min = keyInfoSet.getAttributeLongValueWithDefault(ATTR_Rollover_Interval);
    if (min < DEF_Rollover_Interval.getFloor().intValue()) {
      // Set to the minimum value avoiding false configuration
      min = DEF_Rollover_Interval.getFloor().intValue();
    }
    // Milliseconds
    return min * 60 * 1000;
  }

  @Override
  protected boolean isRolloverEnabled() {
    return keyInfoSet.getAttributeBooleanValueWithDefault(ATTR_Rollover_Enabled);
  }

  private int getRolloverNumOfKeysToKeep() {
    int value = keyInfoSet.getAttributeIntegerValueWithDefault(ATTR_Rollover_NumOfKeys);
    // Example: a configured 3 becomes 5, and a configured 12 stays 12.
    if (value < DEF_Rollover_NumOfKeysToKeep.getFloor().intValue()) {
      value = DEF_Rollover_NumOfKeysToKeep.getFloor().intValue();
    }
    return value;
  }

  @Override
  protected String getRolloverServerId() {
    IServer server = SystemKeyProvider.getSEKRolloverServer(getCompleteKeyProvider());
    // Returns null when the system key provider reports no rollover server.
    return server != null ? server.getId() : null;
  }

  @Override
  protected void housekeep() {
    final int keyIndex = getActiveKeyIndex();
    // The loop below reads the result as two inclusive index ranges, one in positions 0 and 1 and
    // one in positions 2 and 3, with -1 marking a bound that is not set.
    final int[] boundaries = SequenceUtil.getOutOfRange(keyIndex, getRolloverNumOfKeysToKeep(),
        NUM_KEYS_TO_GENERATE, MIN_KEY_INDEX, MAX_KEY_INDEX);
    if (log.isDebugEnabled()) {
      log.debug("Current key index=" + keyIndex + ", boundaries for removal: "
          + Arrays.toString(boundaries));
    }
    Junction c = Restrictions.disjunction();
    for (int i = 0; i < 4; i = i + 2) {
      // A pair is used only when both bounds are set, and each pair becomes an id range built from
      // toKeyInfoId of its bounds.
      if (boundaries[i] > -1 && boundaries[i + 1] > -1) {
        c.add(Restrictions.conjunction()
            .add(Restrictions.ge("id", keyInfoSet.toKeyInfoId(boundaries[i])))
            .add(Restrictions.le("id", keyInfoSet.toKeyInfoId(boundaries[i + 1]))));
      }
    }
    Collection<IKeyInfo> keys = kr.findKeyInfosByCriteria(serverContext.getServerSession(), c,
        false, null);
    log.info(keys.size() + " obsolete keys are found");
    
    // Do it by chunk
    List<String> keyIds = new ArrayList<String>(keys.size());
    List<String> keyIdsBatch = new ArrayList<String>(NUM_KEYS_TO_GENERATE);
    List<IKeyInfo> keysBatch = new ArrayList<IKeyInfo>(NUM_KEYS_TO_GENERATE);
    for (IKeyInfo i : keys) {
      keysBatch.add(i);
      keyIds.add(i.getId());
      keyIdsBatch.add(i.getId());
      // Deletes in chunks of NUM_KEYS_TO_GENERATE. Example: 23 obsolete keys are deleted as 10 and
      // 10 here, and the last 3 are deleted at the check below.
      if (keysBatch.size() >= NUM_KEYS_TO_GENERATE) {
        if (log.isDebugEnabled()) {
          log.debug("Keys to be removed: " + keyIdsBatch);
        }
        kr.deleteKeyInfos(serverContext.getServerSession(), keysBatch, null);
        keysBatch.clear();
        keyIdsBatch.clear();
      }
    }
    // Flushes the final partial chunk that the loop did not reach.
    if (!keysBatch.isEmpty()) {
      kr.deleteKeyInfos(serverContext.getServerSession(), keysBatch, null);
    }
    log.info(keyIds.size() + " keys are removed");
    if (log.isDebugEnabled() && keyIds.size() > 0) {
      log.debug("Keys that are removed: " + keyIds);
    }
  }

  @Override
  protected void initialize() {
    try {
      // Locks on the class rather than the instance, so initialize runs one at a time across all
      // maintainers, whichever set they handle.
      synchronized(PeriodicalKeyMaintainer.class) {
        // Check if there is an active SEK
        Integer activeKeyIndex = getActiveKeyIndex();
        
        // Generate a new SEK if there is no active one
        if (activeKeyIndex == null) {
          log.info("No active key found for keyInfoSet="
              + keyInfoSet.getId() + ", generating a new one...");
          List<Integer> indexes = generateKeys();
          // An empty list means generateKeys went through the whole index range without finding an
          // unused id.
          if (indexes.size() == 0) {
            throw new SystemException.SecurityException("Failed to generate new keys."
                + " No key index can be used. All key indexes may still exist in the database");
          }
          // The lowest newly generated index becomes active, and setActiveKey saves the set and
          // then reloads keyInfoSet.
          setActiveKey(indexes.get(0));
        }
        else {
          // SEK exists
          log.info("Active key index=" + activeKeyIndex + " for key set, "
              + keyInfoSet.getId() + ". No need to initialize key");
        }
      }
    } catch (Exception e) {
      // Any failure, including the SecurityException above, is logged and rethrown as a
      // JavaRuntimeException.
      log.error("Failed to initialize SEK, msg=" + e.getMessage(), e);
      throw new SystemException.JavaRuntimeException(
          "Failed to initialize SEK, msg=" + e.getMessage(), e);
    }
  }
  
  @Override
  protected void rollover() {
    // Uses the instance lock, so this serializes rollovers of this maintainer only.
    synchronized (this) {
      SequenceUtil.IntegerSequence keyIndex = getCurrentIndex();
      // If there is any SEK beyond the current one
      Integer nextKeyIndex = null;
      // hasExtraActiveKeys counts activated SEK keys other than the current one. If there are
      // none, probing ahead is skipped and new keys are generated instead.
      if (!hasExtraActiveKeys()) {
        // No key exists, generate new ones (if there is any)
        List<Integer> newKeys = generateKeys();
        if (newKeys.size() == 0) {
          log.warn("No keys are generated and there are no more keys can be used, skip rollover");
          return;
        }
        // The first newly generated key becomes the next active key
        nextKeyIndex = newKeys.get(0);
      }
      else {
        // Roll over to the next
        List<String> triedKeyIds = new ArrayList<String>(NUM_KEYS_TO_GENERATE);
        // Call next, since it can be either wrapped from the beginning or moved to the next
        int i = keyIndex.incrementAndGet();
        // The loop ends at the first match, after NUM_KEYS_TO_GENERATE probes, or when the
        // sequence reports it has come back around.
        for (int j = 0; nextKeyIndex == null && j < NUM_KEYS_TO_GENERATE
            && !keyIndex.hasRecurred(); j++) {
          // Get key ID by index
          String keyId = keyInfoSet.toKeyInfoId(i);
          IKeyInfo key = kr.findKeyInfoById(serverContext.getServerSession(), keyId, false, null);
          if (key != null && key.getStatus() == EnumConstant.ObjectStatus.Activated) {
            // Next active key is available
            nextKeyIndex = keyIndex.get();
          }
          triedKeyIds.add(keyId);
          
          // The sequence still advances after a match, but the loop ends because nextKeyIndex is
          // now set.
          i = keyIndex.incrementAndGet();
        }
        if (nextKeyIndex == null) {
          log.warn("The next 10 key indexes are not usable, either the status is not active or the key"
              + " does not exist, tried keys=" + triedKeyIds);
          return;
        }
      }
      // Set active key, disable the old key and save (include the old key save) - one single transaction - one bulk save call
      setActiveKeyAndDisableOldKey(nextKeyIndex);
    }
  }
  
  @Override
  public void stop() {
    // nothing to do
  }
  
  private List<Integer> generateKeys() {
    // Starts at the active index, or at 0 when there is none, and each candidate is the next value
    // of the sequence.
    SequenceUtil.IntegerSequence keyIndex = getCurrentIndex();
    List<Integer> newKeyIndexes = new ArrayList<Integer>(NUM_KEYS_TO_GENERATE);
    List<IEditableKeyInfo> newKeys = new ArrayList<IEditableKeyInfo>(NUM_KEYS_TO_GENERATE);
    // Consider to use multi-threads if value is very large
    // There can be more than one key index available, return the whole available set
    for (int i = 0; i < NUM_KEYS_TO_GENERATE; i++) {
      boolean hasNewKeyId = false;
      // Look for the next key index that is not used yet
      while (!hasNewKeyId) {
        String newKeyId = keyInfoSet.toKeyInfoId(keyIndex.incrementAndGet());
        
        // Stop once every key index has been tried
        if (keyIndex.hasRecurred()) {
          log.warn("Failed to generate new keys. Only managed to generate "
              + newKeys.size() + " keys. No key index can be used anymore. All key indexes still exists"
              + " in the database");
          break;
        }
        
        // Check if the key ID is used before
        IKeyInfo keyInfo = (IKeyInfo) serverContext.getQueryService().findObjectByIdClass(
            serverContext.getServerSession(), newKeyId, EnumConstant.ObjectClass.KeyInfo, null);
        if (keyInfo == null) {
          // Set flag
          hasNewKeyId = true;
        }
        else {
          log.info("Key " + newKeyId + " found in repository, try next index");
        }
      }
      // The inner loop ended by exhaustion, so generation stops with whatever keys were already
      // made.
      if (!hasNewKeyId) {
        break;
      }
      
      // Generate a key
      IEditableKeyInfo keyInfo = createKeyInfo(keyIndex.get());
      // The key material is produced in memory. Nothing is stored until addKeys below.
      serverContext.getCryptoService().generateKey(keyInfo, null);
      newKeys.add(keyInfo);
      newKeyIndexes.add(keyIndex.get());
      
      log.debug("New key, index=" + keyIndex + ", has been successfully generated (not saved yet),"
          + " key=" + keyInfo);
    }
    if (!newKeys.isEmpty()) {
      // Save
      KeyRepository.getInstance().addKeys(serverContext.getServerSession(), newKeys);
      log.info("New keys for keyInfoSet=" + keyInfoSet.getId() + ", indexes="
          + newKeyIndexes + ", has been successfully generated and synchronized to key repository"
          + " and database");
    }
    return newKeyIndexes;
  }
  
  /** For attribute setting */
  protected IEditableKeyInfo createKeyInfo(final int index) {
    return keyInfoSetHandler.createKeyInfo(index, null);
  }
  
  private String getActiveKeyId() {
    Integer index = getActiveKeyIndex();
    return index != null ? keyInfoSet.toKeyInfoId(index) : null;
  }
  
  private Integer getActiveKeyIndex() {
    // Only the first active index counts, which matches setActiveKeyWithoutSave always writing a
    // single-element array.
    int[] indexes = keyInfoSet.getActiveKeyIndexes();
    if (indexes == null || indexes.length == 0) {
      return null;
    }
    return indexes[0];
  }
  
  private SequenceUtil.IntegerSequence getCurrentIndex() {
    Integer index = getActiveKeyIndex();
    // With no active key the sequence starts at 0, one below MIN_KEY_INDEX.
    return new SequenceUtil.IntegerSequence(index != null ? index : 0, MIN_KEY_INDEX, MAX_KEY_INDEX);
  }
  
  private boolean hasExtraActiveKeys() {
    List<Object> queryParams = new ArrayList<Object>(1);
    queryParams.add(getActiveKeyId());
    queryParams.add(EnumConstant.ObjectStatus.Activated);
    // Counts KeyInfo rows whose id starts with SEK, differs from the active key id, and has
    // Activated status. The first row holds the count.
    List<Number> result = serverContext.getQueryService().findByQuery(serverContext.getServerSession(),
            "select count(id) from KeyInfo where id like 'SEK%' and id <> ? and status=?",
            queryParams, null);
    if (result.size() > 0 && result.get(0).longValue() > 0) {
      return true;
    }
    return false;
  }
  
  private int getKeyIndex(final String keyId) {
    Integer value = keyInfoSet.getKeyInfoIndex(keyId);
    if (value == null) {
      log.warn("Failed to get the largest SEK index. We will assume that it is 0");
      return 0;
    }
    return value;
  }
  
  private IKeyProviderHandler getKeyProviderHandler() {
    return serverContext.getKeyProviderHandler(keyInfoSet.getKeyProviderId());
  }

  /**
   * The set is saved first and then reloaded, so keyInfoSet reflects the new active index.
   */
  private synchronized void setActiveKey(final int index) {
    IEditableKeyInfoSet eks = setActiveKeyWithoutSave(index);
    kr.saveKeyInfoSet(serverContext.getServerSession(), eks, null);
    
    // Refresh the keyInfoSet object
    refreshKeyInfoSet();
  }
  
  private synchronized IEditableKeyInfoSet setActiveKeyWithoutSave(final int index) {
    log.info("Setting active key for keyInfoSet=" + keyInfoSet.getId() + ", to index=" + index);
    
    // Must reload the keyInfoSet to avoid getting outdated information
    IKeyInfoSet ks = kr.findKeyInfoSetByUUID(serverContext.getServerSession(),
        keyInfoSet.getUUID(), false, null);
    if (ks == null) {
      throw new SystemException.JavaRuntimeException("Failed to set active key, for keyInfoSet="
          + keyInfoSet.getId() + ", the KeyInfoSet record is not found. It may have been deleted");
    }
    // The edited copy stays unsaved until the caller passes it to a save call.
    IEditableKeyInfoSet eks = (IEditableKeyInfoSet) serverContext.getUpdateService().edit(
        serverContext.getServerSession(), ks, null);
    // Only one key is active at a time
    eks.setActiveKeyIndexes(new int[] {index});
    return eks;
  }
  
  private synchronized void refreshKeyInfoSet() {
    IKeyInfoSet ks = kr.findKeyInfoSetByUUID(serverContext.getServerSession(), keyInfoSet.getUUID(), true, null);
    if (ks == null) {
      throw new SystemException.JavaRuntimeException("Failed to refresh KeyInfoSet,"
          + " for keyInfoSet=" + keyInfoSet.getId() + ", the KeyInfoSet record is not found."
          + " It may have been deleted");
    }
    keyInfoSet = ks;
  }
  
  private synchronized void setActiveKeyAndDisableOldKey(final int newIndex) {
    // The old index is read from the cached set before the edit, so it is the key that was active
    // when rollover started.
    Integer oldIndex = getActiveKeyIndex();
    List<ISaveable> saveables = new ArrayList<ISaveable>();
    saveables.add(setActiveKeyWithoutSave(newIndex));
    // Disable the old key
    String oldKeyId = keyInfoSet.toKeyInfoId(oldIndex);
    IKeyInfo ki = kr.findKeyInfoById(serverContext.getServerSession(), oldKeyId, false, null);
    if (ki != null) {
      IEditableKeyInfo eki = (IEditableKeyInfo) serverContext.getUpdateService().edit(
          serverContext.getServerSession(), ki, null);
      if (eki != null) {
        eki.setStatus(EnumConstant.ObjectStatus.Disabled);
        saveables.add(eki);
      }
      else {
        log.info("The old key, " + oldKeyId + ", is not found; thus, skip disabling it");
      }
    }
    else {
      log.info("The old key, " + oldKeyId + ", is not found; thus, skip disabling it");
    }
    // The edited set and the disabled old key go to GenericRepository in one list, set first, and
    // keyInfoSet is reloaded only after that save returns.
    gr.save(serverContext.getServerSession(), saveables);
    // Refresh the keyInfoSet object
    refreshKeyInfoSet();
    log.info("The old key, " + oldKeyId + ", is disabled");
  }
  
  @Override
  public IServerContext getServerContext() {
    // Returns the same context passed to the constructor, held as a BaseServerContext.
    return this.serverContext;
  }
  
}
