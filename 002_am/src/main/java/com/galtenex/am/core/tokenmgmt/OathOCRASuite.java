/*
 * Wraps an OCRA suite string and exposes its parsed parts: counter and timestamp use, challenge
 * length and format, response length, time interval and hash type. Each getter delegates to a
 * parser chosen and run in the constructor. A shared map links one-letter challenge format codes
 * to PasswordFormat values.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.auth.PasswordFormat;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OathOCRASuite
{
	public static final Map<String,  PasswordFormat> PasswordFormats;
	// EncType : 1:antlr
	public OathOCRASuite(String ocraSuite, int EncType)
	{
		this.ocraSuite = ocraSuite;
		// Only EncType 1 selects a parser. Any other value, -999 included, leaves suiteParsed null
		// and the constructor throws, so a built instance always holds a parsed suite.
		if(EncType != -999)
		{
			if(EncType == 1)
			{
				suiteParsed = new OcraSuiteParsed_Antlr();
			}
		}
		if(suiteParsed==null)
			throw new SystemException.JavaRuntimeException("OCRA parser type "+EncType+" not implemented");
		
		suiteParsed.parse(ocraSuite);
	}
	public OathOCRASuite(String ocraSuite)
	{
		this(ocraSuite,1);
	}

	
	
	
	public int getShaType() {
		return suiteParsed.getShaType();
	}
	public boolean isUseCounter() {
		return suiteParsed.isUseCounter();
	}
	public boolean isUseTimeStamp() {
		return suiteParsed.isUseTimeStamp();
	}
	public boolean isUseHashedPin() {
		return suiteParsed.isUseHashedPin();
	}
	public boolean isUseSessionInf() {
		return suiteParsed.isUseSessionInf();
	}
	public int getChallengeLength() {
		return suiteParsed.getChallengeLength();
	}
	
	public PasswordFormat getChallengeFormat()
	{
		return suiteParsed.getChallengeFormat();
	}
	
	public int getResponseLength() {
		return suiteParsed.getResponseLength();
	}
	public int getTimeInterval() {
		return suiteParsed.getTimeInterval();
	}


	// Example: OCRA-1:HOTP-SHA1-6:C-QN08
	final private String ocraSuite;

	private IOcraSuiteParsed suiteParsed;
	
	interface IOcraSuiteParsed
	{
		void parse(String ocraSuite);
		
		boolean isUseCounter();
		boolean isUseTimeStamp();
		boolean isUseHashedPin();
		boolean isUseSessionInf();

		int getChallengeLength();
		PasswordFormat getChallengeFormat();
		int getTimeInterval();
		int getResponseLength();
		int getShaType();
	};


	/**
	 * The map is filled once at class load and then wrapped read-only, so callers cannot add
	 * codes.
	 */
	static
	{
		Map<String,  PasswordFormat> map = new HashMap< String,  PasswordFormat>();
		map.put("A", PasswordFormat.MixedcaseAlphanumeric);
		map.put("N", PasswordFormat.Numeric);
		map.put("H", PasswordFormat.Hexadecimal);
		
		PasswordFormats = Collections.unmodifiableMap(map);
	}
	
}
