/*
 * Wraps the JCProv Cryptoki (PKCS#11) calls used by the rest of the program: starting and shutting
 * down the library, taking a snapshot of the tokens present at start-up, sessions that share one
 * login per slot, key lookup, encryption, decryption, random data, digests, and readable dumps of
 * library, slot, token, session and object details. Class-wide state is the isInitialized flag,
 * the current InitializationState snapshot and a generation counter. initialize, finalizeJcprov
 * and reinitialize change that state under the class lock, while the session calls read it without
 * that lock. Each snapshot keeps a login reference count per slot, so C_Login is issued only when
 * a slot's count goes from 0 to 1, and C_Logout only when it drops from 1 to 0. Each session
 * remembers the generation it was opened in, so closing a session from an earlier generation
 * changes no counter and issues no close call.
 */
package com.galtenex.am.util;

import eracom_tech.jcprov.CK_ATTRIBUTE;
import eracom_tech.jcprov.CK_BBOOL;
import eracom_tech.jcprov.CK_C_INITIALIZE_ARGS;
import eracom_tech.jcprov.CK_INFO;
import eracom_tech.jcprov.CK_MECHANISM;
import eracom_tech.jcprov.CK_OBJECT_HANDLE;
import eracom_tech.jcprov.CK_SESSION_HANDLE;
import eracom_tech.jcprov.CK_SESSION_INFO;
import eracom_tech.jcprov.CK_SLOT_INFO;
import eracom_tech.jcprov.CK_TOKEN_INFO;
import eracom_tech.jcprov.Cryptoki;
import eracom_tech.jcprov.CryptokiEx;
import eracom_tech.jcprov.LongRef;
import eracom_tech.jcprov.constants.CKA;
import eracom_tech.jcprov.constants.CKK;
import eracom_tech.jcprov.constants.CKM;
import eracom_tech.jcprov.constants.CKO;
import eracom_tech.jcprov.constants.CKR;
import eracom_tech.jcprov.constants.CKS;
import eracom_tech.jcprov.constants.CKZ;
import eracom_tech.jcprov.constants.CK_KEY_TYPE;
import eracom_tech.jcprov.constants.CK_OBJECT_CLASS;
import eracom_tech.jcprov.constants.CK_RV;
import eracom_tech.jcprov.constants.CK_STATE;
import eracom_tech.jcprov.constants.CK_USER_TYPE;
import eracom_tech.jcprov.params.CK_RSA_PKCS_OAEP_PARAMS;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Utility method for Jcprov.
 *
 */
public class JcprovUtilEracom {

  private static final Logger log = LogManager.getLogger(JcprovUtilEracom.class);

  /**
   * True only after C_Initialize and the token snapshot have both succeeded; it is set only in
   * initialize and cleared only in finalizeJcprov. openSession reads it without the class lock to
   * decide whether to initialize lazily.
   */
  private static final AtomicBoolean isInitialized = new AtomicBoolean(false);
  /**
   * The current token snapshot, replaced whole on each successful initialization. finalizeJcprov
   * never clears it, so after a shutdown it still holds the last snapshot and its id. It is null
   * only before the first successful initialize.
   */
  private static final AtomicReference<InitializationState> initState =
      new AtomicReference<InitializationState>();
  /**
   * Generation counter for snapshots. newInitState stores the next value only after the new
   * snapshot is built, so a failed start-up leaves it unchanged; for example, the first start-up
   * yields 1 and one later reinitialization yields 2.
   */
  private static final AtomicInteger initId = new AtomicInteger(0);
  /**
   * Wall-clock milliseconds of the last accepted reinitialization attempt, where 0 means no
   * attempt yet; only validateAndSetReinitTime reads or writes it.
   */
  private static final AtomicLong lastReinitAttemptTime = new AtomicLong(0);

  /**
   * Pairs each generic JcprovUtil object class with the CKO constant that findKey puts in its
   * search template.
   */
  public enum HsmObjectClass {
    SecretKey(JcprovUtil.HsmObjectClass.SecretKey, CKO.SECRET_KEY),
    PublicKey(JcprovUtil.HsmObjectClass.PublicKey, CKO.PUBLIC_KEY),
    PrivateKey(JcprovUtil.HsmObjectClass.PrivateKey, CKO.PRIVATE_KEY);

    public final JcprovUtil.HsmObjectClass hsmObjectClass;
    public final CKO cko;

    private HsmObjectClass(JcprovUtil.HsmObjectClass hsmObjectClass, CKO cko) {
      this.hsmObjectClass = hsmObjectClass;
      this.cko = cko;
    }

    /**
     * Converts by constant name, so the names here must match those of JcprovUtil.HsmObjectClass
     * exactly, or Enum.valueOf throws IllegalArgumentException; a null argument throws
     * NullPointerException from name().
     */
    public static HsmObjectClass valueOf(JcprovUtil.HsmObjectClass hsmObjectClass) {
      return valueOf(hsmObjectClass.name());
    }
  }

  /**
   * Pairs each generic mechanism with the CKM passed to encrypt or decrypt and with the key types
   * it accepts; encrypt and decrypt reject a key whose CKK value matches none of ckks.
   * DES2_CBC_NoPadding uses CKM.DES3_CBC with DES2 keys.
   */
  public enum Mechanism {
    AES_CBC_PKCS5Padding(JcprovUtil.Mechanism.AES_CBC_PKCS5Padding, CKM.AES_CBC_PAD, new CKK[] {CKK.AES}),
    RSA_PKCS_OAEP(JcprovUtil.Mechanism.RSA_PKCS_OAEP, CKM.RSA_PKCS_OAEP, new CKK[] {CKK.RSA}),
    DES2_CBC_NoPadding(JcprovUtil.Mechanism.DES2_CBC_NoPadding, CKM.DES3_CBC, new CKK[] {CKK.DES2});

    public final JcprovUtil.Mechanism mechanism;
    public final CKM ckm;
    public final CKK[] ckks;

    private Mechanism(JcprovUtil.Mechanism mechanism, CKM ckm, CKK[] ckks) {
      this.mechanism = mechanism;
      this.ckm = ckm;
      this.ckks = ckks;
    }

    /**
     * Same name-based conversion as HsmObjectClass.valueOf, with the same rule that constant names
     * must match JcprovUtil.Mechanism.
     */
    public static Mechanism valueOf(JcprovUtil.Mechanism mechanism) {
      return valueOf(mechanism.name());
    }
  }

  /**
   * Holds a found object's handle and the label it was searched by, and fetches key type, check
   * value, modulus and exponent on the first request. Values fetched with the session given on the
   * first call are reused for every later call, whatever session is passed then.
   */
  public static class KeyWrapper implements JcprovUtil.KeyWrapper {

    public final CK_OBJECT_HANDLE handle;

    private String label;
    /**
     * Marked transient, so Java serialization, where used, leaves these out and they are fetched
     * again on the next request.
     */
    private transient CKK keyType = null;
    private transient byte[] pubExponent = null;
    private transient byte[] modulus = null;
    private transient byte[] checkValue = null;

    public KeyWrapper(CK_OBJECT_HANDLE handle, String label) {
      this.handle = handle;
      this.label = label;
    }

    /**
     * A key type missing from CKK_MAP comes back as null; because null means "not cached", such a
     * key is queried again on every call.
     */
    public CKK getKeyType(Session session) throws JcprovUtil.JcprovException {
      if (keyType == null) {
        keyType = _getKeyType(session, handle);
      }
      return keyType;
    }

    /**
     * Casts to this file's Session, so another JcprovUtil.Session implementation causes
     * ClassCastException. An empty array, returned when the key has no check value, is non-null
     * and is therefore cached.
     */
    @Override
    public byte[] getCheckValue(JcprovUtil.Session session) throws JcprovUtil.JcprovException {

      if (checkValue == null) {
        checkValue = _getKeyCheckValue(((Session) session).handle, handle);
      }
      return checkValue;
    }

    @Override
    public byte[] getModulus(JcprovUtil.Session session) throws JcprovUtil.JcprovException {

      // One fetch in getModulusAndExponent fills both cached fields, so asking for modulus and
      // exponent one after the other costs a single library call.
      getModulusAndExponent(session);
      return modulus;
    }

    @Override
    public byte[] getPublicExponent(JcprovUtil.Session session) throws JcprovUtil.JcprovException {

      getModulusAndExponent(session);
      return pubExponent;
    }

    /**
     * Returns a new outer array on each call, but the inner arrays are the cached ones, so
     * changing their contents changes what later calls return.
     */
    @Override
    public byte[][] getModulusAndExponent(JcprovUtil.Session session)
        throws JcprovUtil.JcprovException {
      if (pubExponent == null || modulus == null) {
        byte[][] modExp = _getKeyModulusAndExponent((Session) session, handle);
        // An empty result, meaning the key has no MODULUS_BITS, leaves both fields null; the pair
        // returned is then {null, null}, and the next call queries again.
        if (modExp.length >= 2) {
          modulus = modExp[0];
          pubExponent = modExp[1];
        }
      }
      return new byte[][] {modulus, pubExponent};
    }
  }

