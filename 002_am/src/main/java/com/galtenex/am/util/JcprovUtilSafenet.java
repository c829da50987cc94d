/*
 * Wraps the jcprov PKCS#11 binding for the whole process. It initializes the library, opens
 * sessions per slot and logs them in, and offers key lookup, encryption, decryption, digest,
 * random generation and inventory queries against tokens. Each initialization builds an
 * InitializationState snapshot of the present tokens, keyed by slot and by label, and stamps it
 * with a rising init id; every Session records the id it was opened under. Logins are shared per
 * slot through a counter in TokenSessionState: openSession calls C_Login only when the counter is
 * 0, and closeSession calls C_Logout only when it is 1. Reinitialization runs only when the
 * caller's init id is still current and a minimum period has passed, and reflection-built maps
 * turn numeric codes into constant names for messages.
 */
package com.galtenex.am.util;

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

import com.galtenex.am.util.JcprovUtil.JcprovException;
import com.galtenex.am.util.JcprovUtil.TokenInfo;

import safenet.jcprov.CK_ATTRIBUTE;
import safenet.jcprov.CK_BBOOL;
import safenet.jcprov.CK_C_INITIALIZE_ARGS;
import safenet.jcprov.CK_INFO;
import safenet.jcprov.CK_MECHANISM;
import safenet.jcprov.CK_OBJECT_HANDLE;
import safenet.jcprov.CK_SESSION_HANDLE;
import safenet.jcprov.CK_SESSION_INFO;
import safenet.jcprov.CK_SLOT_INFO;
import safenet.jcprov.CK_TOKEN_INFO;
import safenet.jcprov.Cryptoki;
import safenet.jcprov.CryptokiEx;
import safenet.jcprov.LongRef;
import safenet.jcprov.constants.CKA;
import safenet.jcprov.constants.CKK;
import safenet.jcprov.constants.CKM;
import safenet.jcprov.constants.CKO;
import safenet.jcprov.constants.CKR;
import safenet.jcprov.constants.CKS;
import safenet.jcprov.constants.CKZ;
import safenet.jcprov.constants.CK_KEY_TYPE;
import safenet.jcprov.constants.CK_OBJECT_CLASS;
import safenet.jcprov.constants.CK_RV;
import safenet.jcprov.constants.CK_STATE;
import safenet.jcprov.constants.CK_USER_TYPE;
import safenet.jcprov.params.CK_RSA_PKCS_OAEP_PARAMS;

public class JcprovUtilSafenet {
	private static final Logger log = LogManager.getLogger(JcprovUtilSafenet.class);
	
    /**
     * True between a successful initialize() and the next finalizeJcprov(); openSession reads it
     * to initialize on demand.
     */
    private static final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Snapshot of tokens and per-slot login counters from the latest successful initialization. It
     * is replaced on each initialization but never cleared, so after finalizeJcprov it still holds
     * the last state and getCurrentInitId keeps returning its id.
     */
    private static final AtomicReference<InitializationState> initState = new AtomicReference<InitializationState>();
    /**
     * Source for the next init id. It only advances when newInitState succeeds, so successful
     * initializations get ids 1, 2, 3 and so on.
     */
    private static final AtomicInteger initId = new AtomicInteger(0);
    /**
     * Time of the last permitted reinitialization attempt, in epoch milliseconds; 0 means none
     * yet, which lets the first attempt through without any wait.
     */
    private static final AtomicLong lastReinitAttemptTime = new AtomicLong(0);

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //+++++++++++++++++++
    // Init/Finalize   +
    //+++++++++++++++++++

    /**
     * Initialize Jcprov
     *
     * @throws JcprovException
     */
    public static synchronized void initialize() throws JcprovException {
        // Repeated calls return early, so initialize is idempotent while the flag is set; being
        // synchronized, it cannot interleave with finalizeJcprov or reinitialize.
        if (isInitialized.get()) {
            if (log.isDebugEnabled()) { log.debug("JcprovUtil is in initialized state, skip initialization"); }
            return;
        }

        if (log.isDebugEnabled()) { log.debug("Initialize is called"); }

        // C_Initialize must come first because getPresentTokens inside newInitState needs the
        // library ready; if it fails, the exception leaves the flag and the snapshot untouched.
        initializeHsm();

        try {
            newInitState();

            // Set last, so the flag is true only when both the library and the token snapshot are
            // in place.
            isInitialized.set(true);
        } catch (Throwable t) {
            // Undoes C_Initialize when the snapshot cannot be built, and leaves the flag false so
            // a later call starts over from C_Initialize.
            finalizeHsm();

            throw new JcprovException("Exception occured when doing extra processing during initialization", t);
        }
    }

    /**
     * @return the current initId, or -1 if not initialized yet
     */
    public static int getCurrentInitId() {
        // Callers keep this value and pass it back to reinitialize, so that a failure seen under
        // an id that has already been replaced does not trigger a second reinitialization.
        InitializationState state = initState.get();
        if (state != null) {
            return state.getInitId();
        } else {
            return -1;
        }
    }

    private static void newInitState() throws JcprovException {
        try {
            // The new id is computed but not stored until the token list has been read, so a
            // failed query leaves both initId and initState unchanged. Example: current id 3 and
            // the query fails, so the id stays 3; if the query succeeds, id 4 and its state are
            // published together.
            int newInitId = initId.get() + 1;

            TokenInfo[] tokens = JcprovUtilSafenet.getPresentTokens();
            InitializationState state = new InitializationState(newInitId, tokens);

            // initId is written before initState; both writes happen inside the synchronized
            // initialize.
            initId.set(newInitId);
            initState.set(state);

            if (log.isDebugEnabled()) { log.debug("InitState: " + state); }
        } catch (Throwable t) {
            log.error("Failed to get list of slots", t);

            throw new JcprovException("Exception when getting list of slots during initialization", t);
        }
    }

    /**
     * Finalize Jcprov
     */
    public static synchronized void finalizeJcprov() {
        // Nothing to do when not initialized, so finalizing twice has no further effect.
        if (!isInitialized.get()) {
            if (log.isDebugEnabled()) { log.debug("JcprovUtil is NOT in initialized state, skip finalization"); }
            return;
        }

        if (log.isDebugEnabled()) { log.debug("Finalize is called"); }

        try {
            // The flag is cleared whether or not finalization throws, so the next initialize calls
            // C_Initialize again. initState is left in place.
            finalizeHsm();

            isInitialized.set(false);
        } catch (Throwable t) {
            log.info("An exception occured when finalizing Jcprov", t);

            isInitialized.set(false);
        }
    }

    private static synchronized void validateAndSetReinitTime() throws JcprovException {
        // The first attempt only records the time and is allowed at once.
        if (lastReinitAttemptTime.get() <= 0) {
            lastReinitAttemptTime.set(System.currentTimeMillis());

            return;
        }

        int period = JcprovUtil.getReinitMinPeriodInSecs();
        long diff = System.currentTimeMillis() - lastReinitAttemptTime.get();

        // Attempts closer together than the configured minimum are refused. Example: period 60 s
        // and last attempt 20,000 ms ago gives 20000 < 60000, so this throws and the stored time
        // is unchanged; at 75,000 ms the check passes and the time is reset to now.
        if (diff < TimeUnit.SECONDS.toMillis(period)) {
            throw new JcprovException("Reinitialiation was done " + diff + " ms ago. It is too soon. Minimum period is " + period + " seconds");
        }

        lastReinitAttemptTime.set(System.currentTimeMillis());
    }

