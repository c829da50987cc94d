/*
 * Adapts the VascoToken.VacmanApiFacade interface to an AAL2Wrap object kept per thread, calling
 * most of its operations reflectively by method name and parameter types. Most public methods
 * build a name, a Class array and an argument array with primitives boxed, pass them to
 * invokeAAL2Wrap, then cast and unbox the result; a few call the wrap directly. Resolved Method
 * objects are cached in one static map shared by every thread, while error and status values are
 * read from the calling thread's own wrap, so they reflect that thread's most recent call. The two
 * DPX init methods may first decrypt the init key through the policy handler. The transport-key
 * and blob-migration methods return fixed values without touching the wrap.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.SystemException;
import com.vasco.utils.AAL2Wrap;
import com.vasco.utils.Digipass;
import com.vasco.utils.DigipassInfo;
import com.vasco.utils.KernelParms;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VacmanApiFacade_NonHsm implements VascoToken.VacmanApiFacade {
    /**
     * Cache of resolved methods, keyed by method name followed by the text of the parameter-type
     * array. It is static, so all instances and threads share it, and every access goes through a
     * lock on the map itself.
     */
    static final  Map<String, Method> vascoMethodMap = new HashMap<String, Method>();

    // Reflective lookups are cached by method name and parameter types
    static Object invokeAAL2Wrap(AAL2Wrap wrap, String methodName, Class[] paramTypes, Object[] paramValues) {
        // For example, AAL2GenPassword with byte[], KernelParms and String gives the key
        // "AAL2GenPassword[class [B, class com.vasco.utils.KernelParms, class java.lang.String]".
        // A no-argument call such as getAppliCount gives "getAppliCount[]". Including the types
        // keeps the AAL2SyncTokenBlob overloads apart.
        String methodKey = methodName + Arrays.toString(paramTypes);
        try {
            Method method = null;
            // Lookup and insert happen under one lock because HashMap is not safe for concurrent
            // use. Resolution uses the runtime class of the wrap and getMethod, so only public
            // methods, including inherited ones, are found.
            synchronized (vascoMethodMap) {
                method = vascoMethodMap.get(methodKey);
                if (method == null) {
                    method = wrap.getClass().getMethod(methodName, paramTypes);
                    if (method != null) {
                        vascoMethodMap.put(methodKey, method);
                    }
                }
            }
            // The invoke runs outside the lock, so threads working on their own wraps do not wait
            // for each other. Method.invoke unboxes the Integer and Short arguments for int and
            // short parameters and boxes any primitive result.
            return method.invoke(wrap, paramValues);
        }
        catch (Exception e) {
            // Every checked or unchecked failure ends up here: a missing method, an access error,
            // or an InvocationTargetException carrying whatever the wrap itself threw. It is
            // rethrown unchecked with the method name, and the cause is kept. Casts and unboxing
            // in the callers run outside this try.
            throw new SystemException.JavaRuntimeException("Method not supported, methodName=" + methodName, e);
        }
    }

    /**
     * One wrap per thread, created on first use. Because it is static, facade instances used on
     * the same thread share one wrap and its error state. Nothing here ever removes a thread's
     * wrap.
     */
    private static ThreadLocal<AAL2Wrap> wrapHolder = new ThreadLocal<AAL2Wrap>();

    /**
     * Lazily creates and returns the calling thread's wrap. The status getters below depend on
     * getting the same object that the preceding operation used.
     */
    private AAL2Wrap currentWrap() {
        if (wrapHolder.get() == null) {
            wrapHolder.set(new AAL2Wrap());
        }
        return wrapHolder.get();
    }

    /**
     * The init key is decrypted only when the handler implements EncryptedTransportKeyFeature and
     * reports encryption as enabled. A null handler fails the instanceof test, so the key is
     * passed through unchanged.
     */
    public String[] dpxInit(ITokenPolicyHandler h, String FileName, String InitKey) {
        if (h instanceof ITokenPolicyHandler.EncryptedTransportKeyFeature && ((ITokenPolicyHandler.EncryptedTransportKeyFeature) h).isTransportKeyEncryptionEnabled()) {
            InitKey = ((ITokenPolicyHandler.EncryptedTransportKeyFeature) h).decryptTransportKey(InitKey);
        }
        return (String[]) invokeAAL2Wrap(currentWrap(), "AAL2DPXInit", new Class[] { String.class, String.class }, new Object[] { FileName, InitKey });
    }

    /**
     * Only InitKey goes through transport-key decryption. OperKey and AdminKey are forwarded
     * exactly as given.
     */
    public String[] dpxInitEx(ITokenPolicyHandler h, String FileName, String InitKey, String OperKey, String AdminKey) {
        if (h instanceof ITokenPolicyHandler.EncryptedTransportKeyFeature && ((ITokenPolicyHandler.EncryptedTransportKeyFeature) h).isTransportKeyEncryptionEnabled()) {
            InitKey = ((ITokenPolicyHandler.EncryptedTransportKeyFeature) h).decryptTransportKey(InitKey);
        }
        return (String[]) invokeAAL2Wrap(currentWrap(), "AAL2DPXInitEx", new Class[] { String.class, String.class, String.class, String.class }, new Object[] { FileName, InitKey, OperKey, AdminKey });
    }

    public Digipass dpxGetToken(String appliName, KernelParms RunParms) {
        return (Digipass) invokeAAL2Wrap(currentWrap(), "AAL2DPXGetToken", new Class[] { String.class, KernelParms.class }, new Object[] { appliName, RunParms });
    }

    /**
     * Called directly rather than reflectively. The count is narrowed to short, so values outside
     * -32768 to 32767 wrap around; for example, 40000 becomes -25536.
     */
    public Digipass dpxGetTokenBlobs(int appliCount, KernelParms RunParms) {
        return currentWrap().AAL2DPXGetTokenBlobs((short) appliCount, RunParms);
    }

    public int dpxGetAppliCount() {
        // The result is cast to Number, so any boxed numeric return type is accepted.
        // dpxGetTokenCount below casts to Integer, so any other return type fails there with
        // ClassCastException.
        Number ret = (Number) invokeAAL2Wrap(currentWrap(), "getAppliCount", new Class[] {}, new Object[] {});
        return ret.intValue();
    }

    public int dpxGetTokenCount() {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "getTokenCount", new Class[] {}, new Object[] {});
        return ret.intValue();
    }

    /**
     * This and the following getters read state left on this thread's wrap by the last operation,
     * so call them right after the operation they describe and on the same thread.
     */
    public String getLastError() {
        return currentWrap().getLastError();
    }

    public int getRetCode() {
        return currentWrap().getRetCode();
    }

    public String getStringReturnHostCode() {
        return currentWrap().getStringReturnHostCode();
    }

    public String getStringConfirmationCode() {
        return currentWrap().getStringConfirmationCode();
    }

    public String getStringResponse() {
        return currentWrap().getStringResponse();
    }

    public String dpxGetErrorMsg(int dpxErrorCode) {
        // The parameter type is int.class, which matches only a primitive int parameter. The boxed
        // Integer is unwrapped by invoke.
        return (String) invokeAAL2Wrap(currentWrap(), "AAL2DPXGetErrorMsg", new Class[] { int.class }, new Object[] { new Integer(dpxErrorCode) });
    }

    public int dpxClose() {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2DPXClose", new Class[] {}, new Object[] {});
        return ret.intValue();
    }

    /**
     * Returns a two-element array whose entries are both null, without calling the wrap.
     */
    public String[] dpxGetTransportKeyNameAndKCV() {
        return new String[] { null, null };
    }

    /**
     * Returns 0 regardless of its arguments, without calling the wrap. The same holds for the
     * other migrateBlob overload and dpxMigrateBlobUsingDefaultKeys.
     */
    public int migrateBlob(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV) {
        return 0;
    }

    public int migrateBlob(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV, String EncryptionKeyName,
            String EncryptionKeyIV) {
        return 0;
    }
    
    public int dpxMigrateBlobUsingDefaultKeys(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms)
    {
        return 0;
    }

    /**
     * The handler argument plays no part in this call. A null result from the wrap would throw
     * NullPointerException at intValue, outside the catch in invokeAAL2Wrap.
     */
    public int aal2VerifyPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String Password, String Challenge) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2VerifyPassword", new Class[] { byte[].class, KernelParms.class, String.class, String.class }, new Object[] { DPData,
                KParms, Password, Challenge });
        return ret.intValue();
    }

    /**
     * Same as aal2VerifyPassword, with ServerPublicKey appended as a fifth String argument.
     * Because the parameter-type list differs, it gets its own cache key.
     */
    public int aal2VerifyPasswordEs(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Password, String Challenge, String ServerPublicKey) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2VerifyPasswordEs", new Class[] { byte[].class, KernelParms.class, String.class, String.class, String.class }, new Object[] {
                DPData, RunParms, Password, Challenge, ServerPublicKey });
        return ret.intValue();
    }

    /**
     * FieldCount and DeferredSignatureData are boxed to match the int.class entries.
     * SignedDataFields is passed as one String[] argument and is not spread into separate
     * arguments.
     */
    public int aal2VerifySignature(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String Signature, String[] SignedDataFields, int FieldCount, int DeferredSignatureData) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2VerifySignature", new Class[] { byte[].class, KernelParms.class, String.class, String[].class, int.class, int.class },
                new Object[] { DPData, KParms, Signature, SignedDataFields, new Integer(FieldCount), new Integer(DeferredSignatureData) });
        return ret.intValue();
    }

    /**
     * The two password and challenge pairs are forwarded in the order password1, challenge1,
     * password2, challenge2. Swapping them changes which values the wrap receives in each
     * position.
     */
    public int aal2SyncTokenAndHost(ITokenPolicyHandler h, byte[] dpData, KernelParms KParms, String password1, String challenge1, String password2, String challenge2) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenAndHost", new Class[] { byte[].class, KernelParms.class, String.class, String.class, String.class, String.class },
                new Object[] { dpData, KParms, password1, challenge1, password2, challenge2 });
        return ret.intValue();
    }

    /**
     * Returns the wrap's String unchanged, including null.
     */
    public String aal2GenerateChallenge(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms) {
        String chal = (String) invokeAAL2Wrap(currentWrap(), "AAL2GenerateChallenge", new Class[] { byte[].class, KernelParms.class }, new Object[] { DPData, KParms });
        return chal;
    }

    public String aal2Unlock(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String challenge) {
        String code = (String) invokeAAL2Wrap(currentWrap(), "AAL2Unlock", new Class[] { byte[].class, KernelParms.class, String.class }, new Object[] { DPData, KParms, challenge });
        return code;
    }

    public int aal2ChangeStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String oldPassword, String newPassword) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2ChangeStaticPassword", new Class[] { byte[].class, KernelParms.class, String.class, String.class }, new Object[] { DPData,
                KParms, oldPassword, newPassword });
        return ret.intValue();
    }

    public int aal2ResetStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2ResetStaticPassword", new Class[] { byte[].class, KernelParms.class }, new Object[] { DPData, KParms });
        return ret.intValue();
    }

    public int aal2GenPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String challenge) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2GenPassword", new Class[] { byte[].class, KernelParms.class, String.class }, new Object[] { DPData, KParms, challenge });
        return ret.intValue();
    }

    /**
     * The byte arrays are passed by reference, so any writes the wrap makes into ActivationFormat,
     * SNsuffix or Acode are visible to the caller after return.
     */
    public int aal2GenActivationCodeEx(byte[] DPData, KernelParms RunParms, String StaticVectorIn, String QAKey, String Alea, byte[] ActivationFormat, byte[] SNsuffix, byte[] Acode) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2GenActivationCodeEx", new Class[] { byte[].class, KernelParms.class, String.class, String.class, String.class, byte[].class,
                byte[].class, byte[].class }, new Object[] { DPData, RunParms, StaticVectorIn, QAKey, Alea, ActivationFormat, SNsuffix, Acode });
        return ret.intValue();
    }

    public DigipassInfo aal2GetTokenInfo(byte[] DPData, KernelParms KParms) {
        DigipassInfo di = (DigipassInfo) invokeAAL2Wrap(currentWrap(), "AAL2GetTokenInfo", new Class[] { byte[].class, KernelParms.class }, new Object[] { DPData, KParms });
        // On a null result, the blob length and the thread's last error and return code are
        // printed to standard error. This works only because currentWrap returns the same
        // per-thread wrap that just failed. A null DPData would throw NullPointerException here.
        if (di == null) {
            System.err.println("AAL2GetTokenInfo: " + DPData.length + ' ' + currentWrap().getLastError() + ' ' + currentWrap().getRetCode());
        }
        return di;
    }

    /**
     * Value is passed by reference, so the caller sees any bytes the wrap stores into it.
     */
    public int aal2GetTokenProperty(byte[] DPData, KernelParms KParms, int Property, byte[] Value) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2GetTokenProperty", new Class[] { byte[].class, KernelParms.class, int.class, byte[].class }, new Object[] { DPData, KParms,
                new Integer(Property), Value });
        return ret.intValue();
    }

    public int aal2SetTokenProperty(byte[] DPData, KernelParms KParms, int Property, int Value) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SetTokenProperty", new Class[] { byte[].class, KernelParms.class, int.class, int.class },
                new Object[] { DPData, KParms, new Integer(Property), new Integer(Value) });
        return ret.intValue();
    }

    /**
     * The field selector is boxed to match int.class, and the String result is returned as is,
     * including null.
     */
    public String aal2GetTokenSingleInfo(byte[] DPData, KernelParms KParms, int field) {
        String ret = (String) invokeAAL2Wrap(currentWrap(), "AAL2GetTokenSingleInfo", new Class[] { byte[].class, KernelParms.class, int.class }, new Object[] { DPData, KParms,
                new Integer(field) });
        return ret;
    }

    public int aal2ResetTokenInfo(byte[] DPData, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2ResetTokenInfo", new Class[] { byte[].class, KernelParms.class }, new Object[] { DPData, KParms });
        return ret.intValue();
    }

    /**
     * The three indices are boxed in the order sequence number, row, column, which must match the
     * declared int.class positions.
     */
    public int aal2MxGenAuthChar(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, int RowIndex, int ColIndex) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2MXGenAuthChar",
                new Class[] { byte[].class, KernelParms.class, int.class, int.class, int.class }, new Object[] { DPData, RunParms, new Integer(MXCardSequenceNumber), new Integer(RowIndex), new Integer(ColIndex) });
        return ret.intValue();
    }

    /**
     * All four int arguments are boxed to match the int.class entries, and the String result is
     * returned without a null check.
     */
    public String aal2MxGenerateChallenge(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, int RowsNumber, int ColumnsNumber, int SecurityLevel) {
        return (String) invokeAAL2Wrap(currentWrap(), "AAL2MXGenerateChallenge", new Class[] { byte[].class, KernelParms.class, int.class, int.class, int.class,
                int.class },
                new Object[] { DPData, RunParms, new Integer(MXCardSequenceNumber), new Integer(RowsNumber), new Integer(ColumnsNumber),
                        new Integer(SecurityLevel) });
    }

    public int aal2MxVerifyPassword(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, String Password, String Challenge) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2MXVerifyPassword", new Class[] { byte[].class, KernelParms.class, int.class, String.class, String.class },
                new Object[] { DPData, RunParms, new Integer(MXCardSequenceNumber), Password, Challenge });
        return ret.intValue();
    }

    /**
     * Same argument layout as aal2ChangeStaticPassword, but it reaches a different wrap method by
     * name. The handler is not used.
     */
    public int aal2ChangeEncryptedStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Challenge, String CESPR) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2ChangeEncryptedStaticPassword", new Class[] { byte[].class, KernelParms.class, String.class, String.class }, new Object[] {
                DPData, RunParms, Challenge, CESPR });
        return ret.intValue();
    }

    public int aal2ChangeEncryptedStaticPasswordEs(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Challenge, String CESPR, String ServerPublicKey) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2ChangeEncryptedStaticPasswordEs", new Class[] { byte[].class, KernelParms.class, String.class, String.class, String.class },
                new Object[] { DPData, RunParms, Challenge, CESPR, ServerPublicKey });
        return ret.intValue();
    }

    /**
     * Appli_Count is boxed as Short so that invoke can match the short.class parameter.
     * DPData_Table is passed as a single byte[][] argument, and the three trailing byte arrays are
     * passed by reference.
     */
    public int aal2GenActivationCodeXErc(byte[][] DPData_Table, short Appli_Count, KernelParms KParms, String StaticVectorIn, String SharedData, String Alea, int activationFlag,
            byte[] SerialNumberSuffix, byte[] XFAD, byte[] XERC) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2GenActivationCodeXErc", new Class[] { byte[][].class, short.class, KernelParms.class, String.class, String.class,
                String.class,
                int.class, byte[].class, byte[].class, byte[].class },
                new Object[] { DPData_Table, new Short(Appli_Count), KParms, StaticVectorIn, SharedData, Alea, new Integer(activationFlag), SerialNumberSuffix, XFAD, XERC });
        return ret.intValue();
    }

    /**
     * The Java method name differs in case from the wrap method it calls. Only the string given
     * here is used for lookup.
     */
    public int aaL2VerifyEMVCAPMode1(byte[] DPData, KernelParms KParms, String Password, String Challenge, String Amount, String Currency) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2VerifyEMVCAPMode1", new Class[] { byte[].class, KernelParms.class, String.class, String.class, String.class, String.class },
                new Object[] { DPData, KParms, Password, Challenge, Amount, Currency });
        return ret.intValue();
    }

    /**
     * SignedDataFields is passed as one String[] argument, and TDSFlag is boxed for the int.class
     * slot.
     */
    public int aaL2VerifyEMVCAPMode2(byte[] DPData, KernelParms KParms, String Password, String[] SignedDataFields, int TDSFlag) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2VerifyEMVCAPMode2", new Class[] { byte[].class, KernelParms.class, String.class, String[].class, int.class },
                new Object[] { DPData, KParms, Password, SignedDataFields, new Integer(TDSFlag) });
        return ret.intValue();
    }

    public int aaL2VerifyEMVCAPMode3(byte[] DPData, KernelParms KParms, String Password, String Challenge) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2VerifyEMVCAPMode3", new Class[] { byte[].class, KernelParms.class, String.class, String.class }, new Object[] { DPData, KParms,
                Password, Challenge });
        return ret.intValue();
    }

    /**
     * The AAL2SyncTokenBlob overloads differ only in how many blobs they take, from two to eight.
     * Each builds a Class array of matching length, so each count resolves and caches its own
     * Method. For example, this one uses the key "AAL2SyncTokenBlob[class [B, class [B, class
     * com.vasco.utils.KernelParms]".
     */
    public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenBlob", new Class[] { byte[].class, byte[].class, KernelParms.class }, new Object[] { DPData1, DPData2, KParms });
        return ret.intValue();
    }

    public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenBlob", new Class[] { byte[].class, byte[].class, byte[].class, KernelParms.class }, new Object[] { DPData1, DPData2,
                DPData3, KParms });
        return ret.intValue();
    }

    public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenBlob", new Class[] { byte[].class, byte[].class, byte[].class, byte[].class, KernelParms.class },
                new Object[] { DPData1, DPData2, DPData3, DPData4, KParms });
        return ret.intValue();
    }

    public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenBlob", new Class[] { byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, KernelParms.class },
                new Object[] { DPData1, DPData2, DPData3, DPData4, DPData5, KParms });
        return ret.intValue();
    }

    public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, byte[] DPData6, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenBlob", new Class[] { byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, KernelParms.class },
                new Object[] { DPData1, DPData2, DPData3, DPData4, DPData5, DPData6, KParms });
        return ret.intValue();
    }

    public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, byte[] DPData6, byte[] DPData7, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenBlob", new Class[] { byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, byte[].class,
                KernelParms.class }, new Object[] { DPData1, DPData2, DPData3, DPData4, DPData5, DPData6, DPData7, KParms });
        return ret.intValue();
    }

    /**
     * With eight blobs the type array holds nine entries, eight byte[].class followed by
     * KernelParms.class. Argument order must match it exactly.
     */
    public int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, byte[] DPData6, byte[] DPData7, byte[] DPData8, KernelParms KParms) {
        Integer ret = (Integer) invokeAAL2Wrap(currentWrap(), "AAL2SyncTokenBlob", new Class[] { byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, byte[].class,
                byte[].class, KernelParms.class }, new Object[] { DPData1, DPData2, DPData3, DPData4, DPData5, DPData6, DPData7, DPData8, KParms });
        return ret.intValue();
    }

}