  /**
   * Snapshot of the tokens found at one initialization: slot id to per-slot state, plain label to
   * slot id, and "serial:label" to slot id. It is not changed after construction except for the
   * per-slot counters, and a reinitialization replaces it whole, which also starts every login
   * counter again at zero.
   */
  private static class InitializationState {

    private final int initId;
    private final Map<Integer, TokenSessionState> tokens =
        new HashMap<Integer, JcprovUtilEracom.TokenSessionState>();
    private final Map<String, Integer> tokenLabelToId = new HashMap<String, Integer>();
    private final Map<String, Integer> serialTokenLabelToId = new HashMap<String, Integer>();

    InitializationState(int initId, JcprovUtil.TokenInfo[] tokens) {
      this.initId = initId;
      // Walks the array from last to first so that, among tokens sharing a label, the one earliest
      // in the array is put last and wins. For example, [slot 0 "A", slot 3 "A"] stores 3 first
      // and then 0, so "A" maps to slot 0.
      for (int i = tokens.length - 1; i >= 0; i--) {
        JcprovUtil.TokenInfo t = tokens[i];
        tokenLabelToId.put(t.label, t.slotId);
        String hsmSerial = "";
        if (t.serialNumber != null) {
          // Keeps only the text before the first colon, so "1234:5" gives "1234" and a serial
          // without a colon is kept whole. A null serial leaves the prefix empty, giving a key
          // such as ":label".
          hsmSerial = t.serialNumber.split(":", 2)[0];
        }
        serialTokenLabelToId.put(hsmSerial + ":" + t.label, t.slotId);
        this.tokens.put(t.slotId, new TokenSessionState(t));
      }
    }

    public TokenSessionState getTokenState(int slotId) {
      return tokens.get(slotId);
    }

    /**
     * Because the serial-qualified map is tried first, a caller can tell apart tokens that share a
     * label across HSMs by passing "serial:label", while a bare label still resolves through the
     * plain map.
     */
    public Integer getSlotId(String tokenLabel) {
      // try secondary token label map (name includes serial number) first
      Integer slotId = serialTokenLabelToId.get(tokenLabel);
      if (slotId == null) {
        // try primary token label map (name doesn't include serial number) as fallback
        slotId = tokenLabelToId.get(tokenLabel);
      }
      return slotId;
    }

    public int getInitId() {
      return initId;
    }

    /**
     * Prints only the id and the two label maps; the per-slot login counters are left out.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append('\n').append("  + initId=").append(initId);
      sb.append('\n').append("  + serialTokenLabelToId=").append(serialTokenLabelToId);
      sb.append('\n').append("  + tokenLabelToId=").append(tokenLabelToId);
      return sb.toString();
    }
  }

  /**
   * Per-slot login bookkeeping. loggedInCounter is the number of logged-in Session objects
   * currently open on the slot. The 0→1 step (C_Login) and the 1→0 step (C_Logout) run under lock;
   * steps between higher values use compareAndSet alone.
   */
  private static class TokenSessionState {

    public final JcprovUtil.TokenInfo info;
    public final Object lock = new Object(); // protect loggedInCounter
    public final AtomicInteger loggedInCounter = new AtomicInteger();

    TokenSessionState(JcprovUtil.TokenInfo info) {
      this.info = info;
    }
  }

  /**
   * Immutable record of an open session. initId is the snapshot generation at the time of opening,
   * and closeSession compares it with the current one before touching any counter.
   */
  public static class Session implements JcprovUtil.Session {

    public final CK_SESSION_HANDLE handle;
    public final int slotIndex;
    public final boolean isLoggedIn;
    public final int initId;

    public Session(CK_SESSION_HANDLE handle, int slotIndex, boolean isLoggedIn, int initCounter) {
      this.handle = handle;
      this.slotIndex = slotIndex;
      this.isLoggedIn = isLoggedIn;
      this.initId = initCounter;
    }

    @Override
    public int getInitId() {
      return initId;
    }

    @Override
    public int getSlotId() {
      return slotIndex;
    }
  }

  /**
   * Holds the class lock, shared with finalizeJcprov, reinitialize and validateAndSetReinitTime,
   * so these never interleave. The flag is set only after both C_Initialize and the snapshot have
   * succeeded.
   */
  public static synchronized void initialize() throws JcprovUtil.JcprovException {
    // prevent repeated initialization
    if (isInitialized.get()) {
      if (log.isDebugEnabled()) {
        log.debug("JcprovUtil is in initialized state, skip initialization");
      }
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Initialize is called");
    }

    // A failure here is thrown straight out, since nothing has been started yet that would need
    // undoing.
    initializeHsm();
    try {
      newInitState();
      isInitialized.set(true);
    } catch (Throwable t) {
      // The library was started but no snapshot exists, so it is shut down again; the flag stays
      // false, and a later initialize starts from scratch.
      finalizeHsm();
      throw new JcprovUtil.JcprovException(
          "Exception occured when doing extra processing during initialization", t);
    }
  }

  /**
   * Returns -1 only before the first successful initialization; after finalizeJcprov it still
   * returns the last id, because the snapshot is kept.
   */
  public static int getCurrentInitId() {
    InitializationState state = initState.get();
    if (state != null) {
      return state.getInitId();
    }
    return -1;
  }

  /**
   * Builds the next snapshot from the tokens present now. It takes no lock of its own and is
   * called only from the synchronized initialize, which makes the read-then-set of initId below
   * safe from lost updates.
   */
  private static void newInitState() throws JcprovUtil.JcprovException {
    try {
      int newInitId = initId.get() + 1;
      JcprovUtil.TokenInfo[] tokens = getPresentTokens();
      InitializationState state = new InitializationState(newInitId, tokens);
      // Set only after getPresentTokens and the constructor have succeeded, so a failed build
      // never consumes a generation number.
      initId.set(newInitId);
      initState.set(state);
      if (log.isDebugEnabled()) {
        log.debug("InitState: " + state);
      }
    } catch (Throwable t) {
      log.error("Failed to get list of slots", t);
      throw new JcprovUtil.JcprovException(
          "Exception when getting list of slots during initialization", t);
    }
  }

  /**
   * Clears the flag whether or not shutdown throws, so a following initialize always calls
   * C_Initialize again. finalizeHsm only logs bad return codes, so the catch here covers
   * exceptions thrown out of the library call.
   */
  public static synchronized void finalizeJcprov() {
    // prevent repeated finalization
    if (!isInitialized.get()) {
      if (log.isDebugEnabled()) {
        log.debug("JcprovUtil is NOT in initialized state, skip finalization");
      }
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Finalize is called");
    }
    try {
      finalizeHsm();
      isInitialized.set(false);
    } catch (Throwable t) {
      log.info("An exception occured when finalizing Jcprov", t);
      isInitialized.set(false);
    }
  }

  /**
   * Limits how often reinitialization may happen. The first call only records the time. Later
   * calls throw when less than the configured period has passed. Example: with a 60 s period and
   * the last accepted attempt 20,000 ms ago, 20000 < 60000 throws. A rejected call leaves the
   * timestamp alone, so the window keeps counting from the last accepted attempt.
   */
  private static synchronized void validateAndSetReinitTime() throws JcprovUtil.JcprovException {
    if (lastReinitAttemptTime.get() <= 0) {
      lastReinitAttemptTime.set(System.currentTimeMillis());
      // this is the first attempt, we can safely skip time checking
      return;
    }
    int period = JcprovUtil.getReinitMinPeriodInSecs();
    long diff = System.currentTimeMillis() - lastReinitAttemptTime.get();
    if (diff < TimeUnit.SECONDS.toMillis(period)) {
      throw new JcprovUtil.JcprovException(
          "Reinitialiation was done " + diff + " ms ago. It is too soon. Minimum period is "
              + period + " seconds");
    }
    // Recorded only after the check passes.
    lastReinitAttemptTime.set(System.currentTimeMillis());
  }

  /**
   * expectedInitId is the generation the caller's failing session belongs to. Only the first
   * caller naming the current generation triggers shutdown and start-up. For example, two threads
   * holding sessions of generation 3 both call in: the first makes generation 4, and the second
   * sees 4 ≠ 3, logs and returns. The throttle check runs before finalizeJcprov, so a rejected
   * call leaves the running state untouched.
   */
  public static synchronized void reinitialize(int expectedInitId)
      throws JcprovUtil.JcprovException {
    if (log.isDebugEnabled()) {
      log.debug("Reinitialize is called with expectedInitId=" + expectedInitId);
    }
    // Not started, or shut down: nothing to compare against, so it only checks the throttle and
    // starts.
    if (!isInitialized.get()) {
      validateAndSetReinitTime();
      initialize();
      return;
    }

    // Not null here, since the flag is true only after newInitState has stored a snapshot.
    if (initState.get().initId == expectedInitId) {
      validateAndSetReinitTime();
      finalizeJcprov();
      initialize();
    } else {
      log.info("Jcprov has been reinitialized before, skip reinitialization, expectedInitId="
          + expectedInitId + ", " + "current=" + initState.get().initId);
    }
  }

