// Stand-in for the Shanghai Donglian dynamic code library (com.dc.core.DCSHPDATA): a token's pData
// decoded by DCSHCoreAPI.DCSHSApDataStrTOpData. Times are seconds since 1970, windows seconds.
package com.dc.core;

public class DCSHPDATA {

	String ucTokenTypeString = "";
	String ucUserLoginID = "";
	String ucSerialNumber = "";
	String ucUserFirstName = "";
	String ucUserLastName = "";
	int iMaxBadNextTokencodes;
	int iMaxRepeateds;
	int iNextTokencodeModeThreshold;
	int iMaxBadPins;
	int iState;
	int iLargeWindowSeconds;
	int iMediumWindowSeconds;
	int iSmallWindowSeconds;
	char cTokenType;
	char cEnabled;
	char cNextPRNMode;
	char cPINDisabled;
	char cAlgorithmToken;
	char cAlgorithmSData;
	long ulBirth;
	long ulDeath;
	long ulInterval;
	long ulLastlogin;
	long ulPRNLen;
	long ulSerialNumber;

	public String getUcTokenTypeString() { return ucTokenTypeString; }
	public String getUcUserLoginID() { return ucUserLoginID; }
	public String getUcSerialNumber() { return ucSerialNumber; }
	public String getUcUserFirstName() { return ucUserFirstName; }
	public String getUcUserLastName() { return ucUserLastName; }
	public int getIMaxBadNextTokencodes() { return iMaxBadNextTokencodes; }
	public int getIMaxRepeateds() { return iMaxRepeateds; }
	public int getINextTokencodeModeThreshold() { return iNextTokencodeModeThreshold; }
	public int getIMaxBadPins() { return iMaxBadPins; }
	public int getIState() { return iState; }
	public int getILargeWindowSeconds() { return iLargeWindowSeconds; }
	public int getIMediumWindowSeconds() { return iMediumWindowSeconds; }
	public int getISmallWindowSeconds() { return iSmallWindowSeconds; }
	public char getCTokenType() { return cTokenType; }
	public char getCEnabled() { return cEnabled; }
	public char getCNextPRNMode() { return cNextPRNMode; }
	public char getCPINDisabled() { return cPINDisabled; }
	public char getCAlgorithmToken() { return cAlgorithmToken; }
	public char getCAlgorithmSData() { return cAlgorithmSData; }
	public long getUlBirth() { return ulBirth; }
	public long getUlDeath() { return ulDeath; }
	public long getUlInterval() { return ulInterval; }
	public long getUlLastlogin() { return ulLastlogin; }
	public long getUlPRNLen() { return ulPRNLen; }
	public long getUlSerialNumber() { return ulSerialNumber; }
}
