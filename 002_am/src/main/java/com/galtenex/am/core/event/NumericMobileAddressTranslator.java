/*
 * Works like MobileAddressTranslator but produces digits only: the plus sign is stripped along
 * with whitespace, hyphens and parentheses, and the result must consist solely of digits.
 * translate returns the cleaned input when it qualifies. Otherwise it looks the trimmed input up
 * as a UUID through the context stored by initialize and, for a user, returns the cleaned mobile
 * number or null. Any other input gives null, and initialize must come first for that lookup to
 * work.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.server.IServerContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumericMobileAddressTranslator implements IAddressTranslator {
    
    // most common mobile phone chars
    private static Pattern PATTERN_VALID_CHARS = Pattern.compile("^[0-9]+$");
    /**
     * Because the plus is in this class, "+65 (285) 1234-5678" cleans to "6528512345678".
     */
    private static String CHARS_TO_CLEAN = "[\\s\\+\\-\\(\\)]";
    
    private IServerContext serverContext;
    
    @Override
    public void initialize(IServerContext serverContext) {
        this.serverContext = serverContext;
    }
    
    @Override
    public String translate(String input) {
        
        if (null == input)
            return null;
        
        // always trim string first
        input = input.trim();
        
        // always remove common chars like whitespace, hyphen, parenthesis
        // plus sign is also required to be removed
        String clean = input.replaceAll(CHARS_TO_CLEAN, "");
                
        if (isValidMobileAddress(clean))
            return clean;
        
        // The trimmed but uncleaned input is used as the UUID, so hyphens in it are preserved.
        IBaseObject bo = serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(), input, null);
        if (bo instanceof IUser) {
            
            IUser user = serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), (IUser) bo, null, null);
            String mobile = user.getMobilePhoneNumber();
            if(mobile == null) {
                return null;
            }
            // The stored number gets the same cleaning, so a stored "+65 9123-4567" is returned as
            // "6591234567".
            mobile = mobile.replaceAll(CHARS_TO_CLEAN, "");
            
            // check for mobile's valid characters
            return (isValidMobileAddress(mobile) ? mobile : null);
        }
        
        // if not phone address/UUID, then can only return null
        return null;
    }
    
    /**
     * Anchored pattern: find() succeeds only for one or more digits and nothing else, so a leading
     * plus fails here even though translate removes it before calling.
     */
    public static boolean isValidMobileAddress(String email) {
        Matcher m = PATTERN_VALID_CHARS.matcher(email);
        return m.find();
    }
    
    /**
     * Prints OK or ERR for each raw sample, then shows what cleaning makes of every sample.
     */
    public static void main(String[] args) {
        {
            String[] invalidEmails = {
                // invalid chars
                "+65AA99221232"
                ,"81249292+"
                ,"++12029422"
                ,"428292*24242"
                ,"248242-2224242"
                
                // cannot have space
                ,"+65 (285) 1234-5678" 
            };
            
            String[] validEmails = {
                "+6523231231232"
                ,"12341241242"
                ,"422"
            };
                    
            for (String email : invalidEmails) {
                boolean asExpected = !isValidMobileAddress(email);
                if (asExpected)
                    System.out.println("OK : invalid - " + email);
                else
                    System.err.println("ERR: invalid - " + email);
            }
            for (String email : validEmails) {
                boolean asExpected = isValidMobileAddress(email);
                if (asExpected)
                    System.out.println("OK : valid - " + email);
                else
                    System.err.println("ERR: valid - " + email);
            }
            
            // now try to remove special chars like plus-sign, space, etc
            for (String email : invalidEmails) {
                // After cleaning, "81249292+" becomes "81249292" and is reported valid, while
                // "+65AA99221232" and "428292*24242" stay invalid because letters and asterisks
                // are not stripped.
                String clean = email.replaceAll(CHARS_TO_CLEAN, "");
                boolean asExpected = isValidMobileAddress(clean);
                System.out.println("TRANSLATED: " + (asExpected ? "valid" : "invalid") + " - " + email + " ==> " + clean );
            }
            for (String email : validEmails) {
                String clean = email.replaceAll(CHARS_TO_CLEAN, "");
                boolean asExpected = isValidMobileAddress(clean);
                System.out.println("TRANSLATED: " + (asExpected ? "valid" : "invalid") + " - " + email + " ==> " + clean );
            }
        }
    }
}
