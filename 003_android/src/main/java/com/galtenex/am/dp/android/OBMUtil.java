package com.galtenex.am.dp.android;

import java.util.Vector;

public class OBMUtil {

	public static final int INVALID_HEX_CHAR_ERROR = 1;
	public static final int NO_HEX_CONVERSION_ERRORS = 0;
	public static final int NOT_VALID_HEX_CHARACTER = -1;
	
	public static final int ASCII_ZERO_CHARACTER = 0x30;

	// Application specific defines
	private static final int ERR_NO_ERROR 									=  0;
	private static final int ERR_INVALID_RSA_KEY 						      = 42;  // Invalid RSA Key 
		
	private static final int HEX_RADIX = 16;
	
	private int i_RSA_MODULUS_SIZE_IN_BYTES = 0;
	
	private String sz_PUBLIC_EXPONENT_STRING = null;
	private String sz_MODULUS_STRING = null;
	
	private String sz_P_String = null; 
	private String sz_C_String = null;
	
	/*** 
	 * Method to check if the public key data was obtained and valid.
	 * @return true or false 
	 */
	private boolean isPublicKeyDataValid() {

    	boolean bReturn = false;
    	if( i_RSA_MODULUS_SIZE_IN_BYTES != 0 && sz_PUBLIC_EXPONENT_STRING != null && sz_MODULUS_STRING != null ) { 
    		bReturn = true;
    	}
    	return bReturn;
	}
	
	public OBMUtil(String pubExponent, String modulus) {
		sz_PUBLIC_EXPONENT_STRING = pubExponent;
		sz_MODULUS_STRING = modulus;
		// Hex digits to bytes, rounding up: a 256-character modulus gives 128 bytes, a
		// 255-character one also 128.
		i_RSA_MODULUS_SIZE_IN_BYTES = ( sz_MODULUS_STRING.length() + 1 ) / 2;
	}

	/*******************************************************************************

		Function	OBM_EncryptMessage()

		Description   Encrypts a message with the public key given to the constructor,
		using the default OAEP algorithm (20).
		The encoding parameter and the encrypted message (in hex) can be read
		afterwards with OBM_GetEncodingParameter() and OBM_GetEncryptedMessage().
	 *
	    * @param  msgString		message to encrypt
	    * @param  RN_String		not used
	    * @param  alog			algorithm
	    * 
	    * @return 0 to indicate success or error corresponding to the error code.
	    *
	    *******************************************************************************/
	public int OBM_EncryptMessage( byte[] msgString, String RN_String, byte alog) {

		// The three-argument overload always passes 20 as the OAEP algorithm; the caller's alog is
		// forwarded unchanged as the last argument.
		byte oeapAlog = OAEPEncodedMessage.OAEP_PKCS1_V20;
		return OBM_EncryptMessage(msgString, RN_String, oeapAlog, alog);
	}
	
	public int OBM_EncryptMessage( byte[] msgString, String RN_String, byte oeapAlog, byte alog ) {

		// Returns before any encoding, so the stored parameter and ciphertext strings keep their
		// previous values.
		if( !isPublicKeyDataValid() ) {
			return ERR_INVALID_RSA_KEY;
		}
		try {
			OAEPEncodedMessage oaepEncMessage = new OAEPEncodedMessage( msgString, i_RSA_MODULUS_SIZE_IN_BYTES, oeapAlog, alog );
			// The encoding parameter is stored before encryption, so if encryption then throws,
			// the getter returns the new parameter alongside the old ciphertext.
			sz_P_String = oaepEncMessage.getEncodingParameter();

			EncryptedMessage encMessage = new EncryptedMessage( oaepEncMessage, i_RSA_MODULUS_SIZE_IN_BYTES, sz_PUBLIC_EXPONENT_STRING, sz_MODULUS_STRING);
			byte[] encMsgArray = encMessage.getBytes();

			sz_C_String = convertHexArrayToString(encMsgArray);

			return ERR_NO_ERROR;
		}
		catch( Exception e ) {
			// Any exception is mapped through its message, so every thrown message must contain
			// "Error no : " followed by two digits, or this catch itself throws.
			return getErrorCode(e.getMessage());
		}
	}

