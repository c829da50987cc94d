/*
 * Keeps a rotating set of AES session encryption keys, whose ids are SEK followed by a seven-digit
 * index, and moves the active key forward on a schedule. The constructor that takes a context
 * makes sure an active key exists. It then schedules or cancels the recurring job according to the
 * key provider's rollover setting. Each run of execute calls rollover, which activates another
 * Activated key within the next ten indexes or generates a fresh batch of ten, and then housekeep,
 * which deletes keys in the index ranges SequenceUtil.getOutOfRange returns. Every step starts
 * from the active key's index, and key creation and activation run under a lock on the class.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyProvider;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.core.scheduler.IExecutionContext2;
import com.galtenex.am.core.scheduler.JobDescription;
import com.galtenex.am.core.scheduler.ScheduledJob;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Junction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.SequenceUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * SEK Rollover function.
 *
 */
@JobDescription(name="SEKMaintaining", productName="CORE",
    moduleName="SEKMaintaining")
public class SEKMaintainer extends ScheduledJob {
  /**
   * Static and shared by every instance; execute attaches a writer appender to it for the length
   * of a run, so the messages logged during that run become the Completed event's detail text.
   */
  private static Logger log = LogManager.getLogger(SEKMaintainer.class);

  /**
   * Set by the constructor that takes a context, or at the start of execute; the no-argument
   * constructor leaves it null, so the helpers that reach the server need one of those first.
   */
  private BaseServerContext serverContext;

  /**
   * Singleton repository used here for key lookups, criteria searches, batch deletes and the
   * switch of the active key.
   */
  private final KeyRepository kr = KeyRepository.getInstance();

  private static final String KEY_PREFIX = "SEK";
  private static final int KEY_PREFIX_LENGTH = KEY_PREFIX.length();
  private static final int MAX_KEY_INDEX = 65535;  // 16 bits
  /**
   * An absent or unparsable active id maps to index 0 in getKeyIndex, just below this lower bound.
   */
  private static final int MIN_KEY_INDEX = 1;
  /**
   * Size of one generation batch, and also how many indexes rollover probes ahead and how many
   * keys housekeep deletes per call.
   */
  private static final int NUM_KEYS_TO_GENERATE = 10;

  /**
   * Leaves serverContext unset; execute fills it in from its execution context.
   */
  public SEKMaintainer() {
  }

  public SEKMaintainer(IServerContext serverContext, Map<String, String> params) {
    this.serverContext = (BaseServerContext) serverContext;
    // Runs before any scheduling, so a failure to get an active key throws out of the constructor
    // before a job is registered.
    this.initialize();
    Date firstTime = null;
    if (isRolloverEnabled()) {
      log.debug("rollover is enabled. scheduleJob.");
      Trigger trigger = getJobTrigger();
      serverContext.getSchedulerService().scheduleJob("default-cluster", SEKMaintainer.class, trigger);
      // firstTime stays null when rollover is disabled, so the Initialize event then reports no
      // next execution time.
      firstTime = trigger.getNextFireTime();
    }else if(serverContext.getSchedulerService().getScheduledJobStatus(SEKMaintainer.class)!=null){
	  // With rollover disabled, a job left scheduled by an earlier start is cancelled; the status
	  // check means cancel is called only when such a job exists.
	  serverContext.getSchedulerService().cancelJob("default-cluster", SEKMaintainer.class);
    }

    IEvent eventStart = new Event(null, EnumConstant.EventCategoryTO.KeyMaintainer,
        EnumConstant.EventType.KeyMaintainer.Initialize, null, null, null, TypeUtil.listSingleValue(
            serverContext.getServerSession()));
    eventStart.setResult(EventResult.INCONCLUSIVE);
    eventStart.setField("nextExecTime", firstTime);
    serverContext.getEventService().reportEvent(eventStart);
  }

