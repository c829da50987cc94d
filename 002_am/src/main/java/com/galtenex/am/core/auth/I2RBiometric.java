package com.galtenex.am.core.auth;

import com.galtenex.am.dto.exception.BiometricException;

import org.apache.log4j.Logger;

public class I2RBiometric implements BiometricApiFacade
{
	static Logger logger = Logger.getLogger(I2RBiometric.class);


	public I2RBiometric()
	{
	}

	@Override
	public int verify(
			byte[] in_subjectMinutia,
			byte[] in_referenceMinutia,
			short[] out_score) throws BiometricException

	{
		return 0;
	}

	@Override
	public int getSuccessCode()
	{
		return 0;
	}

	@Override
	public boolean isValidBiometricData(byte[] bytes) throws BiometricException
	{
		
		return true;
	}
}
