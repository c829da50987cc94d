/*
 * Implements the native end-to-end-encryption operations on top of an ISafenetMkII module chosen
 * at runtime: issuing a challenge (a server random plus an RSA public key), and setting, changing,
 * verifying and generating passwords, each returning an AxMxE2EEResult. initialize must run first,
 * because it loads the public key index list, the random length and the module that every other
 * method calls. Each operation builds KEYSPEC key references and DataA/DataB inputs, calls the
 * module, and hands the return code to checkError. On failure checkError throws MkIIException, so
 * the method stops and returns the partly filled result.
 */
package com.galtenex.am.core.auth;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEParams;
import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEResult;
import com.galtenex.am.core.auth.safenetE2EE.ISafenetMkII;
import com.galtenex.am.core.auth.safenetE2EE.ISafenetMkII.ESMStatus;
import com.galtenex.am.core.auth.safenetE2EE.ISafenetMkII.KEYSPEC;
import com.galtenex.am.core.auth.safenetE2EE.ISafenetNative;
import com.galtenex.am.core.auth.safenetE2EE.SafenetRpin;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.EncodingUtil;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class SafenetPHEFTMkII implements ISafenetNative {
	/**
	 * Default DataA and DataB byte inputs for the module calls. DataA is replaced by a salt when
	 * one applies; DataB always keeps this value.
	 */
	final static byte[] DATA_A = "AccessMatr".getBytes();
	final static byte[] DATA_B = "chaichee00".getBytes();
	
	/**
	 * Candidate public key indexes parsed from the handler's comma-separated list;
	 * prepareE2EEParams picks one of them for each challenge.
	 */
	private int pubKeyIndexes[];
	private int serverRandomLength;
	private SafenetPHEFTLoginModuleHandler lmh;
	private ISafenetMkII mk2;
	private static Logger logger = Logger.getLogger(SafenetPHEFTMkII.class);

	/**
	 * Instantiates the class named by the system property ISafenetMkII.class, or the
	 * SafenetMkII_Mk2 default, through its no-argument constructor, creating a new instance on
	 * each call. Runtime exceptions pass through unchanged, and checked ones are wrapped in
	 * JavaRuntimeException.
	 */
	public static ISafenetMkII getDefaultSafenetMkII() {
		try {
			String cls = System.getProperty("ISafenetMkII.class",
					"com.galtenex.am.core.auth.safenetE2EE.SafenetMkII_Mk2");
			logger.info("Default ISafenetMkII class: " + cls);
			return (ISafenetMkII) Class.forName(cls).newInstance();
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new SystemException.JavaRuntimeException(
				"Failed to create ISafenetMkII impl", e);
		}
	}

	@Override
	public void initialize(ISafenetNative.Context c,
			SafenetPHEFTLoginModuleHandler h) {
		lmh = h;
		// The list is split on commas only and Integer.parseInt does not trim, so "3, 5" fails
		// with NumberFormatException while "3,5,7" gives {3, 5, 7}.
		String ss[] = h.getPublicKeyIndexes().split(",");
		pubKeyIndexes = new int[ss.length];
		for (int i = 0; i < ss.length; ++i) {
			pubKeyIndexes[i] = Integer.parseInt(ss[i]);
		}

		serverRandomLength = Integer.parseInt(lmh.getServerRandomLength());

		mk2 = SafenetPHEFTMkII.getDefaultSafenetMkII();
		
		// Get the version of the e2e module
		ESMStatus outStatus = new ESMStatus();
		
		int rv = mk2.EFT_01_GetESMStatus("getVersion()", outStatus);
		
		if (rv == 0) {
				float v = 0;
				// RAMStatus becomes the integer part and ROMStatus the thousandths, so RAMStatus 2
				// and ROMStatus 15 give about 2.015. If the call fails, the handler keeps its
				// existing version.
				v = (float) (outStatus.RAMStatus + 0.001 * outStatus.ROMStatus);
				h.setE2eeVersion(v);
				logger.info("Initialize: current e2eeVersion=" + h.getE2eeVersion()); 
		} else {
				logger.info("Initialize: failed to get e2eeVersion: rv=" + rv + ", " + 
							"current e2eeVersion=" + h.getE2eeVersion());
		}
	}

	private class MkIIException extends Exception {
		private static final long serialVersionUID = 1L;
		
		MkIIException(String msg) {
			super(msg);
		}
	}

	/**
	 * Returns the native code unchanged, so the result code and the native result code are equal.
	 */
	private static int mapCode(String fname, int rc) {
		return rc;
	}
	
	/**
	 * Records the code and the module's message text on every call, including success, so a later
	 * call overwrites what an earlier one recorded. It throws only for a nonzero code.
	 */
	private void checkError(AxMxE2EEResult rs, int rc, String fname)
	throws MkIIException {
		rs.setResultCode(String.valueOf(mapCode(fname, rc)));
		rs.setNativeResultCode(String.valueOf(rc));
		rs.setNativeErrorMessage(fname + ": " + mk2.EFT_ErrToString(rc));
		if (rc != 0) {
			throw new MkIIException(fname);
		}
	}

	@Override
	public AxMxE2EEResult prepareE2EEParams(ISafenetNative.Context c,
			AxMxE2EEParams p) {
		AxMxE2EEResult rs = new AxMxE2EEResult();
		
		try {
	        //Generate Server Random Number
			ByteArrayOutputStream outRandomNumber
				= new ByteArrayOutputStream();
			// The random is hex-encoded into the challenge, and later operations decode that same
			// hex string back into bytes for their RN input.
			int rc = mk2.EFT_EE3001_OBM_GenerateRandomNumber(
				c.FM, serverRandomLength, outRandomNumber);
			checkError(rs, rc, "EFT_EE3001_OBM_GenerateRandomNumber");
			String rn = EncodingUtil.hexBinEncodeAsString(
					outRandomNumber.toByteArray());
			p.setServerRandom(rn);
			
			// The first 8 hex characters of the random are read as an unsigned 32-bit number,
			// taken modulo the index count. For example, a random starting "0000000A" with indexes
			// {3, 5, 7} gives 10 % 3 = 1, which selects key 5. The hex string needs at least 8
			// characters, or substring throws.
			int pubKeyIndex
				= (int) (Long.parseLong(rn.substring(0, 8), 16)
						% pubKeyIndexes.length);
			pubKeyIndex = pubKeyIndexes[pubKeyIndex];
	
			//Get public key
			byte[] out8PVC = new byte[8];
			KEYSPEC inPK1 = new KEYSPEC();
			KEYSPEC outPK2 = new KEYSPEC();
			inPK1.format = 1;
			inPK1.fmt01_bin = (byte) pubKeyIndex;
			rc = mk2.EFT_EE3000_OBM_GetPublicKey(c.FM, inPK1, outPK2, out8PVC);
			checkError(rs, rc, "EFT_EE3000_OBM_GetPublicKey");
			
			// The public key is published as the hex modulus, exponent and 8-byte value from the
			// module, joined by commas in that order.
			StringBuffer pk = new StringBuffer();
			pk.append(EncodingUtil.hexBinEncodeAsString(outPK2.fmt80_modulus));
			pk.append(',');
			pk.append(EncodingUtil.hexBinEncodeAsString(outPK2.fmt80_exponent));
			pk.append(',');
			pk.append(EncodingUtil.hexBinEncodeAsString(out8PVC));
			// The key fields are filled only after both module calls succeed; on an error the
			// random is already set but the key fields are not.
			p.setPubKeyIndex(String.valueOf(pubKeyIndex));
			p.setPubKey(pk.toString());
		} catch (MkIIException e) {
			// error already set
		}
		return rs;
	}

	@Override
	public AxMxE2EEResult resetPassword(ISafenetNative.Context c,
			AxMxE2EEParams challenge, String rpin, String salt) {
		AxMxE2EEResult rs = new AxMxE2EEResult();
		try {
			int pubKeyIndex = Integer.parseInt(challenge.getPubKeyIndex());
			
			// The new reference TPV is bound to the currently configured key index.
			int sPinKeyIndex = lmh.getKTPVIndex();
			
			KEYSPEC inSK = new KEYSPEC();
			KEYSPEC inKTPV = new KEYSPEC();
			inSK.format = 3;
			inSK.fmt03_bin = (short) pubKeyIndex;
			inKTPV.format = 3;
			inKTPV.fmt03_bin = (short) sPinKeyIndex;
			
			SafenetRpin rp = SafenetRpin.parse(c, rpin); 
			
			byte[] DataA = DATA_A;
			byte[] DataB = DATA_B;
			if (salt != null && salt.length() > 0) {
				DataA = salt.getBytes();
			}
			
			byte[] RN = EncodingUtil.hexBinDecode(
					challenge.getServerRandom().getBytes());
			ByteArrayOutputStream ReferenceTPV
				= new ByteArrayOutputStream();
			
			int rc = mk2.EFT_EE3004_OBM_SetPassword_RSAEncrypted_TPV
						(c.FM, inSK, rp.ePinC, rp.ePin, RN,
						c.AlgorithmID, DataA, DataB, inKTPV, ReferenceTPV);
			checkError(rs, rc, "EFT_EE3004_OBM_SetPassword_RSAEncrypted_TPV");
			
			String tpv = EncodingUtil.hexBinEncodeAsString(
					ReferenceTPV.toByteArray());
			rs.setResults(new String[] { tpv });
		} catch (MkIIException e) {
			// error already set
		}
		
		return rs;
	}

	@Override
	public AxMxE2EEResult changePassword(ISafenetNative.Context c,
			AxMxE2EEParams challenge, String encryptedOldNNewPinBlock,
			SafenetPHEFT_STPV currentSTPVObj, SafenetPHEFT_STPVCollection STPVs, String salt) {
		AxMxE2EEResult rs = new AxMxE2EEResult();
		
		try {
			KEYSPEC SK = new KEYSPEC();
			SK.format = 3;
			SK.fmt03_bin = Short.parseShort(challenge.getPubKeyIndex());
			byte[] inRN = EncodingUtil.hexBinDecode(challenge
					.getServerRandom().getBytes());
			SafenetRpin rpin = SafenetRpin.parse(c, encryptedOldNNewPinBlock); 
			// When a current TPV is stored, one module call checks the old password against it and
			// produces the new TPV. The old side uses that record's key index, salt and algorithm;
			// the new side uses the configured ones. Without a stored TPV, the new password is
			// simply set through resetPassword.
			if(currentSTPVObj != null){
				byte[] ReferenceTPV1 = EncodingUtil.hexBinDecode(currentSTPVObj.getCleanTPV().getBytes());
				KEYSPEC inKTPV1 = new KEYSPEC();
				inKTPV1.format = 3;
				inKTPV1.fmt03_bin = Short.parseShort(currentSTPVObj.getKTPVIndex());
				
				KEYSPEC inKTPV2 = new KEYSPEC();
				inKTPV2.format = 3;
				inKTPV2.fmt03_bin = (short) lmh.getKTPVIndex();
				byte[] DataA1 = DATA_A;
				byte[] DataB1 = DATA_B;
				byte[] DataA2 = DATA_A;
				byte[] DataB2 = DATA_B;
				if(currentSTPVObj.getHasSalt()){
					DataA1 = currentSTPVObj.getSaltIfNotAM4Data().getBytes();
				}
				// Unlike in resetPassword, any non-null salt is used here, so an empty salt gives
				// an empty DataA.
				if(salt != null){
					DataA2 = salt.getBytes();
				}
				ByteArrayOutputStream ReferenceTPV2 = new ByteArrayOutputStream();
				byte algoId1 = ISafenetMkII.HashAlgorithm.maps.get(
						currentSTPVObj.getHashAlgorithm()).byteValue();
				int rc = mk2.EFT_EE3006_OBM_ChangePassword_RSAEncrypted_TPV(
							c.FM, SK, rpin.ePinC2,
							rpin.ePin2, inRN, algoId1, 
							DataA1, DataB1, inKTPV1, ReferenceTPV1, c.AlgorithmID, DataA2, DataB2, inKTPV2, ReferenceTPV2
							);
				
				checkError(rs, rc, "EFT_EE3006_OBM_ChangePassword_RSAEncrypted_TPV");
				String tpv = EncodingUtil.hexBinEncodeAsString(
						ReferenceTPV2.toByteArray());
				rs.setResults(new String[] { tpv });
			} else {
				logger.info("changePassword without verifying password");
				// resetPassword returns instead of throwing, so the history check below runs
				// whatever result it set.
				rs = this.resetPassword(c, challenge, encryptedOldNNewPinBlock, salt);
			}
			
			// A zero verify return against any historical TPV means the password was used before.
			// Each record supplies its own salt and algorithm, and its own key index when it has
			// one. On a match, code 10215 replaces the earlier outcome, while the new TPV stays in
			// the results.
			for (int i = 0; i < STPVs.size(); i++) {
				KEYSPEC inKTPV = new KEYSPEC();
				inKTPV.format = 3;
				inKTPV.fmt03_bin = (short) lmh.getKTPVIndex();
				byte[] inDataA = DATA_A;
				byte[] inDataB = DATA_B;
				if (STPVs.get(i).getHasSalt()) {
					inDataA = STPVs.get(i).getSaltIfNotAM4Data().getBytes();
				}
				if (STPVs.get(i).getHasKTPVIndex()) {
					inKTPV.fmt03_bin = Short.parseShort(
							STPVs.get(i).getKTPVIndex());
				}
				byte[] inReferenceTPV = EncodingUtil.hexBinDecode(
						STPVs.get(i).getCleanTPV().getBytes());
				
				byte algorithmID = ISafenetMkII.HashAlgorithm.maps.get(
						STPVs.get(i).getHashAlgorithm()).byteValue();

				int rc = mk2.EFT_EE3005_OBM_VerifyPassword_RSAEncrypted_TPV
							(c.FM, SK, rpin.ePinC, rpin.ePin, inRN,
							algorithmID, inDataA, inDataB, inKTPV, inReferenceTPV);
				if (rc == 0) {
					rs.setResultCode(new Integer(10215).toString());
					rs.setNativeResultCode(rs.getResultCode());
					rs.setNativeErrorMessage("The same password has been used before");
					throw new MkIIException("The same password has been used before");
				}
			}
		} catch (MkIIException e) {
			// error already set
		}

		return rs;
	}

	@Override
	public AxMxE2EEResult generatePassword(ISafenetNative.Context c,
			AxMxE2EEParams p, String[] printData, String dataA, String restrictedChars) {
		AxMxE2EEResult rs = new AxMxE2EEResult();

		try {
			String ESMID = lmh.getHSMId();
			String ESMID_PRN = lmh.getPrintingHSMId();

			int PasswordType = lmh.getPasswordType();
			int PasswordLength = lmh.getPasswordLength();
			byte[] DataA = DATA_A;
			byte[] DataB = DATA_B;
			if (dataA != null && dataA.length() > 0) {
				DataA = dataA.getBytes();
			}
			KEYSPEC inPPK = new KEYSPEC();
			KEYSPEC inKTPV = new KEYSPEC();
			inPPK.format = 3;
			inPPK.fmt03_bin = (short) lmh.getPPKIndex();
			inKTPV.format = 3;
			inKTPV.fmt03_bin = (short) lmh.getKTPVIndex();
			ByteArrayOutputStream ReferenceTPV
				= new ByteArrayOutputStream();
			int DataSets = 0;
			// Up to ten print sets of line, column and text are supported. Unused slots stay 0 and
			// null and are passed through, with DataSets giving the count of filled slots.
			int LineNo[] = new int[10];
			int ColumnNo[] = new int[10];
			byte[][] Data = new byte[10][];
			if (printData.length / 3 > 10) {
				throw new IllegalArgumentException(
						"More than 10 print data sets are provided: "
						+ printData.length / 3 + " data sets");
			}
			for (int i = 0; i < printData.length; i += 3) {
				LineNo[i / 3] = Integer.parseInt(printData[i]);
				ColumnNo[i / 3] = Integer.parseInt(printData[i + 1]);
				Data[i / 3] = printData[i + 2].getBytes();
				DataSets++;
			} // continue with empty settings
			int rc;
	
			// Without a printing module id, the generating module prints the password itself and
			// returns the reference TPV in a single call.
			if ((ESMID_PRN == null) || (ESMID_PRN.length() == 0)) {
				rc = mk2.EFT_EE3008_OBM_PrintPassword(
						ESMID, c.FM, (byte) PasswordType,
						(byte) PasswordLength, c.AlgorithmID, DataA, DataB, inKTPV,
						DataSets, LineNo[0], ColumnNo[0], Data[0], LineNo[1],
						ColumnNo[1], Data[1], LineNo[2], ColumnNo[2], Data[2],
						LineNo[3], ColumnNo[3], Data[3], LineNo[4],
						ColumnNo[4], Data[4], LineNo[5], ColumnNo[5], Data[5],
						LineNo[6], ColumnNo[6], Data[6], LineNo[7],
						ColumnNo[7], Data[7], LineNo[8], ColumnNo[8], Data[8],
						LineNo[9], ColumnNo[9], Data[9], ReferenceTPV);
				checkError(rs, rc, "EFT_EE3008_OBM_PrintPassword");
			} else { //printing encrypted PIN, exporting user PIN
				byte[] out8PrintToken = new byte[8];
				byte[] restrictedBytes = null;
				
				if (restrictedChars != null && restrictedChars.length() > 0)
				{
					restrictedBytes = restrictedChars.getBytes();
				}
				
				ByteArrayOutputStream ePPK_PIN = new ByteArrayOutputStream();
				
				// Otherwise the printing module issues a token first. The generating module then
				// creates a random PIN encrypted under the PPK key, with or without the restricted
				// characters, and the printing module prints it; the first failing step stops the
				// sequence.
				rc = mk2.EFT_EE3016_OBM_GetPrintToken(
					ESMID_PRN, c.FM, out8PrintToken);
				checkError(rs, rc, "EFT_EE3016_OBM_GetPrintToken");
				if (restrictedBytes == null) {
					rc = mk2.EFT_EE3017_OBM_GenerateRandomPIN(
						ESMID, c.FM, PasswordType, PasswordLength,
						c.AlgorithmID, DataA,
						DataB, inKTPV, out8PrintToken, inPPK, ePPK_PIN,
						ReferenceTPV);
					checkError(rs, rc, "EFT_EE3017_OBM_GenerateRandomPIN");
				} else {
					rc = mk2.EFT_EE3021_OBM_GenerateRandomPIN2(
						ESMID, c.FM, PasswordType, restrictedBytes, PasswordLength,
						c.AlgorithmID, DataA,
						DataB, inKTPV, out8PrintToken, inPPK, ePPK_PIN,
						ReferenceTPV);
					checkError(rs, rc, "EFT_EE3021_OBM_GenerateRandomPIN2");
				}

				rc = mk2.EFT_EE3018_OBM_PrintEncryptedPIN(
						ESMID_PRN, c.FM,
						PasswordLength, inPPK, ePPK_PIN.toByteArray(),
						DataSets,
						LineNo[0], ColumnNo[0], Data[0],
						LineNo[1], ColumnNo[1], Data[1],
						LineNo[2], ColumnNo[2], Data[2],
						LineNo[3], ColumnNo[3], Data[3],
						LineNo[4], ColumnNo[4], Data[4],
						LineNo[5], ColumnNo[5], Data[5],
						LineNo[6], ColumnNo[6], Data[6],
						LineNo[7], ColumnNo[7], Data[7],
						LineNo[8], ColumnNo[8], Data[8],
						LineNo[9], ColumnNo[9], Data[9]);
				checkError(rs, rc, "EFT_EE3018_OBM_PrintEncryptedPIN");
			}
	
			// rc is always zero here, because every nonzero code has already thrown in checkError.
			if (rc == 0) {
				String tpv = EncodingUtil.hexBinEncodeAsString(ReferenceTPV.toByteArray());
				rs.setResults(new String[] { tpv });
			}
		} catch (MkIIException e) {
			// error already set
		}
		
		return rs;
	}

	@Override
	public AxMxE2EEResult verifyPassword(ISafenetNative.Context c,
			AxMxE2EEParams challenge, String encryptedUserPinBlock,
			SafenetPHEFT_STPV currentPwdSTPV) {
		AxMxE2EEResult rs = new AxMxE2EEResult();
		
		try {
			int pubKeyIndex = Integer.parseInt(challenge.getPubKeyIndex());
			// The key index comes from the stored record rather than the configuration, so each
			// record is verified under its own index.
			int sPinKeyIndex = Integer.parseInt(currentPwdSTPV.getKTPVIndex());
			SafenetRpin rp = SafenetRpin.parse(c, encryptedUserPinBlock); 
			
			KEYSPEC inSK = new KEYSPEC();
			KEYSPEC inKTPV = new KEYSPEC();
			inSK.format = 3;
			inSK.fmt03_bin = (short) pubKeyIndex;
			inKTPV.format = 3;
			inKTPV.fmt03_bin = (short) sPinKeyIndex;
			
			byte[] RN = EncodingUtil.hexBinDecode(
				challenge.getServerRandom().getBytes());
			
			byte[] DataA = DATA_A;
			byte[] DataB = DATA_B;
			if(currentPwdSTPV.getHasSalt()){
				DataA = currentPwdSTPV.getSaltIfNotAM4Data().getBytes();
			}
			byte[] ReferenceTPV = EncodingUtil.hexBinDecode(currentPwdSTPV.getCleanTPV().getBytes());
			byte algoId = ISafenetMkII.HashAlgorithm.maps.get(
					currentPwdSTPV.getHashAlgorithm()).byteValue();
			int rc = mk2.EFT_EE3005_OBM_VerifyPassword_RSAEncrypted_TPV
						(c.FM, inSK, rp.ePinC, rp.ePin, RN,
						algoId, DataA, DataB, inKTPV, ReferenceTPV);
			checkError(rs, rc, "EFT_EE3005_OBM_VerifyPassword_RSAEncrypted_TPV");
			
		} catch (MkIIException e) {
			// error already set
		}
		
		return rs;
	}

}