  private IKeyProvider getCompleteKeyProvider() {
    // The provider is looked up on every call rather than cached, so each rollover setting below
    // is read when needed.
    return serverContext.getKeyProviderHandler("SystemKeyProvider").getKeyProvider();
  }
  private long getRolloverIntervalInMillis() {
    return SystemKeyProvider.getSEKRolloverIntervalInMillis(getCompleteKeyProvider());
  }

  private boolean isRolloverEnabled() {
    return SystemKeyProvider.isSEKRolloverEnabled(getCompleteKeyProvider());
  }

  private com.galtenex.am.dto.bean.KeyInfo.EncodingFormat getEncodingFormat() {
    return SystemKeyProvider.getEncodingFormat(getCompleteKeyProvider());
  }

  private IKeyInfo getEncoderWrapperKey() {
    return SystemKeyProvider.getEncoderWrapperKey(getCompleteKeyProvider());
  }

  private String getEncoderWrapperKeyUUID() {
    return SystemKeyProvider.getEncoderWrapperKeyUUID(getCompleteKeyProvider());
  }

  /**
   * Make sure that obsoleted keys are removed.
   */
  private void housekeep() {
    String activeKeyId = getActiveKeyId();
    int keyIndex = getKeyIndex(activeKeyId);

    int numOfKeysToKeep = SystemKeyProvider.getSEKRolloverNumOfKeysToKeep(getCompleteKeyProvider());
    // boundaries holds two index ranges as start1, end1, start2, end2, and a range is used only
    // when both of its ends are above -1.
    int[] boundaries = SequenceUtil.getOutOfRange(keyIndex, numOfKeysToKeep, NUM_KEYS_TO_GENERATE,
        MIN_KEY_INDEX, MAX_KEY_INDEX);

    if (log.isDebugEnabled()) {
      log.debug("Current key index=" + keyIndex + ", boundaries for removal: " + Arrays.toString(boundaries));
    }

    // Ids are compared as strings; toKeyId pads to seven digits, so string order matches index
    // order, e.g. SEK0000009 sorts before SEK0000010.
    Junction criteria = Restrictions.disjunction();

    for (int i = 0; i < 4; i += 2) {
      if (boundaries[i] > -1 && boundaries[i+1] > -1) {
        criteria.add(Restrictions.conjunction().add(Restrictions.ge("id", toKeyId(boundaries[i]))).add(
            Restrictions.le("id", toKeyId(boundaries[i+1]))));
      }
    }

    Collection<IKeyInfo> keys = kr.findKeyInfosByCriteria(serverContext.getServerSession(), criteria, false, null);
    log.info(keys.size() + " obsolete keys are found");

    List<String> keyIds = new ArrayList<String>(keys.size());
    List<String> keyIdsBatch = new ArrayList<String>(NUM_KEYS_TO_GENERATE);
    List<IKeyInfo> keysBatch = new ArrayList<IKeyInfo>(NUM_KEYS_TO_GENERATE);
    // Keys are deleted in batches of ten as they are found: 23 obsolete keys go out as 10, 10 and
    // then the final 3 after the loop; keyIds keeps every id only for the summary log.
    for (IKeyInfo i : keys) {
      keysBatch.add(i);
      keyIds.add(i.getId());
      keyIdsBatch.add(i.getId());

      if (keysBatch.size() >= NUM_KEYS_TO_GENERATE) {
        if (log.isDebugEnabled()) {
          log.debug("Keys to be removed: " + keyIdsBatch);
        }
        kr.deleteKeyInfos(serverContext.getServerSession(), keysBatch, null);
        keysBatch.clear();
        keyIdsBatch.clear();
      }
    }

    if (!keysBatch.isEmpty()) {
      kr.deleteKeyInfos(serverContext.getServerSession(), keysBatch, null);
    }

    log.info(keyIds.size() + " keys are removed");
    if (log.isDebugEnabled() && keyIds.size() > 0) {
      log.debug("Keys that are removed: " + keyIds);
    }
  }

