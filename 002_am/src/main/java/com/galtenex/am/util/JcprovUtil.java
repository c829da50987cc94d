/*
 * Routes each HSM call to one of two backend classes, JcprovUtilSafenet or JcprovUtilEracom,
 * chosen once at class load from a system property or by probing which jcprov package is on the
 * classpath. The static wrappers hold usageLock's read lock around normal calls and its write lock
 * around reinitialize, so a reinit waits for calls in flight and holds off new ones. NormalJcprov
 * and FailoverJcprov build on these wrappers: each operation opens a session, makes one call and
 * closes it, all under selfManagedLock's read lock. FailoverJcprov moves through a list of token
 * labels on errors, and FailoverJcprovWithReinit reinitializes and starts again from the first
 * label once the list runs out.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.SystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * JcprovUtil provides a common interface for both Safenet and Eracom Jcprov packages. 
 * The package is chosen using the system property 
 * "am.crypto.jcprov.package_name" (available values are "safenet",
 * "eracom_tech" or any other values which will trigger auto-detection).
 */
public class JcprovUtil {
	private static final Logger log = LogManager.getLogger(JcprovUtil.class);
	/**
	 * Separate logger whose name adds a ".failover" suffix, so init and failover errors can be
	 * routed or filtered apart from routine messages.
	 */
	private static final Logger failoverLog = LogManager.getLogger(JcprovUtil.class.getName() + ".failover");
	
	public static final String PACKAGE_SAFENET = "safenet";
	public static final String PACKAGE_ERACOM = "eracom_tech";
	
	/**
	 * Read only once, in the static initializer; changing the property after the class has loaded
	 * has no effect.
	 */
	public static final String PARAM_PACKAGE = "am.crypto.jcprov.package_name";
	/**
	 * Read in each FailoverJcprov constructor, not on every call, so a change applies only to
	 * instances built afterwards.
	 */
	public static final String PARAM_FAILOVER_IGNORE_ERROR = "am.crypto.jcprov.failover.ignored-error-codes";
	/**
	 * Read by getReinitMinPeriodInSecs each time it is called.
	 */
	public static final String PARAM_REINIT_MIN_PERIOD_IN_SECS = "am.crypto.jcprov.reinit.min_period_in_secs";

	/**
	 * Read lock for ordinary calls, write lock only in reinitialize; many calls may run at once,
	 * but a reinitialize runs alone.
	 */
	private static final ReadWriteLock usageLock = new ReentrantReadWriteLock();
	/**
	 * SelfManagedJcprov operations hold the read lock across open, call and close;
	 * reinitializeWithSelfManagedBlocking takes the write lock, so a reinit never lands between a
	 * session's open and close.
	 */
	private static final ReadWriteLock selfManagedLock = new ReentrantReadWriteLock();
	
	/**
	 * Backend-neutral handle to a found key; every getter takes a Session, so it must be called
	 * while a session from the same backend is open.
	 */
	public interface KeyWrapper {
		byte[][] getModulusAndExponent(Session session) throws JcprovException;
		byte[] getModulus(Session session) throws JcprovException;
		byte[] getPublicExponent(Session session) throws JcprovException;
		byte[] getCheckValue(Session session) throws JcprovException;
	}
	
	/**
	 * Opaque handle that the static methods cast to the selected backend's own Session class, so
	 * it must come from this class's openSession. getInitId is compared with getCurrentInitId by
	 * the failover code to tell whether a reinit has happened since the session was opened.
	 */
	public interface Session {
		int getInitId();
		int getSlotId();
	}
	
	/**
	 * Every wrapper below branches on this; it is set once in the static block and never changes.
	 */
	private static final boolean isSafenet;
	
	static {
		// Starting value; every path below assigns it again before the finally block copies it
		// into isSafenet.
		boolean useSafenet = true;
		
		try {
			String packageName = System.getProperty(PARAM_PACKAGE);
			// Trimming lets a value such as " eracom_tech " still match; null skips the trim and
			// falls through to detection.
			if (packageName != null) {
				packageName = packageName.trim();
			}
			
			// Matching ignores case, so "SAFENET" selects the safenet backend just as "safenet"
			// does.
			if (PACKAGE_SAFENET.equalsIgnoreCase(packageName)) {
				useSafenet = true;
			} else if (PACKAGE_ERACOM.equalsIgnoreCase(packageName)) {
				useSafenet = false;
			} else {
				// Only a non-empty, unknown value is warned about; an unset or blank property goes
				// to detection without a warning.
				if (packageName != null && packageName.length() > 0) {
					log.warn("Unrecognized package specified: " + PARAM_PACKAGE + "=" + packageName);
				}
				
				boolean safenetDetected;
				try {
					// Probing loads a constants class by name; a ClassNotFoundException only means
					// that package is absent, and detection goes on.
					Class.forName("safenet.jcprov.constants.CKR");
					safenetDetected = true;
				} catch (ClassNotFoundException e) {
					safenetDetected = false;
				}
				
				boolean eracomDetected;
				try {
					Class.forName("eracom_tech.jcprov.constants.CKR");
					eracomDetected = true;
				} catch (ClassNotFoundException e) {
					eracomDetected = false;
				}
				
				// When both packages are present, safenet is preferred.
				if (safenetDetected) {
					if (eracomDetected) {
						log.info("Both safenet and eracom_tech packages are detected. "
								+ JcprovUtil.class.getSimpleName() + " shall use safenet package now");
					} else {
						log.info("Only safenet package is detected. "
								+ JcprovUtil.class.getSimpleName() + " shall use safenet package now");
					}
					useSafenet = true;
				} else if (eracomDetected) {
					log.info("Only eracom_tech package is detected. "
							+ JcprovUtil.class.getSimpleName() + " shall use eracom_tech package now");
					useSafenet = false;
				} else {
					// well, let's pretend that we prefer safenet package
					log.info("Neither safenet nor eracom_tech package is detected. "
							+ JcprovUtil.class.getSimpleName()
							+ " shall use safenet package now, but eventually there will be a ClassNotFound exception"
							+ " when " + JcprovUtil.class.getSimpleName() + " is accessed");
					useSafenet = true;
				}
			}
		} catch (Throwable t) {
			log.info("An error occurred when trying to detect the Jcprov package, "
					+ JcprovUtil.class.getSimpleName() + " shall use safenet package now", t);
			useSafenet = true;
		} finally {
			// Assigning in finally gives the static final field exactly one value on every path
			// out of the block.
			isSafenet = useSafenet;
		}
	}
	