  /**
   * Starts the library. CRYPTOKI_ALREADY_INITIALIZED counts as success, so a library already
   * started in this process is used as it is. Any other non-OK code throws with the code attached.
   */
  private static void initializeHsm() throws JcprovUtil.JcprovException {

    // initialize Jcprov
    CK_RV rv = Cryptoki.C_Initialize(new CK_C_INITIALIZE_ARGS(2L));
    log.info("C_Initialize ==> " + rv.longValue());
    if (rv.intValue() == CKR.CRYPTOKI_ALREADY_INITIALIZED.intValue()) {
      log.info("HSM has been initialized earlier");
    } else if (rv.intValue() != CKR.OK.intValue()) {
      throw new JcprovUtil.JcprovException("Failed to initialize Jcprov", "C_Initialize",
          rv.intValue());
    }
  }

  /**
   * Never throws on a bad return code; it only logs the code and its CKR name. An unknown code
   * shows as "null" in the message, because the map lookup finds nothing.
   */
  private static void finalizeHsm() throws JcprovUtil.JcprovException {
    // finalize Jcprov
    CK_RV rv = Cryptoki.C_Finalize(null);
    log.info("C_Finalize ==> " + rv.longValue());
    if (rv.intValue() != CKR.OK.intValue()) {
      log.warn("Failed to finalize Jcprov, C_Finalize, return=" + rv.intValue() + " ("
          + CKR_MAP.get((long) rv.intValue()) + ")");
    }
  }

  /**
   * Resolves the label with the same serial-first lookup as openSession. It needs a snapshot to
   * exist: before the first successful initialize, initState holds null and this call throws
   * NullPointerException. Returns null for an unknown label.
   */
  public static JcprovUtil.TokenInfo getTokenInfoFromInitState(String tokenLabel) {

    Integer slotId = initState.get().getSlotId(tokenLabel);
    if (slotId != null) {
      return getTokenInfoFromInitState(slotId.intValue());
    }
    return null;
  }

  /**
   * Returns the TokenInfo captured when the snapshot was built, not live data, so its session
   * counts and free-memory figures are as of that moment. Returns null for a slot not in the
   * snapshot.
   */
  public static JcprovUtil.TokenInfo getTokenInfoFromInitState(int slotId) {
    TokenSessionState state = initState.get().getTokenState(slotId);
    if (state != null) {
      return state.info;
    }
    return null;
  }

  /**
   * Starts the library lazily on first use, then resolves the label to a slot. An unknown label
   * throws a JcprovException carrying -2 as its code, without opening any session.
   */
  public static Session openSession(String tokenLabel, byte[] userPin)
      throws JcprovUtil.JcprovException {

    if (!isInitialized.get()) {
      initialize();
    }
    Integer slotId = initState.get().getSlotId(tokenLabel);
    if (slotId == null) {
      throw new JcprovUtil.JcprovException("Invalid token label: " + tokenLabel,
          "JcprovUtil.openSession(tokenLabel)", -2L);
    }

    return openSession(slotId.intValue(), userPin);
  }

