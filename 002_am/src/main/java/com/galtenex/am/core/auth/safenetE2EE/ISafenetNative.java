/*
 * Declares the higher-level end-to-end-encrypted password operations: prepare, verify, change,
 * reset and generate. Each takes a shared Context plus AxMxE2EEParams and returns an
 * AxMxE2EEResult, and initialize receives the Context and the login module handler.
 */
package com.galtenex.am.core.auth.safenetE2EE;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEParams;
import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEResult;
import com.galtenex.am.core.auth.SafenetPHEFTLoginModuleHandler;
import com.galtenex.am.core.auth.SafenetPHEFT_STPV;
import com.galtenex.am.core.auth.SafenetPHEFT_STPVCollection;

public interface ISafenetNative {

	/**
	 * Mutable defaults carried into every call; AlgorithmID starts at 0x12, the same byte that
	 * HashAlgorithm.maps stores for SHA1.
	 */
	public static class Context {
		public byte FM = (byte)0x00;
		public byte AlgorithmID = (byte) 0x12;
		public byte oaepHashAlgo = (byte)0x00;
	}

	public void initialize(Context context, SafenetPHEFTLoginModuleHandler moduleHandler);

	public AxMxE2EEResult changePassword(Context context, AxMxE2EEParams params, String strServiceName, SafenetPHEFT_STPV safenetPHEFT_STPV, SafenetPHEFT_STPVCollection safenetTpvCollectionObj, String passwordStr);

	public AxMxE2EEResult prepareE2EEParams(Context context, AxMxE2EEParams params);

	public AxMxE2EEResult verifyPassword(Context context, AxMxE2EEParams params, String strServiceName,
			SafenetPHEFT_STPV safenetPHEFT_STPV);

	public AxMxE2EEResult resetPassword(Context context, AxMxE2EEParams params, String strServiceName,
			String strNewPssword);

	public AxMxE2EEResult generatePassword(Context context, AxMxE2EEParams params, String[] passwordStr, String serviceName, String userName);

}
