/*
 * Read-only holder for the inputs of password generation: length, character format, seeds and a
 * server-generated random number.
 */
package com.galtenex.am.core.auth;

public class PasswordGenerationSpec {

	private int length;
	private PasswordFormat pwdFormat;
	private InputSeeds seeds;
	private String serverGeneratedRandomNumber;
	
	/**
	 * Length must be at least 1 and the format non-null, otherwise IllegalArgumentException is
	 * thrown; seeds and the random number are not checked and may be null.
	 */
	public PasswordGenerationSpec(int length, PasswordFormat pwdFormat, InputSeeds seeds, String serverGeneratedRandomNumber) {
		this.length = length;
		if (length < 1)
			throw new IllegalArgumentException("Password length must be greater than zero");
		this.pwdFormat = pwdFormat;
		if (pwdFormat == null)
			throw new IllegalArgumentException("No password format provided");
		this.seeds = seeds;
		this.serverGeneratedRandomNumber = serverGeneratedRandomNumber;
	}
	
	public int getLength() {
		return this.length;
	}
	
	public PasswordFormat getPwdFormat() {
		return this.pwdFormat;
	}

	public InputSeeds getSeeds() {
		return this.seeds;
	}
	
	public String getServerGeneratedRandomNumber() {
		return this.serverGeneratedRandomNumber;
	}
	

}
