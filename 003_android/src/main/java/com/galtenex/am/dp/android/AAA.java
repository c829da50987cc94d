/*
 * Prints the SM3 digest that CryptoUtil computes for a fixed string, or a stack trace if the
 * algorithm is unavailable.
 */
package com.galtenex.am.dp.android;

import java.security.NoSuchAlgorithmException;

public class AAA {

	public static void main(String[] args) {
		try {
			System.out.println(CryptoUtil.digest("SM3", "aaaaaaaaaaaaaaaaaaa".getBytes()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

}