	public String OBM_GetEncryptedMessage() {
		return sz_C_String;
	}

	public String OBM_GetEncodingParameter() {
		return sz_P_String;
	}
	
	/***
	 * Gets the error number from an error string with the following format "Error no : <num>".
	 *
	 * @param  errorMessage  error message string
	 * @return errorMessage error number
	 */
	public static int getErrorCode( String errorMessage ) {
		
        String errorNumberString = "Error no : ";
        int errorNumberSize = 2;
        
        int errorNumberOffset = errorNumberString.length();
        // If the marker is absent, indexOf gives -1 and the index becomes 10, so the digits are
        // read from an unrelated position.
        int errorNumberIndex = errorMessage.indexOf(errorNumberString) + errorNumberOffset;
        // Reads exactly two characters: "Error no : 42" yields 42; a one-digit code followed by a
        // non-digit makes parseInt throw NumberFormatException.
        int errorNumber = Integer.parseInt(errorMessage.substring(errorNumberIndex, 
                       errorNumberIndex + errorNumberSize));
        
        return errorNumber;
	}
	
	/***
	 * This method will fill a byte array with a given character.
	 * 
	 * @param byteArray the byte array to fill
	 * @param fillCharacter the character to fill the byte array
	 */
	public static void fillByteArray(byte [] byteArray, int fillCharacter) {
		
		int byteArrayLength = byteArray.length;
		for(int index = 0; index < byteArrayLength; index++) {
			byteArray[index] = (byte)fillCharacter;
		}
	}
	
	/***
	 * 
	 * Converts an ASCII hex array to a hex byte array.
	 * 
	 * @param asciiArray ASCII hex string byte array.
	 * @param hexByteArray byte array with an offset to start inserting the converted 
	 *                     hex ASCII array.
	 * @param HexByteArrayOffset hex byte array offset.
	 * @param asciiArrayLength length of the ASCII hex array.
	 */
	public static void convertAsciiArrayToHexByteArray(byte [] asciiArray, byte [] hexByteArray, int HexByteArrayOffset, int asciiArrayLength) {
		
		int NUM_OF_NIBBLES_PER_BYTE = 2;
		
		// Output byte count rounds up, so five ASCII digits fill three bytes.
		int byteLength = ( asciiArrayLength + 1)/NUM_OF_NIBBLES_PER_BYTE;
		
        int digitCount = 0;
            
		int tempInt;    
		for( int byteCount = 0; byteCount < byteLength; byteCount++ ) {
                      
            // The pair branch needs two digits left; with an odd length the last digit takes the
            // else branch.
            if( (digitCount) < asciiArrayLength - 1 ) {

            	// Character.digit maps '0'..'9', 'a'..'f' and 'A'..'F' to their nibble values
            	// 0..15.
            	tempInt = Character.digit( (char)asciiArray[ digitCount ], HEX_RADIX ) & 0x0f;
				tempInt <<= 4;				
				tempInt |= ( Character.digit( (char)asciiArray[ digitCount + 1 ], HEX_RADIX ) & 0x0f );
            }
            else {

            	// A lone final digit goes in the high nibble while the existing low nibble of the
            	// target byte is kept, e.g. digit '7' over 0x0F gives 0x7F.
            	tempInt = ( int )( hexByteArray[ byteCount + HexByteArrayOffset ] & (byte)0x0f );
            	tempInt |= ( int )( ( Character.digit( (char)asciiArray[ digitCount ], HEX_RADIX ) & 0x0f ) << 4 );
            }
                       
			hexByteArray[ byteCount + HexByteArrayOffset ] = ( byte )tempInt;
            digitCount += 2;
		}
	}