  /**
   * Opens a session on the slot and, for a non-empty PIN, joins the slot's shared login. Under
   * PKCS#11, a login on a token applies to all of the application's sessions on it, so only the
   * first user calls C_Login and later users just raise the count. A null or empty PIN gives a
   * session that is not logged in and leaves the counter untouched. Any failure closes the new
   * session before the exception leaves.
   */
  public static Session openSession(int slotIndex, byte[] userPin)
      throws JcprovUtil.JcprovException {

    CK_SESSION_HANDLE session = _openSession(slotIndex);
    boolean isLoggedIn = false;
    try {
      if (userPin != null && userPin.length > 0) {
        int numOfTries = 0;
        int newCounter;
        while (true) {
          numOfTries++;
          // Each pass that ends in continue was caused by a counter change between the read and
          // the update, so after 30 such passes the call gives up.
          if (numOfTries > 30) {
            throw new JcprovUtil.JcprovException("Attempt login to slot " + slotIndex
                + " for 30 tries without success (other modules attempt to login as well?)");
          }
          // A slot id missing from the snapshot yields null here. The NullPointerException that
          // follows is caught below, the session is closed, and the error is wrapped as "Failed to
          // open session".
          TokenSessionState state = initState.get().tokens.get(slotIndex);
          int counter = state.loggedInCounter.get();
          // Only the thread holding the lock at count 0 calls C_Login. Threads waiting on the lock
          // find the count already at 1 on the recheck and retry through the ≥1 branches; continue
          // inside the block releases the lock.
          if (counter == 0) {
            // in order to avoid multiple thread attempt to call C_Login for the same slot, acquire
            // the slot lock
            synchronized (state.lock) {
              // need to check again
              counter = state.loggedInCounter.get();
              if (counter != 0) {
                // some other thread has just successfully logged-in, double login is not allowed,
                // retry
                continue;
              }
              CK_USER_TYPE user = new CK_USER_TYPE(1L);
              // Logs in through the session just opened. On failure the count stays 0, and the
              // catch below closes that session.
              CK_RV rv = Cryptoki.C_Login(session, user, userPin, userPin.length);
              if (log.isTraceEnabled()) {
                log.trace("C_Login ==> " + rv.longValue() + ", slot=" + slotIndex);
              }
              if (rv.intValue() != CKR.OK.intValue()) {
                throw new JcprovUtil.JcprovException("Failed to call C_Login", "C_Login",
                    rv.intValue());
              }
              // The count rises only after C_Login has succeeded, so it never counts a login that
              // did not happen.
              newCounter = state.loggedInCounter.incrementAndGet();
              // exit loop and proceed with session
              break;
            }
          } else if (counter == 1) {
            // in order to avoid racing with a thread calling C_Logout for the same slot, acquire
            // the slot lock
            synchronized (state.lock) {
              // Taken under the lock because a closer at count 1 logs out and decrements while
              // holding the same lock. So 1→2 cannot slip in between another thread's C_Logout and
              // its decrement to 0.
              counter = state.loggedInCounter.get();
              if (counter == 1) {
                // increment counter to 2 (from 1)
                newCounter = counter + 1;
                // Can still fail while the lock is held, because steps between values above 1 use
                // compareAndSet without the lock.
                if (!state.loggedInCounter.compareAndSet(counter, newCounter)) {
                  // counter has just been changed, retry
                  continue;
                }
              } else {
                // logged in counter has just changed, retry
                continue;
              }
            }
          } else if (counter > 1) {
            // increment counter (>= 3)
            newCounter = counter + 1;
            // No lock is needed at counts of 2 or more: no C_Login or C_Logout happens for these
            // values, so only the count itself has to change atomically.
            if (!state.loggedInCounter.compareAndSet(counter, newCounter)) {
              // counter has just been changed, retry
              continue;
            }
          } else {
            // counter is negative
            throw new JcprovUtil.JcprovException(
                "Unexpected state, slot counter for slot " + slotIndex + " is negative");
          }
          // Reached by the count-1 and count-above-1 branches after a successful compareAndSet;
          // the count-0 branch leaves the loop through its own break.
          break;
        }
        // user login to session successfully
        isLoggedIn = true;
        if (log.isTraceEnabled()) {
          log.trace("OpenSession: increment counter to " + newCounter);
        }
      }
    } catch (Throwable t) {
      // close session quietly
      try {
        // Whatever failed, the new handle is closed, so the caller never gets a half-prepared
        // session. The count was not raised on any failing path, so it needs no undo.
        _closeSession(session);
      } catch (Throwable t2) {
        // The stack trace is logged only when debug logging is on; otherwise the class name and
        // message are logged at warn level.
        if (log.isDebugEnabled()) {
          log.warn("Exception occured when closing session", t2);
        } else {
          log.warn("Exception occured when closing session, exception="
              + t2.getClass().getName() + ", msg=" + t2.getMessage());
        }
      }
      // A JcprovException is passed on unchanged; anything else is wrapped, so callers only have
      // to handle the one checked type.
      if (t instanceof JcprovUtil.JcprovException) {
        throw (JcprovUtil.JcprovException) t;
      } else {
        throw new JcprovUtil.JcprovException("Failed to open session", t);
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("HsmSession session opened successfully to slot " + slotIndex + ", isLoggedIn="
          + isLoggedIn);
    }

    // Stamps the session with the generation current at return; closeSession uses it to recognise
    // sessions opened before a later reinitialization.
    return new Session(session, slotIndex, isLoggedIn, initState.get().getInitId());
  }

  // Only call this if knows what you are doing
  public static CK_SESSION_HANDLE _openSession(int slotIndex) throws JcprovUtil.JcprovException {

    // A raw open with no login and no counting. The library fills in the handle through this
    // holder. A non-OK code throws, and no handle is left behind to close.
    CK_SESSION_HANDLE session = new CK_SESSION_HANDLE();
    // serial + read/write session
    CK_RV rv = Cryptoki.C_OpenSession(slotIndex, 6L, null, null, session);
    if (rv.intValue() != CKR.OK.intValue()) {
      throw new JcprovUtil.JcprovException("Failed to call C_OpenSession", "C_OpenSession",
          rv.intValue());
    }

    if (log.isTraceEnabled()) {
      log.trace("HsmSession session opened successfully to slot " + slotIndex + ", session handle="
          + session.longValue());
    }
    return session;
  }

  /**
   * Logs in directly with the given PIN. It does not touch loggedInCounter, so the snapshot's
   * reference count does not include logins made here. Throws IllegalArgumentException for a null
   * handle or an empty PIN before calling the library.
   */
  public static CK_SESSION_HANDLE _loginSession(CK_SESSION_HANDLE session, byte[] userPin)
      throws JcprovUtil.JcprovException {
    if (session == null) {
      throw new IllegalArgumentException("session handle must be specified");
    }
    if (userPin == null || userPin.length == 0) {
      throw new IllegalArgumentException("PIN must be specified to login to session");
    }

    // login as normal user
    CK_USER_TYPE user = new CK_USER_TYPE(1L);

    CK_RV rv = Cryptoki.C_Login(session, user, userPin, userPin.length);
    if (log.isDebugEnabled()) {
      log.debug("C_Login ==> " + rv.longValue() + ", session handle=" + session.longValue());
    }
    if (rv.intValue() != CKR.OK.intValue()) {
      throw new JcprovUtil.JcprovException("Failed to call C_Login", "C_Login", rv.intValue());
    }
    return session;
  }

  // This API is safe to be called on exception of openSession too (argument could be null)
  public static void closeSession(Session session) {

    if (session == null) {
      // already closed
      return;
    }

    if (log.isTraceEnabled()) {
      log.trace("HsmSession closing session on slot " + session.slotIndex + ", isLoggedIn="
          + session.isLoggedIn);
    }

    // a session opened before the latest reinitialization is not closed
    int initId = JcprovUtilEracom.initState.get().initId;
    // The session's counter lives in the snapshot it was opened under. Changing the current
    // snapshot's counter for it would upset the current count, so the method returns before any
    // counter change or C_CloseSession.
    if (initId != session.initId) {
      log.info("Closing session on slot " + session.slotIndex
          + " is ignored as session initId doesn't match the current one, session initId="
          + session.initId + ", current initId=" + initId
          + ". This normally means reinitialization has just been done");
      return;
    }

    // only do C_Logout if there are no other threads using the same slot, it
    // is implemented by reference counting slot counter
    if (session.isLoggedIn) {
      // Any failure while logging out, including running past the 30-pass cap, is caught and
      // logged, and the session is still closed further down.
      try {
        int numOfTries = 0;
        while (true) {
          numOfTries++;
          if (numOfTries > 30) {
            throw new JcprovUtil.JcprovException(
                "Attempt logout from slot " + session.slotIndex
                    + " for 30 tries without success (other modules attempt to login as well?)");
          }
          TokenSessionState state = initState.get().tokens.get(session.slotIndex);
          int counter = state.loggedInCounter.get();
          int newCounter;
          // This session is the last logged-in user of the slot. Under the lock, it rechecks the
          // count, logs out, and only then lowers the count to 0, so a concurrent opener at count
          // 1 waits until the logout is done and then takes the count-0 path and logs in again.
          if (counter == 1) {
            // in order to avoid multiple thread attempt to call C_logout for the same slot, acquire
            // the slot lock
            synchronized (state.lock) {
              // need to check again
              counter = state.loggedInCounter.get();
              if (counter != 1) {
                // counter has just been changed, retry
                continue;
              }
              // A failed C_Logout is only logged and the count is still lowered to 0, so the next
              // opener issues C_Login afresh.
              try {
                _logoutSession(session.handle);
              } catch (Exception e) {
                // only log exception, proceed with session closure
                log.info("Exception occured when logging out session", e);
              }
              newCounter = state.loggedInCounter.decrementAndGet();
            }
          } else if (counter > 1) {
            // decrement counter (>= 2)
            newCounter = counter - 1;
            // Steps down from 2 or more without the lock, since no C_Logout is tied to these
            // values; on a lost race it re-reads and retries.
            if (!state.loggedInCounter.compareAndSet(counter, newCounter)) {
              // counter has just been changed, retry
              continue;
            }
          } else {
            // A logged-in session closing while the count is 0 or negative means the count no
            // longer matches the open sessions. The exception is caught and logged below, and the
            // session is still closed.
            throw new JcprovUtil.JcprovException(
                "Unexpected state, slot counter for slot " + session.slotIndex
                    + " is zero or negative");
          }
          if (log.isTraceEnabled()) {
            log.trace("CloseSession: decrement counter to " + newCounter);
          }
          break;
        }
      } catch (Throwable t) {
        // only log exception, proceed with session closure
        log.info("An exception occured when logging out HSM session", t);
      }
    }

    // A failed close is only logged with the CKR name; the caller gets no error.
    CK_RV rv = Cryptoki.C_CloseSession(session.handle);
    if (rv.intValue() != CKR.OK.intValue()) {
      log.warn("Failed to call C_CloseSession, errorCode=" + rv.longValue() + " ("
          + toErrorMessage(rv.longValue()) + ")");
    }
  }

  /**
   * A raw logout that ignores the counters; unlike _closeSession, it throws on any non-OK code and
   * names the code in the message.
   */
  public static void _logoutSession(CK_SESSION_HANDLE session) throws JcprovUtil.JcprovException {

    CK_RV rv = Cryptoki.C_Logout(session);
    if (log.isTraceEnabled()) {
      log.trace("C_Logout ==> " + rv.longValue() + ", session=" + session.longValue());
    }
    if (rv.intValue() != CKR.OK.intValue()) {
      throw new JcprovUtil.JcprovException("Failed to call C_Logout, errorCode=" + rv.longValue()
          + " (" + toErrorMessage(rv.longValue()) + ")");
    }
  }

  /**
   * A raw close that never throws on a bad return code; it logs it instead. openSession uses it
   * when tidying up after a failure.
   */
  public static void _closeSession(CK_SESSION_HANDLE session) throws JcprovUtil.JcprovException {

    CK_RV rv = Cryptoki.C_CloseSession(session);
    if (rv.intValue() != CKR.OK.intValue()) {
      log.warn("Failed to call C_CloseSession, errorCode=" + rv.longValue() + " ("
          + toErrorMessage(rv.longValue()) + ")");
    }
  }

  /**
   * Uses the PKCS#11 two-step slot list: a call with a null array returns the count, a second call
   * fills an array of that size. Both calls ask only for slots with a token. Each slot's
   * TOKEN_PRESENT flag is then checked again. A slot whose info cannot be read is logged and
   * skipped, so with slots [0, 1, 2] and slot 1 failing, tokens for 0 and 2 are returned and
   * initialization goes on.
   */
  private static JcprovUtil.TokenInfo[] getPresentTokens() throws JcprovUtil.JcprovException {
    LongRef slotsCount = new LongRef();
    CK_RV rv = Cryptoki.C_GetSlotList(new CK_BBOOL(true), null, slotsCount);
    if (log.isTraceEnabled()) {
      log.trace("C_GetSlotList (to reserve) ==> " + rv.longValue() + ", slots count="
          + slotsCount.value);
    }
    if (rv.intValue() != CKR.OK.intValue()) {
      throw new JcprovUtil.JcprovException("Failed to call C_GetSlotList (to reserve)",
          "C_GetSlotList", rv.longValue());
    }
    // Sized from the count returned by the first call; the second call writes the slot ids into
    // it.
    long[] slots = new long[(int) slotsCount.value];

    rv = Cryptoki.C_GetSlotList(new CK_BBOOL(true), slots, slotsCount);
    if (log.isTraceEnabled()) {
      log.trace("C_GetSlotList ==> " + rv.longValue() + ", slots count=" + slotsCount.value
          + ", slots=" + Arrays.toString(slots));
    }
    if (rv.intValue() != CKR.OK.intValue()) {
      throw new JcprovUtil.JcprovException(
          "Failed to call C_GetSlotList, slotsCount=" + slotsCount.value, "C_GetSlotList",
          rv.longValue());
    }

    List<JcprovUtil.TokenInfo> tokens = new ArrayList<JcprovUtil.TokenInfo>(slots.length);
    for (long slot : slots) {
      try {
        Map<String, String> map = getSlotInfo(slot);
        // Reads the "isTokenPresent" entry that getSlotInfo fills from the slot flags, with false
        // as the default.
        if (MapUtil.getPropertyAsBoolean(map, "isTokenPresent", false)) {
          tokens.add(getTokenInfo(slot));
        }
      } catch (Exception e) {
        log.info("Failed to get token info for slot " + slot, e);
      }
    }
    return tokens.toArray(new JcprovUtil.TokenInfo[tokens.size()]);
  }

  /**
   * Reverse lookup from numeric return code to constant name, built once at class load by
   * reflecting over CKR's public fields. Fields that are not CKR values fail the cast, come out
   * null and are skipped. When two fields share a value, the one met later in getFields order is
   * kept. If reflection fails as a whole, the map stays partial or empty, and lookups return null.
   */
  static final Map<Long, String> CKR_MAP;
  static {
    Map<Long, String> map = new HashMap<Long, String>();
    try {
      Field[] fields = CKR.class.getFields();
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        CKR ckr;
        try {
          // For a static field, Field.get ignores its argument, so the constant passed is only a
          // placeholder instance.
          ckr = (CKR) fields[i].get(CKR.ACCESS_DENIED);
        } catch (Exception e) {
          ckr = null;
        }
        if (ckr != null) {
          map.put(ckr.longValue(), name);
        }
      }
    } catch (Exception e) {
      log.warn("Failed to populate error code mapping for CKR, msg=" + e.getMessage(), e);
    }
    CKR_MAP = Collections.unmodifiableMap(map);
  }

