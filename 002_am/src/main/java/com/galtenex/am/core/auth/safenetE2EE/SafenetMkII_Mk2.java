/*
 * Implements ISafenetMkII by forwarding every call unchanged to the matching static native in
 * SafenetMkII, in the same argument order, and returns the native result code as is. The class
 * keeps no fields, so instances are interchangeable and carry no state between calls. Constructing
 * one does not load the native library; that happens on the first forwarded call, when SafenetMkII
 * initializes.
 */
package com.galtenex.am.core.auth.safenetE2EE;

public class SafenetMkII_Mk2 implements ISafenetMkII
{

	/**
	 * outStatus is filled in place by the native call, and the returned int is its result code.
	 */
	@Override
	public int EFT_01_GetESMStatus(String ESMID, ESMStatus outStatus) {
		return SafenetMkII.EFT_01_GetESMStatus(ESMID, outStatus);
	}

	/**
	 * enc_data and outOCV_8 are handed straight to native code, which writes the results into the
	 * caller's objects.
	 */
	@Override
	public int EFT_EE0800_Encipher(byte FM, KEYSPEC inDPK, byte CipherMode, byte[] ICV_8, byte[] clear_data, byte[] outOCV_8, java.io.ByteArrayOutputStream enc_data) {
		return SafenetMkII.EFT_EE0800_Encipher(FM, inDPK, CipherMode, ICV_8, clear_data, outOCV_8, enc_data);
	}

	/**
	 * Same argument pattern as Encipher with the roles swapped: enc_data is read and clear_data
	 * receives the output.
	 */
	@Override
	public int EFT_EE0801_Decipher(byte FM, KEYSPEC inDPK, byte CipherMode, byte[] ICV_8, byte[] enc_data, byte[] OCV_out8, java.io.ByteArrayOutputStream clear_data) {
		return SafenetMkII.EFT_EE0801_Decipher(FM, inDPK, CipherMode, ICV_8, enc_data, OCV_out8, clear_data);
	}

	/**
	 * outPK2 and out8PVC are the caller's holders and receive the results of the native call.
	 */
	@Override
	public int EFT_EE3000_OBM_GetPublicKey(byte FM, KEYSPEC inPK1, KEYSPEC outPK2, byte[] out8PVC) {
		return SafenetMkII.EFT_EE3000_OBM_GetPublicKey(FM, inPK1, outPK2, out8PVC);
	}

	/**
	 * RandomLength is passed to native code without any check here, and the random bytes arrive in
	 * outRandomNumber.
	 */
	@Override
	public int EFT_EE3001_OBM_GenerateRandomNumber(byte FM, int RandomLength, java.io.ByteArrayOutputStream outRandomNumber) {
		return SafenetMkII.EFT_EE3001_OBM_GenerateRandomNumber(FM, RandomLength, outRandomNumber);
	}

	/**
	 * The new reference comes back only through the ReferenceTPV stream, while the int reports the
	 * result code.
	 */
	@Override
	public int EFT_EE3004_OBM_SetPassword_RSAEncrypted_TPV(byte FM, KEYSPEC inSK, byte[] C, byte[] P, byte[] RN, byte AlgorithmID, byte[] DataA, byte[] DataB, KEYSPEC inKTPV, java.io.ByteArrayOutputStream ReferenceTPV) {
		return SafenetMkII.EFT_EE3004_OBM_SetPassword_RSAEncrypted_TPV(FM, inSK, C, P, RN, AlgorithmID, DataA, DataB, inKTPV, ReferenceTPV);
	}

	/**
	 * Nothing is written back here; only the returned int carries the outcome.
	 */
	@Override
	public int EFT_EE3005_OBM_VerifyPassword_RSAEncrypted_TPV(byte FM, KEYSPEC inSK, byte[] inC, byte[] inP, byte[] inRN, byte AlgorithmID, byte[] inDataA, byte[] inDataB, KEYSPEC inKTPV, byte[] inReferenceTPV) {
		return SafenetMkII.EFT_EE3005_OBM_VerifyPassword_RSAEncrypted_TPV(FM, inSK, inC, inP, inRN, AlgorithmID, inDataA, inDataB, inKTPV, inReferenceTPV);
	}

	/**
	 * All fifteen arguments are forwarded in place, so swapping any suffix 1 and suffix 2 values
	 * would pass the old and new data in the wrong slots.
	 */
	@Override
	public int EFT_EE3006_OBM_ChangePassword_RSAEncrypted_TPV(byte FM, KEYSPEC inSK, byte[] C, byte[] P, byte[] RN, byte AlgorithmID1, byte[] DataA1, byte[] DataB1, KEYSPEC inKTPV1, byte[] ReferenceTPV1, byte AlgorithmID2, byte[] DataA2, byte[] DataB2, KEYSPEC inKTPV2, java.io.ByteArrayOutputStream ReferenceTPV2) {
		return SafenetMkII.EFT_EE3006_OBM_ChangePassword_RSAEncrypted_TPV(FM, inSK, C, P, RN, AlgorithmID1, DataA1, DataB1, inKTPV1, ReferenceTPV1, AlgorithmID2, DataA2, DataB2, inKTPV2, ReferenceTPV2);
	}

