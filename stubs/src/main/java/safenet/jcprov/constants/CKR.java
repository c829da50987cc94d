// Stand-in for SafeNet JCPROV (safenet.jcprov.constants.CKR): PKCS#11 return values (CKR_*). Standard
// values carry their PKCS#11 numbers; the vendor extension takes one from the vendor-defined range
// (CKR_VENDOR_DEFINED = 0x80000000).
package safenet.jcprov.constants;

/**
 * Holds only the return codes listed here, each with its standard PKCS#11 number; JCPROV's CKR
 * also defines the remaining standard codes.
 */
public final class CKR extends CK_RV {
    public static final CKR OK = new CKR(0x0L);
    public static final CKR SLOT_ID_INVALID = new CKR(0x3L);
    public static final CKR GENERAL_ERROR = new CKR(0x5L);
    public static final CKR ARGUMENTS_BAD = new CKR(0x7L);
    public static final CKR ATTRIBUTE_SENSITIVE = new CKR(0x11L);
    public static final CKR ATTRIBUTE_TYPE_INVALID = new CKR(0x12L);
    public static final CKR DATA_LEN_RANGE = new CKR(0x21L);
    public static final CKR DEVICE_ERROR = new CKR(0x30L);
    public static final CKR ENCRYPTED_DATA_INVALID = new CKR(0x40L);
    public static final CKR ENCRYPTED_DATA_LEN_RANGE = new CKR(0x41L);
    public static final CKR KEY_HANDLE_INVALID = new CKR(0x60L);
    public static final CKR KEY_TYPE_INCONSISTENT = new CKR(0x63L);
    public static final CKR KEY_FUNCTION_NOT_PERMITTED = new CKR(0x68L);
    public static final CKR MECHANISM_INVALID = new CKR(0x70L);
    public static final CKR MECHANISM_PARAM_INVALID = new CKR(0x71L);
    public static final CKR OBJECT_HANDLE_INVALID = new CKR(0x82L);
    public static final CKR OPERATION_ACTIVE = new CKR(0x90L);
    public static final CKR OPERATION_NOT_INITIALIZED = new CKR(0x91L);
    public static final CKR PIN_INCORRECT = new CKR(0xA0L);
    public static final CKR SESSION_HANDLE_INVALID = new CKR(0xB3L);
    public static final CKR SESSION_PARALLEL_NOT_SUPPORTED = new CKR(0xB4L);
    public static final CKR USER_ALREADY_LOGGED_IN = new CKR(0x100L);
    public static final CKR USER_NOT_LOGGED_IN = new CKR(0x101L);
    public static final CKR USER_TYPE_INVALID = new CKR(0x103L);
    public static final CKR BUFFER_TOO_SMALL = new CKR(0x150L);
    public static final CKR CRYPTOKI_NOT_INITIALIZED = new CKR(0x190L);
    public static final CKR CRYPTOKI_ALREADY_INITIALIZED = new CKR(0x191L);
    /** Vendor extension: access to the object or function is denied. */
    public static final CKR ACCESS_DENIED = new CKR(0x80000001L);

    private CKR(long value) {
        super(value);
    }
}