    /**
     * Reinitialize Jcprov.<br>
     * It does nothing if the HSM has been reinitialized by an earlier thread/instance, thus no further access to the HSM is required.<br>
     * Otherwise, it attempts to finalize the current initialization state, all open sessions are also invalidated, and reinitialize.
     *
     * @param expectedInitId the init id that was returned earlier from {@link #getCurrentInitId()} method which indicates the last HSM reinitialization
     * @throws JcprovException
     */
    public static synchronized void reinitialize(int expectedInitId) throws JcprovException {
        if (log.isDebugEnabled()) { log.debug("Reinitialize is called with expectedInitId=" + expectedInitId); }

        // Three cases. If not initialized, it only initializes, subject to the rate limit. If
        // initialized and the caller's id is still current, it finalizes and initializes, which
        // yields a new id. Otherwise the id has moved on because another caller reinitialized
        // after this caller's failure, so it does nothing. Example: two threads fail under id 3;
        // the first moves the id to 4, and the second arrives with 3 and only logs.
        if (!isInitialized.get()) {
            validateAndSetReinitTime();

            initialize();    
        } else if (initState.get().initId == expectedInitId) {
            // The throttle check runs before finalizeJcprov, so a refused attempt leaves the
            // current sessions and state intact.
            validateAndSetReinitTime();

            finalizeJcprov();
            initialize();
        } else {
            log.info("Jcprov has been reinitialized before, skip reinitialization, expectedInitId=" + expectedInitId + ", current=" + initState.get().initId);
        }
    }

    private static void initializeHsm() throws JcprovException {
        // A library that is already initialized counts as success, so a library set up earlier in
        // the process does not block this one; any other non-OK code throws.
        CK_RV rv = Cryptoki.C_Initialize(new CK_C_INITIALIZE_ARGS(2L)); // CKF_OS_LOCKING_OK
        if (log.isInfoEnabled()) { log.info("C_Initialize ==> " + rv.longValue()); }

        if (rv.intValue() == CKR.CRYPTOKI_ALREADY_INITIALIZED.intValue()) {
            if (log.isInfoEnabled()) { log.info("HSM has been initialized earlier"); }
        } else if (rv.intValue() != CKR.OK.intValue()) {
            throw new JcprovException("Failed to initialize Jcprov", "C_Initialize", rv.intValue());
        }
    }

