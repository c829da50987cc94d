/*
 * Carries a server challenge back to the client: a message, a code, an authentication code, a
 * token, and named attributes held as BasicType values of several types. Typed setters and getters
 * wrap and unwrap those values, and a ChallengeTO is the form in which challenges are transferred,
 * converted by toChallengeTO and merge/valueOf. A numbered list of message labels with arguments
 * is stored inside the same attribute map under msgCount, msgLabel_n and msgArgs_n. Cloning can
 * filter attributes through a comparator, for example to drop password values.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.ChallengeTO;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A challenge from the server for credential input. It is a collection of attribute-value pairs. A Challenge is always
 * followed by next Request.
 */

public class Challenge implements Cloneable, Serializable, IResponse, IHasTO {

    private static final long serialVersionUID = 1L;
    private String message;
    private String code;
    private Map<String, BasicType> params = new HashMap<String, BasicType>();
    private int authenticationCode;
    private String challengeToken;

    public String getChallengeToken() {
		return challengeToken;
	}

	public void setChallengeToken(String challengeToken) {
		this.challengeToken = challengeToken;
	}

    /**
     * Answers -1 for an attribute holding a Password and 0 for anything else; clone keeps only
     * entries that answer 0, so passing this drops secure attributes.
     */
    public static final Comparable<BasicType> CMP_NON_SECURE_ATTRIBUTES = new Comparable<BasicType>() {
                                                                            public int compareTo( BasicType attribute ) {
                                                                                if ( attribute != null
                                                                                        && attribute.getValue() instanceof Password )
                                                                                    return -1;
                                                                                else
                                                                                    return 0;
                                                                            }
                                                                        };

    /**
     * Only code, message and params are copied; challengeToken and authenticationCode keep their
     * defaults in the copy.
     */
    public Object clone( Comparable<BasicType> attributeCmp ) {
        Challenge c = new Challenge();
        c.code = code;
        c.message = message;
        for ( String key : params.keySet() ) {
            BasicType bt = params.get( key );
            // Null-valued keys are always kept, even when a comparator is given.
            if ( bt == null ) {
                c.params.put( key, null );
            } else if ( attributeCmp != null ) {
                // Entries for which the comparator answers anything but 0 are left out of the copy
                // entirely.
                if ( attributeCmp.compareTo( bt ) == 0 )
                    c.params.put( key, (BasicType) bt
                            .clone() );
            } else
                c.params.put( key, (BasicType) bt
                        .clone() );
        }
        return c;
    }

    public Object clone() {
        return clone( null );
    }

    public String getCode() {
        return code;
    }

    public void setCode( String code ) {
        this.code = code;
    }

