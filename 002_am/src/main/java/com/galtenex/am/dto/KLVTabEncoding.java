/*
 * Encodes key/value pairs as key:length=value followed by a tab and parses them back one pair per
 * call. Writers emit either to a Writer callback or to a StringBuilder. read passes each decoded
 * pair to a ReadCallback and returns where the next pair starts, so callers loop until it returns
 * the string's length.
 */
package com.galtenex.am.dto;

/**
 * Utility class for implementing a simple KeyLengthValue encoding, suitably terminated by \t in order to
 * facilitate parsing.
 */
public class KLVTabEncoding {

    public interface ReadCallback {

        boolean valueRead(String key,String value);
    }

    /**
     * A null value writes nothing and returns 0. For key "id" and value "abc" it emits id:3=abc
     * plus a tab and returns 8, a count that leaves out the tab.
     */
    public static int write(Writer w,String key,String value) {
        int chars = 0;
        if( value != null ) {
            w.write(key);
            chars += key.length();
            w.write(':');
            ++chars;
            String len = String.valueOf(value.length());
            w.write( len );
            chars += len.length();
            w.write('=');
            ++chars;
            w.write(value);
            chars += value.length();
            w.write( "\t" );
        }
        return chars;
    }
    
    public static int write( StringBuilder w, String key, Object value ) {
        return write( w, key, ( value != null ) ? value.toString() : null );
    }
    
    public static int write( StringBuilder w, String key, String value ) {
        int chars = 0;
        if( value != null ) {
            w.append( key );
            chars += key.length();
            w.append( ':' );
            ++chars;
            String len = String.valueOf( value.length() );
            w.append( len );
            chars += len.length();
            w.append( '=' );
            ++chars;
            w.append( value );
            chars += value.length();
            w.append( "\t" );
        }
        return chars;
    }
    
    public static int read( String s, int index, ReadCallback cb ) {
        int pos = s.indexOf( ':', index );
        if( pos < 0 ) return s.length();
        String key = s.substring( index, pos );
        index = pos + 1;
        pos = s.indexOf( '=', index );
        if( pos < 0 ) return s.length();
        String len = s.substring( index, pos );
        int length = Integer.parseInt( len );
        index = pos + 1;
        // The tab search starts after the declared length, so a value containing tabs or colons is
        // still read whole. Any missing delimiter returns s.length(), which ends a caller's loop,
        // and a non-numeric length throws NumberFormatException.
        pos = s.indexOf( '\t', index + length );
        if( pos < 0 ) return s.length();
        String value = s.substring( index, index + length );
        cb.valueRead( key, value );
        return pos + 1;
    }
    
    public static interface Writer {
    	public void write(String s);
    	public void write(char c);
    }
    
}