    private static void finalizeHsm() throws JcprovException {
        // A non-OK code is only logged, with its constant name from CKR_MAP, so the cleanup in
        // initialize and the flag reset in finalizeJcprov still go ahead.
        CK_RV rv = Cryptoki.C_Finalize(null);
        if (log.isInfoEnabled()) { log.info("C_Finalize ==> " + rv.longValue()); }

        if (rv.intValue() != CKR.OK.intValue()) {
            log.warn("Failed to finalize Jcprov, C_Finalize, return=" + rv.intValue() + " (" + CKR_MAP.get((long) rv.intValue()) + ")");
        }
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Helper methods
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public static TokenInfo getTokenInfoFromInitState(String tokenLabel) {
        // Resolves the label the same way openSession does, trying the serial-qualified form first
        // and then the plain label, against the current snapshot. It returns null for an unknown
        // label, and initState must already be set.
        Integer slotId = initState.get().getSlotId(tokenLabel);
        if (slotId != null) {
            return getTokenInfoFromInitState(slotId);
        } else {
            return null;
        }
    }

    public static TokenInfo getTokenInfoFromInitState(int slotId) {
        // Null when the slot had no present token at the last initialization.
        TokenSessionState state = initState.get().getTokenState(slotId);

        return state != null ? state.info : null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Sessions                                                                                                     +
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Open a session
     *
     * @param tokenString
     * @param userPin
     * @return
     * @throws JcprovException
     */
    public static Session openSession(String tokenString, byte[] userPin) throws JcprovException {
        // Initializes on first use, so callers can open a session without calling initialize
        // themselves.
        if (!isInitialized.get()) {
            initialize();
        }

        // Accepts either the plain token label or serialPrefix:label (see
        // InitializationState.getSlotId). An unknown label fails with code -2 before any session
        // is opened.
        Integer slotId = initState.get().getSlotId(tokenString);
        if (slotId == null) {
            throw new JcprovException("Invalid token label: " + tokenString, "JcprovUtil.openSession(tokenLabel)", -2);
        }

        return openSession(slotId, userPin);
    }

    /**
     * Open a session, with caching logins done.
     *
     * @param slotIndex
     * @param userPin
     * @return
     * @throws JcprovException
     */
    public static Session openSession(int slotIndex, byte[] userPin) throws JcprovException {
        // The session is opened before the login attempt, so every failure below must close it
        // again, which the catch block does.
        CK_SESSION_HANDLE session = _openSession(slotIndex);

        boolean isLoggedIn = false;
        try {
            // A null or empty PIN opens a session without login and leaves the slot counter
            // untouched; isLoggedIn stays false, so closeSession will not decrement the counter
            // for it.
            if ((userPin != null) && (userPin.length > 0)) { // attempt to login to the session
                int numOfTries = 0;
                int newCounter;

                // loggedInCounter counts the logged-in sessions on this slot. PKCS#11 login state
                // is shared by all of an application's sessions on a token, so C_Login is called
                // only on the move from 0 to 1, and other openers just increment. Each retry reads
                // the snapshot and counter again, and after 30 lost races the method gives up.
                while (true) {
                    if (++numOfTries > 30) {
                        throw new JcprovException("Attempt login to slot " + slotIndex +
                                " for 30 tries without success (other modules attempt to login as well?)");
                    }

                    // slotIndex must be a slot that is present in the snapshot, or there is no
                    // state for it.
                    TokenSessionState state = initState.get().tokens.get(slotIndex);
                    int counter = state.loggedInCounter.get();

                    // Counter 0: takes the slot lock and checks again, so only one thread logs in.
                    // A thread that finds someone else already logged in retries and lands in one
                    // of the increment branches.
                    if (counter == 0) {
                        synchronized (state.lock) {
                            counter = state.loggedInCounter.get();
                            if (counter == 0) {
                                CK_USER_TYPE user = new CK_USER_TYPE(1L); // CKU_USER
                                CK_RV rv = Cryptoki.C_Login(session, user, userPin, userPin.length);

                                if (log.isTraceEnabled()) { log.trace("C_Login ==> " + rv.longValue() + ", slot=" + slotIndex); }

                                if (rv.intValue() == CKR.OK.intValue()) {
                                    // Incremented only after C_Login returns OK, so a failed login
                                    // leaves the counter at 0 for the next attempt.
                                    newCounter = state.loggedInCounter.incrementAndGet();
                                    break;
                                } else {
                                    throw new JcprovException("Failed to call C_Login", "C_Login", rv.intValue());
                                }
                            } else {
                                // race condition, some other thread has logged in while this thread attempted to get the lock
                                continue;
                            }
                        }
                    } else if (counter == 1) {
                        // Counter 1 also needs the lock, because closeSession logs out under the
                        // same lock when it sees 1. Either the closer finishes first and drops the
                        // counter to 0, so this thread retries and logs in, or this thread moves
                        // it to 2 first and the closer then decrements without logging out.
                        synchronized (state.lock) {
                            counter = state.loggedInCounter.get();

                            if (counter == 1) { // double check again
                                newCounter = counter + 1;
                                if (state.loggedInCounter.compareAndSet(counter, newCounter)) {
                                    break;
                                } else {
                                    // race condition, another thread has entered into the same block above and incremented the counter?
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                    } else if (counter > 1) {
                        // At 2 or more, one close cannot cause a logout, so a lock-free
                        // compareAndSet is enough; a lost race retries with the fresh value.
                        // Example: 3 becomes 4 unless another thread changed it first.
                        newCounter = counter + 1;
                        if (state.loggedInCounter.compareAndSet(counter, newCounter)) {
                            break;
                        } else {
                            // race condition, another opensession has exited/incremented counter?
                            continue;
                        }
                    } else {
                        // The counter is never expected below 0; if it is, the open stops with an
                        // exception and the session is closed by the catch block.
                        throw new JcprovException("Unexpected state, slot counter for slot " + slotIndex + " is negative");
                    }
                }

                isLoggedIn = true;

                if (log.isTraceEnabled()) { log.trace("OpenSession: increment counter to " + newCounter); }
            }
        } catch (Throwable t) {
            // Any failure, including a failed login or 30 lost races, closes the session just
            // opened. A failure to close is only logged, so the original exception is the one the
            // caller sees.
            try {
                _closeSession(session);
            } catch (Throwable t2) {
                if (log.isDebugEnabled()) {
                    log.warn("Exception occured when closing session", t2);
                } else {
                    log.warn("Exception occured when closing session, exception=" + t2.getClass().getName() + ", msg=" + t2.getMessage());
                }
            }

            // A JcprovException passes through unchanged; anything else is wrapped in one.
            if (t instanceof JcprovException) {
                throw (JcprovException) t;
            } else {
                throw new JcprovException("Failed to open session", t);
            }
        }

        if (log.isTraceEnabled()) { log.trace("HsmSession session opened successfully to slot " + slotIndex + ", isLoggedIn=" + isLoggedIn); }

        // The Session carries the current init id, so closeSession can tell whether the counters
        // it would touch belong to the same initialization.
        return new JcprovUtilSafenet.Session(session, slotIndex, isLoggedIn, initState.get().getInitId());
    }

    public static CK_SESSION_HANDLE _openSession(int slotIndex) throws JcprovException {
        // open a session
        CK_SESSION_HANDLE session = new CK_SESSION_HANDLE();
        // Flags 6L open a read/write serial session, as the inline comment says; a non-OK code
        // throws and leaves no handle to close.
        CK_RV rv = Cryptoki.C_OpenSession(slotIndex, 6L, null, null, session); // CKF_RW_SESSION | CKF_SERIAL_SESSION

        if (rv.intValue() != CKR.OK.intValue()) {
            throw new JcprovException("Failed to call C_OpenSession", "C_OpenSession", rv.intValue());
        }

        if (log.isTraceEnabled()) { log.trace("HsmSession session opened successfully to slot " + slotIndex + ", session handle=" + session.longValue()); }

        return session;
    }

    /**
     * Logs in an existing handle directly, outside the per-slot counter that openSession and
     * closeSession keep.
     */
    public static CK_SESSION_HANDLE _loginSession(CK_SESSION_HANDLE session, byte[] userPin) throws JcprovException {
        if (session == null) {
            throw new IllegalArgumentException("session handle must be specified");
        }
        if ((userPin == null) || (userPin.length == 0)) {
            throw new IllegalArgumentException("PIN must be specified to login to session");
        }

        CK_USER_TYPE user = new CK_USER_TYPE(1L); // CKU_USER
        CK_RV rv = Cryptoki.C_Login(session, user, userPin, userPin.length);

        if (log.isDebugEnabled()) { log.debug("C_Login ==> " + rv.longValue() + ", session handle=" + session.longValue()); }

        if (rv.intValue() != CKR.OK.intValue()) {
            throw new JcprovException("Failed to call C_Login", "C_Login", rv.intValue());
        }

        return session;
    }

    /**
     * A null session is ignored. Logout bookkeeping runs before C_CloseSession, so the last
     * logged-in session still has an open handle on which to call C_Logout.
     */
    public static void closeSession(Session session) {
        if (session == null) { return; }

        if (log.isTraceEnabled()) { log.trace("HsmSession closing session on slot " + session.slotIndex + ", isLoggedIn=" + session.isLoggedIn); }

        int initId = initState.get().initId;
        // A session from an earlier initialization is skipped entirely, with no logout and no
        // C_CloseSession, because the counters in the current snapshot started at 0 and never
        // counted it.
        if (initId != session.initId) {
            log.info("Closing session on slot " + session.slotIndex + " is ignored as session initId doesn't match the current one, session initId=" + session.initId + ", current initId=" + initId + ". This normally means reinitialization has just been done");
            return;
        }

        // Only sessions that incremented the counter in openSession decrement it here.
        if (session.isLoggedIn) {
            try {
                int numOfTries = 0;
                int newCounter;

                while (true) {
                    if (++numOfTries > 30) {
                        throw new JcprovException("Attempt logout from slot " + session.slotIndex +
                                " for 30 tries without success (other modules attempt to login as well?)");
                    }

                    TokenSessionState state = initState.get().tokens.get(session.slotIndex);
                    int counter = state.loggedInCounter.get();

                       // Counter 1 means this is the last logged-in session on the slot. Under the
                       // slot lock it logs out and drops the counter to 0, so a concurrent opener
                       // sees either 1 before this happens or 0 after it, and then logs in again.
                       // A logout error is logged, but the counter is still decremented.
                       if (counter == 1) {
                        synchronized (state.lock) {
                            counter = state.loggedInCounter.get();

                            if (counter == 1) { // double check again
                                try {
                                    _logoutSession(session.handle);
                                } catch (Exception e) {
                                    log.info("Exception occured when logging out session", e);
                                }

                                newCounter = state.loggedInCounter.decrementAndGet();
                                break;
                            } else {
                                continue;
                            }
                        }
                    } else if (counter > 1) {
                        // Above 1, other logged-in sessions remain, so it only decrements with
                        // compareAndSet and retries on a lost race. Example: 3 becomes 2, with no
                        // C_Logout.
                        newCounter = counter - 1;
                        if (state.loggedInCounter.compareAndSet(counter, newCounter)) {
                            break;
                        } else {
                            // race condition, another opensession has exited/incremented counter?
                            continue;
                        }
                    } else {
                        // At 0 or below the counts are out of step. The exception is caught below
                        // and only logged, and the session is still closed.
                        throw new JcprovException("Unexpected state, slot counter for slot " + session.slotIndex + " is zero or negative");
                    }
                }

                if (log.isTraceEnabled()) { log.trace("CloseSession: decrement counter to " + newCounter); }
            } catch (Throwable t) {
                // Problems with logout bookkeeping never stop the handle from being closed.
                log.info("An exception occured when logging out HSM session", t);
            }
        }

        // close the session
        CK_RV rv = Cryptoki.C_CloseSession(session.handle);
        // A close failure is only logged; closeSession does not throw for it.
        if (rv.intValue() != CKR.OK.intValue()) {
            log.warn("Failed to call C_CloseSession, errorCode=" + rv.longValue() + " (" + toErrorMessage(rv.longValue()) + ")");
        }
    }

    /**
     * Unlike the handling in closeSession, this throws on failure; closeSession catches the
     * exception and logs it.
     */
    public static void _logoutSession(CK_SESSION_HANDLE session) throws JcprovException {
        CK_RV rv = Cryptoki.C_Logout(session);

        if (log.isTraceEnabled()) { log.trace("C_Logout ==> " + rv.longValue() + ", session=" + session.longValue()); }

        if (rv.intValue() != CKR.OK.intValue()) {
            throw new JcprovException("Failed to call C_Logout, errorCode=" + rv.longValue() + " (" + toErrorMessage(rv.longValue()) + ")");
        }
    }

    /**
     * Despite the throws clause, a non-OK code is only logged.
     */
    public static void _closeSession(CK_SESSION_HANDLE session) throws JcprovException {
        CK_RV rv = Cryptoki.C_CloseSession(session);
        if (rv.intValue() != CKR.OK.intValue()) {
            log.warn("Failed to call C_CloseSession, errorCode=" + rv.longValue() + " (" + toErrorMessage(rv.longValue()) + ")");
        }
    }

    /**
     * Get present tokens.
     *
     * @return
     */
    private static TokenInfo[] getPresentTokens() throws JcprovException {
        // Standard PKCS#11 two-call pattern: the first call with a null array only reports how
        // many slots have a token, and the second fills an array of that size. Example: a count of
        // 3 allocates long[3] for the second call.
        LongRef slotsCount = new LongRef();
        CK_RV rv = Cryptoki.C_GetSlotList(new CK_BBOOL(true), null, slotsCount);

        if (log.isTraceEnabled()) { log.trace("C_GetSlotList (to reserve) ==> " + rv.longValue() + ", slots count=" + slotsCount.value); }

        if (rv.intValue() != CKR.OK.intValue()) {
            throw new JcprovException("Failed to call C_GetSlotList (to reserve)", "C_GetSlotList", rv.longValue());
        }

        // query the real slots
        long[] slots = new long[(int) slotsCount.value];
        rv = Cryptoki.C_GetSlotList(new CK_BBOOL(true), slots, slotsCount);

        if (log.isTraceEnabled()) { log.trace("C_GetSlotList ==> " + rv.longValue() + ", slots count=" + slotsCount.value + ", slots=" + Arrays.toString(slots)); }

        if (rv.intValue() != CKR.OK.intValue()) {
            throw new JcprovException("Failed to call C_GetSlotList, slotsCount=" + slotsCount.value, "C_GetSlotList", rv.longValue());
        }

        List<TokenInfo> tokens = new ArrayList<TokenInfo>(slots.length);
        // Each slot is checked again through the isTokenPresent entry from getSlotInfo before its
        // token info is read. A slot whose info cannot be read is logged and left out rather than
        // failing the whole initialization.
        for (long slot : slots) {
            try {
                Map<String, String> map = getSlotInfo(slot);
                if (MapUtil.getPropertyAsBoolean(map, "isTokenPresent", false)) {
                    tokens.add(getTokenInfo(slot));
                }
            } catch (Exception e) {
                log.info("Failed to get token info for slot " + slot, e);
            }
        }

        // Can be empty; the snapshot is then built with no tokens, and every label lookup returns
        // null.
        return tokens.toArray(new TokenInfo[tokens.size()]);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Initialization state                                                                                         +
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private static class InitializationState {
        /**
         * Holds one TokenSessionState per slot plus two maps from label to slot. All three maps
         * are filled only in the constructor and only read afterwards; the object is published
         * through the initState AtomicReference.
         */
        private final int initId;
        private final Map<Integer, TokenSessionState> tokens = new HashMap<Integer, TokenSessionState>();

        private final Map<String, Integer> tokenLabelToId = new HashMap<String, Integer>();
        private final Map<String, Integer> serialTokenLabelToId = new HashMap<String, Integer>();

        InitializationState(int initId, TokenInfo[] tokens) {
            this.initId = initId;

            // Tokens are walked from last to first so that, when labels collide, the earlier token
            // is put last and wins. Example: slots 0 and 3 are both labelled A; slot 3 is put
            // first and slot 0 then overwrites it, so A resolves to slot 0.
            for (int i = tokens.length - 1; i >= 0; i--) {
                TokenInfo t = tokens[i];

                this.tokenLabelToId.put(t.label, t.slotId);

                // The serial-qualified key uses the serial number up to its first colon. Example:
                // serial 1234:5 with label K gives the key 1234:K, and a null serial gives :K.
                String hsmSerial = "";
                if (t.serialNumber != null) {
                    hsmSerial = t.serialNumber.split(":", 2)[0];
                }
                this.serialTokenLabelToId.put(hsmSerial + ":" + t.label, t.slotId);

                this.tokens.put(t.slotId, new TokenSessionState(t));
            }
        }

        public TokenSessionState getTokenState(int slotId) {
            return tokens.get(slotId);
        }

        public Integer getSlotId(String tokenLabel) {
            // The serial-qualified form is tried first and the plain label second, so a string
            // that contains a colon can still match a plain label. Returns null if neither map
            // matches.
            Integer slotId = this.serialTokenLabelToId.get(tokenLabel);
            if (slotId == null) {
                slotId = this.tokenLabelToId.get(tokenLabel);
            }

            return slotId;
        }

        public int getInitId() {
            return initId;
        }

        @Override
        public String toString() {
            // Lists the init id and both label maps, but not the per-slot states or their
            // counters.
            StringBuilder sb = new StringBuilder(super.toString());

            sb.append('\n').append("  + initId=").append(this.initId);
            sb.append('\n').append("  + serialTokenLabelToId=").append(this.serialTokenLabelToId);
            sb.append('\n').append("  + tokenLabelToId=").append(this.tokenLabelToId);

            return sb.toString();
        }
    }

    private static class  TokenSessionState {
        /**
         * Holds, for one slot, the token info from initialization, the lock that openSession and
         * closeSession use for the 0 and 1 counter cases, and the count of sessions logged in
         * through openSession. Each new snapshot starts every counter at 0.
         */
        public final TokenInfo info;
        public final Object lock = new Object();
        public final AtomicInteger loggedInCounter = new AtomicInteger();

        TokenSessionState(TokenInfo info) {
            this.info = info;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Operations																									+
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public enum HsmObjectClass {
        /**
         * Each constant pairs a JcprovUtil object class with its PKCS#11 object class, which
         * findKey puts in its search template.
         */
        SecretKey(JcprovUtil.HsmObjectClass.SecretKey, CKO.SECRET_KEY),
        PublicKey(JcprovUtil.HsmObjectClass.PublicKey, CKO.PUBLIC_KEY),
        PrivateKey(JcprovUtil.HsmObjectClass.PrivateKey, CKO.PRIVATE_KEY);

        public final JcprovUtil.HsmObjectClass hsmObjectClass;
        public final CKO cko;

        HsmObjectClass(JcprovUtil.HsmObjectClass hsmObjectClass, CKO cko) {
            this.hsmObjectClass = hsmObjectClass;
            this.cko = cko;
        }

        /**
         * Maps by constant name, so every JcprovUtil.HsmObjectClass constant needs a same-named
         * constant here; otherwise Enum.valueOf throws IllegalArgumentException.
         */
        public static HsmObjectClass valueOf(JcprovUtil.HsmObjectClass hsmObjectClass) {
            return valueOf(hsmObjectClass.name());
        }
    }

    public static class KeyWrapper implements JcprovUtil.KeyWrapper {
        /**
         * Handle returned by findKey; the attributes cached below are read through it on first use
         * and kept for the wrapper's lifetime.
         */
        public final CK_OBJECT_HANDLE handle;
        private String label;

        /**
         * Lazily filled caches; null means the value has not been read yet.
         */
        private transient CKK keyType = null;
        private transient byte[] pubExponent = null;
        private transient byte[] modulus = null;

        private transient byte[] checkValue = null;

        public KeyWrapper(CK_OBJECT_HANDLE handle, String label) {
            this.handle = handle;
            this.label = label;
        }

        public CKK getKeyType(Session session) throws JcprovException {
            // Only the first call reaches the token; once the type is cached, the session passed
            // later is not used.
            if (keyType == null) {
                keyType = _getKeyType(session, handle);
            }

            return keyType;
        }

        public byte[] getCheckValue(JcprovUtil.Session session) throws JcprovException {
            if (checkValue == null) {
                // The session must be this class's Session, because it is cast to read the handle.
                // An empty array, for a key without a check value, is cached too and not requested
                // again.
                checkValue = _getKeyCheckValue(((Session)session).handle, handle);
            }

            return checkValue;
        }

        public byte[] getModulus(JcprovUtil.Session session) throws JcprovException {
            getModulusAndExponent(session);

            return modulus;
        }

        public byte[] getPublicExponent(JcprovUtil.Session session) throws JcprovException {
            getModulusAndExponent(session);

            return pubExponent;
        }

        public byte[][] getModulusAndExponent(JcprovUtil.Session session) throws JcprovException {
            // Fetched again while either half is missing. When the key has no modulus attribute
            // the fields stay null, and both entries of the returned array are null. Each call
            // builds a new outer array, but the inner arrays are the cached ones.
            if ((pubExponent == null) || (modulus == null)) {
                byte[][] modExp = _getKeyModulusAndExponent((Session)session, handle);
                if (modExp.length >= 2) {
                    modulus = modExp[0];
                    pubExponent = modExp[1];
                }
            }

            return new byte[][] {modulus, pubExponent};
        }
    }

    public static class Session implements JcprovUtil.Session {
        /**
         * Record of one opened session. closeSession uses isLoggedIn to decide whether to
         * decrement the slot counter, and initId to skip sessions from an earlier initialization.
         */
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


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Util                                                                                                         +
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    static final Map<Long, String> CKR_MAP;
    static {
        Map<Long, String> map = new HashMap<Long, String>();

        try {
            // Builds a reverse map from numeric return code to constant name by reading every
            // public field of CKR; Field.get ignores its object argument for static fields. Fields
            // that are not CKR fail the cast, stay null and are skipped. If two names share a
            // code, the one read later wins, and getFields returns fields in no fixed order.
            Field[] fields = CKR.class.getFields();

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                CKR ckr = null;
                try {
                    ckr = (CKR) fields[i].get(CKR.ACCESS_DENIED);
                } catch (Exception e) {
                }

                if (ckr != null) {
                    map.put(ckr.longValue(), name);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to populate error code mapping for CKR, msg=" + e.getMessage(), e);
        }

        // Read-only. If population fails the map is left empty, and toErrorMessage then returns
        // null for every code.
        CKR_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Null for a code with no CKR constant; the log messages built with it then show null.
     */
    public static String toErrorMessage(long errorCode) {
        return CKR_MAP.get(errorCode);
    }

    public static String toErrorMessage(int errorCode) {
        return toErrorMessage((long) errorCode);
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // key type
    static final Map<Long, CKK> CKK_MAP;
    static final Map<Long, String> CKK_NAME_MAP;
    static {
        Map<Long, CKK> map = new HashMap<Long, CKK>();
        Map<Long, String> nameMap = new HashMap<Long, String>();
        try {
            Field[] fields = CKK.class.getFields();

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                CKK ckk = null;
                try {
                    // Same reflection scheme as CKR_MAP, but it keeps both the constant and its
                    // name.
                    ckk = (CKK) fields[i].get(CKK.AES);
                } catch (Exception e) {
                }

                if (ckk != null) {
                    map.put(ckk.longValue(), ckk);
                    nameMap.put(ckk.longValue(), name);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to populate key type mapping for CKK, msg=" + e.getMessage(), e);
        }

        CKK_MAP = Collections.unmodifiableMap(map);
        CKK_NAME_MAP = Collections.unmodifiableMap(nameMap);
    }

    /**
     * Null for key types without a CKK constant; encrypt and decrypt compare the longValue of this
     * result, so they depend on the type being known.
     */
    public static CKK toKeyType(long keyType) {
        return CKK_MAP.get(keyType);
    }

    public static CKK toKeyType(CK_KEY_TYPE keyType) {
        return toKeyType(keyType.longValue());
    }

    public static String toKeyTypeName(long keyType) {
        return CKK_NAME_MAP.get(keyType);
    }

    public static String toKeyTypeName(CK_KEY_TYPE keyType) {
        return toKeyTypeName(keyType.longValue());
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // object class
    static final Map<Long, CKO> CKO_MAP;
    static final Map<Long, String> CKO_NAME_MAP;
    static {
        Map<Long, CKO> map = new HashMap<Long, CKO>();
        Map<Long, String> nameMap = new HashMap<Long, String>();
        try {
            Field[] fields = CKO.class.getFields();

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                CKO cko = null;
                try {
                    // Same scheme for object classes; _getObjectInfo uses it to name each object's
                    // class.
                    cko = (CKO) fields[i].get(CKO.ADAPTER);
                } catch (Exception e) {
                }

                if (cko != null) {
                    map.put(cko.longValue(), cko);
                    nameMap.put(cko.longValue(), name);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to populate object class mapping for CKO, msg=" + e.getMessage(), e);
        }

        CKO_MAP = Collections.unmodifiableMap(map);
        CKO_NAME_MAP = Collections.unmodifiableMap(nameMap);
    }

    public static String toObjectClassName(CK_OBJECT_CLASS objectClass) {
        return CKO_NAME_MAP.get(objectClass.longValue());
    }

    //++++++++++++++++++++++++++++++++++++++++++++++++
    // state
    static final Map<Long, CKS> CKS_MAP;
    static final Map<Long, String> CKS_NAME_MAP;
    static {
        Map<Long, CKS> map = new HashMap<Long, CKS>();
        Map<Long, String> nameMap = new HashMap<Long, String>();
        try {
            Field[] fields = CKS.class.getFields();

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                CKS cks = null;
                try {
                    // Same scheme for session states; _getSessionInfo uses it to name the state.
                    cks = (CKS) fields[i].get(CKS.INVALID_VALUE);
                } catch (Exception e) {
                }

                if (cks != null) {
                    map.put(cks.longValue(), cks);
                    nameMap.put(cks.longValue(), name);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to populate state mapping for CKS, msg=" + e.getMessage(), e);
        }

        CKS_MAP = Collections.unmodifiableMap(map);
        CKS_NAME_MAP = Collections.unmodifiableMap(nameMap);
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


    //++++++++++++++++++++++++++++++++++++++++++++++++
    // utility helpers

    public static long[] getSlotList() throws JcprovException {
        long[] slotList = null;
        LongRef lRef = new LongRef();
        // Same two-call pattern as getPresentTokens, through CryptokiEx; with CK_BBOOL.TRUE, only
        // slots that have a token present are listed.
        CK_RV rv = CryptokiEx.C_GetSlotList(CK_BBOOL.TRUE, null, lRef);

        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in getSlotList", "C_GetSlotList (count)", rv.longValue());
        }

        slotList = new long[(int) lRef.value];
        rv = CryptokiEx.C_GetSlotList(CK_BBOOL.TRUE, slotList, lRef);
        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in getSlotList", "C_GetSlotList", rv.longValue());
        }

        return slotList;
    }

    public static Map<String, String> getSlotInfo(long slotId) throws JcprovException {
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        CK_RV rv = CryptokiEx.C_GetSlotInfo(slotId, info);
        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in getSlotInfo", "C_GetSlotInfo", rv.longValue());
        }

        Map<String, String> result = new HashMap<String, String>();
        if (info.firmwareVersion != null) {
            // Versions are formatted as major.minor, for example 5.1; absent versions are left out
            // of the map.
            result.put("firmwareVersion", info.firmwareVersion.major + "." + info.firmwareVersion.minor);
        }
        if (info.hardwareVersion != null) {
            result.put("hardwareVersion", info.hardwareVersion.major + "." + info.hardwareVersion.minor);
        }
        result.put("manufacturerID", EncodingUtil.toString(info.manufacturerID).trim());
        result.put("slotDescription", EncodingUtil.toString(info.slotDescription).trim());
        // The flags entry gives the raw number followed by the names of the set bits from
        // parseFlags. Example: flags 5 gives "5 (HW_SLOT,TOKEN_PRESENT)".
        result.put("flags", Long.toString(info.flags) + " (" + parseFlags(info.flags,
                new long[] {4L, 2L, 1L},
                new String[] {"HW_SLOT", "REMOVEABLE_DEVICE", "TOKEN_PRESENT"}) + ")");

        // bit 1 = token present
        if (((1L & info.flags) == 1L)) {
            // Stored as a string, and getPresentTokens reads it back through
            // MapUtil.getPropertyAsBoolean.
            result.put("isTokenPresent", "true");
        } else {
            result.put("isTokenPresent", "false");
        }

        return result;
    }

    public static TokenInfo getTokenInfo(long slotId) throws JcprovException {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        CK_RV rv = CryptokiEx.C_GetTokenInfo(slotId, info);
        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in getTokenInfo", "C_GetTokenInfo", rv.longValue());
        }

        // Text fields are decoded and trimmed because PKCS#11 pads them with spaces. The slot id
        // is narrowed to int to match TokenInfo and the slot keys of InitializationState. Example
        // of the flags text: 1029 gives "1029 (RNG,LOGIN_REQUIRED,TOKEN_INITIALIZED)".
        TokenInfo result = new TokenInfo((int) slotId, EncodingUtil.toString(info.manufacturerID).trim(),
                EncodingUtil.toString(info.label).trim(),
                EncodingUtil.toString(info.model).trim(),
                EncodingUtil.toString(info.serialNumber).trim(),
                Long.toString(info.flags) + " (" + parseFlags(info.flags,
                        new long[] {1L, 64L, 512L,
                                4L, 268435456L, 536870912L,
                                1024L},
                        new String[] {"RNG", "CLOCK_ON_TOKEN", "DUAL_CRYPTO_OPERATIONS", "LOGIN_REQUIRED", "ADMIN_TOKEN", "WLD_TOKEN", "TOKEN_INITIALIZED"}) + ")",
                info.flags, info.sessionCount, info.rwSessionCount, info.totalPublicMemory, info.freePublicMemory,
                info.totalPrivateMemory, info.freePrivateMemory,
                info.firmwareVersion.major + "." + info.firmwareVersion.minor,
                info.hardwareVersion.major + "." + info.hardwareVersion.minor);

        return result;
    }

    public static Map<String, String> getGeneralInfo() throws JcprovException {
        CK_INFO info = new CK_INFO();
        // Describes the loaded library rather than a slot; its flags are given only as a number.
        CK_RV rv = CryptokiEx.C_GetInfo(info);
        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in getGeneralInfo", "C_GetInfo", rv.longValue());
        }

        Map<String, String> result = new HashMap<String, String>();
        result.put("manufacturerID", EncodingUtil.toString(info.manufacturerID).trim());
        result.put("libraryDescription", EncodingUtil.toString(info.libraryDescription).trim());
        result.put("flags", Long.toString(info.flags));
        if (info.cryptokiVersion != null) {
            result.put("cryptokiVersion", info.cryptokiVersion.major + "." + info.cryptokiVersion.minor);
        }
        if (info.libraryVersion != null) {
            result.put("libraryVersion", info.libraryVersion.major + "." + info.libraryVersion.minor);
        }

        return result;
    }

    public static Map<String, String> getSessionInfo(Session session) throws JcprovException {
        // A null session is refused before the handle is read.
        if (session == null) {
            throw new IllegalArgumentException("Session must be specified");
        }

        return _getSessionInfo(session.handle);
    }

    public static Map<String, String> _getSessionInfo(CK_SESSION_HANDLE session) throws JcprovException {
        CK_SESSION_INFO info = new CK_SESSION_INFO();
        CK_RV rv = CryptokiEx.C_GetSessionInfo(session, info);

        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in getSessionInfo", "C_GetSessionInfo", rv.longValue());
        }

        Map<String, String> result = new HashMap<String, String>();
        result.put("deviceError", Long.toString(info.deviceError));
        result.put("slotID", Long.toString(info.slotID));
        // Flag names follow the masks listed here, and the state is shown with its CKS name, or
        // null when the state is unknown. Example: flags 6 gives "6 (RW_SESSION,SERIAL_SESSION)".
        result.put("flags", Long.toString(info.flags) + " (" + parseFlags(info.flags,
                new long[] {268435456L, 2L, 1L, 4L},
                new String[] {"WLD_SESSION", "RW_SESSION", "EXCLUSIVE_SESSION", "SERIAL_SESSION"}) + ")");
        if (info.state != null) {
            result.put("state", Long.toString(info.state.longValue()) + " (" + toStateName(info.state.longValue()) + ")");
        }

        return result;
    }

    public static List<Map<String, String>> findObjects(Session session) throws JcprovException {
        // An empty template matches every object the session can see.
        CK_RV rv = CryptokiEx.C_FindObjectsInit(session.handle, new CK_ATTRIBUTE[] {}, 0);
        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in findObjects", "C_FindObjectsInit", rv.longValue());
        }

        List<CK_OBJECT_HANDLE> objects = new ArrayList<CK_OBJECT_HANDLE>();
        LongRef counts = new LongRef();
        // Handles are fetched five at a time, and a batch shorter than five ends the loop.
        // Example: 12 objects come back as 5, 5 and 2; exactly 10 objects need a third call that
        // returns 0.
        do {
            CK_OBJECT_HANDLE[] handles = new CK_OBJECT_HANDLE[] {new CK_OBJECT_HANDLE(), new CK_OBJECT_HANDLE(), new CK_OBJECT_HANDLE(), new CK_OBJECT_HANDLE(), new CK_OBJECT_HANDLE()};
            rv = CryptokiEx.C_FindObjects(session.handle, handles, handles.length, counts);
            if (CKR.OK.longValue() != rv.longValue()) {
                throw new JcprovException("Failed in findObjects", "C_FindObjects", rv.longValue());
            }

            System.out.println("findObjects, size=" + counts.value);
            for (int i = 0; i < counts.value; i++) {
                objects.add(handles[i]);
            }
        } while (counts.value == 5);

        // The search is finished before any attributes are read below.
        rv = CryptokiEx.C_FindObjectsFinal(session.handle);
        if (CKR.OK.longValue() != rv.longValue()) {
            throw new JcprovException("Failed in findObjects", "C_FindObjectsFinal", rv.longValue());
        }

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        for (CK_OBJECT_HANDLE o : objects) {
            Map<String, String> result = _getObjectInfo(session, o);
            // Objects whose info map is empty, meaning C_GetAttributeValue reported
            // ATTRIBUTE_TYPE_INVALID for them, are left out.
            if (!result.isEmpty()) {
                results.add(result);
            }
        }

        return results;
    }

    public static Map<String, String> _getObjectInfo(Session session, CK_OBJECT_HANDLE object) throws JcprovException {
        Map<String, String> result = new HashMap<String, String>();

        // The label is read into a 32-byte buffer and then cut to valueLen, the length the token
        // reported. A longer label is read again into a buffer of the length the token reports
        // for it.
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.CLASS, new CK_OBJECT_CLASS()),
                new CK_ATTRIBUTE(CKA.LABEL, new byte[32])};
        CK_RV rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
        if (CKR.BUFFER_TOO_SMALL.longValue() == rv.longValue()) {
            CK_ATTRIBUTE[] labelAttr = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.LABEL, (byte[]) null)};
            rv = CryptokiEx.C_GetAttributeValue(session.handle, object, labelAttr, labelAttr.length);
            if (CKR.OK.longValue() == rv.longValue()) {
                attrs[1] = new CK_ATTRIBUTE(CKA.LABEL, new byte[(int) labelAttr[0].valueLen]);
                rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
            }
        }

        // An object without a class or label attribute yields an empty map, which findObjects
        // drops.
        if (CKR.ATTRIBUTE_TYPE_INVALID.longValue() == rv.longValue()) {
            return result;
        }

        CK_OBJECT_CLASS clazz = (CK_OBJECT_CLASS) attrs[0].pValue;
        result.put("class", toObjectClassName(clazz));
        // Label bytes are cut to valueLen. Example: a 10-byte label read into the 32-byte buffer
        // keeps only those 10 bytes.
        result.put("label", EncodingUtil.toString(BinUtil.subBytes((byte[]) attrs[1].pValue, 0, (int) attrs[1].valueLen)));

        if ((clazz.longValue() == CKO.SECRET_KEY.longValue()) ||
                (clazz.longValue() == CKO.PUBLIC_KEY.longValue()) ||
                (clazz.longValue() == CKO.PRIVATE_KEY.longValue())) {
            // For keys, the type comes from _getKeyType; secret keys also get their check value,
            // hex encoded, when the token provides one.
            CKK keyType = _getKeyType(session, object);
            result.put("keyType", toKeyTypeName(keyType));

            if (clazz.longValue() == CKO.SECRET_KEY.longValue()) {
                byte[] kcv = _getKeyCheckValue(session.handle, object);
                if (kcv.length > 0) {
                    result.put("checkValue", EncodingUtil.hexBinEncodeAsString(kcv));
                }
            }

            // get key length/modulus length
            if (keyType.longValue() == CKK.AES.longValue()) {
                // AES VALUE_LEN is given in bytes, so it is multiplied by 8. Example: 32 bytes is
                // reported as 256 bits.
                attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.VALUE_LEN, new Long(0))};
                rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
                if (CKR.OK.longValue() == rv.longValue()) {
                    result.put("length(bits)", Long.toString(((Long) attrs[0].pValue) * 8));
                }
            } else if (keyType.longValue() == CKK.RSA.longValue()) {
                Long modLength = new Long(0);

                // RSA keys report MODULUS_BITS; the modulus and public exponent are added, hex
                // encoded, only when that read succeeds.
                rv = Cryptoki.C_GetAttributeValue(session.handle, object, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.MODULUS_BITS, modLength)}, 1);

                if (CKR.OK.longValue() == rv.longValue()) {
                    result.put("modulusLength(bits)", modLength.toString());

                    byte[][] modExp = _getKeyModulusAndExponent(session, object);
                    if (modExp.length >= 2) {
                        result.put("modulus", EncodingUtil.hexBinEncodeAsString(modExp[0]));
                        result.put("publicExponent", EncodingUtil.hexBinEncodeAsString(modExp[1]));
                    }
                }
            }
        } else if (clazz.longValue() == CKO.CERTIFICATE.longValue()) {
            // Certificates get subject, serial number and value, each cut to its reported length.
            // The buffers are fixed at 256 bytes for the subject and 4096 for the value, and
            // nothing is added unless the read returns OK.
            attrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.SUBJECT_STR, new byte[256]),
                    new CK_ATTRIBUTE(CKA.SERIAL_NUMBER_INT, new Long(0)),
                    new CK_ATTRIBUTE(CKA.VALUE, new byte[4096])};
            rv = CryptokiEx.C_GetAttributeValue(session.handle, object, attrs, attrs.length);
            if (CKR.OK.longValue() == rv.longValue()) {
                result.put("subject", EncodingUtil.toString(BinUtil.subBytes((byte[]) attrs[0].pValue, 0, (int) attrs[0].valueLen)));
                result.put("serial", attrs[1].pValue.toString());
                result.put("value", EncodingUtil.toString(BinUtil.subBytes((byte[]) attrs[2].pValue, 0, (int) attrs[2].valueLen)));
            }
        }

        return result;
    }