    public int getAuthenticationCode() {
        return authenticationCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

    /**
     * Returns the live map, so changes made through it alter this challenge.
     */
    public Map<String, BasicType> getParams() {
        return params;
    }

    public void setAttribute( String key, String value ) {
        params.put( key, value != null ? new BasicType( value ) : null );
    }

    public void setSecureAttribute( String key, Password value ) {
        params.put( key, value != null ? new BasicType( value ) : null );
    }

    public Password getSecureAttribute( String key ) {
        return BasicType.getPasswordValue( params.get( key ) );
    }

    public String getAttribute( String key ) {
        return BasicType.getStringValue( params.get( key ) );
    }

    /**
     * Renders the value as text: strings as they are, Date, Boolean and Integer via toString, and
     * string arrays joined with the delimiter and element quote. Any other stored type raises
     * AssertionError.
     */
    public String getAttribute( String key, char delimiterForStringArray, char elementQuoteChar ) {
        BasicType value = params.get( key );
        if ( value == null )
            return null;
        Object obj = value.getValue();

        if ( obj == null )
            return null;

        if ( obj instanceof String )
            return (String) obj;
        else if ( obj instanceof Date || obj instanceof Boolean )
            return obj.toString();
        else if ( obj instanceof Integer )
            return obj.toString();
        else if ( obj instanceof String[] )
            return TypeUtil.stringJoin( (String[]) obj, delimiterForStringArray, elementQuoteChar );
        else
            throw new AssertionError( "Dun know how to handle type " + obj.getClass() );
    }

    public void setAttribute( String key, int value ) {
        params.put( key, new BasicType( Integer.valueOf( value ) ) );
    }

    /**
     * Returns -1 when no integer value is found, so a stored -1 and a missing key look the same.
     */
    public int getIntAttribute( String key ) {
        Integer i = BasicType.getIntegerValue( params.get( key ) );
        if ( i != null )
            return i.intValue();
        else
            return -1;
    }

    public void setAttribute( String key, Date value ) {
        params.put( key, value != null ? new BasicType( value ) : null );
    }

    public Date getDateAttribute( String key ) {
        return BasicType.getDateValue( params.get( key ) );
    }

    public void setAttribute( String key, String[] value ) {
        params.put( key, value != null ? new BasicType( value ) : null );
    }

    public String[] getStringArrayAttribute( String key ) {
        return BasicType.getMultiStringValue( params.get( key ) );
    }

    public void setAttribute( String key, boolean value ) {
        params.put( key, new BasicType( Boolean.valueOf( value ) ) );
    }

    /**
     * A missing key or non-true value gives false.
     */
    public boolean getBooleanAttribute( String key ) {
        return Boolean.TRUE.equals( BasicType.getBooleanValue( params.get( key ) ) );
    }

    public Object getAttributeRaw( String key ) {
        BasicType value = params.get( key );
        if ( value != null )
            return value.getValue();
        else
            return null;
    }

    public Set<String> getKeySet() {
        return params.keySet();
    }

    public void merge( ITransferObject to ) {
        this.merge( to, null, null );
    }

    @SuppressWarnings("unchecked")
    public void merge( ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects ) {

        // Only a ChallengeTO can be merged; the params and cachedObjects arguments are not used.
        if ( !( to instanceof ChallengeTO ) ) {
            throw new IllegalArgumentException( "Failed to merge TO to object, since TO is not "
                    + ChallengeTO.class.getName() );
        }

        ChallengeTO bto = (ChallengeTO) to;

        challengeToken = bto.getChallengeToken();
        message = bto.getMessage();
        code = bto.getCode();
        this.setAuthenticationCode( bto.getAuthenticationCode() );
        // Takes whatever map the TO's getParams returns, without copying it here.
        this.params = bto.getParams();

    }

    public ChallengeTO toChallengeTO() {
        // The attribute map is copied into a new HashMap, but the BasicType values in it are
        // shared with this challenge.
        ChallengeTO to = new ChallengeTO( challengeToken, message, code, new HashMap<String, BasicType>( params ) );
        to.setAuthenticationCode(this.getAuthenticationCode());
        return to;
    }

    public ITransferObject toTO() {
        return toChallengeTO();
    }

    public static final Challenge valueOf( ChallengeTO to ) {
        if ( to == null )
            return null;
        Challenge c = new Challenge();
        c.merge( to );
        return c;
    }

    /**
     * Treats a missing count, read as -1, as 0.
     */
    public int getMsgCount() {
        int k = getIntAttribute( "msgCount" );
        return ( k > -1 ? k : 0 );
    }

    public String getMsgLabel( int index ) {
        return getAttribute( "msgLabel_" + index );
    }

    public String[] getMsgArgs( int index ) {
        return getStringArrayAttribute( "msgArgs_" + index );
    }

    /**
     * Appends at the current count, then raises it: with a count of 2, the label goes to
     * msgLabel_2 and the args to msgArgs_2, and msgCount becomes 3.
     */
    public void addMsgLabel( String label, String[] args ) {
        int k = getMsgCount();
        setAttribute( "msgLabel_" + k, label );
        setAttribute( "msgArgs_" + k, args );
        k++;
        setAttribute( "msgCount", k );
    }

    public void clearMsgLabels() {
        // The count is re-read each pass but stays unchanged, since the loop removes only label
        // and argument entries.
        for ( int i = 0; i < getMsgCount(); i++ ) {
            params.remove( "msgLabel_" + i );
            params.remove( "msgArgs_" + i );
        }
        setAttribute( "msgCount", 0 );
    }

    public void setAuthenticationCode( int authenticationCode ) {
        this.authenticationCode = authenticationCode;
    }

}