  /**
   * Returns null for a code missing from the map; callers put that null straight into their log
   * text.
   */
  public static String toErrorMessage(long errorCode) {
    return CKR_MAP.get(errorCode);
  }

  public static String toErrorMessage(int errorCode) {
    return toErrorMessage((long) errorCode);
  }

  /**
   * Same reflective build as CKR_MAP, kept twice: by value to the CKK constant for toKeyType, and
   * by value to the field name for the readable dumps.
   */
  static final Map<Long, CKK> CKK_MAP;
  static final Map<Long, String> CKK_NAME_MAP;
  static {
    Map<Long, CKK> map = new HashMap<Long, CKK>();
    Map<Long, String> map2 = new HashMap<Long, String>();
    try {
      Field[] fields = CKK.class.getFields();
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        CKK ckk;
        try {
          ckk = (CKK) fields[i].get(CKK.AES);
        } catch (Exception e) {
          ckk = null;
        }
        if (ckk != null) {
          map.put(ckk.longValue(), ckk);
          map2.put(ckk.longValue(), name);
        }
      }
    } catch (Exception e) {
      log.warn("Failed to populate key type mapping for CKK, msg=" + e.getMessage(), e);
    }
    CKK_MAP = Collections.unmodifiableMap(map);
    CKK_NAME_MAP = Collections.unmodifiableMap(map2);
  }

  /**
   * Returns null for a key type value not among CKK's public constants.
   */
  public static CKK toKeyType(long keyType) {
    return CKK_MAP.get(keyType);
  }

  public static CKK toKeyType(CK_KEY_TYPE keyType) {
    return toKeyType(keyType.longValue());
  }