	/*******************************************************************************

	Function    convertHexArrayToString()

	Description   	This function converts an array of hex values in binary to
			a string of upper case hex characters.
	 *
	    * @param  hexArray  array of binary hex values
	    * @return string of ascii hex values
	    *
	    *******************************************************************************/
	public static String convertHexArrayToString(byte [] hexArray) {
		
		StringBuffer byteString = new StringBuffer();
		char hexChar = 0;
		int hexArrayLength = hexArray.length;
		
		for(int index = 0; index < hexArrayLength; index++) {
			
			// Masking before the shift avoids sign extension of negative bytes, so 0xAB gives "AB"
			// rather than a negative digit.
			int hexValue = (hexArray[index] & 0xf0) >> 4;
			// forDigit returns lowercase letters; each one is upper-cased to match the documented
			// output.
			hexChar = Character.forDigit(hexValue, HEX_RADIX);
			byteString.append(Character.toUpperCase(hexChar));
			hexValue = hexArray[index] & 0x0f;
			hexChar = Character.forDigit(hexValue, HEX_RADIX);
			byteString.append(Character.toUpperCase(hexChar));
		}
		
		return new String(byteString);
	}	

	/*******************************************************************************

	Function    convertStringToPackedHexByteArray()

	Description   	Converts hexadecimal values in ASCII format to hexadecimal values in
			binary format. For every two ASCII characters, only one binary byte is
			generated. If only one ASCII character exists then its binary value
			will be padded with F (i.e. 0x0F) in the low order 4 bits.
			Valid hexadecimal values are in the range ['0' - '9'], ['a' - 'f']
			or ['A' - 'F'].

	Returns	0: NO_HEX_CONVERSION_ERRORS
		1: INVALID_HEX_CHAR_ERROR
	 *
	    * @param	inputString	 characters representing binary values in ASCII
	    * @param  hexArray buffer for binary hex values
	    * @param  hexArrayOffset offset in hexArray to start writing at
	    * @return error code
	    *
	    *******************************************************************************/

	public static int convertStringToPackedHexByteArray( String inputString, byte [] hexArray, int hexArrayOffset) {
		
		int stringLength = inputString.length();
		
		// Each pass consumes two characters and writes one byte; hexArray needs (length + 1) / 2
		// bytes from the offset onward.
		for(int charCount = 0, byteCount = 0; charCount < stringLength; ) {
			
			char inputChar = inputString.charAt(charCount);
			int hexValue = Character.digit(inputChar, HEX_RADIX);
			// Returns at the first bad character, leaving the bytes already written in place.
			if (hexValue == NOT_VALID_HEX_CHARACTER) {
				return INVALID_HEX_CHAR_ERROR;
			}
			int temp = hexValue << 4;
			charCount++;
			if(charCount < stringLength) {
				inputChar = inputString.charAt(charCount);
				hexValue = Character.digit(inputChar, HEX_RADIX);
				if (hexValue == NOT_VALID_HEX_CHARACTER) {
					return INVALID_HEX_CHAR_ERROR;
				}
					hexArray[byteCount + hexArrayOffset] = (byte)(temp | hexValue );
			}
			else {
				// An odd trailing digit gets 0xF in the low nibble, so "ABC" packs to AB CF.
				hexArray[byteCount + hexArrayOffset] = (byte)(temp | 0x0F);
			}
			charCount++;
			byteCount++;
		}
		return NO_HEX_CONVERSION_ERRORS;
	}
	
	/***
	 * Converts a string to a char byte array.
	 * 
	 * @param inputString the input string to convert
	 * @param byteArray the converted byte array
	 */
	public static void convertStringtoHexByteArray(String inputString, byte [] byteArray) {
		
		int inputStringLength = inputString.length();
		for(int index = 0; index < inputStringLength; index++) {
			// Keeps only the low 8 bits of each char; the target array must be at least as long as
			// the string.
			byteArray[index] = (byte)inputString.charAt(index);
		}
	}
    