	/**
	 * DataSets and all ten line, column and data triples are forwarded as given, and DataSets is
	 * not compared with the triples on the Java side.
	 */
	@Override
	public int EFT_EE3008_OBM_PrintPassword(String ESMID, byte FM, byte PasswordType, byte PasswordLength, byte AlgorithmID, byte[] inDataA, byte[] inDataB, KEYSPEC inKTPV, int DataSets, int LineNo1, int ColumnNo1, byte[] Data1, int LineNo2, int ColumnNo2, byte[] Data2, int LineNo3, int ColumnNo3, byte[] Data3, int LineNo4, int ColumnNo4, byte[] Data4, int LineNo5, int ColumnNo5, byte[] Data5, int LineNo6, int ColumnNo6, byte[] Data6, int LineNo7, int ColumnNo7, byte[] Data7, int LineNo8, int ColumnNo8, byte[] Data8, int LineNo9, int ColumnNo9, byte[] Data9, int LineNo10, int ColumnNo10, byte[] Data10, java.io.ByteArrayOutputStream ReferenceTPV) {
		return SafenetMkII.EFT_EE3008_OBM_PrintPassword(ESMID, FM, PasswordType, PasswordLength, AlgorithmID, inDataA, inDataB, inKTPV, DataSets, LineNo1, ColumnNo1, Data1, LineNo2, ColumnNo2, Data2, LineNo3, ColumnNo3, Data3, LineNo4, ColumnNo4, Data4, LineNo5, ColumnNo5, Data5, LineNo6, ColumnNo6, Data6, LineNo7, ColumnNo7, Data7, LineNo8, ColumnNo8, Data8, LineNo9, ColumnNo9, Data9, LineNo10, ColumnNo10, Data10, ReferenceTPV);
	}

	/**
	 * out8PrintToken is filled by the native call.
	 */
	@Override
	public int EFT_EE3016_OBM_GetPrintToken(String ESMID, byte FM, byte[] out8PrintToken) {
		return SafenetMkII.EFT_EE3016_OBM_GetPrintToken(ESMID, FM, out8PrintToken);
	}

	/**
	 * Both ePPK_PIN and ReferenceTPV are output streams filled by a single native call.
	 */
	@Override
	public int EFT_EE3017_OBM_GenerateRandomPIN(String ESMID, byte FM, int PINType, int PINLength, byte AlgorithmID, byte[] DataA, byte[] DataB, KEYSPEC inKTPV, byte[] PrintToken, KEYSPEC inPPK, java.io.ByteArrayOutputStream ePPK_PIN, java.io.ByteArrayOutputStream ReferenceTPV) {
		return SafenetMkII.EFT_EE3017_OBM_GenerateRandomPIN(ESMID, FM, PINType, PINLength, AlgorithmID, DataA, DataB, inKTPV, PrintToken, inPPK, ePPK_PIN, ReferenceTPV);
	}

	/**
	 * Unlike PrintPassword, this takes no output stream, so only the returned int comes back.
	 */
	@Override
	public int EFT_EE3018_OBM_PrintEncryptedPIN(String ESMID, byte FM, int PINLength, KEYSPEC inPPK, byte[] ePPK_PIN, int DataSets, int LineNo1, int ColumnNo1, byte[] Data1, int LineNo2, int ColumnNo2, byte[] Data2, int LineNo3, int ColumnNo3, byte[] Data3, int LineNo4, int ColumnNo4, byte[] Data4, int LineNo5, int ColumnNo5, byte[] Data5, int LineNo6, int ColumnNo6, byte[] Data6, int LineNo7, int ColumnNo7, byte[] Data7, int LineNo8, int ColumnNo8, byte[] Data8, int LineNo9, int ColumnNo9, byte[] Data9, int LineNo10, int ColumnNo10, byte[] Data10) {
		return SafenetMkII.EFT_EE3018_OBM_PrintEncryptedPIN(ESMID, FM, PINLength, inPPK, ePPK_PIN, DataSets, LineNo1, ColumnNo1, Data1, LineNo2, ColumnNo2, Data2, LineNo3, ColumnNo3, Data3, LineNo4, ColumnNo4, Data4, LineNo5, ColumnNo5, Data5, LineNo6, ColumnNo6, Data6, LineNo7, ColumnNo7, Data7, LineNo8, ColumnNo8, Data8, LineNo9, ColumnNo9, Data9, LineNo10, ColumnNo10, Data10);
	}

	/**
	 * Its signature differs from GenerateRandomPIN only by the RestrictedChars array, which is
	 * forwarded right after PINType.
	 */
	@Override
	public int EFT_EE3021_OBM_GenerateRandomPIN2(String ESMID, byte FM, int PINType, byte[] RestrictedChars, int PINLength, byte AlgorithmID, byte[] DataA, byte[] DataB, KEYSPEC inKTPV, byte[] PrintToken, KEYSPEC inPPK, java.io.ByteArrayOutputStream ePPK_PIN, java.io.ByteArrayOutputStream ReferenceTPV) {
		return SafenetMkII.EFT_EE3021_OBM_GenerateRandomPIN2(ESMID, FM, PINType, RestrictedChars, PINLength, AlgorithmID, DataA, DataB, inKTPV, PrintToken, inPPK, ePPK_PIN, ReferenceTPV);
	}

	/**
	 * Turns any int returned by the other methods into readable text.
	 */
	@Override
	public String EFT_ErrToString(int Error) {
		return SafenetMkII.EFT_ErrToString(Error);
	}

}
