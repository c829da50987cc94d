/*
 * Adapts a native fingerprint matcher, loaded from the NECBiometric library when the class
 * initializes, to BiometricApiFacade. Each verify call initializes the matcher, compares the two
 * minutia arrays once and then deinitializes the matcher. It returns the native result code, which
 * callers compare with getSuccessCode.
 */
package com.galtenex.am.core.auth.nec_biometric;

import com.galtenex.am.core.auth.BiometricApiFacade;
import com.galtenex.am.dto.exception.BiometricException;

public class NECBiometric implements BiometricApiFacade
{
	/**
	 * Zero is the value getSuccessCode reports; the named negative codes fall in the -12xx, -15xx
	 * and -17xx ranges.
	 */
	public static final int SUCCESS=0;
    public static final int Fail_to_init_fingerprint_scanner=-1201;
    public static final int User_cancel_the_scanning_process=-1202;
    public static final int Not_enough_fingerprint_images_scanned=-1203;
    public static final int Too_many_fingerprint_images_scanned=-1204;
    public static final int Fingerprint_scanning_timeout=-1205;
    public static final int Minutia_size_is_too_large=-1206;
    public static final int Generic_capture_error=-1210;
    
    public static final int Matching_library_internal_error=-1531;
    
    public static final int License_error=-1706;	
	
	static {System.loadLibrary("NECBiometric");}
	
	public static native boolean InitMatcher();
	public static native void   DeiInitMatcher();
	public static native int    Match1To1(byte[] stMinutia,byte[] l_stMinutia,short[] score);

    @Override
	public int verify(byte[] subjectMinutia,byte[] referenceMinutia,short[] out1_score) throws BiometricException
	{
		// If initialization fails, the exception is thrown before Match1To1 and DeiInitMatcher are
		// reached, so neither the match nor the deinit is attempted.
		boolean success = InitMatcher();
		if(!success){
			throw new BiometricException();
		}
		// The native code is returned as is and is not checked against SUCCESS here.
		int ver_ret=Match1To1(subjectMinutia, referenceMinutia, out1_score);
		DeiInitMatcher();
		return ver_ret;
	}
	
	@Override
	public int getSuccessCode() {
		return SUCCESS;
	}

	@Override
	public boolean isValidBiometricData(byte[] b64_data)
			throws BiometricException {
		return true;
	}


}
