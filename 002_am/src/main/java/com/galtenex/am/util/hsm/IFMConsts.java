package com.galtenex.am.util.hsm;

import java.util.HashMap;

public interface IFMConsts {
	/**
	 * Function IDs below this value belong to the standard modules. That is why the custom
	 * functions below start at 258 and 513.
	 */
	public static final short FM_NUMBER_CUSTOM_FM = 256;// custom defined function module id start with 256
	public static final int e2eefm_PARAM_SlotId = 1;
	public static final int e2eefm_PARAM_KeyLabel = 2;
	public static final int e2eefm_PARAM_UserPin = 4;
	public static final int e2eefm_PARAM_AlgoId = 5;

	public static final int e2eefm_PARAM_PrivateKeyLabel = 16;
	public static final int e2eefm_PARAM_ServerRandom = 17;
	public static final int e2eefm_PARAM_E2EE_RPIN = 18;
	public static final int e2eefm_PARAM_InitVector = 19;
	public static final int e2eefm_PARAM_ClientRandom = 20;
	public static final int e2eefm_PARAM_TransformedPin = 21;
	public static final int e2eefm_PARAM_Salt = 22;
	public static final int e2eefm_PARAM_PinIndex = 24;
	public static final int e2eefm_PARAM_KeyLabelHistorical = 34;// for TransformPin
	public static final int e2eefm_PARAM_AlgoIdHistorical = 35;// for TransformPin
	public static final int e2eefm_PARAM_KeyLabelNew = 36;// for TransformPin
	public static final int e2eefm_PARAM_AlgoIdNew = 37;// for TransformPin
	public static final int e2eefm_PARAM_RPIN_Customize = 38;// Customize Default FM

	public static final int e2eefm_PARAM_Modulus = 81;
	public static final int e2eefm_PARAM_Exponent = 82;
	public static final int e2eefm_PARAM_OAEP = 83;

	/* PIN policy: When key label is specified, if the policy specific in RPIN cannot be satisfied,
	 * then the security officer's policy should be used. */
	public static final int e2eefm_PARAM_PwdPolicyParam = 186;// Used in VerifyPwd
	/**
	 * If both policy parameters are sent, this structure wins over e2eefm_PARAM_PwdPolicyParam.
	 */
	public static final int e2eefm_PARAM_PwdPolicyStruct = 187;// Used in VerifyPwd. It has higher priority than e2eefm_PARAM_PwdPolicyParam

	public static final int e2eefm_PARAM_DebugMessage = 208;// the  debug information returned from HSM
	public static final int e2eefm_PARAM_ErrorMessage = 223;// the information about the returned value
	/**
	 * Parameter IDs and function IDs are separate number spaces. So 256 here, or 513 to 515 for
	 * OTP, can reuse values also used by a function ID without conflict.
	 */
	public static final int e2eefm_PARAM_TransformedPinHistorical = 256;// Transformed Pin using historical key/algo/PinIndex

	// OTP parameters
	public static final int e2eefm_PARAM_OathMovingFactor = 513;// CTR for HOTP; TimeStep for TOTP
	public static final int e2eefm_PARAM_OathCodeDigits = 514;// Number of digits in the OTP code
	public static final int e2eefm_PARAM_OathCheckSum = 515;// Boolean to Indicate whether a decimal checksum digit follows the code
	public static final int e2eefm_PARAM_OathTruncationOffset = 516;// Number of bytes to truncate
	public static final int e2eefm_PARAM_OathSecret = 517;
	public static final int e2eefm_PARAM_OathOtp = 518;// the generated OTP code
	public static final int e2eefm_PARAM_OathSuite = 519;// Indicates the suite for OCRA algorithm (T or Q mode)
	public static final int e2eefm_PARAM_OathQuestion = 520;// Session info for OCRA algorithm
	public static final int e2eefm_PARAM_OathPassword = 521;// Password, if present
	// For OCRA-T-Suite
	public static final int e2eefm_PARAM_OathSession = 528;
	public static final int e2eefm_PARAM_OathTimestamp = 529;
	// For sync
	public static final int e2eefm_PARAM_OathMovingFactorFloor = 530;
	public static final int e2eefm_PARAM_OathMovingFactorCeiling = 531;
	public static final int e2eefm_PARAM_OathTimestampFloor = 532;
	public static final int e2eefm_PARAM_OathTimestampCeiling = 533;

	/*---------------------------------- Function ID list -----------------------------------------------*/
	public static final int e2eefm_FUNC_GetPublicKey = 16; // == DS_FUNC_KEY_GetPublicKey
	public static final int e2eefm_FUNC_VerifyPassword = 258;
	public static final int e2eefm_FUNC_TransformPassword = 259;
	public static final int e2eefm_FUNC_ChangePassword = 260;

	/**
	 * This is an algorithm value, not a function ID. It is passed in an AlgoId parameter.
	 */
	public static final int e2eefm_ALGO_TPIN_Format01 = 257;// Algo value used in TransformToken

	// HSM OTP Authenticator function ID list
	public static final int e2eefm_FUNC_OathHotp = 513;
	public static final int e2eefm_FUNC_OathEncryptSecret = 514;
	public static final int e2eefm_FUNC_OathOcraSuite = 515;

