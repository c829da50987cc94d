/*
 * Adapts a token API interface to calls on a per-thread AAL2Hsm instance. The calls that need a
 * storage key go through three steps: the AAL2Hsm builds a command into a 1024-byte buffer, the
 * policy handler's HSM object runs it through _digest, and the AAL2Hsm parses the reply back into
 * the caller's DPData array. Most other methods pass straight through to AAL2Hsm, and a few only
 * throw MethodNotSupported. Shared static state is limited to the reflective method cache and the
 * flag that switches token/host sync to a two-verify simulation after its first exception.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.JcprovUtil;
import com.vasco.utils.AAL2Hsm;
import com.vasco.utils.Digipass;
import com.vasco.utils.DigipassInfo;
import com.vasco.utils.KernelParms;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class VacmanApiFacade_EracomHsm implements VascoToken.VacmanApiFacade {
	/**
	 * Keyed by method name alone, so the argTypes of the first lookup decide which overload is
	 * cached for that name.
	 */
	final static Map<String, Method> vascoMethodMap = new HashMap();
	// Wrapper method for AAL2Lib
	// * Throws if a method is not supported
	// * Caches method for better performance
	static Object invokeAAL2Wrap(AAL2Hsm obj, String methodName, Class[] argTypes, Object[] args) {
		try {
			Method method = null;
			// The map is a plain HashMap, so both the lookup and the insert happen under its lock.
			synchronized(vascoMethodMap) {
				method = vascoMethodMap.get(methodName);

				if (method == null) {
					// getMethod throws NoSuchMethodException when the name and types do not match
					// a public method, and the catch below turns that into the runtime exception.
					method = obj.getClass().getMethod(methodName, argTypes);

					if (method != null) {
						vascoMethodMap.put(methodName, method);
					}
				}
			}

			// Any exception from the lookup or the invoke, including one thrown by the target
			// method, is reported below as "Method not supported".
			return method.invoke(obj, args);
		} catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Method not supported, methodName=" + methodName, e);
		}
	}
	
	static Logger logger = Logger.getLogger(VacmanApiFacade_EracomHsm.class);
	/**
	 * Each thread gets its own AAL2Hsm, created lazily. getLastError, getRetCode and the other
	 * status getters below read this same per-thread instance, so they must run on the thread that
	 * made the call they report on.
	 */
	private static ThreadLocal<AAL2Hsm> hsmHolder = new ThreadLocal();
	private AAL2Hsm hsm() {
		if(hsmHolder.get()==null) {
			hsmHolder.set(new AAL2Hsm());
		}
		return hsmHolder.get();
	}

	/**
	 * Capacity of the command and reply buffers. The same value is passed as the command buffer
	 * size and as the starting reply size.
	 */
	private static final int FM_CMD_SIZE = 0x0400;
	private static final int FM_REPLY_SIZE = 0x0400;
	
	/**
	 * Construction fails with a runtime exception if JcprovUtil cannot be initialized, so no
	 * instance exists without an initialized JcprovUtil.
	 */
	public VacmanApiFacade_EracomHsm() {
		try {
			JcprovUtil.initialize();
		} catch (JcprovUtil.JcprovException e) {
			throw new SystemException.JavaRuntimeException("Failed to initialize Jcprov", e);
		}		
	}
	
	@Override
	public int aal2ChangeEncryptedStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Challenge, String CESPR) {
		// The policy handler is ignored here, and the call goes straight to the AAL2Hsm.
		return hsm().AAL2ChangeEncryptedStaticPassword(DPData, RunParms, Challenge, CESPR);
	}

	@Override
	public int aal2ChangeEncryptedStaticPasswordEs(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Challenge, String CESPR, String ServerPublicKey) {
		return hsm().AAL2ChangeEncryptedStaticPasswordEs(DPData, RunParms, Challenge, CESPR, ServerPublicKey);
	}

	@Override
	public int aal2ChangeStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String oldPassword, String newPassword) {
		// Fresh buffers on each call: the Gen step writes the command into bCmd, and _digest fills
		// bReply.
		byte[] bCmd = new byte[FM_CMD_SIZE];
		byte[] bReply = new byte[FM_REPLY_SIZE];
		// The handler must be a TokenPolicyHandler_EracomHsm, or this cast throws
		// ClassCastException. It supplies the storage key name and IV, the HSM object and the
		// login PIN.
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;

		// The Gen step fills bCmd. A non-zero return means no command was built, so it is returned
		// at once and the HSM is never contacted.
		int ret = hsm().AAL2GenChangeStaticPasswordCmd(
			// 3 output parameter
			bCmd, FM_CMD_SIZE, DPData,
			// input parameter	
			KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(),		
			oldPassword, newPassword);
		if(ret != 0) 
			return ret;
		
		// Starts at the buffer capacity. Its value after _digest is passed to the Proc step as the
		// reply length.
		JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
		try {
			// GetIntCmdSize is read from the same per-thread AAL2Hsm that just built the command,
			// so only the used part of bCmd is sent.
			cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
			ret = 0;
		} catch (JcprovUtil.JcprovException e) {
			logger.error("Exception occured when invoking the FM", e);
			// A return code of -1 is escalated to a runtime exception. Any other code is truncated
			// to int and returned to the caller as the result.
			if( e.getReturnCode() == -1L )
				throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
			ret = (int)e.getReturnCode();
		}		
		if(ret != 0)
				return ret;
		
		// The Proc step parses the reply and updates DPData, which is why the caller's array is
		// passed again.
		ret = hsm().AAL2ProcChangeStaticPasswordReply(bReply, (int)refReplySize.value, DPData);
		return ret;		
	}

	@Override
	public int aal2GenActivationCodeEx(byte[] DPData, KernelParms RunParms,
			String StaticVectorIn, String QAKey, String Alea,
			byte[] ActivationFormat, byte[] SNsuffix, byte[] Acode) {
		// Always throws. This implementation offers no activation-code generation.
		throw new SystemException.JavaRuntimeException.MethodNotSupported();
	}

	@Override
	public String aal2GenerateChallenge(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms) {
		return hsm().AAL2GenerateChallenge(DPData, KParms);
	}

	@Override
	public int aal2GenPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String challenge) {
		// Same build, run and parse sequence as aal2ChangeStaticPassword, with the challenge as
		// the extra input.
		byte[] bCmd = new byte[FM_CMD_SIZE];
		byte[] bReply = new byte[FM_REPLY_SIZE];
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;

		int ret = hsm().AAL2GenGenPasswordCmd(
			// 3 output parameter
			bCmd, FM_CMD_SIZE, DPData,
			// input parameter	
			KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(),		
			challenge);
		if(ret != 0) 
			return ret;
		
		JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
		try {
			// A failing HSM call is handled as in the other methods: -1 throws, and any other code
			// is returned.
			cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
			ret = 0;
		} catch (JcprovUtil.JcprovException e) {
			logger.error("Exception occured when invoking the FM", e);
			if( e.getReturnCode() == -1L )
				throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
			ret = (int)e.getReturnCode();
		}		
		if(ret != 0)
				return ret;
		
		// On success the reply's result code is returned, and DPData is updated in place by the
		// Proc step.
		ret = hsm().AAL2ProcGenPasswordReply(bReply, (int)refReplySize.value, DPData);
		return ret;		
	}

	@Override
	public DigipassInfo aal2GetTokenInfo(byte[] DPData, KernelParms KParms) {
		return hsm().AAL2GetTokenInfo(DPData, KParms);
	}

	@Override
	public int aal2GetTokenProperty(byte[] DPData, KernelParms KParms, int Property, byte[] Value) {
		return hsm().AAL2GetTokenProperty(DPData, KParms, Property, Value);
	}

	@Override
	public String aal2GetTokenSingleInfo(byte[] DPData, KernelParms KParms, int field) {
		return hsm().AAL2GetTokenSingleInfo(DPData, KParms, field);
	}

	@Override
	public int aal2MxGenAuthChar(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, int RowIndex, int ColIndex) {
		
		return hsm().AAL2MXGenAuthChar(DPData, RunParms, MXCardSequenceNumber, RowIndex, ColIndex);
	}

	@Override
	public String aal2MxGenerateChallenge(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, int RowsNumber, int ColumnsNumber, int SecurityLevel) {
		return hsm().AAL2MXGenerateChallenge(DPData, RunParms, MXCardSequenceNumber, RowsNumber, ColumnsNumber, SecurityLevel);
	}

	@Override
	public int aal2MxVerifyPassword(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, String Password, String Challenge) {
		
		return hsm().AAL2MXVerifyPassword(DPData, RunParms, MXCardSequenceNumber, Password, Challenge);
	}

	@Override
	public int aal2ResetStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms) {
		byte[] bCmd = new byte[FM_CMD_SIZE];
		byte[] bReply = new byte[FM_REPLY_SIZE];
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;

		// The key parameters are passed as null here, and the policy handler is used only for the
		// HSM call and PIN.
		int ret = hsm().AAL2GenResetStaticPasswordCmd(
			// 3 output parameter
			bCmd, FM_CMD_SIZE, DPData,
			// input parameter	
			null, null, null);
		if(ret != 0) 
			return ret;
		
		JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
		try {
			cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
			ret = 0;
		} catch (JcprovUtil.JcprovException e) {
			logger.error("Exception occured when invoking the FM", e);
			if( e.getReturnCode() == -1L )
				throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
			ret = (int)e.getReturnCode();
		}		
		if(ret != 0)
				return ret;
		
		ret = hsm().AAL2ProcResetStaticPasswordReply(bReply, (int)refReplySize.value, DPData);
		return ret;		
	}

	@Override
	public int aal2ResetTokenInfo(byte[] DPData, KernelParms KParms) {
		return hsm().AAL2ResetTokenInfo(DPData, KParms);
	}

	@Override
	public int aal2SetTokenProperty(byte[] DPData, KernelParms KParms, int Property, int Value) {
		
		return hsm().AAL2SetTokenProperty(DPData, KParms, Property, Value);
	}

	@Override
	public String aal2Unlock(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String challenge) {
		byte[] bCmd = new byte[FM_CMD_SIZE];
		byte[] bReply = new byte[FM_REPLY_SIZE];
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;

		// Unlike the int-returning methods, a failed Gen step or HSM call yields null, so the
		// caller cannot see the numeric error code.
		int ret = hsm().AAL2GenUnlockCmd(
			// 3 output parameter
			bCmd, FM_CMD_SIZE, DPData,
			// input parameter	
			KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(),		
			challenge);
		if(ret != 0) 
			return null;
		
		JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
		try {
			cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
			ret = 0;
		} catch (JcprovUtil.JcprovException e) {
			logger.error("Exception occured when invoking the FM", e);
			if( e.getReturnCode() == -1L )
				throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
			ret = (int)e.getReturnCode();
		}		
		if(ret != 0)
				return null;
		
		// The string returned by the Proc step is the result, and the Proc step's own status code
		// is not exposed here.
		return hsm().AAL2ProcUnlockReply(bReply, (int)refReplySize.value, DPData);
	}

	@Override
	public int aal2VerifyPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String Password, String Challenge) {
		byte[] bCmd = new byte[FM_CMD_SIZE];
		byte[] bReply = new byte[FM_REPLY_SIZE];
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;

		// The concatenation is guarded so that the kernel parameter and key details are only built
		// when trace logging is enabled.
		if (logger.isTraceEnabled()) {
			// kernel parameter 12 is the HSM slot id
			logger.trace("AAL2GenVerifyPasswordCmd: KernelParameter.HSMSLOTID="+KParms.getParm(12) +
					", storageKeyName="+cfg.getHsmStorageKeyName()+
					", storageKeyIV="+cfg.getHsmStorageKeyIV());
		}
		
		// Builds the verify command from the password, the challenge and the storage key from the
		// policy handler.
		int ret = hsm().AAL2GenVerifyPasswordCmd(
			// 3 output parameter
			bCmd, FM_CMD_SIZE, DPData,
			// input parameter	
			KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(),		
			Password, Challenge);
		if(ret != 0) {
			if (logger.isDebugEnabled())
				logger.debug("AAL2GenVerifyPasswordCmd returns "+ret);
			
			return ret;
		}
		
		JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
		try {
			cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
			ret = 0;
		} catch (JcprovUtil.JcprovException e) {
			logger.error("Exception occured when invoking the FM with HSM error code="+e.getReturnCode(), e);
			if( e.getReturnCode() == -1L )
				throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
			ret = (int)e.getReturnCode();
		}		
		if(ret != 0)
			return ret;
		
		// A non-zero result here comes from parsing the HSM reply, as opposed to the build step or
		// the transport step.
		ret = hsm().AAL2ProcVerifyPasswordReply(bReply, (int)refReplySize.value, DPData);
		
		if (ret != 0 && logger.isDebugEnabled())
			logger.debug("AAL2ProcVerifyPasswordReply returns "+ret);			

		return ret;		
	}

	/**
	 * Static and shared by all instances and threads. It starts true, and the catch below sets it
	 * to false on the first exception, after which every call goes straight to the simulation.
	 * Nothing in this class sets it back to true.
	 */
	static boolean isSupported_AAL2SyncTokenAndHost = true;
	
	@Override
	public int aal2SyncTokenAndHost( ITokenPolicyHandler h,
			byte[] digipassData, KernelParms KParms, String password1,
			String challenge1, String password2, String challenge2) {
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;
		
		// kernel parameter 0 is ITIMEWINDOW
		final int orgITimeWindow = KParms.getParm(0);
		// A window of 1 or less picks the simulation path that resets token info instead of
		// widening the window.
		final int iTimeWindowForSync = cfg.getITimeWindowForSyncTokenEmulation();
		// Never assigned, so it stays null.
		Integer retVal = null;
		int ret = 0;
		
		if (isSupported_AAL2SyncTokenAndHost) {
			try {
				// Widens kernel parameter 0 for the sync command. The finally block restores the
				// original value on every exit, including the early returns.
				KParms.setParm(0, iTimeWindowForSync);
				byte[] bCmd = new byte[FM_CMD_SIZE];
				byte[] bReply = new byte[FM_REPLY_SIZE];
				ret = hsm().AAL2GenSyncTokenAndHostCmd(
						// 3 output parameter
						bCmd, FM_CMD_SIZE, digipassData,
						// input parameter	
						KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(),		
						password1, challenge1, password2, challenge2);
				// Returns the error code directly, so only an exception, not a non-zero code,
				// leads to the simulation.
				if(ret != 0) 
					return ret;

				JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
				try {
					cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
					ret = 0;
				} catch (JcprovUtil.JcprovException e) {
					logger.error("Exception occured when invoking the FM", e);
					if( e.getReturnCode() == -1L )
						throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
					ret = (int)e.getReturnCode();
				}		
				if(ret != 0)
					return ret;

				ret = hsm().AAL2ProcSyncTokenAndHostReply(bReply, (int)refReplySize.value, digipassData);
				// A normal completion always returns here, so the code after the if block runs
				// only after an exception or when the flag is already false.
				return ret;	
			} catch (Exception uoe) {
				// Any exception thrown inside the try lands here. That includes the runtime
				// exception raised for return code -1 and any exception from the AAL2Hsm calls.
				logger.warn("Method not supported, system will simulate, methodName=AAL2SyncTokenAndHost", uoe);
				isSupported_AAL2SyncTokenAndHost = false;
			} finally {
				KParms.setParm(0, orgITimeWindow);
			}
		}

		// Simulate when AAL2SyncTokenAndHost is not supported or failed with an exception
		if (!isSupported_AAL2SyncTokenAndHost || retVal == null) {
			// Stays null on the widened-window path, so DPData is restored on failure only when it
			// was reset.
			byte[] backupDigipassData = null;
			// Example: with iTimeWindowForSync = 5, parameter 0 becomes 5 for the first verify.
			// With 1, DPData is copied and reset instead.
			if (iTimeWindowForSync > 1) {
				// just need temporary adjust ITIMEWINDOW
				KParms.setParm(0, iTimeWindowForSync);
			} else {
				// otherwise make a backup of DPData and reset it
				backupDigipassData = digipassData.clone();
				// The reset is done on the caller's own array, and its return code is ignored.
				aal2ResetTokenInfo(digipassData, KParms);
			}
			// The first verify runs with the sync window or on the reset blob. The second verify
			// below always runs with the original window.
			ret = aal2VerifyPassword(h, digipassData, KParms, password1, challenge1);
			if (iTimeWindowForSync > 1)
				KParms.setParm(0, orgITimeWindow);
			
			if (ret == 0) {
				// Both verifies must return 0 for success. Otherwise the code of the first failing
				// verify is returned.
				ret = aal2VerifyPassword(h, digipassData, KParms, password2, challenge2);
				if (ret == 0)
					return ret;
			}
			// Copies the backup back into the caller's array so that a failed simulation leaves
			// the reset-path blob as it was.
			if (backupDigipassData != null)
				System.arraycopy(backupDigipassData, 0, digipassData, 0, backupDigipassData.length);
		}
		return ret;
	}

	@Override
	public int aal2VerifyPasswordEs(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Password, String Challenge, String ServerPublicKey) {
		// The policy handler is ignored, and the call goes straight to the AAL2Hsm.
		return hsm().AAL2VerifyPasswordEs(DPData, RunParms, Password, Challenge, ServerPublicKey);
	}

	@Override
	public int aal2VerifySignature(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String Signature, String[] SignedDataFields, int FieldCount, int DeferredSignatureData) {
		byte[] bCmd = new byte[FM_CMD_SIZE];
		byte[] bReply = new byte[FM_REPLY_SIZE];
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;

		if (logger.isTraceEnabled()) {
			// kernel parameter 12 is the HSM slot id
			logger.trace("AAL2GenVerifySignatureCmd: KernelParameter.HSMSLOTID="+KParms.getParm(12) +
					", storageKeyName="+cfg.getHsmStorageKeyName()+
					", storageKeyIV="+cfg.getHsmStorageKeyIV());
		}		
		
		// Same three-step sequence as aal2VerifyPassword, with the signature, the data fields, the
		// field count and the deferred flag as input.
		int ret = hsm().AAL2GenVerifySignatureCmd(
			// 3 output parameter
			bCmd, FM_CMD_SIZE, DPData,
			// input parameter	
			KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(),		
			Signature, SignedDataFields, FieldCount, DeferredSignatureData);
		if(ret != 0) {
			if (logger.isDebugEnabled())
				logger.debug("AAL2GenVerifySignatureCmd returns "+ret);
			
			return ret;
		}
		
		JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
		try {
			cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
			ret = 0;
		} catch (JcprovUtil.JcprovException e) {
			logger.error("Exception occured when invoking the FM with HSM error code="+e.getReturnCode(), e);
			if( e.getReturnCode() == -1L )
				throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
			ret = (int)e.getReturnCode();
		}		
		if(ret != 0)
			return ret;
		
		ret = hsm().AAL2ProcVerifySignatureReply(bReply, (int)refReplySize.value, DPData);
		
		// Debug logging only for a non-zero parse result. The code is returned either way.
		if (ret != 0 && logger.isDebugEnabled())
			logger.debug("AAL2ProcVerifySignatureReply returns "+ret);
		
		return ret;		
	}

	@Override
	public int dpxClose() {
		// Acts on this thread's AAL2Hsm, so it closes state opened by dpxInit on the same thread.
		return hsm().AAL2DPXClose();
	}

	@Override
	public int dpxGetAppliCount() {
		// getAppliCount is looked up by name
		Number n = (Number)invokeAAL2Wrap(hsm(), "getAppliCount", new Class<?>[] {}, new Object[] {});
		// The reflected method's return value is unboxed through Number, so any numeric wrapper
		// type is accepted.
		return n.intValue();
	}

	@Override
	public String dpxGetErrorMsg(int dpxErrorCode) {
		return hsm().AAL2GetErrorMsg(dpxErrorCode);
	}

	@Override
	public Digipass dpxGetToken(String appliName, KernelParms RunParms) {
		return hsm().AAL2DPXGetToken(appliName, RunParms);
	}

	@Override
	public Digipass dpxGetTokenBlobs(int appliCount, KernelParms RunParms) {
		// The count is narrowed to short. For example, 70000 becomes 4464, and values above 32767
		// can wrap to negative.
		return hsm().AAL2DPXGetTokenBlobs((short)appliCount, RunParms);
	}

	@Override
	public int dpxGetTokenCount() {
		// getTokenCount is looked up by name
		Number n = (Number)invokeAAL2Wrap(hsm(), "getTokenCount", new Class<?>[] {}, new Object[] {});
		// Read by reflection, like getAppliCount, through the shared method cache.
		return n.intValue();
	}

	@Override
	public String[] dpxInit(ITokenPolicyHandler h, String FileName, String InitKey) {
		return hsm().AAL2DPXInit(FileName, InitKey);
	}

	@Override
	public String[] dpxInitEx(ITokenPolicyHandler h, String FileName, String InitKey, String OperKey, String AdminKey) {
		return hsm().AAL2DPXInitEx(FileName, InitKey, OperKey, AdminKey);
	}

	@Override
	public String[] dpxGetTransportKeyNameAndKCV() {
		// Both values come from this thread's AAL2Hsm, in the order name then check value.
		return new String[] {hsm().GetTransportKeyName(), hsm().GetTransportKeyKCV()};
	}

	@Override
	public int migrateBlob(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms,
			String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV,
			String EncryptionKeyName, String EncryptionKeyIV) {
		byte[] bCmd = new byte[FM_CMD_SIZE];
		byte[] bReply = new byte[FM_REPLY_SIZE];
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;

		// Unlike the other command builders, this one takes both key sets from the caller rather
		// than the policy handler.
		int ret = hsm().AAL2GenMigrateBlobCmd(
			// 3 output parameter
			bCmd, FM_CMD_SIZE, DPData,
			// input parameter	
			KParms, DecryptionKeyName, DecryptionKeyIV, DecryptionKeyKCV,		
			EncryptionKeyName, EncryptionKeyIV);
		if(ret != 0) 
			return ret;
		
		JcprovUtil.LongRef refReplySize = new JcprovUtil.LongRef(FM_REPLY_SIZE);
		try {
			cfg.getHsm()._digest(cfg.getMultipleHsmLoginPinInBytes(), bCmd, hsm().GetIntCmdSize(), bReply, refReplySize);
			ret = 0;
		} catch (JcprovUtil.JcprovException e) {
			logger.error("Exception occured when invoking the FM", e);
			if( e.getReturnCode() == -1L )
				throw new SystemException.JavaRuntimeException("Exception occured when invoking the FM", e);
			ret = (int)e.getReturnCode();
		}		
		if(ret != 0)
			return ret;
		
		ret = hsm().AAL2ProcMigrateBlobReply(bReply, (int)refReplySize.value, DPData);
		return ret;		
	}
	
	@Override
	public int migrateBlob(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms,
			String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV) {
		// if the DecryptionKey name is blank
		//   then all DecryptionKey values should be null
		String defaultDecryptionKeyName = DecryptionKeyName;
		String defaultDecryptionKeyIV = DecryptionKeyIV;
		String defaultDecryptionKeyKCV = DecryptionKeyKCV;
		// A name that is only whitespace, such as "  ", counts as no key, and the IV and check
		// value are cleared with it. A null name leaves the IV and check value as given.
		if (defaultDecryptionKeyName != null && defaultDecryptionKeyName.trim().length() == 0) {
			defaultDecryptionKeyName = null;
			defaultDecryptionKeyIV = null;
			defaultDecryptionKeyKCV = null;
		}
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;		
		// The target key is always the storage key from the policy handler, so a blob ends up
		// under the configured storage key.
		String defaultEncryptionKeyName = cfg.getHsmStorageKeyName();
		String defaultEncryptionKeyIV = cfg.getHsmStorageKeyIV();
		
		return migrateBlob(cfg, DPData, KParms,
				defaultDecryptionKeyName, defaultDecryptionKeyIV, defaultDecryptionKeyKCV,
				defaultEncryptionKeyName, defaultEncryptionKeyIV);
	}
	
	@Override
	public int dpxMigrateBlobUsingDefaultKeys(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms) {
		// The source key is this thread's transport key, and its IV is always null.
		String defaultDecryptionKeyName = hsm().GetTransportKeyName();
		String defaultDecryptionKeyIV = null;
		TokenPolicyHandler_EracomHsm cfg = (TokenPolicyHandler_EracomHsm)h;		
		String defaultDecryptionKeyKCV = hsm().GetTransportKeyKCV();
		// The inner if/else belongs to this unbraced if, so the policy check runs only when the
		// transport key name is blank.
		if (defaultDecryptionKeyName != null && defaultDecryptionKeyName.trim().length() == 0)
			if (cfg.isDoubleDpxRequired()) {
				// When the handler requires a double-encrypted DPX file, a blank transport key is
				// rejected rather than treated as no key.
				throw new SystemException.JavaRuntimeException("DPX file is not double-encrypted as required by policy");
			} else {
				defaultDecryptionKeyName = null;
				defaultDecryptionKeyIV = null;
				defaultDecryptionKeyKCV = null;
			}
		
		String defaultEncryptionKeyName = cfg.getHsmStorageKeyName();
		String defaultEncryptionKeyIV = cfg.getHsmStorageKeyIV();
		
		// Goes to the eight-argument migrateBlob, so the same command, HSM call and reply handling
		// apply.
		return migrateBlob(cfg, DPData, KParms,
				defaultDecryptionKeyName, defaultDecryptionKeyIV, defaultDecryptionKeyKCV,
				defaultEncryptionKeyName, defaultEncryptionKeyIV);
	}

	@Override
	public String getLastError() {
		// This and the getters below report on this thread's AAL2Hsm, so they reflect the last
		// call made on the same thread.
		return hsm().getLastError();
	}

	@Override
	public int getRetCode() {
		return hsm().getRetCode();
	}

	@Override
	public String getStringResponse() {
		return hsm().getStringResponse();
	}

	@Override
	public String getStringReturnHostCode() {
		return hsm().getStringReturnHostCode();
	}

	@Override
	public String getStringConfirmationCode() {
		return hsm().getStringConfirmationCode();
	}

	@Override
	public int aal2GenActivationCodeXErc(byte[][] DPData_Table, short Appli_Count, KernelParms KParms, String StaticVectorIn, String SharedData, String Alea, int activationFlag, byte[] SerialNumberSuffix, byte[] XFAD, byte[] XERC) {
		// Always throws, as do the three EMV CAP verify methods below.
		throw new SystemException.JavaRuntimeException.MethodNotSupported();
	}

	@Override
	public int aaL2VerifyEMVCAPMode1(byte[] DPData, KernelParms KParms, String Password, String Challenge, String Amount, String Currency) {
		throw new SystemException.JavaRuntimeException.MethodNotSupported();
	}

	@Override
	public int aaL2VerifyEMVCAPMode2(byte[] DPData, KernelParms KParms, String Password, String[] SignedDataFields, int TDSFlag) {
		throw new SystemException.JavaRuntimeException.MethodNotSupported();
	}

	@Override
	public int aaL2VerifyEMVCAPMode3(byte[] DPData, KernelParms KParms, String Password, String Challenge) {
		throw new SystemException.JavaRuntimeException.MethodNotSupported();
	}

	@Override
	public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2,  KernelParms KParms) {
		// The sync overloads take two to eight blobs and pass them straight through in order with
		// KParms.
		return hsm().AAL2SyncTokenBlob(DPData1, DPData2, KParms);
	}

	@Override
	public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, KernelParms KParms) {
		return hsm().AAL2SyncTokenBlob(DPData1, DPData2, DPData3, KParms);
	}

	@Override
	public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3,
			byte[] DPData4, KernelParms KParms) {
		return hsm().AAL2SyncTokenBlob(DPData1, DPData2, DPData3, DPData4, KParms);
	}

	@Override
	public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, KernelParms KParms) {
		return hsm().AAL2SyncTokenBlob(DPData1, DPData2, DPData3, DPData4, DPData5, KParms);
	}

	@Override
	public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, 
			byte[] DPData5, byte[] DPData6, KernelParms KParms) {
		return hsm().AAL2SyncTokenBlob(DPData1, DPData2, DPData3, DPData4, DPData5, DPData6, KParms);
	}	

	@Override
	public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, 
			byte[] DPData5, byte[] DPData6, byte[] DPData7, KernelParms KParms) {
		return hsm().AAL2SyncTokenBlob(DPData1, DPData2, DPData3, DPData4, DPData5, DPData6, DPData7, KParms);
	}	

	@Override
	public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, 
			byte[] DPData5, byte[] DPData6, byte[] DPData7, byte[] DPData8, KernelParms KParms) {
		return hsm().AAL2SyncTokenBlob(DPData1, DPData2, DPData3, DPData4, DPData5, DPData6, DPData7, DPData8, KParms);
	}	
}
