/*
 * Decodes an encrypted PIN string of up to four hex tokens into ePin, ePinC, ePin2 and ePinC2.
 * When a native context is given, ePin and ePin2 are wrapped in the in-band parameter frame
 * described on Pkcs1Parameter. ePinC and ePinC2 stay as decoded.
 */
package com.galtenex.am.core.auth.safenetE2EE;

import com.galtenex.am.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class SafenetRpin {
	public byte[] ePin;
	public byte[] ePinC;
	public byte[] ePin2;
	public byte[] ePinC2;

	public static SafenetRpin parse(ISafenetNative.Context pc, String rpin) {
		// Colons and commas both split tokens, and StringTokenizer drops empty tokens, so "a::b"
		// puts b into ePinC. Missing tokens leave later fields null, and tokens past the fourth
		// are ignored.
		StringTokenizer st = new StringTokenizer(rpin, ":,");
		SafenetRpin pin = new SafenetRpin();
		
		if (st.hasMoreTokens()) pin.ePin   = EncodingUtil.hexBinDecode(st.nextToken().getBytes());
		if (st.hasMoreTokens()) pin.ePinC  = EncodingUtil.hexBinDecode(st.nextToken().getBytes());
		if (st.hasMoreTokens()) pin.ePin2  = EncodingUtil.hexBinDecode(st.nextToken().getBytes());
		if (st.hasMoreTokens()) pin.ePinC2 = EncodingUtil.hexBinDecode(st.nextToken().getBytes());
		
		// Without a context nothing is wrapped, so the caller gets the decoded bytes unchanged.
		if (pc!=null) {
			if (pin.ePin!=null) {
				Pkcs1Parameter oaep = new Pkcs1Parameter( pin.ePin );
				oaep.setOaepHashAlgo( pc.oaepHashAlgo );
				pin.ePin = oaep.toByteArray();
			}
			
			if (pin.ePin2!=null & pc!=null) {
				Pkcs1Parameter oaep = new Pkcs1Parameter( pin.ePin2 );
				oaep.setOaepHashAlgo( pc.oaepHashAlgo );
				pin.ePin2 = oaep.toByteArray();
			}
		}
		return pin;
	}	
	
	// In-band Parameter Extension to RSA PKCS#1
	//
	// Data Format:
	//   Header    2 bytes: 0x5A, 0x5A
	//   V-Proto   1 byte:  0x01
	//   Hash      1 byte:  6=SHA512, 5=SHA384, 4=SHA256, 2=SHA1
	//   MGF       1 byte:  22=SHA512, 21=SHA384, 20=SHA256, 18=SHA1
	//   OaepLen   1 byte:  low byte of bytelen(OaepData)
	//   OaepData  * byte:  whole oaep block
	//   Trailer   2 bytes: 0xA5, 0xA5
	//
	// With no hash algorithm set (0) the plain oaep block is used as is.
	// 
	public static class Pkcs1Parameter {
		public static final byte HASH_SHA1   = 2;
		public static final byte HASH_SHA256 = 4;
		public static final byte HASH_SHA384 = 5;
		public static final byte HASH_SHA512 = 6;
		public static final byte MGF_SHA1   = (HASH_SHA1 + 16);
		public static final byte MGF_SHA256 = (HASH_SHA256 + 16);
		public static final byte MGF_SHA384 = (HASH_SHA384 + 16);
		public static final byte MGF_SHA512 = (HASH_SHA512 + 16);
		
		static final byte[] header  =  { 'Z', 'Z' };
		static final byte[] trailer =  { -91, -91 };

		private byte[] oaep;
		private byte oaepHashAlgo = 0;
		private byte oaepMgfAlgo  = MGF_SHA1;
		
		private Pkcs1Parameter(byte[] oaep) {
			this.oaep = oaep;
		}
		
		/**
		 * A null or unmatched name returns 0, which leaves the parameter non-enhanced and its
		 * block passed through raw.
		 */
		public static byte toHashAlgo(String hashAlgoStr) {
			if (ISafenetMkII.HashAlgorithm.SHA1.name().equals(hashAlgoStr))   return HASH_SHA1;
			if (ISafenetMkII.HashAlgorithm.SHA256.name().equals(hashAlgoStr)) return HASH_SHA256;
			if (ISafenetMkII.HashAlgorithm.SHA384.name().equals(hashAlgoStr)) return HASH_SHA384;
			if (ISafenetMkII.HashAlgorithm.SHA512.name().equals(hashAlgoStr)) return HASH_SHA512;
			return 0;
		}
		
		private void setOaepHashAlgo(String hashAlgoStr) {
			setOaepHashAlgo( toHashAlgo(hashAlgoStr) );
		}
		
		private void setOaepHashAlgo(byte hashAlgo) {
			this.oaepHashAlgo = hashAlgo;
			// The MGF code is the hash code with bit 0x10 set, matching the MGF_ constants, so
			// SHA256 (4) gives 20. A hash code of 0 still sets the MGF to 16, but isEnhanced then
			// ignores it.
			this.oaepMgfAlgo  = (byte)(0x10|hashAlgo);
		}
		
		private boolean isEnhanced() {
			return (oaepHashAlgo!=0);
		}
		
		private byte[] toByteArray() {
			// The raw block is returned as the same array, not a copy.
			if (!isEnhanced()) return oaep;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				bos.write(header);
				bos.write(0x01);
				bos.write(oaepHashAlgo);
				bos.write(oaepMgfAlgo);
				// Only the low byte of the length is written, so a 256-byte block records 0. The
				// framed result is always eight bytes longer than the block.
				bos.write(oaep.length);
				bos.write(oaep);
				bos.write(trailer);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bos.toByteArray();
		}
	}
}