  private void initialize() {
    try {
      log.debug("initialise() started");
      // The class lock keeps two instances in this JVM from both finding no active key and
      // generating keys for the same indexes.
      synchronized(SEKMaintainer.class) {
        String activeKeyId = serverContext.getCryptoService().getActiveKeyIdFor(
            com.galtenex.am.dto.bean.KeyInfo.Purpose.SessionEncryption);
        // A null id means no session encryption key is active yet.
        if (activeKeyId == null) {
          log.info("No active SEK found, generating a new one...");
          List<? extends IKeyInfo> keyInfos = generateSEK();
          if (keyInfos.size() == 0) {
            //since we try to generate NUM_KEYS_TO_GENERATE at a time, if we fail this early, it means there is no
            //key index within one backward cycle of the key index range
            throw new SystemException.SecurityException("Failed to generate new keys. No key index can be used. All key indexes may still exist in the database");
          } else {
            // The first generated key holds the first free index after the current one, so it
            // becomes active; the other keys wait for later rollovers.
            IKeyInfo keyInfo = keyInfos.get(0);
            log.debug("Setting active key to keyId=" + keyInfo.getId());
            setActiveKey(keyInfo);
          }

        } else {
          log.info("Active SEK, " + activeKeyId + ", found. No need to initialize SEK");
        }
      }


      log.info("initialise() completed");
    } catch (Exception e) {
      log.error("Failed to initialize SEK, msg=" + e.getMessage(), e);
      throw new SystemException.JavaRuntimeException("Failed to initialize SEK, msg=" + e.getMessage(), e);
    }
  }

  @Override
  public void execute(IExecutionContext2 context) {
    // The context is replaced on every run, so a job created by the no-argument constructor has
    // one before rollover and housekeep use it.
    serverContext = (BaseServerContext) context.getServerContext();

    StringWriter stringWriter = new StringWriter();
    IHousekeepingFunction.Helper.addWriterAppender(log, stringWriter, null);

    long startTime = System.currentTimeMillis();
    long nextExecutionTime = context.getNextScheduledTime();

    IEvent eventStart = new Event(null, EnumConstant.EventCategoryTO.KeyMaintainer,
        EnumConstant.EventType.KeyMaintainer.Started, null, null, null, TypeUtil.listSingleValue(
            serverContext.getServerSession()));
    eventStart.setResult(EventResult.SUCCESSFUL);
    eventStart.setField("startTime", new Date(startTime));
    // A non-positive next time means none is known, so the field is left null.
    eventStart.setField("nextExecTime", nextExecutionTime <= 0 ? null : new Date(nextExecutionTime));
    serverContext.getEventService().reportEvent(eventStart);

    boolean isAllSuccess = true;
    try {
      log.debug("To do key rollover for instance=" + this);
      rollover();
      log.info("Done key rollover for instance=" + this);
    } catch (Exception e) {
      log.error("Key rollover failed for instance=" + this + ", msg=" + e.getMessage(), e);
      isAllSuccess = false;
    }

    // Housekeeping has its own try block, so it still runs when rollover failed, and the other way
    // round.
    try {
      log.debug("To do key housekeeping for instance=" + this);
      housekeep();
      log.info("Done key housekeeping for instance=" + this);
    } catch (Exception e) {
      log.error("Key housekeeping failed for instance=" + this + ", msg=" + e.getMessage(), e);
      isAllSuccess = false;
    }

    String eventMsg = createEventMessage(context);
    IEvent eventCompleted = new Event(null, EnumConstant.EventCategoryTO.KeyMaintainer,
        EnumConstant.EventType.KeyMaintainer.Completed, eventMsg, null, null, TypeUtil.listSingleValue(
            serverContext.getServerSession()));
    eventCompleted.setField("keyMaintainerDetail", stringWriter.toString());
    Long elapsedTime = System.currentTimeMillis() - startTime;
    eventCompleted.setField("startTime", new Date(startTime));
    eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
    eventCompleted.setField("elapsedTime", elapsedTime);
    // Stored as the raw long here, while the Started event stores a Date or null.
    eventCompleted.setField("nextExecTime", nextExecutionTime);

    stringWriter.flush();
    // Ends the log capture for this run; the next execute attaches a new appender.
    IHousekeepingFunction.Helper.removeWriterAppender(log);
    // FAILED when either rollover or housekeeping threw, even if the other step succeeded.
    eventCompleted.setResult(isAllSuccess ? EventResult.SUCCESSFUL : EventResult.FAILED);
    serverContext.getEventService().reportEvent(eventCompleted);
  }