  /**
   * Same reflective build for object classes; toObjectClassName uses the name map to fill the
   * "class" entry of object dumps.
   */
  static final Map<Long, CKO> CKO_MAP;
  static final Map<Long, String> CKO_NAME_MAP;
  static {
    Map<Long, CKO> map = new HashMap<Long, CKO>();
    Map<Long, String> map2 = new HashMap<Long, String>();
    try {
      Field[] fields = CKO.class.getFields();
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        CKO cko;
        try {
          cko = (CKO) fields[i].get(CKO.ADAPTER);
        } catch (Exception e) {
          cko = null;
        }
        if (cko != null) {
          map.put(cko.longValue(), cko);
          map2.put(cko.longValue(), name);
        }
      }
    } catch (Exception e) {
      log.warn("Failed to populate object class mapping for CKO, msg=" + e.getMessage(), e);
    }
    CKO_MAP = Collections.unmodifiableMap(map);
    CKO_NAME_MAP = Collections.unmodifiableMap(map2);
  }

  /**
   * Returns null for an unknown class value; a null argument throws NullPointerException.
   */
  public static String toObjectClassName(CK_OBJECT_CLASS objectClass) {
    return CKO_NAME_MAP.get(objectClass.longValue());
  }

  public static String toKeyTypeName(long keyType) {
    return CKK_NAME_MAP.get(keyType);
  }

  public static String toKeyTypeName(CK_KEY_TYPE keyType) {
    return toKeyTypeName(keyType.longValue());
  }

  /**
   * Same reflective build for session states; _getSessionInfo uses the name map to label the
   * "state" entry.
   */
  static final Map<Long, CKS> CKS_MAP;
  static final Map<Long, String> CKS_NAME_MAP;
  static {
    Map<Long, CKS> map = new HashMap<Long, CKS>();
    Map<Long, String> map2 = new HashMap<Long, String>();
    try {
      Field[] fields = CKS.class.getFields();
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        CKS cks;
        try {
          cks = (CKS) fields[i].get(CKS.INVALID_VALUE);
        } catch (Exception e) {
          cks = null;
        }
        if (cks != null) {
          map.put(cks.longValue(), cks);
          map2.put(cks.longValue(), name);
        }
      }
    } catch (Exception e) {
      log.warn("Failed to populate state mapping for CKS, msg=" + e.getMessage(), e);
    }
    CKS_MAP = Collections.unmodifiableMap(map);
    CKS_NAME_MAP = Collections.unmodifiableMap(map2);
  }

  public static CKS toState(long state) {
    return CKS_MAP.get(state);
  }

  public static CKS toState(CK_STATE state) {
    return toState(state.longValue());
  }

  public static String toStateName(long state) {
    return CKS_NAME_MAP.get(state);
  }

  public static String toStateName(CK_STATE state) {
    return toStateName(state.longValue());
  }

  /**
   * The same two-step count-then-fill slot listing as getPresentTokens, but through CryptokiEx and
   * without reading slot or token details. Only slots with a token are listed.
   */
  public static long[] getSlotList() throws JcprovUtil.JcprovException {
    long[] slotList = null;
    // get the number of available slot
    LongRef lRef = new LongRef();
    CK_RV rv = CryptokiEx.C_GetSlotList(CK_BBOOL.TRUE, null, lRef);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in getSlotList", "C_GetSlotList (count)",
          rv.longValue());
    }

    slotList = new long[(int) lRef.value];

    rv = CryptokiEx.C_GetSlotList(CK_BBOOL.TRUE, slotList, lRef);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in getSlotList", "C_GetSlotList",
          rv.longValue());
    }
    return slotList;
  }

  /**
   * Describes one slot as strings. Versions become "major.minor", and fixed-width text fields are
   * trimmed. Flags are shown as the number plus the names of the bits that are set; for example,
   * flags 5 give "5 (HW_SLOT,TOKEN_PRESENT)", since 4 and 1 are set and 2 is not.
   */
  public static Map<String, String> getSlotInfo(long slotId) throws JcprovUtil.JcprovException {
    CK_SLOT_INFO info = new CK_SLOT_INFO();
    CK_RV rv = CryptokiEx.C_GetSlotInfo(slotId, info);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in getSlotInfo", "C_GetSlotInfo", rv.longValue());
    }
    Map<String, String> result = new HashMap<String, String>();
    if (info.firmwareVersion != null) {
      result.put("firmwareVersion", info.firmwareVersion.major + "." + info.firmwareVersion.minor);
    }
    if (info.hardwareVersion != null) {
      result.put("hardwareVersion", info.hardwareVersion.major + "." + info.hardwareVersion.minor);
    }
    result.put("manufacturerID", EncodingUtil.toString(info.manufacturerID).trim());
    result.put("slotDescription", EncodingUtil.toString(info.slotDescription).trim());
    result.put("flags",
        Long.toString(info.flags)
            + " ("
            + parseFlags(info.flags, new long[] {4L, 2L, 1L},
                new String[] {"HW_SLOT", "REMOVEABLE_DEVICE", "TOKEN_PRESENT"})
            + ")");
    // flag 1 is TOKEN_PRESENT
    if ((1L & info.flags) == 1L) {
      // Stored as the text "true" or "false", which is what getPresentTokens reads back through
      // MapUtil.
      result.put("isTokenPresent", "true");
    } else {
      result.put("isTokenPresent", "false");
    }
    return result;
  }

  /**
   * Builds the TokenInfo kept in each snapshot. The slot id is narrowed to int, and the trimmed
   * serial number is what InitializationState splits at its first colon. Flags are shown as the
   * number plus names; for example, 1029 = 1024 + 4 + 1 gives "1029
   * (RNG,LOGIN_REQUIRED,TOKEN_INITIALIZED)".
   */
  public static JcprovUtil.TokenInfo getTokenInfo(long slotId) throws JcprovUtil.JcprovException {
    CK_TOKEN_INFO info = new CK_TOKEN_INFO();
    CK_RV rv = CryptokiEx.C_GetTokenInfo(slotId, info);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in getTokenInfo", "C_GetTokenInfo",
          rv.longValue());
    }
    return new JcprovUtil.TokenInfo((int) slotId,
        EncodingUtil.toString(info.manufacturerID).trim(),
        EncodingUtil.toString(info.label).trim(), EncodingUtil.toString(info.model).trim(),
        EncodingUtil.toString(info.serialNumber).trim(),
        Long.toString(info.flags)
            + " ("
            + parseFlags(info.flags, new long[] {1L, 64L, 512L, 4L, 268435456L, 536870912L,
                1024L}, new String[] {"RNG", "CLOCK_ON_TOKEN",
                "DUAL_CRYPTO_OPERATIONS", "LOGIN_REQUIRED", "ADMIN_TOKEN", "WLD_TOKEN",
                "TOKEN_INITIALIZED"}) + ")", info.flags, info.sessionCount, info.rwSessionCount,
        info.totalPublicMemory, info.freePublicMemory, info.totalPrivateMemory,
        info.freePrivateMemory,
        info.firmwareVersion.major + "." + info.firmwareVersion.minor,
        info.hardwareVersion.major + "." + info.hardwareVersion.minor);
  }

  /**
   * Library-wide details, needing no slot or session. Unlike the slot and session dumps, the flags
   * here are given only as a number.
   */
  public static Map<String, String> getGeneralInfo() throws JcprovUtil.JcprovException {
    CK_INFO info = new CK_INFO();
    CK_RV rv = CryptokiEx.C_GetInfo(info);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in getGeneralInfo", "C_GetInfo", rv.longValue());
    }

    Map<String, String> result = new HashMap<String, String>();
    result.put("manufacturerID", EncodingUtil.toString(info.manufacturerID).trim());
    result.put("libraryDescription", EncodingUtil.toString(info.libraryDescription).trim());
    result.put("flags", Long.toString(info.flags));
    if (info.cryptokiVersion != null) {
      result
          .put("cryptokiVersion", info.cryptokiVersion.major + "." + info.cryptokiVersion.minor);
    }
    if (info.libraryVersion != null) {
      result.put("libraryVersion", info.libraryVersion.major + "." + info.libraryVersion.minor);
    }
    return result;
  }

  /**
   * Rejects a null session with IllegalArgumentException before any library call, then reads the
   * details through the session's handle.
   */
  public static Map<String, String> getSessionInfo(Session session)
      throws JcprovUtil.JcprovException {
    if (session == null) {
      throw new IllegalArgumentException("Session must be specified");
    }
    return _getSessionInfo(session.handle);
  }

  /**
   * Describes a session by its raw handle. Flags are shown with names; for example, 2 gives "2
   * (RW_SESSION)". The state is shown as the number followed by its CKS name, or "null" when the
   * value is unknown.
   */
  public static Map<String, String> _getSessionInfo(CK_SESSION_HANDLE session)
      throws JcprovUtil.JcprovException {
    CK_SESSION_INFO info = new CK_SESSION_INFO();
    CK_RV rv = CryptokiEx.C_GetSessionInfo(session, info);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in getSessionInfo", "C_GetSessionInfo",
          rv.longValue());
    }
    Map<String, String> result = new HashMap<String, String>();
    result.put("deviceError", Long.toString(info.deviceError));
    result.put("slotID", Long.toString(info.slotID));
    result.put("flags",
        Long
            .toString(info.flags)
            + " ("
            + parseFlags(info.flags,
                new long[] {268435456L, 2L, 1L, 4L},
                new String[] {"WLD_SESSION", "RW_SESSION", "EXCLUSIVE_SESSION", "SERIAL_SESSION"})
            + ")");
    if (info.state != null) {
      result
          .put("state", Long.toString(info.state.longValue()) + " (" + toStateName(info.state.longValue())
              + ")");

    }
    return result;
  }

  /**
   * Lists every object the session can see, using an empty search template, then describes each
   * one through _getObjectInfo and leaves out objects whose description comes back empty. A search
   * operation started here is ended with C_FindObjectsFinal before any attributes are read.
   */
  public static List<Map<String, String>> findObjects(Session session)
      throws JcprovUtil.JcprovException {
    CK_RV rv = CryptokiEx.C_FindObjectsInit(session.handle, new CK_ATTRIBUTE[0], 0);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in findObjects", "C_FindObjectsInit",
          rv.longValue());
    }

    List<CK_OBJECT_HANDLE> objects = new ArrayList<CK_OBJECT_HANDLE>();
    LongRef counts = new LongRef();
    // Collects handles five at a time until a batch comes back short. For example, 12 objects
    // arrive as 5, 5 and 2; exactly 10 arrive as 5, 5 and 0.
    do {
      // A new array is built on each pass because the list keeps references to these handle
      // objects, and reusing them would overwrite handles already collected.
      CK_OBJECT_HANDLE[] handles = {new CK_OBJECT_HANDLE(), new CK_OBJECT_HANDLE(),
          new CK_OBJECT_HANDLE(), new CK_OBJECT_HANDLE(), new CK_OBJECT_HANDLE()};
      rv = CryptokiEx.C_FindObjects(session.handle, handles, handles.length, counts);
      if (CKR.OK.longValue() != rv.longValue()) {
        throw new JcprovUtil.JcprovException("Failed in findObjects", "C_FindObjects",
            rv.longValue());
      }
      System.out.println("findObjects, size=" + counts.value);

      for (int i = 0; i < counts.value; i++) {
        objects.add(handles[i]);
      }
    } while (counts.value == 5L);

    rv = CryptokiEx.C_FindObjectsFinal(session.handle);
    if (CKR.OK.longValue() != rv.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in findObjects", "C_FindObjectsFinal",
          rv.longValue());
    }

    List<Map<String, String>> results = new ArrayList<Map<String, String>>();
    for (CK_OBJECT_HANDLE o : objects) {
      Map<String, String> result = _getObjectInfo(session, o);
      if (!result.isEmpty()) {
        results.add(result);
      }
    }

    return results;
  }

  /**
   * Returns the object's class and label and, by class, key type, check value, key length, RSA
   * modulus and exponent, or certificate subject, serial and value. Returns an empty map when the
   * first attribute read reports ATTRIBUTE_TYPE_INVALID; findObjects drops such maps.
   */
  public static Map<String, String> _getObjectInfo(Session session, CK_OBJECT_HANDLE object)
      throws JcprovUtil.JcprovException {
    Map<String, String> result = new HashMap<String, String>();
    // The label is read into a 32-byte buffer and cut to the valueLen the HSM reports. A longer
    // label is read again into a buffer of the length the HSM reports for it.
    CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE(CKA.CLASS, new CK_OBJECT_CLASS()),
        new CK_ATTRIBUTE(CKA.LABEL, new byte[32])
    };
    CK_RV rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
    if (CKR.BUFFER_TOO_SMALL.longValue() == rv.longValue()) {
      CK_ATTRIBUTE[] labelAttr = {new CK_ATTRIBUTE(CKA.LABEL, (byte[]) null)};
      rv = CryptokiEx.C_GetAttributeValue(session.handle, object, labelAttr, labelAttr.length);
      if (CKR.OK.longValue() == rv.longValue()) {
        // The length probe above reports the label's full size in valueLen; the array is rebuilt
        // with a buffer that size while keeping the class attribute, and both are read again.
        attrs[1] = new CK_ATTRIBUTE(CKA.LABEL, new byte[(int) labelAttr[0].valueLen]);
        rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
      }
    }
    // attributes cannot be retrieved, return empty result
    if (CKR.ATTRIBUTE_TYPE_INVALID.longValue() == rv.longValue()) {
      return result;
    }

    CK_OBJECT_CLASS clazz = (CK_OBJECT_CLASS) attrs[0].pValue;
    result.put("class", toObjectClassName(clazz));
    // The buffer may be larger than the label, so only the valueLen bytes the library reported are
    // turned into text.
    result.put("label", EncodingUtil.toString(BinUtil.subBytes(((byte[]) attrs[1].pValue), 0,
        ((int) attrs[1].valueLen))));

    if (clazz.longValue() == CKO.SECRET_KEY.longValue()
        || clazz.longValue() == CKO.PUBLIC_KEY.longValue()
        || clazz.longValue() == CKO.PRIVATE_KEY.longValue()) {
      // Read for secret, public and private keys alike; the name comes from CKK_NAME_MAP.
      CKK keyType = _getKeyType(session, object);
      result.put("keyType", toKeyTypeName(keyType));

      if (clazz.longValue() == CKO.SECRET_KEY.longValue()) {
        // A secret key without a check value gets an empty array, and then no "checkValue" entry
        // is added.
        byte[] kcv = JcprovUtilEracom._getKeyCheckValue(session.handle, object);
        if (kcv.length > 0) {
          result.put("checkValue", EncodingUtil.hexBinEncodeAsString(kcv));
        }
      }

      if (keyType.longValue() == CKK.AES.longValue()) {
        // key length
        attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.VALUE_LEN, new Long(0L))};
        rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
        if (CKR.OK.longValue() == rv.longValue()) {
          // VALUE_LEN counts bytes, so it is multiplied by 8; for example, 32 bytes gives "256".
          result.put("length(bits)", Long.toString(((Long) attrs[0].pValue).longValue() * 8));
        }
      } else if (keyType.longValue() == CKK.RSA.longValue()) {
        Long modLength = new Long(0L);
        rv =
            Cryptoki.C_GetAttributeValue(session.handle, object, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(
                CKA.MODULUS_BITS, modLength)}, 1);
        if (CKR.OK.longValue() == rv.longValue()) {
          result.put("modulusLength(bits)", modLength.toString());
          // Adds modulus and exponent as hex only when the helper returned both.
          byte[][] modExp = JcprovUtilEracom._getKeyModulusAndExponent(session, object);
          if (modExp.length >= 2) {
            result.put("modulus", EncodingUtil.hexBinEncodeAsString(modExp[0]));
            result.put("publicExponent", EncodingUtil.hexBinEncodeAsString(modExp[1]));
          }
        }
      }
    } else if (clazz.longValue() == CKO.CERTIFICATE.longValue()) {
      // Certificate fields are read into fixed buffers of 256 and 4096 bytes. Subject and value
      // are cut to the valueLen reported, and the serial is stored through the returned object's
      // toString.
      attrs =
          new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.SUBJECT_STR, new byte[256]),
              new CK_ATTRIBUTE(CKA.SERIAL_NUMBER_INT, new Long(0)),
              new CK_ATTRIBUTE(CKA.VALUE, new byte[4096])};
      rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
      if (CKR.OK.longValue() == rv.longValue()) {
        result.put("subject",
            EncodingUtil.toString(BinUtil.subBytes(((byte[]) attrs[0].pValue), 0,
                ((int) attrs[0].valueLen))));
        result.put("serial", attrs[1].pValue.toString());
        result.put("value",
            EncodingUtil.toString(BinUtil.subBytes(((byte[]) attrs[2].pValue), 0,
                ((int) attrs[2].valueLen))));
      }
    }

    return result;
  }

  /**
   * Lists, in array order and separated by commas, the names whose mask bits are all set in flags.
   * The result is an empty string when none match. The name array is indexed alongside the mask
   * array, so it must be at least as long.
   */
  private static String parseFlags(long flags, long[] possibleFlags, String[] possibleFlagsString) {
    StringBuilder sb = new StringBuilder();
    boolean isFirst = true;
    for (int i = 0; i < possibleFlags.length; i++) {
      if ((flags & possibleFlags[i]) == possibleFlags[i]) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(',');
        }
        sb.append(possibleFlagsString[i]);
      }
    }
    return sb.toString();
  }

  /**
   * Looks up a key by class and exact label through a search template, and takes at most one
   * handle. When several objects match, the first one the library returns is used; when none
   * match, the result is null rather than an exception. Null arguments throw JcprovException
   * before any library call.
   */
  public static KeyWrapper findKey(Session session, String keyLabel, HsmObjectClass keyClass)
      throws JcprovUtil.JcprovException {
    if (session == null) {
      throw new JcprovUtil.JcprovException("Valid session must be specified");
    } else if (keyLabel == null) {
      throw new JcprovUtil.JcprovException("KeyLabel must be specified");
    } else if (keyClass == null) {
      throw new JcprovUtil.JcprovException("KeyClass must be specified");
    }

    CK_ATTRIBUTE ckaClass = new CK_ATTRIBUTE(CKA.CLASS, keyClass.cko);
    // The label is turned into bytes with EncodingUtil.toBytes, so it matches only if the token
    // stores it in the same encoding.
    CK_ATTRIBUTE ckaLabel = new CK_ATTRIBUTE(CKA.LABEL, EncodingUtil.toBytes(keyLabel));
    CK_RV rv =
        Cryptoki.C_FindObjectsInit(session.handle, new CK_ATTRIBUTE[] {ckaClass, ckaLabel}, 2);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to find key", "C_FindObjectsInit", rv.intValue());
    }

    CK_OBJECT_HANDLE[] key = new CK_OBJECT_HANDLE[] {new CK_OBJECT_HANDLE()};
    LongRef keyCount = new LongRef();
    rv = Cryptoki.C_FindObjects(session.handle, key, 1, keyCount);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to find key", "C_FindObjects", rv.intValue());
    }

    rv = Cryptoki.C_FindObjectsFinal(session.handle);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to find key", "C_FindObjectsFinal", rv.intValue());
    }

    // A positive count means key[0] was filled; the wrapper keeps the label that was searched for.
    return keyCount.value > 0 ? new KeyWrapper(key[0], keyLabel) : null;
  }

  /**
   * Finds the key, checks its type against mechanism.ckks, builds the mechanism, and then encrypts
   * in one part. For example, asking for AES_CBC_PKCS5Padding with a key labelled for RSA fails
   * the type check before anything is encrypted. A missing key throws rather than returning null.
   */
  public static byte[] encrypt(Session session, String keyLabel, HsmObjectClass keyClass,
      Mechanism mechanism, byte[] cleartext, byte[] encParam) throws JcprovUtil.JcprovException {
    KeyWrapper key = findKey(session, keyLabel, keyClass);
    if (key == null) {
      throw new JcprovUtil.JcprovException("Key " + keyLabel + " (" + keyClass + ") cannot be found");
    }

    boolean isValidKeyType = false;
    CKK ckk = key.getKeyType(session);
    for (CKK i : mechanism.ckks) {
      if (i.longValue() == ckk.longValue()) {
        isValidKeyType = true;
        break;
      }
    }
    if (!isValidKeyType) {
      throw new JcprovUtil.JcprovException("Invalid key type, label=" + keyLabel
          + ", actual key type=" + toKeyTypeName(ckk) + ", mechanism=" + mechanism);
    }

    // encParam serves as the IV for AES and DES-family keys, and as the OAEP label for RSA keys.
    CK_MECHANISM mech = createMechanism(session, mechanism, keyClass, key, encParam);
    CK_RV rv = Cryptoki.C_EncryptInit(session.handle, mech, key.handle);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to encrypt", "C_EncryptInit", rv.longValue());
    }

    LongRef ciphertextLength = new LongRef();
    // A null output buffer asks only for the output length, which can be an upper bound. For
    // AES_CBC_PAD, a 20-byte cleartext pads to 32 bytes.
    rv = Cryptoki.C_Encrypt(session.handle, cleartext, cleartext.length, null, ciphertextLength);
    if (log.isTraceEnabled()) {
      log.trace("C_Encrypt (to reserve) ==> " + (rv != null ? rv.longValue() : "null")
          + ", ciphertext length=" + ciphertextLength.value);
    }
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to encrypt (get the ciphertext length)",
          "C_Encrypt", rv.longValue());
    }

    // Allocated from the length just reported; the second call writes the real length back into
    // the same holder.
    byte[] ciphertext = new byte[(int) ciphertextLength.value];
    rv =
        Cryptoki.C_Encrypt(session.handle, cleartext, cleartext.length, ciphertext,
            ciphertextLength);
    if (log.isTraceEnabled()) {
      log.trace("C_Encrypt (actual) ==> " + (rv != null ? rv.longValue() : "null")
          + ", ciphertext length=" + ciphertextLength.value);
    }
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to encrypt", "C_Encrypt", rv.longValue());
    }

    // hsm reported the actual ciphertext length to be less than the given parameter, trim it
    if (ciphertext.length > ciphertextLength.value) {
      // Copies only the bytes the library reported writing, so the buffer's unused tail is never
      // returned.
      byte[] ciphertext_trim = new byte[(int) ciphertextLength.value];
      System.arraycopy(ciphertext, 0, ciphertext_trim, 0, ciphertext_trim.length);
      ciphertext = ciphertext_trim;
    }
    return ciphertext;
  }

  // Only call this if knows what you are doing
  public static void _digest(Session session, byte[] data, long dataLen, byte[] reply,
      JcprovUtil.LongRef replySize) throws JcprovUtil.JcprovException {
    // Copies the caller's size into the library's own LongRef and writes the reported size back
    // before checking the result, so the caller sees the size the library reported even when the
    // call fails. The session must already have a digest operation started, since no C_DigestInit
    // is issued here.
    LongRef replySize2 = new LongRef(replySize.getValue());
    CK_RV rv = Cryptoki.C_Digest(session.handle, data, dataLen, reply, replySize2);
    if (log.isTraceEnabled()) {
      log.trace("C_Digest ==> " + (rv != null ? rv.longValue() : "null")
          + ", replySize length=" + replySize2.value);
    }
    replySize.setValue(replySize2.value);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed in C_Digest", "C_Digest", rv.longValue());
    }
  }

  /**
   * Chooses the parameter form by the key's type. For AES, DES, DES2 and DES3 keys, cipherParam
   * becomes the IV and must not be null, because its length is read. For an RSA key, only
   * RSA_PKCS_OAEP is accepted; its parameters use SHA-1 and DATA_SPECIFIED with cipherParam as the
   * label. Every other combination throws.
   */
  private static CK_MECHANISM createMechanism(Session session, Mechanism mechanism,
      HsmObjectClass keyClass, KeyWrapper key, byte[] cipherParam)
      throws JcprovUtil.JcprovException {

    CK_MECHANISM mech;
    CKK keyType = key.getKeyType(session);
    if (CKK.AES.longValue() == keyType.longValue()
        || CKK.DES.longValue() == keyType.longValue()
        || CKK.DES2.longValue() == keyType.longValue()
        || CKK.DES3.longValue() == keyType.longValue()) {
      byte[] iv = cipherParam;
      mech = new CK_MECHANISM(mechanism.ckm, iv, iv.length);
    } else if (CKK.RSA.longValue() == keyType.longValue()
        && Mechanism.RSA_PKCS_OAEP == mechanism) {
      // set the parameters used only for RSA_PKCS_OAEP algorithm
      byte[] label = cipherParam;
      CK_RSA_PKCS_OAEP_PARAMS oaep =
          new CK_RSA_PKCS_OAEP_PARAMS(CKM.SHA_1, 1L, CKZ.DATA_SPECIFIED, label);
      mech = new CK_MECHANISM(mechanism.ckm, oaep);
    } else {
      throw new JcprovUtil.JcprovException("Mechanism is not supported, mechanism=" + mechanism);
    }
    return mech;
  }

  /**
   * Mirrors encrypt: find the key, check its type against the mechanism, build the mechanism from
   * decParam, then ask for the length, decrypt and trim.
   */
  public static byte[] decrypt(Session session, String keyLabel, HsmObjectClass keyClass,
      Mechanism mechanism, byte[] ciphertext, byte[] decParam) throws JcprovUtil.JcprovException {

    KeyWrapper key = findKey(session, keyLabel, keyClass);
    if (key == null) {
      throw new JcprovUtil.JcprovException("Key " + keyLabel + " (" + keyClass + ") cannot be found");
    }
    boolean isValidKeyType = false;
    CKK ckk = key.getKeyType(session);
    for (CKK i : mechanism.ckks) {
      if (i.longValue() == ckk.longValue()) {
        isValidKeyType = true;
        break;
      }
    }
    if (!isValidKeyType) {
      throw new JcprovUtil.JcprovException("Invalid key type, label=" + keyLabel
          + ", actual key type=" + toKeyTypeName(ckk) + ", mechanism=" + mechanism);
    }

    // decrypt

    CK_MECHANISM mech = createMechanism(session, mechanism, keyClass, key, decParam);

    CK_RV rv = Cryptoki.C_DecryptInit(session.handle, mech, key.handle);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to decrypt", "C_DecryptInit", rv.longValue());
    }

    LongRef cleartextLength = new LongRef();
    // Reports a length the plaintext fits in; with padding this can exceed the real plaintext
    // length, which is known only after the second call.
    rv = Cryptoki.C_Decrypt(session.handle, ciphertext, ciphertext.length, null, cleartextLength);
    if (log.isTraceEnabled()) {
      log.trace("C_Decrypt (to reserve) ==> " + (rv != null ? rv.longValue() : "null")
          + ", cleartext length=" + cleartextLength.value);
    }
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to decrypt (get the cleartext length)",
          "C_Decrypt", rv.longValue());
    }

    // For example, a 32-byte AES_CBC_PAD ciphertext may be given a 32-byte buffer here; if the
    // second call reports 20, the trim below keeps the first 20 bytes.
    byte[] cleartext = new byte[(int) cleartextLength.value];
    rv =
        Cryptoki.C_Decrypt(session.handle, ciphertext, ciphertext.length, cleartext,
            cleartextLength);
    if (log.isTraceEnabled()) {
      log.trace("C_Decrypt (actual) ==> " + (rv != null ? rv.longValue() : "null")
          + ", cleartext length=" + cleartextLength.value);
    }
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to decrypt", "C_Decrypt", rv.longValue());
    }

    // hsm reported the actual cleartext length to be less than the given parameter, trim it
    if (cleartext.length > cleartextLength.value) {
      byte[] cleartext_trim = new byte[(int) cleartextLength.value];
      System.arraycopy(cleartext, 0, cleartext_trim, 0, cleartext_trim.length);
      cleartext = cleartext_trim;
    }
    return cleartext;
  }

  /**
   * Fills a new array of the requested length from the token's generator. A negative length throws
   * NegativeArraySizeException before any library call.
   */
  public static byte[] generateRandom(Session session, int length)
      throws JcprovUtil.JcprovException {
    byte[] randomData = new byte[length];
    CK_RV rv = Cryptoki.C_GenerateRandom(session.handle, randomData, randomData.length);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to generate random data", "C_GenerateRandom",
          rv.longValue());
    }
    return randomData;
  }

  /**
   * Reads CKA_KEY_TYPE and maps it through CKK_MAP. A value not among CKK's constants comes back
   * as null, and any non-OK code throws.
   */
  public static CKK _getKeyType(Session session, CK_OBJECT_HANDLE handle)
      throws JcprovUtil.JcprovException {
    // get key type
    CK_KEY_TYPE keyType = new CK_KEY_TYPE();
    CK_RV rv =
        Cryptoki.C_GetAttributeValue(session.handle, handle, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(
            CKA.KEY_TYPE, keyType)}, 1);
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to get key attribute (key type)",
          "C_GetAttributeValue", rv.longValue());
    }
    return toKeyType(keyType);
  }

  /**
   * Reads at most 8 bytes and returns only the valueLen bytes reported. An object without a check
   * value yields an empty array rather than an exception; _getObjectInfo uses that emptiness to
   * leave the entry out.
   */
  public static byte[] _getKeyCheckValue(CK_SESSION_HANDLE session, CK_OBJECT_HANDLE handle)
      throws JcprovUtil.JcprovException {
    byte[] checkValue = new byte[8];
    CK_ATTRIBUTE attr = new CK_ATTRIBUTE(CKA.CHECK_VALUE, checkValue);
    CK_RV rv = Cryptoki.C_GetAttributeValue(session, handle, new CK_ATTRIBUTE[] {attr}, 1);
    if (rv.longValue() == CKR.ATTRIBUTE_TYPE_INVALID.longValue()) {
      return new byte[0];
    }
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to get key attribute (check value)",
          "C_GetAttributeValue", rv.longValue());
    }
    return BinUtil.subBytes(checkValue, 0, (int) attr.valueLen);
  }

  /**
   * Reads the modulus size first and sizes the buffers from it, then reads modulus and exponent
   * together. An object without MODULUS_BITS yields an empty outer array, which KeyWrapper and
   * _getObjectInfo both test with length >= 2.
   */
  public static byte[][] _getKeyModulusAndExponent(Session session, CK_OBJECT_HANDLE handle)
      throws JcprovUtil.JcprovException {
    Long modLength = new Long(0L);
    CK_RV rv =
        Cryptoki.C_GetAttributeValue(session.handle, handle, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(
            CKA.MODULUS_BITS, modLength)}, 1);
    if (rv.longValue() == CKR.ATTRIBUTE_TYPE_INVALID.longValue()) {
      return new byte[0][];
    }
    if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException("Failed to get key attribute (modulus bits)",
          "C_GetAttributeValue", rv.longValue());
    }

    // Bits to bytes by integer division; for example, a value of 2048 gives 256 bytes and 2047
    // gives 255.
    byte[] modulus = new byte[modLength.intValue() / 8];
    byte[] exponent = new byte[4];
    CK_ATTRIBUTE[] attrs =
        new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.MODULUS, modulus),
            new CK_ATTRIBUTE(CKA.PUBLIC_EXPONENT, exponent)};
    rv = Cryptoki.C_GetAttributeValue(session.handle, handle, attrs, 2);
    if (rv.longValue() == CKR.ATTRIBUTE_TYPE_INVALID.longValue()) {
      // Both names now refer to the same empty array, so an object that lacks these attributes
      // gets empty arrays back instead of an exception.
      exponent = modulus = new byte[0];
    } else if (rv.longValue() != CKR.OK.longValue()) {
      throw new JcprovUtil.JcprovException(
          "Failed to get key attribute (modulus, public exponent)", "C_GetAttributeValue",
          rv.longValue());
    }

    // Only the exponent is cut to its reported length; for example, 65537 takes 3 of the 4 bytes.
    // The modulus is returned at its allocated size.
    return new byte[][] {modulus, BinUtil.subBytes(exponent, 0, (int) attrs[1].valueLen)};
  }
}
