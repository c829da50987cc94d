package com.galtenex.am.core.auth;

import com.galtenex.am.dto.exception.BiometricException;

import org.apache.log4j.Logger;

/**
 * Facade to the I2R voice matching engine. Stand-in: the engine can't be had, so verify scores the
 * subject template against the reference itself, as the share (0-100) of byte positions that hold
 * the same value over the longer template; the same template scores 100.
 */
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
		// Dividing by the longer length counts the extra bytes of the longer template as
		// mismatches. For example, 8 matching bytes against a 10-byte reference score 80.
		int length = Math.max(in_subjectMinutia.length, in_referenceMinutia.length);
		int same = 0;
		for (int i = 0; i < Math.min(in_subjectMinutia.length, in_referenceMinutia.length); i++) {
			if (in_subjectMinutia[i] == in_referenceMinutia[i])
				same++;
		}
		// Integer division truncates, so 2 of 3 gives 66. Two empty templates score 0. out_score
		// needs at least one element.
		out_score[0] = (short) (length == 0 ? 0 : same * 100 / length);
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