    private static String parseFlags(long flags, long[] possibleFlags, String[] possibleFlagsString) {
        // Joins with commas, in array order, the names of the masks whose bits are all set in
        // flags; returns an empty string when none match. The two arrays must have the same length
        // and be aligned index by index.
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

    public static KeyWrapper findKey(Session session, String keyLabel, HsmObjectClass keyClass) throws JcprovException {
        if (session == null) {
            throw new JcprovException("Valid session must be specified");
        }
        if (keyLabel == null) {
            throw new JcprovException("KeyLabel must be specified");
        }
        if (keyClass == null) {
            throw new JcprovException("KeyClass must be specified");
        }

        // The template matches the object class and the exact label bytes.
        CK_ATTRIBUTE ckaClass = new CK_ATTRIBUTE(CKA.CLASS, keyClass.cko);
        CK_ATTRIBUTE ckaLabel = new CK_ATTRIBUTE(CKA.LABEL, EncodingUtil.toBytes(keyLabel));
        CK_RV rv = Cryptoki.C_FindObjectsInit(session.handle, new CK_ATTRIBUTE[] {ckaClass, ckaLabel}, 2);
        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to find key", "C_FindObjectsInit", rv.intValue());
        }

        CK_OBJECT_HANDLE[] key = new CK_OBJECT_HANDLE[] {new CK_OBJECT_HANDLE()};
        LongRef keyCount = new LongRef();
        // Only one handle is requested, so when several keys share a label and class, the first
        // one the token returns is used.
        rv = Cryptoki.C_FindObjects(session.handle, key, 1, keyCount);
        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to find key", "C_FindObjects", rv.intValue());
        }

