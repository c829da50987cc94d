/*
 * Holds a password's clear text, optionally tied to a ChallengeTO when it is a response to a
 * challenge. toString shows only masking characters, and equals and hashCode look at the clear
 * value alone, so the challenge and the response flag never affect equality. clone calls clone on
 * the challenge, while the copy constructor shares the same challenge reference.
 * getMandatoryE2EESID reads the challenge token, or the "e2eeSid" attribute when there is no
 * token.
 */
package com.galtenex.am.dto;

import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.Property;

import javax.xml.bind.annotation.XmlAttribute;

public final class Password implements ITransferObject, Cloneable {

    private static final long serialVersionUID = 1L;
    
    // Password I/O channels will mask clear value in their string representation
    private static final char MASK = '*';
    
    @Property // visible via getter
    private String clearValue;
    
    @Property private ChallengeTO challenge;
    @Property private boolean isResponseToChallenge;
    
    @Override
    public Object clone() {
        Password p = new Password();
        p.clearValue = clearValue;
        p.isResponseToChallenge = isResponseToChallenge;
        
        // A null challenge stays null in the copy; otherwise the copy gets its own clone of it.
        if (challenge != null) {
            p.challenge = (ChallengeTO)challenge.clone();
        }
        
        return p;
    }

	@Override
	public final String toString() {
		// Returns null rather than the text "null" when no value is set; otherwise one MASK per
		// character, so "abc" gives "***".
		if (clearValue == null) {
			return null;
		}
		
		// Expose length info but not clear value
		char[] cc = new char[clearValue.length()];
		for (int i = 0; i < cc.length; ++i) {
			cc[i] = MASK;
		}

		return new String(cc);
	}
	
	@Override
	public int hashCode() {
		// Only clearValue feeds the hash, which keeps hashCode in line with equals.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result
				+ ((clearValue == null) ? 0 : clearValue.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if ( !(obj instanceof Password) ) {
			return false;
		}

		// Caution! if hashcode are different, common attributes are always different
		if ( hashCode() != obj.hashCode() ) {
			// Equal clear values always give equal hashes, so a mismatch ends early; the value
			// check below is still needed because different strings can share a hash.
			return false;
		}

		// Must be last step
		Password o = (Password)obj;
		if (clearValue == null) {
			if (o.clearValue != null) {
				return false;
			}
		} else if (!clearValue.equals(o.clearValue)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns -1 when no value is set, so an unset password can be told apart from an empty one
	 * (0).
	 */
	public final int length() {
		if (clearValue == null) {
			return -1;
		}
		
		return clearValue.length();
	}
	
	@XmlAttribute
	public final String getClearValue() {
		return clearValue;
	}

	public Password() {}
	
	/**
	 * The challenge is shared with the source rather than cloned; source must not be null.
	 */
	public Password(Password source) {
	    this.clearValue = source.clearValue;
	    this.challenge = source.challenge;
	    this.isResponseToChallenge = source.isResponseToChallenge;
	}
	
	public ChallengeTO getChallenge() {
        return challenge;
    }

    public boolean isPasswordResponseForChallenge() {
        return isResponseToChallenge;
    }

    /**
     * The challenge may be null; the flag is set to true either way.
     */
    public static Password newResponseForChallenge(String response, ChallengeTO challenge) {
	    Password pwd = new Password();
	    pwd.clearValue = response;
	    pwd.challenge = challenge;
	    pwd.isResponseToChallenge = true;
	    return pwd;
	}

	public Password(String clear) {
		this.clearValue = clear;
		this.isResponseToChallenge = false;
	}
	
	 /**
	  * Returns null when there is no challenge, or when it has neither a token nor an "e2eeSid"
	  * attribute.
	  */
	 public String getMandatoryE2EESID() {
            String e2eeSid=null;
     	   if(getChallenge() != null)
     	    { 
     		   e2eeSid = getChallenge().getChallengeToken();
     		   if (e2eeSid == null) {
     		       // Try to (forcibly) read 'e2eeSid' from attributes
     		       e2eeSid = getChallenge().getAttribute("e2eeSid");
     		   }
        	}
		return e2eeSid;
	}
}
