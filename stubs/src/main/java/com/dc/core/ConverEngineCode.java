// Stand-in for the Shanghai Donglian dynamic code library (com.dc.core.ConverEngineCode): the text
// of a DCSHCoreAPI return code. 0 and 1 are successes (1: the token's clock drift was adjusted),
// 20 is "already in sync" from a resynchronization.
package com.dc.core;

public class ConverEngineCode {

	public static String converEngineCode(int code) {
		switch (code) {
		case DCSHCoreAPI.OK: return "Success";
		case DCSHCoreAPI.OK_DRIFT_ADJUSTED: return "Success, token clock drift adjusted";
		case DCSHCoreAPI.INVALID_PARAMETER: return "Invalid parameter";
		case DCSHCoreAPI.INVALID_PDATA: return "Invalid token data";
		case DCSHCoreAPI.WRONG_PASSCODE: return "Wrong dynamic code";
		case DCSHCoreAPI.TOKEN_DISABLED: return "Token is disabled";
		case DCSHCoreAPI.NOT_ACTIVATED: return "Token has not been activated";
		case DCSHCoreAPI.TOKEN_EXPIRED: return "Token has expired";
		case DCSHCoreAPI.TOKEN_LOCKED: return "Token is locked after too many wrong PINs";
		case DCSHCoreAPI.CODE_REPLAYED: return "Dynamic code already used";
		case DCSHCoreAPI.FILE_ERROR: return "Token file cannot be read";
		case DCSHCoreAPI.NO_SUCH_RECORD: return "No such record in the token file";
		case DCSHCoreAPI.INVALID_ACTIVATION_CODE: return "Invalid activation code";
		case DCSHCoreAPI.WRONG_PIN: return "Wrong PIN";
		case DCSHCoreAPI.NEXT_CODE_REQUIRED: return "Next dynamic code required";
		case DCSHCoreAPI.FILE_NOT_OPEN: return "No token file open";
		case DCSHCoreAPI.ALREADY_IN_SYNC: return "Token is already in sync";
		default: return "Unknown error code " + code;
		}
	}
}