        // Once C_FindObjects has succeeded, the search is finalized before returning, even when
        // nothing matched.
        rv = Cryptoki.C_FindObjectsFinal(session.handle);
        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to find key", "C_FindObjectsFinal", rv.intValue());
        }

        // Returns null rather than throwing when no key matches; encrypt and decrypt turn that
        // null into an error.
        return (keyCount.value > 0) ? new KeyWrapper(key[0], keyLabel) : null;
    }

    public static enum Mechanism {
        /**
         * Each constant names the PKCS#11 mechanism to use and the key types it accepts; encrypt
         * and decrypt reject a key of any other type before calling the token.
         */
        AES_CBC_PKCS5Padding(JcprovUtil.Mechanism.AES_CBC_PKCS5Padding, CKM.AES_CBC_PAD, new CKK[] {CKK.AES}),
        RSA_PKCS_OAEP(JcprovUtil.Mechanism.RSA_PKCS_OAEP, CKM.RSA_PKCS_OAEP, new CKK[] {CKK.RSA}),
        DES2_CBC_NoPadding(JcprovUtil.Mechanism.DES2_CBC_NoPadding, CKM.DES3_CBC, new CKK[] {CKK.DES2});

        public final JcprovUtil.Mechanism mechanism;
        public final CKM ckm;
        public final CKK[] ckks;

        Mechanism(JcprovUtil.Mechanism mechanism, CKM ckm, CKK[] ckks) {
            this.mechanism = mechanism;
            this.ckm = ckm;
            this.ckks = ckks;
        }

        /**
         * Maps by constant name, just as HsmObjectClass.valueOf does, so the two enums must share
         * constant names.
         */
        public static Mechanism valueOf(JcprovUtil.Mechanism mechanism) {
            return valueOf(mechanism.name());
        }
    }

    public static byte[] encrypt(Session session, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism, byte[] cleartext, byte[] encParam) throws JcprovException {
        KeyWrapper key = findKey(session, keyLabel, keyClass);
        if (key == null) {
            throw new JcprovException("Key " + keyLabel + " (" + keyClass + ") cannot be found");
        }

        boolean isValidKeyType = false;
        // The key's actual type must be one of the mechanism's allowed types. Example:
        // RSA_PKCS_OAEP with an AES key fails here, before C_EncryptInit.
        CKK ckk = key.getKeyType(session);
        for (CKK i : mechanism.ckks) {
            if (i.longValue() == ckk.longValue()) {
                isValidKeyType = true;
                break;
            }
        }

        if (!isValidKeyType) {
            throw new JcprovException("Invalid key type, label=" + keyLabel + ", actual key type=" + toKeyTypeName(ckk) + ", mechanism=" + mechanism);
        }

        // encParam becomes the IV for symmetric keys or the OAEP label for RSA (see
        // createMechanism).
        CK_MECHANISM mech = createMechanism(session, mechanism, keyClass, key, encParam);
        CK_RV rv = Cryptoki.C_EncryptInit(session.handle, mech, key.handle);

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to encrypt", "C_EncryptInit", rv.longValue());
        }

        LongRef ciphertextLength = new LongRef();

        // The first call passes a null output buffer to learn the size; the second call fills a
        // buffer of that size.
        rv = Cryptoki.C_Encrypt(session.handle, cleartext, cleartext.length, null, ciphertextLength);
        if (log.isTraceEnabled()) { log.trace("C_Encrypt (to reserve) ==> " + (rv != null ? rv.longValue() : "null") + ", ciphertext length=" + ciphertextLength.value); }

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to encrypt (get the ciphertext length)", "C_Encrypt", rv.longValue());
        }

        byte[] ciphertext = new byte[(int) ciphertextLength.value];
        rv = Cryptoki.C_Encrypt(session.handle, cleartext, cleartext.length, ciphertext, ciphertextLength);
        if (log.isTraceEnabled()) { log.trace("C_Encrypt (actual) ==> " + (rv != null ? rv.longValue() : "null") + ", ciphertext length=" + ciphertextLength.value); }

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to encrypt", "C_Encrypt", rv.longValue());
        }

        // The second call may report less than was reserved, and the result is cut to the reported
        // length. Example: 256 bytes reserved and 240 reported returns 240 bytes.
        if (ciphertext.length > ciphertextLength.value) {
            // the reserved buffer is longer than the actual output, trim it
            byte[] ciphertext_trim = new byte[(int) ciphertextLength.value];
            System.arraycopy(ciphertext, 0, ciphertext_trim, 0, ciphertext_trim.length);
            ciphertext = ciphertext_trim;
        }

        return ciphertext;
    }

    public static void _digest(Session session, byte[] data, long dataLen, byte[] reply, JcprovUtil.LongRef replySize) throws JcprovException {
        // Copies the caller's buffer size into jcprov's LongRef and writes the token's reported
        // size back before checking the result, so the caller sees the required size even when the
        // call fails. A digest operation must already be initialized on the session.
        LongRef replySize2 = new LongRef(replySize.getValue());
        CK_RV rv = Cryptoki.C_Digest(session.handle, data, dataLen, reply, replySize2);
        if (log.isTraceEnabled()) { log.trace("C_Digest ==> " + (rv != null ? rv.longValue() : "null") + ", replySize length=" + replySize2.value); }

        replySize.setValue(replySize2.value);
        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed in C_Digest", "C_Digest", rv.longValue());
        }
    }

    private static CK_MECHANISM createMechanism(Session session, Mechanism mechanism, HsmObjectClass keyClass, KeyWrapper key, byte[] cipherParam) throws JcprovException {
        CK_MECHANISM mech;

        CKK keyType = key.getKeyType(session);
        // AES, DES, DES2 and DES3 keys take cipherParam as the IV; it must not be null, because
        // its length is read.
        if ((CKK.AES.longValue() == keyType.longValue()) ||
                (CKK.DES.longValue() == keyType.longValue()) ||
                (CKK.DES2.longValue() == keyType.longValue()) ||
                (CKK.DES3.longValue() == keyType.longValue())) {
            byte[] iv = cipherParam;
            mech = new CK_MECHANISM(mechanism.ckm, iv, iv.length);
        } else if ((CKK.RSA.longValue() == keyType.longValue()) && (Mechanism.RSA_PKCS_OAEP == mechanism)) {
            byte[] label = cipherParam;
            // RSA is accepted only with RSA_PKCS_OAEP. cipherParam is passed as the OAEP label
            // source data, with SHA-1 as the hash and the generator named in the inline comment.
            CK_RSA_PKCS_OAEP_PARAMS oaep = new CK_RSA_PKCS_OAEP_PARAMS(CKM.SHA_1, 1L, CKZ.DATA_SPECIFIED, label); // MGF1 with SHA-1
            mech = new CK_MECHANISM(mechanism.ckm, oaep);
        } else {
            // Any other key type, or RSA with another mechanism, is refused here.
            throw new JcprovException("Mechanism is not supported, mechanism=" + mechanism);
        }

        return mech;
    }

    public static byte[] decrypt(Session session, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism, byte[] ciphertext, byte[] decParam) throws JcprovException {
        // Follows the same steps as encrypt: find the key, check its type against the mechanism,
        // build the mechanism from decParam, query the size, then make the real call and trim to
        // the reported length.
        KeyWrapper key = findKey(session, keyLabel, keyClass);
        if (key == null) {
            throw new JcprovException("Key " + keyLabel + " (" + keyClass + ") cannot be found");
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
            throw new JcprovException("Invalid key type, label=" + keyLabel + ", actual key type=" + toKeyTypeName(ckk) + ", mechanism=" + mechanism);
        }

        CK_MECHANISM mech = createMechanism(session, mechanism, keyClass, key, decParam);
        CK_RV rv = Cryptoki.C_DecryptInit(session.handle, mech, key.handle);

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to decrypt", "C_DecryptInit", rv.longValue());
        }

        LongRef cleartextLength = new LongRef();

        rv = Cryptoki.C_Decrypt(session.handle, ciphertext, ciphertext.length, null, cleartextLength);
        if (log.isTraceEnabled()) { log.trace("C_Decrypt (to reserve) ==> " + (rv != null ? rv.longValue() : "null") + ", cleartext length=" + cleartextLength.value); }

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to decrypt (get the cleartext length)", "C_Decrypt", rv.longValue());
        }

        byte[] cleartext = new byte[(int) cleartextLength.value];
        rv = Cryptoki.C_Decrypt(session.handle, ciphertext, ciphertext.length, cleartext, cleartextLength);
        if (log.isTraceEnabled()) { log.trace("C_Decrypt (actual) ==> " + (rv != null ? rv.longValue() : "null") + ", cleartext length=" + cleartextLength.value); }

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to decrypt", "C_Decrypt", rv.longValue());
        }

        // When padding is removed, the actual length can be smaller than the reserved one.
        // Example: 32 bytes reserved and 20 reported returns 20 bytes.
        if (cleartext.length > cleartextLength.value) {
            // the reserved buffer is longer than the actual output, trim it
            byte[] cleartext_trim = new byte[(int) cleartextLength.value];
            System.arraycopy(cleartext, 0, cleartext_trim, 0, cleartext_trim.length);
            cleartext = cleartext_trim;
        }

        return cleartext;
    }

    public static byte[] generateRandom(Session session, int length) throws JcprovException {
        // Returns exactly length bytes. A negative length throws NegativeArraySizeException before
        // the token is called, and 0 passes an empty array.
        byte[] randomData = new byte[length];
        CK_RV rv = Cryptoki.C_GenerateRandom(session.handle, randomData, randomData.length);

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to generate random data", "C_GenerateRandom", rv.longValue());
        }

        return randomData;
    }

    public static CKK _getKeyType(Session session, CK_OBJECT_HANDLE handle) throws JcprovException {
        CK_KEY_TYPE keyType = new CK_KEY_TYPE();

        CK_RV rv = Cryptoki.C_GetAttributeValue(
                session.handle, handle, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.KEY_TYPE, keyType)}, 1);

        if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to get key attribute (key type)", "C_GetAttributeValue", rv.longValue());
        }

        // Maps the raw value through CKK_MAP; a type with no CKK constant becomes null.
        return toKeyType(keyType);
    }

    public static byte[] _getKeyCheckValue(CK_SESSION_HANDLE session, CK_OBJECT_HANDLE handle) throws JcprovException {
        // Offers an 8-byte buffer and cuts the result to the reported length. Example: a token
        // reporting 3 bytes returns those 3. A key without the attribute gives an empty array
        // rather than an error.
        byte[] checkValue = new byte[8];

        CK_ATTRIBUTE attr = new CK_ATTRIBUTE(CKA.CHECK_VALUE, checkValue);
        CK_RV rv = Cryptoki.C_GetAttributeValue(session, handle, new CK_ATTRIBUTE[] {attr}, 1);

        if (rv.longValue() == CKR.ATTRIBUTE_TYPE_INVALID.longValue()) {
            return new byte[0];
        } else if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to get key attribute (check value)", "C_GetAttributeValue", rv.longValue());
        }

        return BinUtil.subBytes(checkValue, 0, (int) attr.valueLen);
    }

    public static byte[][] _getKeyModulusAndExponent(Session session, CK_OBJECT_HANDLE handle) throws JcprovException {
        Long modLength = new Long(0);

        CK_RV rv = Cryptoki.C_GetAttributeValue(session.handle, handle, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.MODULUS_BITS, modLength)}, 1);

        // ATTRIBUTE_TYPE_INVALID means the object has no RSA modulus, as with a secret key. It
        // returns an outer array of length 0, which callers detect by checking length >= 2.
        if (rv.longValue() == CKR.ATTRIBUTE_TYPE_INVALID.longValue()) {
            return new byte[0][];
        } else if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to get key attribute (modulus bits)", "C_GetAttributeValue", rv.longValue());
        }

        // The modulus buffer is sized from the bit count. Example: 2048 bits gives 256 bytes.
        byte[] modulus = new byte[modLength.intValue()/8];
        // The exponent buffer holds up to 4 bytes and is cut to the reported length on return.
        byte[] exponent = new byte[4];

        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(CKA.MODULUS, modulus),
                new CK_ATTRIBUTE(CKA.PUBLIC_EXPONENT, exponent)};

        rv = Cryptoki.C_GetAttributeValue(session.handle, handle, attrs, 2);
        if (rv.longValue() == CKR.ATTRIBUTE_TYPE_INVALID.longValue()) {
            // If the token rejects either attribute type, both buffers are replaced with empty
            // arrays.
            exponent = modulus = new byte[0];
        } else if (rv.longValue() != CKR.OK.longValue()) {
            throw new JcprovException("Failed to get key attribute (modulus, public exponent)", "C_GetAttributeValue", rv.longValue());
        }

        return new byte[][] {modulus, BinUtil.subBytes(exponent, 0, (int) attrs[1].valueLen)};
    }
}