  /**
   * If no more active keys are available, generate new keys.
   * If there are active keys available, use the next one.
   */
  private void rollover() {
    // Shares the class lock with initialize, so the read of the current index and the change of
    // active key happen as one step.
    synchronized(SEKMaintainer.class) {
      SequenceUtil.IntegerSequence keyIndex = getCurrentIndex();
      IKeyInfo nextKey = null;
      // When no other Activated key lies ahead, a new batch is generated and its first key is
      // used; otherwise the existing keys ahead are probed in order.
      if (!hasExtraActiveKeys(keyIndex.get())) {
        List<? extends IKeyInfo> newKeys = generateSEK();
        if (newKeys.size() == 0) {
          log.warn("No keys are generated and there are no more keys can be used, skip rollover");
          return;
        } else {
          nextKey = newKeys.get(0);
        }

      } else {
        List<String> triedKeyIds = new ArrayList<String>(NUM_KEYS_TO_GENERATE);
        // With the active key at SEK0000005, the probe tries SEK0000006 through SEK0000015 and
        // stops at the first Activated key, or earlier if the sequence reports it has recurred.
        int i = keyIndex.incrementAndGet();
        for (int j = 0; nextKey == null && j < NUM_KEYS_TO_GENERATE && !keyIndex.hasRecurred(); j++) {
          String keyId = toKeyId(i);
          IKeyInfo key = kr.findKeyInfoById(serverContext.getServerSession(), keyId, false, null);
          if (key != null && key.getStatus() == EnumConstant.ObjectStatus.Activated) {
            nextKey = key;
          }
          triedKeyIds.add(keyId);
          i = keyIndex.incrementAndGet();
        }

        // No usable key in the window, so the current key stays active until the next run.
        if (nextKey == null) {
          log.warn("The next " + NUM_KEYS_TO_GENERATE + " key indexes are not usable," +
              " either the status is not active or the key does not exist, tried keys=" + triedKeyIds);
          return;
        }
      }

      // Makes nextKey the active session encryption key and disables the old one in one repository
      // call.
      kr.setActiveKeyAndDisableOldKey(serverContext.getServerSession(), nextKey,
          com.galtenex.am.dto.bean.KeyInfo.Purpose.SessionEncryption, null);
    }
  }

  public void stop() {
  }