	/**
	 * Runs the backend's initialize under the read lock, so it may overlap other calls but waits
	 * for a running reinitialize. A JcprovException is logged to the failover logger with an
	 * environment hint and then rethrown unchanged.
	 */
	public static void initialize() throws JcprovException {
		try {
			try {
				usageLock.readLock().lock();
				if (isSafenet) {
					JcprovUtilSafenet.initialize();
				} else {
					JcprovUtilEracom.initialize();
				}
			} finally {
				usageLock.readLock().unlock();
			}
		} catch (JcprovException e) {
			failoverLog.error("Failed to initialize Jcprov, HSM environment"
					+ " (HSM, driver, native library, etc.) may not be configured properly", e);
			throw e;
		}
	}

	/**
	 * Takes only the read lock, so it can overlap other calls in flight; it waits only for a
	 * reinitialize holding the write lock.
	 */
	public static void finalizeJcprov() {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				JcprovUtilSafenet.finalizeJcprov();
			} else {
				JcprovUtilEracom.finalizeJcprov();
			}
		} finally {
			usageLock.readLock().unlock();
		}
	}
	
	/**
	 * The write lock waits until every holder of the read lock has released it, then blocks new
	 * calls until the backend finishes. expectedInitId passes straight through;
	 * FailoverJcprovWithReinit passes the init id that a failing attempt saw.
	 */
	public static void reinitialize(int expectedInitId) throws JcprovException {
		try {
			try {
				usageLock.writeLock().lock();
				if (isSafenet) {
					JcprovUtilSafenet.reinitialize(expectedInitId);
				} else {
					JcprovUtilEracom.reinitialize(expectedInitId);
				}
			} finally {
				usageLock.writeLock().unlock();
			}
		} catch (JcprovException e) {
			failoverLog.error("Failed to reinitialize Jcprov", e);
			throw e;
		}
	}
	
	/**
	 * Taking selfManagedLock first makes this wait until each SelfManagedJcprov operation has
	 * finished its whole open, call and close sequence. It must not be called from inside such an
	 * operation: that thread already holds the read lock, and ReentrantReadWriteLock cannot
	 * upgrade a read lock to a write lock, so the call would block forever.
	 */
	public static void reinitializeWithSelfManagedBlocking(int expectedInitId) throws JcprovException {
		try {
			try {
				selfManagedLock.writeLock().lock();
				reinitialize(expectedInitId);
			} finally {
				selfManagedLock.writeLock().unlock();
			}
		} catch (JcprovException e) {
			failoverLog.error("Failed to reinitialize Jcprov with SelfManaged blocking", e);
			throw e;
		}
	}

	/**
	 * The read lock is held only while the session opens, not for the session's lifetime, so a
	 * reinitialize can run between later calls that use the returned session.
	 */
	public static Session openSession(String tokenLabel, byte[] userPin)
			throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				return JcprovUtilSafenet.openSession(tokenLabel, userPin);
			}
			return JcprovUtilEracom.openSession(tokenLabel, userPin);
		} finally {
			usageLock.readLock().unlock();
		}
	}

	/**
	 * Same as the label variant, but selects the slot by index; NormalJcprov uses this form when
	 * built with a slot index.
	 */
	public static Session openSession(int slotIndex, byte[] userPin)
			throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				return JcprovUtilSafenet.openSession(slotIndex, userPin);
			}
			return JcprovUtilEracom.openSession(slotIndex, userPin);
		} finally {
			usageLock.readLock().unlock();
		}
	}
	
	/**
	 * The cast throws ClassCastException if the session came from the other backend.
	 */
	public static void closeSession(Session session) {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				JcprovUtilSafenet.closeSession((JcprovUtilSafenet.Session)session);
			} else {
				JcprovUtilEracom.closeSession((JcprovUtilEracom.Session)session);
			}
		} finally {
			usageLock.readLock().unlock();
		}
	}
	
	/**
	 * Operations that open and close their own session: they take an array of PINs instead of a
	 * Session, and each implementation decides which PIN goes to which slot.
	 */
	public static interface SelfManagedJcprov {
		byte[] encrypt(byte[][] userPins, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism, byte[] cleartext,
				byte[] encParam) throws JcprovException;
		byte[] decrypt(byte[][] userPins, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism, byte[] ciphertext,
				byte[] encParam) throws JcprovException;
		void _digest(byte[][] userPins, byte[] data, long dataLen, byte[] reply, LongRef replySize) throws JcprovException;
		byte[] generateRandom(byte[][] userPins, int length) throws JcprovException;
		KeyWrapper findKey(byte[][] userPins, String keyLabel, HsmObjectClass keyClass) throws JcprovException;
	}
	
	/**
	 * Uses one fixed slot, chosen by label or by index, and never retries; any failure goes
	 * straight to the caller.
	 */
	public static class NormalJcprov implements SelfManagedJcprov {
		/**
		 * -1 marks an instance built from a label; openSession checks for a non-negative index to
		 * choose the slot-index path.
		 */
		private final int slotIndex;
		private final String tokenLabel;
		
		/**
		 * Calls initialize before looking up token info, and rejects a label with no token info
		 * here, so a bad label fails at construction instead of on first use.
		 */
		public NormalJcprov(String tokenLabel) throws JcprovException {
			initialize();
			this.tokenLabel = tokenLabel;
			this.slotIndex = -1;
	        TokenInfo info = getTokenInfoFromInitState(tokenLabel);
			if (info == null) {
				throw new JcprovException("Failed to find token info"
						+ " for token label=" + tokenLabel);
			}
		}
		
		/**
		 * Same checks as the label constructor; the fields are assigned only after the token info
		 * lookup succeeds.
		 */
		public NormalJcprov(int slotIndex) throws JcprovException {
			initialize();
			TokenInfo info = JcprovUtil.getTokenInfoFromInitState(slotIndex);
			if (info == null) {
				throw new JcprovException("Failed to find token info"
						+ " for slot index=" + slotIndex);
			}
			this.tokenLabel = null;
			this.slotIndex = slotIndex;
		}
		
		/**
		 * Only the first PIN is used; a null or empty userPins passes a null PIN to the backend.
		 */
		private Session openSession(byte[][] userPins) throws JcprovException {
			if (slotIndex >= 0) {
				return JcprovUtil.openSession(slotIndex, userPins != null && userPins.length > 0 ? userPins[0] : null);
			}
			return JcprovUtil.openSession(tokenLabel, userPins != null && userPins.length > 0 ? userPins[0] : null);
		}
		
		@Override
		public byte[] encrypt(byte[][] userPins, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism,
				byte[] cleartext, byte[] encParam) throws JcprovException {
			// The read lock spans the whole open, call and close sequence. The inner finally
			// closes the session even when encrypt throws, and that exception still propagates to
			// the caller.
			selfManagedLock.readLock().lock();
			try {
				Session session = openSession(userPins);
				try {
					return JcprovUtil.encrypt(session, keyLabel, keyClass, mechanism, cleartext, encParam);
				} finally {
					closeSession(session);
				}
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		@Override
		public byte[] decrypt(byte[][] userPins, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism,
				byte[] ciphertext, byte[] encParam) throws JcprovException {
			// Same locked open, call and close sequence as encrypt, with decrypt as the call.
			selfManagedLock.readLock().lock();
			try {
				Session session = openSession(userPins);
				try {
					return JcprovUtil.decrypt(session, keyLabel, keyClass, mechanism, ciphertext, encParam);
				} finally {
					closeSession(session);
				}
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		@Override
		public void _digest(byte[][] userPins, byte[] data, long dataLen, byte[] reply, LongRef replySize)
				throws JcprovException {
			// Returns nothing; reply and replySize go straight through to the static _digest.
			selfManagedLock.readLock().lock();
			try {
				Session session = openSession(userPins);
				try {
					JcprovUtil._digest(session, data, dataLen, reply, replySize);
				} finally {
					closeSession(session);
				}
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		@Override
		public byte[] generateRandom(byte[][] userPins, int length) throws JcprovException {
			// Same locked sequence, with length passed straight through to the backend.
			selfManagedLock.readLock().lock();
			try {
				Session session = openSession(userPins);
				try {
					return JcprovUtil.generateRandom(session, length);
				} finally {
					closeSession(session);
				}
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		@Override
		public KeyWrapper findKey(byte[][] userPins, String keyLabel, HsmObjectClass keyClass)
				throws JcprovException {
			selfManagedLock.readLock().lock();
			try {
				Session session = openSession(userPins);
				try {
					KeyWrapper result = JcprovUtil.findKey(session, keyLabel, keyClass);
					// The modulus, exponent and check value are read here, while the session is
					// still open, because the finally block closes it before the wrapper is
					// returned. Their values are not used in this method.
					if (result != null) {
						result.getModulusAndExponent(session);
						result.getCheckValue(session);
					}
					return result;
				} finally {
					closeSession(session);
				}
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}
	}
	
	/**
	 * Tries token labels in array order. On a retryable Jcprov error it moves to the next label
	 * and repeats the operation, until one attempt succeeds, the list runs out or the retry cap is
	 * hit.
	 */
	public static class FailoverJcprov implements SelfManagedJcprov {
		/**
		 * Shared by all threads using this instance; every operation starts at the slot the last
		 * advance left here, so after one failover, later calls also begin on the new slot.
		 */
		private final AtomicInteger slotIndex = new AtomicInteger(0);
		private final String[] tokenLabels;
		/**
		 * Jcprov return codes that are rethrown at once instead of moving to the next slot.
		 */
		private final Set<Long> ignoredErrorCodes; 
		
		protected static class TokenLabelsList {
			final int initId;
			final String[] tokenLabels;
			final Integer[] tokenLabelsIndexes;
			
			TokenLabelsList(int initId, String[] tokenLabels, Integer[] tokenLabelsIndexes) {
				this.initId = initId;
				this.tokenLabels = tokenLabels;
				this.tokenLabelsIndexes = tokenLabelsIndexes;
			}
		}
		
		/**
		 * initialize runs before the token label check because checkValidTokenLabels looks up
		 * token info for each label.
		 */
		public FailoverJcprov(String[] tokenLabels) throws JcprovException {
			initialize();
			this.checkValidTokenLabels(tokenLabels);
			this.tokenLabels = tokenLabels;
			
			// Entries are parsed with Long.parseLong, so they must be decimal: 256 matches the
			// default 0x100l, while an entry written as "0x100" fails to parse and is dropped. If
			// the property is set but no entry parses, the set is empty and the defaults are not
			// added.
			List<String> ignoredErrorCodesList = MapUtil.getPropertyAsStringList(
					MapUtil.toMap(System.getProperties(), null), PARAM_FAILOVER_IGNORE_ERROR);
			Set<Long> ignoredErrorCodes = new HashSet<Long>();
			if (ignoredErrorCodesList != null) {
				for (String i : ignoredErrorCodesList) {
					try {
						ignoredErrorCodes.add(Long.parseLong(i));
					} catch (NumberFormatException ignored) {
						// nothing to be done
					}
				}
			} else {
				// Leave these error codes as default
				ignoredErrorCodes.add(0x41l);
				ignoredErrorCodes.add(0x100l);
				ignoredErrorCodes.add(0x101l);
				ignoredErrorCodes.add(0x191l);
			}
			// Wrapped as unmodifiable because every thread using this instance reads the set
			// during failover.
			this.ignoredErrorCodes = Collections.unmodifiableSet(ignoredErrorCodes);
			
			// The catch-all keeps a failing toErrorMessage lookup from aborting construction; the
			// fallback logs the raw set. The normal message ends with a trailing ", ".
			try {
				StringBuilder sb = new StringBuilder(
						"FailoverJcprov does not consider these Jcprov error codes as failover trigger: ");
				List<Long> sorted = new ArrayList<Long>(this.ignoredErrorCodes);
				Collections.sort(sorted);
				for (Long i : sorted) {
					sb.append(i);
					String errorMsg = toErrorMessage(i);
					if (errorMsg != null) {
						sb.append(" (").append(errorMsg).append(")");
					}
					sb.append(", ");
				}
				log.info(sb);
			} catch (Throwable t) {
				log.info("Exception occurred when logging ignored error codes"
						+ ", exception=" + t.getClass().getName() + ":" + t.getMessage()
						+ ", ignored error codes=" + this.ignoredErrorCodes);
			}
		}
		
		/**
		 * Throws only when none of the labels has token info. Labels that fail the lookup are only
		 * logged: the constructor still stores the full array, so failover still tries them in
		 * order.
		 */
		protected void checkValidTokenLabels(String[] tokenLabels) throws JcprovException {
			List<String> validLabels = new ArrayList<String>();
	        for (String tokenLabel : tokenLabels) {
	        	TokenInfo info = getTokenInfoFromInitState(tokenLabel);
				if (info == null) {
					failoverLog.error("Failed to find token info"
							+ " for token label=" + tokenLabel);
				} else {
					log.info("Found slot having token label=" + tokenLabel
							+ ", slotId=" + info.slotId + ", serialNumber=" + info.serialNumber
							+ ", flags=" + info.flagsString);
					validLabels.add(tokenLabel);
				}
	        }
	        
	        if (validLabels.isEmpty()) {
	        	failoverLog.error("No valid HSM slot to be used."
	        			+ " Please make sure the connection to HSM is healthy");
	        	throw new JcprovException("No valid HSM slots to be used."
	        			+ " Please make sure the connection to HSM is healthy");
	        }

	        // Logs the full array, including labels that failed the lookup above, since that is
	        // the order failover uses.
	        log.info(FailoverJcprov.class.getSimpleName() + " uses the HSMs in this order: "
					+ Arrays.toString(tokenLabels));
		}
		
		// Return negative value (-1) if there are no more slots available
		protected int getNextSlot(int initId, int currentSlotIndex) throws JcprovException {
			// Moves only forward, with no wrap: on the last label it returns -1. initId is not
			// used here and exists for the override. The compare-and-set advances the shared index
			// only if no other thread already moved it, then returns whatever it holds: if two
			// threads both fail on slot 0, one sets it to 1 and the other's CAS fails, so both
			// return 1, not 2.
			int newIndex = currentSlotIndex + 1;
			if (newIndex >= tokenLabels.length) {
				return -1;
			}
			
			// There may be multiple threads trying to update the index.
			slotIndex.compareAndSet(currentSlotIndex, newIndex);
			return slotIndex.get();
		}
		
		/**
		 * Called by FailoverJcprovWithReinit after a reinit, so the next attempts start again at
		 * the first label.
		 */
		protected void resetSlotIndex() {
			slotIndex.set(0);
		}
		
		protected int getCurrentSlotIndex() {
			return slotIndex.get();
		}
		
		/**
		 * The retry loop here is repeated in decrypt, _digest, generateRandom and findKey; only
		 * the call inside the try differs. Each attempt opens a fresh session on the current label
		 * and closes it in finally, whether it succeeds or not.
		 */
		@Override
		public byte[] encrypt(byte[][] userPins, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism,
				byte[] cleartext, byte[] encParam) throws JcprovException {
			selfManagedLock.readLock().lock();
			try {
				// The starting slot is read once; after that currentIndex is local and changes
				// only by adopting what getNextSlot returns.
				int currentIndex = slotIndex.get();
				byte[] result = null;
				
				boolean isSuccessful = false;
				int loopCount = 0;
				while (!isSuccessful) {
					loopCount++;
					
					// Read before opening the session, so that if openSession itself fails and no
					// session exists, getNextSlot still gets the init id in force when this
					// attempt began.
					int initId = getCurrentInitId();
					Session session = null;
					try {
						session = JcprovUtil.openSession(tokenLabels[currentIndex],
								getPin(userPins, currentIndex));
						result = JcprovUtil.encrypt(session, keyLabel, keyClass, mechanism, cleartext, encParam);
						isSuccessful = true;
						if (loopCount > 1) {
							failoverLog.info("Failover is successful, current slot=" + tokenLabels[currentIndex]);
						}
					} catch (JcprovException e) {
						// Only a nonzero return code that is not -1 and not in ignoredErrorCodes
						// leads to failover; any other JcprovException skips this block and is
						// rethrown by the throw below. Any other exception type is not caught and
						// propagates at once.
						if (e.returnCode != 0 && e.returnCode != -1
								&& ! ignoredErrorCodes.contains(e.returnCode)) {
							// 0 is CKR_OK, -1 is non-Jcprov exception
							if (loopCount > tokenLabels.length * 2) {
								failoverLog.error("Too many retries have been done without success:"
										+ " numOfRetries=" + loopCount + " current slot="
										+ tokenLabels[currentIndex] + ", giving up...", e);
								throw e;
							}
							int nextIndex;
							try {
								nextIndex = getNextSlot(session == null ? initId : session.getInitId(),
										currentIndex);
								if (nextIndex < 0) {
									failoverLog.error("Exception occurred, no other slot to try,"
											+ " current slot=" + tokenLabels[currentIndex], e);
									failoverLog.error("Have tried all configured slots without success,"
											+ " giving up...");
								} else {
									failoverLog.error("Exception occurred, retry on next slot"
											+ ", current slot=" + tokenLabels[currentIndex]
											+ ", next slot=" + tokenLabels[nextIndex], e);
									currentIndex = nextIndex;
								}
							} catch (Throwable t) {
								failoverLog.error("Exception occurred when processing retry logic", t);
								failoverLog.error("Actual exception from Jcprov", e);
								throw e;
							}
							// Checked outside the inner try so that the rethrow of e is not caught
							// by the catch-all above.
							if (nextIndex < 0) {
								throw e;
							}
							// The finally below closes the failed session before the next
							// iteration opens one on the new slot.
							continue;
						}
						throw e;
					} finally {
						if (session != null) {
							closeSession(session);
						}
					}
				}
				// Reached only after a successful attempt; every failure path throws instead.
				return result;
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		/**
		 * Same retry loop as encrypt, with decrypt as the call; the retry cap and the ignored
		 * codes apply unchanged.
		 */
		@Override
		public byte[] decrypt(byte[][] userPins, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism,
				byte[] ciphertext, byte[] encParam) throws JcprovException {
			selfManagedLock.readLock().lock();
			try {
				int currentIndex = slotIndex.get();
				byte[] result = null;
				
				boolean isSuccessful = false;
				int loopCount = 0;
				while (!isSuccessful) {
					loopCount++;
					
					int initId = getCurrentInitId();
					Session session = null;
					try {
						session = JcprovUtil.openSession(tokenLabels[currentIndex],
								getPin(userPins, currentIndex));
						result = JcprovUtil.decrypt(session, keyLabel, keyClass, mechanism, ciphertext, encParam);
						isSuccessful = true;
						if (loopCount > 1) {
							failoverLog.info("Failover is successful, current slot=" + tokenLabels[currentIndex]);
						}
					} catch (JcprovException e) {
						if (e.returnCode != 0 && e.returnCode != -1
								&& ! ignoredErrorCodes.contains(e.returnCode)) {
							// 0 is CKR_OK, -1 is non-Jcprov exception
							if (loopCount > tokenLabels.length * 2) {
								failoverLog.error("Too many retries have been done without success:"
										+ " numOfRetries=" + loopCount + " current slot="
										+ tokenLabels[currentIndex] + ", giving up...", e);
								throw e;
							}
							int nextIndex;
							try {
								nextIndex = getNextSlot(session == null ? initId : session.getInitId(),
										currentIndex);
								if (nextIndex < 0) {
									failoverLog.error("Exception occurred, no other slot to try,"
											+ " current slot=" + tokenLabels[currentIndex], e);
									failoverLog.error("Have tried all configured slots without success,"
											+ " giving up...");
								} else {
									failoverLog.error("Exception occurred, retry on next slot"
											+ ", current slot=" + tokenLabels[currentIndex]
											+ ", next slot=" + tokenLabels[nextIndex], e);
									currentIndex = nextIndex;
								}
							} catch (Throwable t) {
								failoverLog.error("Exception occurred when processing retry logic", t);
								failoverLog.error("Actual exception from Jcprov", e);
								throw e;
							}
							if (nextIndex < 0) {
								throw e;
							}
							continue;
						}
						throw e;
					} finally {
						if (session != null) {
							closeSession(session);
						}
					}
				}
				return result;
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		/**
		 * Same retry loop as encrypt. reply and replySize are passed again on each attempt, so a
		 * failed attempt may already have written to them before a retry.
		 */
		@Override
		public void _digest(byte[][] userPins, byte[] data, long dataLen, byte[] reply, LongRef replySize)
				throws JcprovException {
			selfManagedLock.readLock().lock();
			try {
				int currentIndex = slotIndex.get();
				
				boolean isSuccessful = false;
				int loopCount = 0;
				while (!isSuccessful) {
					loopCount++;
					
					int initId = getCurrentInitId();
					Session session = null;
					try {
						session = JcprovUtil.openSession(tokenLabels[currentIndex],
								getPin(userPins, currentIndex));
						JcprovUtil._digest(session, data, dataLen, reply, replySize);
						isSuccessful = true;
						if (loopCount > 1) {
							failoverLog.info("Failover is successful, current slot=" + tokenLabels[currentIndex]);
						}
					} catch (JcprovException e) {
						if (e.returnCode != 0 && e.returnCode != -1
								&& ! ignoredErrorCodes.contains(e.returnCode)) {
							// 0 is CKR_OK, -1 is non-Jcprov exception
							if (loopCount > tokenLabels.length * 2) {
								failoverLog.error("Too many retries have been done without success:"
										+ " numOfRetries=" + loopCount + " current slot="
										+ tokenLabels[currentIndex] + ", giving up...", e);
								throw e;
							}
							int nextIndex;
							try {
								nextIndex = getNextSlot(session == null ? initId : session.getInitId(),
										currentIndex);
								if (nextIndex < 0) {
									failoverLog.error("Exception occurred, no other slot to try,"
											+ " current slot=" + tokenLabels[currentIndex], e);
									failoverLog.error("Have tried all configured slots without success,"
											+ " giving up...");
								} else {
									failoverLog.error("Exception occurred, retry on next slot"
											+ ", current slot=" + tokenLabels[currentIndex]
											+ ", next slot=" + tokenLabels[nextIndex], e);
									currentIndex = nextIndex;
								}
							} catch (Throwable t) {
								failoverLog.error("Exception occurred when processing retry logic", t);
								failoverLog.error("Actual exception from Jcprov", e);
								throw e;
							}
							if (nextIndex < 0) {
								throw e;
							}
							continue;
						}
						throw e;
					} finally {
						if (session != null) {
							closeSession(session);
						}
					}
				}
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		/**
		 * Same retry loop as encrypt, returning the bytes from the first successful attempt.
		 */
		@Override
		public byte[] generateRandom(byte[][] userPins, int length) throws JcprovException {
			selfManagedLock.readLock().lock();
			try {
				int currentIndex = slotIndex.get();
				byte[] result = null;
				
				boolean isSuccessful = false;
				int loopCount = 0;
				while (!isSuccessful) {
					loopCount++;
					
					int initId = getCurrentInitId();
					Session session = null;
					try {
						session = JcprovUtil.openSession(tokenLabels[currentIndex],
								getPin(userPins, currentIndex));
						result = JcprovUtil.generateRandom(session, length);
						isSuccessful = true;
						if (loopCount > 1) {
							failoverLog.info("Failover is successful, current slot=" + tokenLabels[currentIndex]);
						}
					} catch (JcprovException e) {
						if (e.returnCode != 0 && e.returnCode != -1
								&& ! ignoredErrorCodes.contains(e.returnCode)) {
							// 0 is CKR_OK, -1 is non-Jcprov exception
							if (loopCount > tokenLabels.length * 2) {
								failoverLog.error("Too many retries have been done without success:"
										+ " numOfRetries=" + loopCount + " current slot="
										+ tokenLabels[currentIndex] + ", giving up...", e);
								throw e;
							}
							int nextIndex;
							try {
								nextIndex = getNextSlot(session == null ? initId : session.getInitId(),
										currentIndex);
								if (nextIndex < 0) {
									failoverLog.error("Exception occurred, no other slot to try,"
											+ " current slot=" + tokenLabels[currentIndex], e);
									failoverLog.error("Have tried all configured slots without success,"
											+ " giving up...");
								} else {
									failoverLog.error("Exception occurred, retry on next slot"
											+ ", current slot=" + tokenLabels[currentIndex]
											+ ", next slot=" + tokenLabels[nextIndex], e);
									currentIndex = nextIndex;
								}
							} catch (Throwable t) {
								failoverLog.error("Exception occurred when processing retry logic", t);
								failoverLog.error("Actual exception from Jcprov", e);
								throw e;
							}
							if (nextIndex < 0) {
								throw e;
							}
							continue;
						}
						throw e;
					} finally {
						if (session != null) {
							closeSession(session);
						}
					}
				}
				return result;
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}

		/**
		 * Same retry loop as encrypt. Because the key attribute reads sit inside the try, a
		 * failure while reading them also triggers failover to the next slot.
		 */
		@Override
		public KeyWrapper findKey(byte[][] userPins, String keyLabel, HsmObjectClass keyClass)
				throws JcprovException {
			selfManagedLock.readLock().lock();
			try {
				int currentIndex = slotIndex.get();
				KeyWrapper result = null;
				
				boolean isSuccessful = false;
				int loopCount = 0;
				while (!isSuccessful) {
					loopCount++;
					
					int initId = getCurrentInitId();
					Session session = null;
					try {
						session = JcprovUtil.openSession(tokenLabels[currentIndex],
								getPin(userPins, currentIndex));
						result = JcprovUtil.findKey(session, keyLabel, keyClass);
						// A null result counts as success: no key found is not retried on another
						// slot.
						if (result != null) {
							result.getModulusAndExponent(session);
							result.getCheckValue(session);
						}
						isSuccessful = true;
						if (loopCount > 1) {
							failoverLog.info("Failover is successful, current slot=" + tokenLabels[currentIndex]);
						}
					} catch (JcprovException e) {
						if (e.returnCode != 0 && e.returnCode != -1
								&& ! ignoredErrorCodes.contains(e.returnCode)) {
							// 0 is CKR_OK, -1 is non-Jcprov exception
							if (loopCount > tokenLabels.length * 2) {
								failoverLog.error("Too many retries have been done without success:"
										+ " numOfRetries=" + loopCount + " current slot="
										+ tokenLabels[currentIndex] + ", giving up...", e);
								throw e;
							}
							int nextIndex;
							try {
								nextIndex = getNextSlot(session == null ? initId : session.getInitId(),
										currentIndex);
								if (nextIndex < 0) {
									failoverLog.error("Exception occurred, no other slot to try,"
											+ " current slot=" + tokenLabels[currentIndex], e);
									failoverLog.error("Have tried all configured slots without success,"
											+ " giving up...");
								} else {
									failoverLog.error("Exception occurred, retry on next slot"
											+ ", current slot=" + tokenLabels[currentIndex]
											+ ", next slot=" + tokenLabels[nextIndex], e);
									currentIndex = nextIndex;
								}
							} catch (Throwable t) {
								failoverLog.error("Exception occurred when processing retry logic", t);
								failoverLog.error("Actual exception from Jcprov", e);
								throw e;
							}
							if (nextIndex < 0) {
								throw e;
							}
							continue;
						}
						throw e;
					} finally {
						if (session != null) {
							closeSession(session);
						}
					}
				}
				return result;
			} finally {
				selfManagedLock.readLock().unlock();
			}
		}
		
		/**
		 * One PIN is shared by all slots; with two or more, PINs are indexed by slot position, so
		 * the array must have an entry for every index reached, or an
		 * ArrayIndexOutOfBoundsException is thrown outside the retry handling.
		 */
		private byte[] getPin(byte[][] userPins, int currentIndex) {
			if (userPins == null || userPins.length == 0) {
				return null;
			}
			return userPins.length == 1 ? userPins[0] : userPins[currentIndex];
		}
	}
	
	/**
	 * Replaces the end of the list with a reinitialize and a restart from the first label, so
	 * failover never gives up for lack of slots; only the retry cap in the base class stops it.
	 */
	public static class FailoverJcprovWithReinit extends FailoverJcprov {
		/**
		 * Serializes the reinit decision, so only one thread at a time compares init ids and
		 * possibly reinitializes.
		 */
		private ReentrantLock lock = new ReentrantLock();
		/**
		 * The init id this instance last recorded, at construction or after a reinit; it differs
		 * from the current id when a reinit was done elsewhere.
		 */
		private AtomicInteger reinitCounter = new AtomicInteger(1);
		
		public FailoverJcprovWithReinit(String[] tokenLabels) throws JcprovException {
			super(tokenLabels);
			// Records the id from the initialize that ran in the super constructor.
			reinitCounter.set(JcprovUtil.getCurrentInitId());
		}
		
		@Override
		protected int getNextSlot(int initId, int currentSlotIndex) throws JcprovException {
			// Only an exhausted list (-1) goes to the reinit logic; any other index is returned as
			// is.
			int nextIndex = super.getNextSlot(initId, currentSlotIndex);
			if (nextIndex < 0) {
				lock.lock();
				try {
					// An equal id means no reinit has happened since the failing attempt began, so
					// this thread does it. For example, initId 3 and current 3 leads to a reinit;
					// if the new id is 4, the counter becomes 4 and the index 0.
					if (initId == JcprovUtil.getCurrentInitId()) {
						reinitialize(initId);
						reinitCounter.set(JcprovUtil.getCurrentInitId());
						resetSlotIndex();
						failoverLog.info(("Reinitialization is done successfully"));
					} else if (reinitCounter.get() != JcprovUtil.getCurrentInitId()) {
						reinitCounter.set(JcprovUtil.getCurrentInitId());
						resetSlotIndex();
						failoverLog.info(("Reinitialization may have been done by manual trigger"
								+ ", reset slot to first entry and skip reinit"));
					} else {
						log.info("Skip reinitialization because it has been reinitialized recently");
					}
				} finally {
					lock.unlock();
				}
				// Returns the shared index, which is 0 right after a reset; in the skip case it is
				// whatever other threads left there.
				return getCurrentSlotIndex();
			}
			return nextIndex;
		}
	}

	/**
	 * Backend-neutral mechanism names; encrypt and decrypt convert them to the backend's own
	 * Mechanism enum before calling it.
	 */
	public static enum Mechanism {
		AES_CBC_PKCS5Padding, RSA_PKCS_OAEP, DES2_CBC_NoPadding
	}

	/**
	 * A mutable holder whose value a method can update in place; it is the type of _digest's
	 * replySize.
	 */
	public static class LongRef {
		public LongRef(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}

		public void setValue(long value) {
			this.value = value;
		}

		public long value;
	}

	/**
	 * Goes straight to the backend. testInfo passes each id returned here to getSlotInfo and, when
	 * a token is present, to getTokenInfo.
	 */
	public static long[] getSlotList() throws JcprovException {
		if (isSafenet) {
			return JcprovUtilSafenet.getSlotList();
		}
		return JcprovUtilEracom.getSlotList();
	}

	/**
	 * testInfo reads the "isTokenPresent" entry of this map as a boolean string.
	 */
	public static Map<String, String> getSlotInfo(long slotId) throws JcprovException {
		if (isSafenet) {
			return JcprovUtilSafenet.getSlotInfo(slotId);
		}
		return JcprovUtilEracom.getSlotInfo(slotId);
	}

	public static TokenInfo getTokenInfo(long slotId) throws JcprovException {
		if (isSafenet) {
			return JcprovUtilSafenet.getTokenInfo(slotId);
		}
		return JcprovUtilEracom.getTokenInfo(slotId);
	}

	public static Map<String, String> getGeneralInfo() throws JcprovException {
		if (isSafenet) {
			return JcprovUtilSafenet.getGeneralInfo();
		}
		return JcprovUtilEracom.getGeneralInfo();
	}

	/**
	 * The cast requires a session opened by the same backend.
	 */
	public static Map<String, String> getSessionInfo(Session session) throws JcprovException {
		if (isSafenet) {
			return JcprovUtilSafenet.getSessionInfo((JcprovUtilSafenet.Session)session);
		}
		return JcprovUtilEracom.getSessionInfo((JcprovUtilEracom.Session)session);
	}

	/**
	 * testInfo prints each map of the returned list as one line.
	 */
	public static List<Map<String, String>> findObjects(Session session) throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				return JcprovUtilSafenet.findObjects((JcprovUtilSafenet.Session)session);
			} else {
				return JcprovUtilEracom.findObjects((JcprovUtilEracom.Session)session);
			}
		} finally {
			usageLock.readLock().unlock();
		}
	}
	
	/**
	 * Converts the neutral HsmObjectClass to the selected backend's own enum before the call. The
	 * returned wrapper's getters then need an open session from the same backend.
	 */
	public static KeyWrapper findKey(Session session, String keyLabel, HsmObjectClass keyClass)
			throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				return JcprovUtilSafenet.findKey((JcprovUtilSafenet.Session)session, keyLabel,
						JcprovUtilSafenet.HsmObjectClass.valueOf(keyClass));
			}
			return JcprovUtilEracom.findKey((JcprovUtilEracom.Session)session, keyLabel,
					JcprovUtilEracom.HsmObjectClass.valueOf(keyClass));
		} finally {
			usageLock.readLock().unlock();
		}
		
	}
	
	/**
	 * The caller owns the session and must close it; the read lock covers only this one call.
	 */
	public static byte[] encrypt(Session session, String keyLabel, HsmObjectClass keyClass, Mechanism mechanism,
			byte[] cleartext, byte[] encParam) throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				return JcprovUtilSafenet.encrypt((JcprovUtilSafenet.Session)session, keyLabel,
					JcprovUtilSafenet.HsmObjectClass.valueOf(keyClass),
					JcprovUtilSafenet.Mechanism.valueOf(mechanism),
					cleartext, encParam);
			}
			return JcprovUtilEracom.encrypt((JcprovUtilEracom.Session)session, keyLabel,
					JcprovUtilEracom.HsmObjectClass.valueOf(keyClass),
					JcprovUtilEracom.Mechanism.valueOf(mechanism),
					cleartext, encParam);
		} finally {
			usageLock.readLock().unlock();
		}
	}

	/**
	 * decParam goes to the backend in the same position that encrypt uses for encParam.
	 */
	public static byte[] decrypt(Session session, String keyLabel, HsmObjectClass keyClass,
			Mechanism mechanism, byte[] ciphertext, byte[] decParam) throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				return JcprovUtilSafenet.decrypt((JcprovUtilSafenet.Session)session, keyLabel,
					JcprovUtilSafenet.HsmObjectClass.valueOf(keyClass),
					JcprovUtilSafenet.Mechanism.valueOf(mechanism),
					ciphertext, decParam);
			}
			return JcprovUtilEracom.decrypt((JcprovUtilEracom.Session)session, keyLabel,
					JcprovUtilEracom.HsmObjectClass.valueOf(keyClass),
					JcprovUtilEracom.Mechanism.valueOf(mechanism),
					ciphertext, decParam);
		} finally {
			usageLock.readLock().unlock();
		}
	}

	/**
	 * Returns nothing: reply and replySize are handed to the backend unchanged.
	 */
	public static void _digest(Session session, byte[] data, long dataLen, byte[] reply, LongRef replySize) throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				JcprovUtilSafenet._digest((JcprovUtilSafenet.Session)session, data, dataLen, reply, replySize);
			} else {
				JcprovUtilEracom._digest((JcprovUtilEracom.Session)session, data, dataLen, reply, replySize);
			}
		} finally {
			usageLock.readLock().unlock();
		}
	}

	/**
	 * The read lock covers only this call; the session stays open until the caller closes it.
	 */
	public static byte[] generateRandom(Session session, int length) throws JcprovException {
		try {
			usageLock.readLock().lock();
			if (isSafenet) {
				return JcprovUtilSafenet.generateRandom((JcprovUtilSafenet.Session)session, length);
			} else {
				return JcprovUtilEracom.generateRandom((JcprovUtilEracom.Session)session, length);
			}
		} finally {
			usageLock.readLock().unlock();
		}
	}

	/**
	 * Takes no lock and declares no checked exception. Null means no token info for the label,
	 * which NormalJcprov and checkValidTokenLabels both treat as an unusable slot.
	 */
	public static TokenInfo getTokenInfoFromInitState(String tokenLabel) {
		if (isSafenet) {
			return JcprovUtilSafenet.getTokenInfoFromInitState(tokenLabel);
		}
		return JcprovUtilEracom.getTokenInfoFromInitState(tokenLabel);
	}

	/**
	 * The slot-id overload used by the NormalJcprov slot-index constructor; null has the same
	 * meaning as in the label overload.
	 */
	public static TokenInfo getTokenInfoFromInitState(int slotId) {
		if (isSafenet) {
			return JcprovUtilSafenet.getTokenInfoFromInitState(slotId);
		}
		return JcprovUtilEracom.getTokenInfoFromInitState(slotId);
	}

	/**
	 * The failover code compares this with the init id it captured earlier; a changed value shows
	 * that a reinit ran in between.
	 */
	public static int getCurrentInitId() {
		if (isSafenet) {
			return JcprovUtilSafenet.getCurrentInitId();
		}
		return JcprovUtilEracom.getCurrentInitId();
	}
	
	/**
	 * Falls back to 5 when the property is absent; the property is read again on each call.
	 */
	public static int getReinitMinPeriodInSecs() {
		return MapUtil.getPropertyAsInt(System.getProperties(), PARAM_REINIT_MIN_PERIOD_IN_SECS, 5);
	}

	/**
	 * May return null for an unknown code; the constructor log and JcprovException.toString both
	 * check for that.
	 */
	public static String toErrorMessage(long errorCode) {
		if (isSafenet) {
			return JcprovUtilSafenet.toErrorMessage(errorCode);
		}
		return JcprovUtilEracom.toErrorMessage(errorCode);
	}

	/**
	 * Every constructor except the three-argument one sets returnCode to -1, which FailoverJcprov
	 * treats as not retryable, so wrapped or message-only errors never trigger failover.
	 */
	public static class JcprovException extends Exception {
		JcprovException(Throwable t) {
			super(t);
			this.function = null;
			this.returnCode = -1;
		}

		public JcprovException(String message, String function, long returnCode) {
			super(message);
			this.function = function;
			this.returnCode = returnCode;
		}

		JcprovException(String message, Throwable t) {
			super(message, t);
			this.function = null;
			this.returnCode = -1;
		}

		JcprovException(String message) {
			super(message);
			this.function = null;
			this.returnCode = -1;
		}

		public String getFunction() {
			return function;
		}

		public long getReturnCode() {
			return returnCode;
		}

		@Override
		public String toString() {
			// Without a function name, the output is plain Throwable text; the code suffix is
			// added only for the three-argument constructor.
			if (function == null) {
				return super.toString();
			}
			StringBuilder sb = new StringBuilder(super.toString());
			// Builds the standard text followed by ": f ==> 7", with " (message)" added when
			// toErrorMessage knows the code.
			sb.append(": ").append(function).append(" ==> ").append(returnCode);
			String rvString = toErrorMessage(returnCode);
			if (rvString != null) {
				sb.append(" (").append(rvString).append(")");
			}
			return sb.toString();
		}
		
		private static final long serialVersionUID = 1L;
		private final String function;
		private final long returnCode;
	}

	/**
	 * Read-only snapshot of one token's details. Its constructor is package-private, so only code
	 * in this package creates instances.
	 */
	public static class TokenInfo {
		public final int slotId;
		public final String manufacturerID;

		public final String label;
		public final String model;
		public final String serialNumber;
		public final String flagsString;
		public final long flags;

		public final long sessionCount;
		public final long rwSessionCount;

		public final long totalPublicMemory;
		public final long freePublicMemory;
		public final long totalPrivateMemory;
		public final long freePrivateMemory;

		public final String firmwareVersion;
		public final String hardwareVersion;

		TokenInfo(int slotId, String manufacturerID, String label,
				String model, String serialNumber, String flagsString,
				long flags, long sessionCount, long rwSessionCount,
				long totalPublicMemory, long freePublicMemory,
				long totalPrivateMemory, long freePrivateMemory,
				String firmwareVersion, String hardwareVersion) {
			super();
			this.slotId = slotId;
			this.manufacturerID = manufacturerID;
			this.label = label;
			this.model = model;
			this.serialNumber = serialNumber;
			this.flagsString = flagsString;
			this.flags = flags;
			this.sessionCount = sessionCount;
			this.rwSessionCount = rwSessionCount;
			this.totalPublicMemory = totalPublicMemory;
			this.freePublicMemory = freePublicMemory;
			this.totalPrivateMemory = totalPrivateMemory;
			this.freePrivateMemory = freePrivateMemory;
			this.firmwareVersion = firmwareVersion;
			this.hardwareVersion = hardwareVersion;
		}

		/**
		 * Lists every public field via reflection as name=value pairs, each followed by a comma.
		 * Any reflection failure is returned as text instead of being thrown.
		 */
		public String dump() {
			try {
				StringBuilder sb = new StringBuilder();
				for (Field f : TokenInfo.class.getFields()) {
					sb.append(f.getName()).append('=')
							.append(f.get(this)).append(',');
				}
				return sb.toString();
			} catch (Throwable t) {
				return "Exception occurred, " + t.getMessage();
			}
		}
	}

	/**
	 * Backend-neutral key classes; findKey, encrypt and decrypt convert them to the backend's own
	 * enum.
	 */
	public static enum HsmObjectClass {
		SecretKey, PublicKey, PrivateKey
	}

	public static void main(String[] args) throws Exception {
		testInfo(args);
	}
	
	/**
	 * Diagnostic run: prints paths and general info, then every slot and, when a token is present,
	 * its token info. It then lists the objects on two slots.
	 */
	public static void testInfo(String[] args) throws Exception {
		SystemProperties.getBuildVersion();
		System.out.println(System.getProperty("user.dir"));
		System.out.println(System.getProperty("java.library.path"));
		// Must succeed before the inner try, so finalizeJcprov runs only after a successful
		// initialize.
		initialize();
		try {
			System.out.println("General info: " + getGeneralInfo());

			long[] slots = getSlotList();
			System.out.println("Slots: " + Arrays.toString(slots));

			for (long i: slots) {
				Map<String, String> map = getSlotInfo(i);
				System.out.println("Slot: " + i + " ==> " + map);
				if (Boolean.parseBoolean(map.get("isTokenPresent"))) {
					System.out.println("Token: " + i + " ==> " + getTokenInfo(i).dump());
				}
			}
			// The slot indexes and the PIN are fixed in the code, so this part works only against
			// a matching HSM setup.
			Session session = openSession(3, "000000".getBytes());
			Session session2 = null;
			try {
				System.out.println("Session info: " + getSessionInfo(session));
				List<Map<String, String>> objects = findObjects(session);
				for (Map<String, String> i: objects) {
					System.out.println(i);
				}
				session2 = openSession(23, "000000".getBytes());
				System.out.println("Session info: " + getSessionInfo(session2));
				objects = findObjects(session2);
				for (Map<String, String> i: objects) {
					System.out.println(i);
				}
			} finally {
				closeSession(session);
				closeSession(session2);
			}
		} finally {
			finalizeJcprov();
		}
	}
}
