/*
 * Declares the Java contract for the MkII module commands: status, encipher and decipher, and the
 * 30xx password and PIN operations. Every command returns an int result code, which
 * EFT_ErrToString can turn into text. Inputs go in as bytes, arrays and KEYSPEC objects. Results
 * come back through objects the caller supplies: byte arrays, ByteArrayOutputStreams, output
 * KEYSPECs or an ESMStatus. HashAlgorithm holds a name-to-byte table for algorithm codes.
 */
package com.galtenex.am.core.auth.safenetE2EE;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface ISafenetMkII {
	
    /**
     * Mutable key holder used both as input and as output (outPK2). The fmt01, fmt03 and fmt80
     * field prefixes pair with the format values listed on format, and nothing here checks that
     * the matching fields are set.
     */
    public static class KEYSPEC
    {
    	/**
    	 * Key format; 01, 03, 80
    	 */
    	public byte format;
    	public byte fmt01_bin;
    	public short fmt03_bin;
    	public byte[] fmt80_modulus;
    	public byte[] fmt80_exponent;
    }

    /**
     * Out-parameter for EFT_01_GetESMStatus: the caller creates it and the implementation fills
     * the public fields, which the Java side never assigns.
     */
    public static class ESMStatus {
    	public int RAMStatus;
    	public int ROMStatus;
    	public int DESStatus;
    	public int HostPortStatus;
    	public int BatteryStatus;
    	public int HardDiskStatus;
    	public int RSAAccelerator;
    	public int PerformanceLevel;
    	public int ResetCount;
    	public long CallsInLastMinute;
    	public long CallsInLast10Minutes;
    	public String SoftwareID;
    }

    /**
     * The constant names double as keys into maps, which holds a byte code for each of the six
     * constants.
     */
    public enum HashAlgorithm {
    	SameAsTPV,
    	SHA1,
    	SHA224,
    	SHA256,
    	SHA384,
    	SHA512;

    	/**
    	 * Keyed by name() strings rather than by the enum itself. For example,
    	 * maps.get(HashAlgorithm.SHA256.name()) returns the byte stored for SHA256, while an
    	 * unknown string returns null, and unboxing that null into a byte throws
    	 * NullPointerException.
    	 */
    	public static final Map<String, Byte> maps;

    	static {
    		final Map<String, Byte> map = new HashMap<String, Byte>();
    		map.put(SameAsTPV.name(), ((byte)0x00));
    		map.put(SHA1.name(), ((byte)0x12));
    		map.put(SHA224.name(), ((byte)0x13));
    		map.put(SHA256.name(), ((byte)0x14));
    		map.put(SHA384.name(), ((byte)0x15));
    		map.put(SHA512.name(), ((byte)0x16));
    		// Wrapped read-only, so any put or remove on maps throws
    		// UnsupportedOperationException.
    		maps = Collections.unmodifiableMap(map);
    	}
    }

    public int EFT_01_GetESMStatus(String ESMID, ESMStatus outStatus);

    /**
     * Fixed outputs such as outOCV_8 are arrays the caller allocates; the variable-length result
     * goes into the supplied ByteArrayOutputStream.
     */
    public int EFT_EE0800_Encipher(byte FM, KEYSPEC inDPK, byte CipherMode, byte[] ICV_8, byte[] clear_data, byte[] outOCV_8, ByteArrayOutputStream enc_data);
    public int EFT_EE0801_Decipher(byte FM, KEYSPEC inDPK, byte CipherMode, byte[] ICV_8, byte[] enc_data, byte[] OCV_out8, ByteArrayOutputStream clear_data);

    public int EFT_EE3000_OBM_GetPublicKey(byte FM, KEYSPEC inPK1, KEYSPEC outPK2, byte[] out8PVC);

    public int EFT_EE3001_OBM_GenerateRandomNumber(byte FM, int RandomLength, ByteArrayOutputStream outRandomNumber);

    public int EFT_EE3004_OBM_SetPassword_RSAEncrypted_TPV(byte FM, KEYSPEC inSK, byte[] C, byte[] P, byte[] RN, byte AlgorithmID, byte[] DataA, byte[] DataB, KEYSPEC inKTPV, ByteArrayOutputStream ReferenceTPV);

    public int EFT_EE3005_OBM_VerifyPassword_RSAEncrypted_TPV(byte FM, KEYSPEC inSK, byte[] inC, byte[] inP, byte[] inRN, byte AlgorithmID, byte[] inDataA, byte[] inDataB, KEYSPEC inKTPV, byte[] inReferenceTPV);

    /**
     * Suffix 1 parameters describe the existing reference, with ReferenceTPV1 as input; suffix 2
     * parameters describe the replacement, whose reference comes back in ReferenceTPV2.
     */
    public int EFT_EE3006_OBM_ChangePassword_RSAEncrypted_TPV(byte FM, KEYSPEC inSK, byte[] C, byte[] P, byte[] RN, byte AlgorithmID1, byte[] DataA1, byte[] DataB1, KEYSPEC inKTPV1, byte[] ReferenceTPV1, byte AlgorithmID2, byte[] DataA2, byte[] DataB2, KEYSPEC inKTPV2, ByteArrayOutputStream ReferenceTPV2);

    /**
     * The ten line, column and data triples are passed by position rather than as an array, so any
     * reordering must be mirrored in SafenetMkII and SafenetMkII_Mk2.
     */
    public int EFT_EE3008_OBM_PrintPassword(String ESMID, byte FM, byte PasswordType, byte PasswordLength, byte AlgorithmID, byte[] inDataA, byte[] inDataB, KEYSPEC inKTPV, int DataSets, int LineNo1, int ColumnNo1, byte[] Data1, int LineNo2, int ColumnNo2, byte[] Data2, int LineNo3, int ColumnNo3, byte[] Data3, int LineNo4, int ColumnNo4, byte[] Data4, int LineNo5, int ColumnNo5, byte[] Data5, int LineNo6, int ColumnNo6, byte[] Data6, int LineNo7, int ColumnNo7, byte[] Data7, int LineNo8, int ColumnNo8, byte[] Data8, int LineNo9, int ColumnNo9, byte[] Data9, int LineNo10, int ColumnNo10, byte[] Data10, ByteArrayOutputStream ReferenceTPV);

    public int EFT_EE3016_OBM_GetPrintToken(String ESMID, byte FM, byte[] out8PrintToken);

    public int EFT_EE3017_OBM_GenerateRandomPIN(String ESMID, byte FM, int PINType, int PINLength, byte AlgorithmID, byte[] DataA, byte[] DataB, KEYSPEC inKTPV, byte[] PrintToken, KEYSPEC inPPK, ByteArrayOutputStream ePPK_PIN, ByteArrayOutputStream ReferenceTPV);

    public int EFT_EE3018_OBM_PrintEncryptedPIN(String ESMID, byte FM, int PINLength, KEYSPEC inPPK, byte[] ePPK_PIN, int DataSets, int LineNo1, int ColumnNo1, byte[] Data1, int LineNo2, int ColumnNo2, byte[] Data2, int LineNo3, int ColumnNo3, byte[] Data3, int LineNo4, int ColumnNo4, byte[] Data4, int LineNo5, int ColumnNo5, byte[] Data5, int LineNo6, int ColumnNo6, byte[] Data6, int LineNo7, int ColumnNo7, byte[] Data7, int LineNo8, int ColumnNo8, byte[] Data8, int LineNo9, int ColumnNo9, byte[] Data9, int LineNo10, int ColumnNo10, byte[] Data10);

    public int EFT_EE3021_OBM_GenerateRandomPIN2(String ESMID, byte FM, int PINType, byte[] RestrictedChars, int PINLength, byte AlgorithmID, byte[] DataA, byte[] DataB, KEYSPEC inKTPV, byte[] PrintToken, KEYSPEC inPPK, ByteArrayOutputStream ePPK_PIN, ByteArrayOutputStream ReferenceTPV);

    public String EFT_ErrToString(int Error);
}