  /**
   * Attempts to generate 10 keys from the current key index. If any of the key ID exists in the database,
   * then try the next index. Once it has generated 10 keys or until it sees the current index again, it will stop
   * generating more keys.
   * @return a list of generated keys. It could be less than 10, or even empty if it is unable to generate any new keys
   */
  private List<? extends IKeyInfo> generateSEK() {
    // Counting starts from the active key's index, so new ids follow it in sequence.
    SequenceUtil.IntegerSequence keyIndex = getCurrentIndex();
    List<Integer> newKeyIndexes = new ArrayList<Integer>(NUM_KEYS_TO_GENERATE);  //for logging ONLY
    List<KeyInfo> newKeys = new ArrayList<KeyInfo>(NUM_KEYS_TO_GENERATE);

    // i counts only keys actually generated; indexes skipped because their id is taken do not
    // count toward the ten.
    for (int i = 0; i < NUM_KEYS_TO_GENERATE; ) {
      String newKeyId = "";
      boolean hasNewKeyId = false;
      while (!hasNewKeyId) {
        newKeyId = toKeyId(keyIndex.incrementAndGet());
        // Once the sequence recurs, every index has been tried; this break leaves the while with
        // hasNewKeyId still false, which ends the outer loop below.
        if (keyIndex.hasRecurred()) {
          log.warn("Failed to generate new keys. Only managed to generate " + newKeys.size() + " keys." +
              " No key index can be used anymore. All key indexes still exists in the database");
          break;
        }

        IKeyInfo keyInfo = (IKeyInfo) serverContext.getQueryService().findObjectByIdClass(
            serverContext.getServerSession(), newKeyId, EnumConstant.ObjectClass.KeyInfo, null);
        // A null lookup means the id is unused and can take a new key.
        if (keyInfo == null) {
          hasNewKeyId = true;
          break;
        } else {
          log.info("Key " + newKeyId + " found in repository, try next index");
        }
      }

      if (hasNewKeyId == false) break;
      Map<String, String> params = new HashMap<String, String>();
      // Names the attribute template that the created KeyInfo is built from.
      params.put("_AttrTemplateId", JceSymmetricKeyTemplate.class.getSimpleName());
      KeyInfo keyInfo = (KeyInfo) serverContext.getUpdateService().create(serverContext.getServerSession(),
  						EnumConstant.ObjectClass.KeyInfo, params);
      keyInfo.setKeyProviderId("SystemKeyProvider");
      keyInfo.setPurpose(com.galtenex.am.dto.bean.KeyInfo.Purpose.SessionEncryption);
      keyInfo.setId(newKeyId);
      keyInfo.setName(newKeyId);
      keyInfo.setDescription("Session Encryption Key " + keyIndex);
      keyInfo.setAlgorithm(com.galtenex.am.dto.bean.KeyInfo.Algorithm.AES);
      keyInfo.setKeyLength(SystemKeyProvider.getSEKKeyLength(getCompleteKeyProvider()));
      keyInfo.setMode(com.galtenex.am.dto.bean.KeyInfo.Mode.CFB);
      keyInfo.setPadding(com.galtenex.am.dto.bean.KeyInfo.Padding.PKCS5Padding);
      keyInfo.setEncodingFormat(getEncodingFormat());
      keyInfo.setEncoderWrapperKey(getEncoderWrapperKey());
      // Key material is generated here, but nothing from this loop reaches the repository until
      // addKeys after the loop.
      serverContext.getCryptoService().generateKey(keyInfo, null);

      newKeys.add(keyInfo);
      newKeyIndexes.add(keyIndex.get());  //for logging ONLY
      log.debug("New SEK, index=" + keyIndex + ", has been successfully generated (not saved yet), key=" + keyInfo);
      i++;
      }
    if (!newKeys.isEmpty()) {
      // The whole batch goes to the repository in one call, so an exception partway through the
      // loop means none of the batch is passed to addKeys.
      KeyRepository.getInstance().addKeys(newKeys);
      log.info("New SEKs, indexes=" + newKeyIndexes + ", has been successfully generated and synchronized to key "
          + "repository and database");
    }
    return newKeys;
  }

  private String getActiveKeyId() {
    return serverContext.getCryptoService().getActiveKeyIdFor(
        com.galtenex.am.dto.bean.KeyInfo.Purpose.SessionEncryption);
  }

  private void setActiveKey(IKeyInfo keyInfo) {
    serverContext.getCryptoService().setActiveKey(
        com.galtenex.am.dto.bean.KeyInfo.Purpose.SessionEncryption, keyInfo);
  }

  private SequenceUtil.IntegerSequence getCurrentIndex() {
    return new SequenceUtil.IntegerSequence(getKeyIndex(getActiveKeyId()), MIN_KEY_INDEX, MAX_KEY_INDEX);
  }