	/*******************************************************************************

	Function    convertHexByteVectorToString()

	Description   	This function takes a Vector of hex bytes stored as a Byte object
			and converts it to a string of upper case hex characters.
	 *
	    * @param  hexVector vector of hex bytes stored as a byte object
	    * @return string of hex characters
	    *
	    *******************************************************************************/
	
	public static String convertHexByteVectorToString(Vector hexVector) {
		
		StringBuffer byteString = new StringBuffer();
		char hexChar = 0;
		int hexVectorLength = hexVector.size();
		
		for(int index = 0; index < hexVectorLength; index++) {
			
			// Every element must be a Byte, or the cast throws ClassCastException.
			Byte vectorValue = (Byte)hexVector.elementAt(index);
			int hexValue = (vectorValue.intValue() & 0xf0) >> 4;
			hexChar = Character.forDigit(hexValue, HEX_RADIX);
			byteString.append(Character.toUpperCase(hexChar));
			hexValue = vectorValue.intValue() & 0x0f;
			hexChar = Character.forDigit(hexValue, HEX_RADIX);
			byteString.append(Character.toUpperCase(hexChar));
		}
		
		return new String(byteString);
	}	
	
	/***
	 * Convert the encoding data in the form of a byte array to a public key string of length
	 * equal to the size of the modulus.
	 * 
	 * @param encDataArray a byte array containing the encoded data
	 * @param RSA_MODULUS_SIZE_IN_BYTES the size of the public key in bytes
	 * @return a string representing the public key of length equal to the size of the modulus
	 */

	private String convertEncDataToPublicKeyString(byte [] encDataArray, int RSA_MODULUS_SIZE_IN_BYTES) {
			
		int encDataArrayLength = encDataArray.length;
		
      	// Output is always exactly twice the modulus size in hex characters.
      	if(encDataArrayLength == RSA_MODULUS_SIZE_IN_BYTES) {
            	
          	return convertHexArrayToString(encDataArray);
      	}
      	else {
    	  
    	  	byte [] publicKeyDataArray = new byte[RSA_MODULUS_SIZE_IN_BYTES];
    	  	
    	  	int encDataStartOffset;
    	  	int publicKeyDataStartOffset;
    	  	if(encDataArrayLength > RSA_MODULUS_SIZE_IN_BYTES) {
    		  
    		  	// Longer input keeps its rightmost bytes, dropping leading ones: 130 bytes against
    		  	// a 128-byte modulus skips the first two.
    		  	encDataStartOffset = (encDataArrayLength - RSA_MODULUS_SIZE_IN_BYTES);
    		  	encDataArrayLength = RSA_MODULUS_SIZE_IN_BYTES;
    		  	publicKeyDataStartOffset = 0;
    	  	}
    	  	else {
    		  
    		  	encDataStartOffset = 0;
    		  	// Shorter input is right-aligned and the leading bytes stay zero, so 127 bytes
    		  	// become one 0x00 followed by the data.
    		  	publicKeyDataStartOffset = (RSA_MODULUS_SIZE_IN_BYTES - encDataArrayLength);
    	  	}

    	  	System.arraycopy(encDataArray, encDataStartOffset, publicKeyDataArray, publicKeyDataStartOffset, encDataArrayLength);

    	  	return convertHexArrayToString(publicKeyDataArray);
      	}
	}
	
	/**
	 * Same fill as fillByteArray but returns the array passed in, so it can be chained.
	 */
	public static byte [] fillByteArray2(byte [] byteArray, int fillCharacter) {
		
		int byteArrayLength = byteArray.length;
		for(int index = 0; index < byteArrayLength; index++) {
			byteArray[index] = (byte)fillCharacter;
		}
		return byteArray;
	}

	public static void main(String[] args) {
		byte[] org = "1234".getBytes();
		OBMUtil.fillByteArray2(org, 0);
	}
}
