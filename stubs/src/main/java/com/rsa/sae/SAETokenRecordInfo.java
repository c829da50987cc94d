// Stand-in for RSA SecurID Authentication Engine (com.rsa.sae.SAETokenRecordInfo): a snapshot of a
// token record held by an RSASecurIDAuthenticationEngine. Windows are in token periods.
package com.rsa.sae;

import java.util.Date;

public class SAETokenRecordInfo {

	String securIDSerialNumber;
	String userLogin = "";
	String nicknameString = "";
	boolean addPINFlag;
	boolean isEnabled;
	boolean keyPadFlag;
	boolean localPINFlag;
	boolean usesTimeDerivedSeedsFlag = true;
	int algorithmID = 1;
	long currentCounter;
	int formFactor = 1;
	int smallWindow = 1;
	int mediumWindow = 3;
	int largeWindow = 10;
	long maxCounter;
	int precision;
	int nextTokencodeModeThreshold = 3;
	int tokenRevLevel = 1;
	int tokenState;
	int tokenCodeLength = 6;
	int tokenPeriodSeconds = 60;
	Date birthDate;
	Date deathDate;

	SAETokenRecordInfo copy() {
		SAETokenRecordInfo r = new SAETokenRecordInfo();
		r.securIDSerialNumber = securIDSerialNumber;
		r.userLogin = userLogin;
		r.nicknameString = nicknameString;
		r.addPINFlag = addPINFlag;
		r.isEnabled = isEnabled;
		r.keyPadFlag = keyPadFlag;
		r.localPINFlag = localPINFlag;
		r.usesTimeDerivedSeedsFlag = usesTimeDerivedSeedsFlag;
		r.algorithmID = algorithmID;
		r.currentCounter = currentCounter;
		r.formFactor = formFactor;
		r.smallWindow = smallWindow;
		r.mediumWindow = mediumWindow;
		r.largeWindow = largeWindow;
		r.maxCounter = maxCounter;
		r.precision = precision;
		r.nextTokencodeModeThreshold = nextTokencodeModeThreshold;
		r.tokenRevLevel = tokenRevLevel;
		r.tokenState = tokenState;
		r.tokenCodeLength = tokenCodeLength;
		r.tokenPeriodSeconds = tokenPeriodSeconds;
		r.birthDate = birthDate;
		r.deathDate = deathDate;
		return r;
	}

	public String getSecurIDSerialNumber() { return securIDSerialNumber; }
	public String getUserLogin() { return userLogin; }
	public String getNicknameString() { return nicknameString; }
	public boolean getAddPINFlag() { return addPINFlag; }
	public boolean getIsEnabled() { return isEnabled; }
	public boolean getKeyPadFlag() { return keyPadFlag; }
	public boolean getLocalPINFlag() { return localPINFlag; }
	public boolean getUsesTimeDerivedSeedsFlag() { return usesTimeDerivedSeedsFlag; }
	public int getAlgorithmID() { return algorithmID; }
	public long getCurrentCounter() { return currentCounter; }
	public int getFormFactor() { return formFactor; }
	public int getSmallWindow() { return smallWindow; }
	public int getMediumWindow() { return mediumWindow; }
	public int getLargeWindow() { return largeWindow; }
	public long getMaxCounter() { return maxCounter; }
	public int getPrecision() { return precision; }
	public int getNextTokencodeModeThreshold() { return nextTokencodeModeThreshold; }
	public int getTokenRevLevel() { return tokenRevLevel; }
	public int getTokenState() { return tokenState; }
	public int getTokenCodeLength() { return tokenCodeLength; }
	public int getTokenPeriodSeconds() { return tokenPeriodSeconds; }
	public Date getBirthDate() { return birthDate; }
	public Date getDeathDate() { return deathDate; }
}
