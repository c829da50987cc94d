/*
 * Package-private holder of static native methods whose signatures mirror ISafenetMkII one for
 * one, so SafenetMkII_Mk2 can forward each call without conversion. The static block loads the
 * SafenetMkII library when the class initializes, which happens on the first call to any of these
 * methods. A missing library therefore surfaces as an UnsatisfiedLinkError at that point.
 */
package com.galtenex.am.core.auth.safenetE2EE;

/**
 * JNI bindings to the SafenetMkII native library.
 */
class SafenetMkII
{
	static {System.loadLibrary("SafenetMkII");}

	/**
	 * JNI resolves each native by package, class and method name, with each underscore in a name
	 * escaped as _1 in the symbol. Renaming or moving this class or any of its methods therefore
	 * breaks linking with the library.
	 */
	public static native int EFT_EE0800_Encipher(byte FM, ISafenetMkII.KEYSPEC inDPK, byte CipherMode, byte[] ICV_8, byte[] clear_data, byte[] outOCV_8, java.io.ByteArrayOutputStream enc_data);
	public static native int EFT_EE0801_Decipher(byte FM, ISafenetMkII.KEYSPEC inDPK, byte CipherMode, byte[] ICV_8, byte[] enc_data, byte[] OCV_out8, java.io.ByteArrayOutputStream clear_data);
	
	/**
	 * Converts a result code from any of these methods into text.
	 */
	public static native String EFT_ErrToString(int Error);
	
	/**
	 * outStatus is created by the caller and receives the results in its fields; the int is the
	 * command's result code.
	 */
	public static native int EFT_01_GetESMStatus(String ESMID, ISafenetMkII.ESMStatus outStatus);
	
	/**
	 * inPK1 is the key passed in, while outPK2 and out8PVC are holders the caller supplies for the
	 * results.
	 */
	public static native int EFT_EE3000_OBM_GetPublicKey(byte FM, ISafenetMkII.KEYSPEC inPK1, ISafenetMkII.KEYSPEC outPK2, byte[] out8PVC);
	public static native int EFT_EE3001_OBM_GenerateRandomNumber(byte FM, int RandomLength, java.io.ByteArrayOutputStream outRandomNumber);
	public static native int EFT_EE3004_OBM_SetPassword_RSAEncrypted_TPV(byte FM, ISafenetMkII.KEYSPEC inSK, byte[] C, byte[] P, byte[] RN, byte AlgorithmID, byte[] DataA, byte[] DataB, ISafenetMkII.KEYSPEC inKTPV, java.io.ByteArrayOutputStream ReferenceTPV);
	/**
	 * Verification writes no output object, so its outcome is carried only by the returned int.
	 */
	public static native int EFT_EE3005_OBM_VerifyPassword_RSAEncrypted_TPV(byte FM, ISafenetMkII.KEYSPEC inSK, byte[] inC, byte[] inP, byte[] inRN, byte AlgorithmID, byte[] inDataA, byte[] inDataB, ISafenetMkII.KEYSPEC inKTPV, byte[] inReferenceTPV);
	public static native int EFT_EE3006_OBM_ChangePassword_RSAEncrypted_TPV(byte FM, ISafenetMkII.KEYSPEC inSK, byte[] C, byte[] P, byte[] RN, byte AlgorithmID1, byte[] DataA1, byte[] DataB1, ISafenetMkII.KEYSPEC inKTPV1, byte[] ReferenceTPV1, byte AlgorithmID2, byte[] DataA2, byte[] DataB2, ISafenetMkII.KEYSPEC inKTPV2, java.io.ByteArrayOutputStream ReferenceTPV2);

	/**
	 * The native side reads arguments in the declared order and types, so any change to this long
	 * positional list needs the matching change in the library.
	 */
	public static native int EFT_EE3008_OBM_PrintPassword(String ESMID, byte FM, byte PasswordType, byte PasswordLength, byte AlgorithmID, byte[] inDataA, byte[] inDataB, ISafenetMkII.KEYSPEC inKTPV, int DataSets, int LineNo1, int ColumnNo1, byte[] Data1, int LineNo2, int ColumnNo2, byte[] Data2, int LineNo3, int ColumnNo3, byte[] Data3, int LineNo4, int ColumnNo4, byte[] Data4, int LineNo5, int ColumnNo5, byte[] Data5, int LineNo6, int ColumnNo6, byte[] Data6, int LineNo7, int ColumnNo7, byte[] Data7, int LineNo8, int ColumnNo8, byte[] Data8, int LineNo9, int ColumnNo9, byte[] Data9, int LineNo10, int ColumnNo10, byte[] Data10, java.io.ByteArrayOutputStream ReferenceTPV);
	
	public static native int EFT_EE3016_OBM_GetPrintToken(String ESMID, byte FM, byte[] out8PrintToken);

	public static native int EFT_EE3017_OBM_GenerateRandomPIN(String ESMID, byte FM, int PINType, int PINLength, byte AlgorithmID, byte[] DataA, byte[] DataB, ISafenetMkII.KEYSPEC inKTPV, byte[] PrintToken, ISafenetMkII.KEYSPEC inPPK, java.io.ByteArrayOutputStream ePPK_PIN, java.io.ByteArrayOutputStream ReferenceTPV);

	public static native int EFT_EE3018_OBM_PrintEncryptedPIN(String ESMID, byte FM, int PINLength, ISafenetMkII.KEYSPEC inPPK, byte[] ePPK_PIN, int DataSets, int LineNo1, int ColumnNo1, byte[] Data1, int LineNo2, int ColumnNo2, byte[] Data2, int LineNo3, int ColumnNo3, byte[] Data3, int LineNo4, int ColumnNo4, byte[] Data4, int LineNo5, int ColumnNo5, byte[] Data5, int LineNo6, int ColumnNo6, byte[] Data6, int LineNo7, int ColumnNo7, byte[] Data7, int LineNo8, int ColumnNo8, byte[] Data8, int LineNo9, int ColumnNo9, byte[] Data9, int LineNo10, int ColumnNo10, byte[] Data10);
	
	public static native int EFT_EE3021_OBM_GenerateRandomPIN2(String ESMID, byte FM, int PINType, byte[] RestrictedChars, int PINLength, byte AlgorithmID, byte[] DataA, byte[] DataB, ISafenetMkII.KEYSPEC inKTPV, byte[] PrintToken, ISafenetMkII.KEYSPEC inPPK, java.io.ByteArrayOutputStream ePPK_PIN, java.io.ByteArrayOutputStream ReferenceTPV);
}