	/* Return Value for Function Module */
	public static final int e2eefm_RV_OK = 0;
	public static final int e2eefm_RV_FAIL = 1;
	public static final int e2eefm_RV_RESPONSE_BUFFER_TOO_SMALL = 2;
	public static final int e2eefm_RV_ENCRYPTION_FAIL = 3;
	public static final int e2eefm_RV_DECRYPTION_FAIL = 4;
	public static final int e2eefm_RV_INIT_VECTOR_FAIL = 5;
	public static final int e2eefm_RV_MEMORY_ALLOC_FAIL = 49;
	public static final int e2eefm_RV_REQUEST_FORMAT_INVALID = 83;
	public static final int e2eefm_RV_FUNCTION_NOT_SUPPORTED = 84;

	// RPIN decryption failed, customized FM might sync client random
	public static final int e2eefm_RV_RPIN_DECRYPTION_FAIL = 576;
	// The RPIN customize default FM cannot be decrypted
	// So the FM is not customized or the FM can't be decrypted in current mode
	public static final int e2eefm_RV_RPIN_Customize_DECRYPTION_FAIL = 577;

	/* Pin verification failed, error codes with registered messages */
	public static final int e2eefm_RV_TPIN_Illegal = Util.registerErrorCode(0x02B0, "Pin illegal");
	public static final int e2eefm_RV_TPIN_TooShort = Util.registerErrorCode(0x02B1, "Pin too short");
	public static final int e2eefm_RV_TPIN_TooLong = Util.registerErrorCode(0x02B2, "Pin too long");
	public static final int e2eefm_RV_TPIN_MandatoryChars = Util.registerErrorCode(0x02B3, "Pin has insufficent mandatory chars");
	public static final int e2eefm_RV_TPIN_ForbiddenChars = Util.registerErrorCode(0x02B4, "Pin has forbidden chars");
	public static final int e2eefm_RV_TPIN_AllowedChars = Util.registerErrorCode(0x02B5, "Pin should only contain explicitly allowed chars");
	public static final int e2eefm_RV_TPIN_MaxConsecutive = Util.registerErrorCode(0x02B6, "Pin exceeds max consecutive chars");
	public static final int e2eefm_RV_TPIN_ForbiddenWords = Util.registerErrorCode(0x02B7, "Pin has forbidden words");
	public static final int e2eefm_RV_TPIN_MinUpperCase = Util.registerErrorCode(0x02B8, "Pin has insufficient upper case chars");
	public static final int e2eefm_RV_TPIN_MinLowerCase = Util.registerErrorCode(0x02B9, "Pin has insufficient lower case chars");
	public static final int e2eefm_RV_TPIN_MinNumeric = Util.registerErrorCode(0x02BA, "Pin has insufficient numeric chars");
	public static final int e2eefm_RV_TPIN_MinAlpha = Util.registerErrorCode(0x02BB, "Pin has insufficient alphabetic chars");
	public static final int e2eefm_RV_TPIN_MinNonAlpha = Util.registerErrorCode(0x02BC, "Pin has insufficient non-alphabetic chars");
	public static final int e2eefm_RV_TPIN_NumRepeatChars = Util.registerErrorCode(0x02BD, "Pin exceeds max repeat chars");
	public static final int e2eefm_RV_TPIN_SequentialAlpha = Util.registerErrorCode(0x02BE, "Pin exceeds max sequential alphabetic chars");
	public static final int e2eefm_RV_TPIN_SequentialNumeric = Util.registerErrorCode(0x02BF, "Pin exceeds max sequential numeric chars");
	public static final int e2eefm_RV_VERIFY_FAIL_PIN = Util.registerErrorCode(0x02C0, "Pin verification failed");
	public static final int e2eefm_RV_VERIFY_FAIL_ServerRandom = Util.registerErrorCode(0x02C1, "Server random verification failed");
	public static final int e2eefm_RV_VERIFY_FAIL_ClientRandom = Util.registerErrorCode(0x02C2, "Client random verification failed");
	public static final int e2eefm_RV_VERIFY_OLD_AND_NEW_PINS_SAME = Util.registerErrorCode(0x02C3, "Old and new pins are the same");
	public static final int e2eefm_RV_VERIFY_NEW_PIN_USED_BEFORE = Util.registerErrorCode(0x02C4, "Pin has been used before");
	public static final int e2eefm_RV_VERIFY_FAIL_Salt = Util.registerErrorCode(0x02C5, "Salt verification failed");

	/**
	 * Holds the message for each registered error code so callers can turn a return value into
	 * text. The map is filled only by the interface's static initializer, through the
	 * e2eefm_RV_TPIN and e2eefm_RV_VERIFY constants.
	 */
	public static class Util {
		public static final HashMap<Integer, String> ERROR_MESSAGES = new HashMap<Integer, String>();

		/**
		 * Stores the message and returns the code unchanged, so a constant can be declared and
		 * registered in one expression. A duplicate code would silently replace the earlier
		 * message.
		 */
		private static int registerErrorCode(int code, String msg) {
			ERROR_MESSAGES.put(code, msg);
			return code;
		}
	}
}