  /**
   * Counts Activated SEK keys other than the active one whose ids fall in the ranges
   * SequenceUtil.getInRange returns for keyIndex with arguments 1 and NUM_KEYS_TO_GENERATE; any
   * positive count lets rollover reuse an existing key.
   */
  private boolean hasExtraActiveKeys(int keyIndex) {
    int[] boundaries = SequenceUtil.getInRange(keyIndex, 1, NUM_KEYS_TO_GENERATE, MIN_KEY_INDEX, MAX_KEY_INDEX);

    if (log.isDebugEnabled()) {
      log.debug("Current key index=" + keyIndex + ", in-range boundaries for active candidates: " + Arrays.toString(boundaries));
    }

    StringBuilder query = new StringBuilder("select count(id) from KeyInfo where id like 'SEK%'" +
        " and id <> ? and status=? and ");
    List<Object> queryParams = new ArrayList<Object>(1);
    queryParams.add(getActiveKeyId());
    queryParams.add(EnumConstant.ObjectStatus.Activated);
    // Wraps the ranges in one parenthesised group and puts or between them only when both are
    // present.
    query.append("(");
    if (boundaries[0] > -1 && boundaries[1] > -1) {
      query.append("(id >= ? and id <= ?)");
      queryParams.add(toKeyId(boundaries[0]));
      queryParams.add(toKeyId(boundaries[1]));
      if (boundaries[2] > -1 && boundaries[3] > -1) {
        query.append(" or ");
      }
    }
    if (boundaries[2] > -1 && boundaries[3] > -1) {
      query.append("(id >= ? and id <= ?)");
      queryParams.add(toKeyId(boundaries[2]));
      queryParams.add(toKeyId(boundaries[3]));
    }
    query.append(")");

    List<Number> result = serverContext.getQueryService().findByQuery(serverContext.getServerSession(),
        query.toString(), queryParams, null);
    // An empty result or a zero count both mean no reusable key.
    if (result.size() > 0 && result.get(0).longValue() > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Drops the three-letter prefix and parses the rest, e.g. SEK0000042 gives 42; null or a
   * non-numeric rest gives 0.
   */
  public static int getKeyIndex(String keyId) {
    if (keyId != null) {
      try {
        return Integer.parseInt(keyId.substring(KEY_PREFIX_LENGTH));
      } catch (NumberFormatException e) {
        log.warn("Failed to get the largest SEK index. We will assume that it is 0");
        return 0;
      }
    } else {
      return 0;
    }
  }

  public static String toKeyId(int keyIndex) {
    // Pads to seven digits, e.g. 42 gives SEK0000042 and 65535 gives SEK0065535.
    return String.format(KEY_PREFIX + "%1$07d", keyIndex);
  }

  public IServerContext getServerContext() {
      return serverContext;
  }

  private Date getFirstTime() {
    // The first run fires one full interval after now, not immediately.
    return new Date(System.currentTimeMillis() + getRolloverIntervalInMillis());
  }

  private Integer getInterval() {
    // Converts milliseconds to whole minutes by integer division, e.g. 86,400,000 gives 1440 and
    // 90,000 gives 1.
    return (int)(getRolloverIntervalInMillis() / (1000*60));
  }

  private String taskGetId() {
	  return "DefaultSEKMaintainingTask";
  }

  private Trigger getJobTrigger() {
    // The identity is always SEKMaintainingTask-DefaultSEKMaintainingTask, so each instance builds
    // a trigger with the same name.
    return TriggerBuilder.newTrigger()
    .withIdentity("SEKMaintainingTask-"+this.taskGetId())
    .startAt(this.getFirstTime())
    .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(this.getInterval())).build();
  }

  /**
   * Produces text such as "Rollover Enabled: true, KeyMaintainer task id:
   * DefaultSEKMaintainingTask, Next KeyMaintainer run is: " followed by the date or Unknown.
   */
  private String createEventMessage(IExecutionContext2 context) {
	StringBuilder sb = new StringBuilder();
    sb.append("Rollover Enabled: " + isRolloverEnabled());
    sb.append(", KeyMaintainer task id: " + taskGetId());
    String execTime = getNextExecTimeAsString(context);
    sb.append(", Next KeyMaintainer run is: " + execTime);
    return sb.toString();
  }

  private String getNextExecTimeAsString(IExecutionContext2 context) {
    long longExecTime = context.getNextScheduledTime();
    // A non-positive time means the context has no next run, reported as Unknown.
    if (longExecTime > 0) {
      Date date = new Date(longExecTime);
      return date.toString();
    }
    return "Unknown";
  }
}
