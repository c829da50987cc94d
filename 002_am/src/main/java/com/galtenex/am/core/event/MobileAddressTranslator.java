/*
 * Turns an address into a mobile number that is an optional leading plus followed by digits.
 * translate first strips whitespace, hyphens and parentheses and returns the result if it now
 * matches. Otherwise it treats the trimmed input as a UUID, loads the user through the query
 * service of the context given to initialize, and returns that user's cleaned mobile number if
 * valid. Anything else yields null, and initialize must run before translate for non-number input
 * because the lookup uses the stored context.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.server.IServerContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileAddressTranslator implements IAddressTranslator {
    
    // most common mobile phone chars
    private static Pattern PATTERN_VALID_CHARS =
            Pattern.compile("^[\\+]?[0-9]+$");
    /**
     * The plus sign is kept, so "+65 (285) 1234-5678" cleans to "+6528512345678" and matches.
     */
    private static String CHARS_TO_CLEAN = "[\\s\\-\\(\\)]";
    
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
        String clean = input.replaceAll(CHARS_TO_CLEAN, "");
                
        if (isValidMobileAddress(clean))
            return clean;
        
        // The lookup uses the trimmed input, not the cleaned one, so a UUID containing hyphens
        // keeps them.
        IBaseObject bo = serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(), input, null);
        if (bo instanceof IUser) {
            
            IUser user = serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), (IUser) bo, null, null);
            String mobile = user.getMobilePhoneNumber();
            if(mobile == null) {
                return null;
            }
            mobile = mobile.replaceAll(CHARS_TO_CLEAN, "");
            
            // check for mobile's valid characters
            return (isValidMobileAddress(mobile) ? mobile : null);
        }
        
        // if not phone address/UUID, then can only return null
        return null;
    }
    
    /**
     * The pattern is anchored at both ends, so find() here needs the whole string to match;
     * "++12029422" and "" both fail.
     */
    public static boolean isValidMobileAddress(String email) {
        Matcher m = PATTERN_VALID_CHARS.matcher(email);
        return m.find();
    }
    
    /**
     * Self-check that prints OK or ERR per sample; it tests isValidMobileAddress on the raw
     * strings, so "248242-2224242" is expected invalid because hyphens are stripped only inside
     * translate.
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
        }
    }
}
