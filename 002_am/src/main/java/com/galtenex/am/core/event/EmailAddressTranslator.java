package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class will do the following:
 * - If input is valid email, return the trimmed input.
 * - If input is a UUID which maps to a user object with an email address, return that email address
 *   if it is valid, otherwise null. If the user object has no email address, throw QueryException.
 * - If input is not valid email and does not map to a user object, return null.
 * - If input is null, return null.
 * 
 */
public class EmailAddressTranslator implements IAddressTranslator {

    // email address regular expression patterns, <username>@<host>.<tld>
    private static Pattern PATTERN_VALID_CHARS = Pattern.
            compile("^[A-Za-z0-9_\\-~#]+(\\.[A-Za-z0-9_\\-~#]+)*@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$");

    private IServerContext serverContext;
    
	/**
	 * Construct translator
	 */
	public EmailAddressTranslator() {
	}
	
	/* (non-Javadoc)
	 * @see com.galtenex.am.core.event.IAddressTranslator#initialize(com.galtenex.am.server.IServerContext)
	 */
	public void initialize(IServerContext serverContext) {
		this.serverContext = serverContext;
	}
	
	/* (non-Javadoc)
	 * @see com.galtenex.am.core.event.IAddressTranslator#translate(java.lang.String)
	 */
	public String translate(String input) {
		if (input==null) {
			return null;
		}
		// The trimmed value is both checked and returned, so surrounding whitespace never reaches
		// the caller.
		input = input.trim();
		// if email address, we only check email address
		if (isValidEmailAddress(input)) {
			return input;
		}
		// otherwise we only check for user uuid
		IBaseObject bo = serverContext.getQueryService().findObjectByUUID(
				serverContext.getServerSession(), input, null);

		// Any object that is not a user, including a lookup that finds nothing, gives null.
		if (bo instanceof IUser) {
			// check email address associated
			IUser user = serverContext.getQueryService().getCompleteUser(
					serverContext.getServerSession(), (IUser)bo, null, null);
			String email = user.getEmailAddress();
			if (email == null || email.trim().equals("")) {
				// A user without an email address is treated as an error, while a user whose
				// address fails the pattern gives null.
				throw new QueryException("Email address for " + user.getId()  + " not found from user store " + user.getUserStore().getId());
			}
			// The stored address is returned untrimmed, although it is tested against the pattern
			// as it stands.
			return isValidEmailAddress(email) ? email : null;
		}
		
		return null;
	}
	
	/**
	 * @param email
	 * @return
	 */
	public static boolean isValidEmailAddress(String email) {
        Matcher m = PATTERN_VALID_CHARS.matcher(email);
        // find is enough because the pattern is anchored with ^ and $, so the whole string must
        // match.
        return m.find();
	}

	/**
     * @param args
     */
    public static void main(String[] args) {
        // Self-check for the pattern: each invalid sample must fail and each valid one must pass;
        // mismatches go to standard error.
        String[] invalidEmails = new String[] {
            "@mail-host.example", 
            "abc@mail-host",
            "jdoe.@mail-host.example",
            "jdoe@@mail-host.example",
            "jdoe@b@mail-host.example",
            "jdoe...smith@mail-host.example",
            ".jdoe@mail-host.example",                        
        };
        
        String[] validEmails = new String[] {
                "jdoe@mail-host.example",
                "_-.~#@mail-host.example",
                "jdoe.smith@mail-host.example",
                "jdoe.smith.abc@mail-host.example",
                "jdoe_abc.def@mail-host.sg.example",
                "yahoo_mail@yahoo.com",
                "5550100000.vendor@smscountry.com",
        };

        for(String email:invalidEmails) {
            boolean asExpected = !EmailAddressTranslator.isValidEmailAddress(email);
            
            if (asExpected) {
                System.out.println("OK : invalid - " + email);
            }
            else {
                System.err.println("ERR: invalid - " + email);
            }
        }
        
        for(String email:validEmails) {
            boolean asExpected = EmailAddressTranslator.isValidEmailAddress(email);
            
            if (asExpected) {
                System.out.println("OK : valid - " + email);
            }
            else {
                System.err.println("ERR: valid - " + email);
            }
        }
        
    }
}
// ends email address translator
