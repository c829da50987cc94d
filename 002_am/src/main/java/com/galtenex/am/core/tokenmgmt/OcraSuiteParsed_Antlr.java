/*
 * Parses an OCRA suite string with the ANTLR lexer and parser below into a private holder, and the
 * getters read its fields. parse must run before any getter, because the holder is null until
 * then. Each call replaces the holder with a fresh one.
 */
package com.galtenex.am.core.tokenmgmt;

import antlr.ANTLRException;

import com.galtenex.am.core.auth.PasswordFormat;
import com.galtenex.am.dto.exception.SystemException;

import java.io.StringReader;

public class OcraSuiteParsed_Antlr implements OathOCRASuite.IOcraSuiteParsed {

    /**
     * Filled in by the parser's rule methods. timeInterval is in seconds, and fields not set by
     * the suite keep their zero or false defaults.
     */
    class Been {
        boolean useCounter;
        boolean useHashedPin;
        boolean useSessionInf;
        int challengeLength = 0;
        int timeInterval = 0;
        String challengeFormat;
        int responseLength;
        int shaType;
    }
    private Been been;

    public void parse(String ocraSuite) {
        try {
            OcraSuiteParsed_AntlrLexer lex = new OcraSuiteParsed_AntlrLexer(new StringReader(ocraSuite));
            OcraSuiteParsed_AntlrParser par = new OcraSuiteParsed_AntlrParser(lex);
            been = new Been();
            par.suite(been);
        } catch (ANTLRException e) {
            // Recognition and token-stream errors leave this method as an unchecked system
            // exception.
            throw new SystemException.JavaRuntimeException(e);
        }
    }

    public int getShaType() {
        return been.shaType;
    }

    public boolean isUseCounter() {
        return been.useCounter;
    }

    public boolean isUseTimeStamp() {
        // No separate flag exists, so a time part parsed as 0 seconds counts as no time stamp.
        return been.timeInterval > 0;
    }

    public boolean isUseHashedPin() {
        return been.useHashedPin;
    }

    public boolean isUseSessionInf() {
        return been.useSessionInf;
    }

    public int getChallengeLength() {
        return been.challengeLength;
    }

    public int getResponseLength() {
        return been.responseLength;
    }

    public PasswordFormat getChallengeFormat() {
        // challengeFormat is the question token's text minus its first character, looked up in the
        // suite's format map.
        return OathOCRASuite.PasswordFormats.get(been.challengeFormat);

    }

    public int getTimeInterval() {
        return been.timeInterval;
    }

}
