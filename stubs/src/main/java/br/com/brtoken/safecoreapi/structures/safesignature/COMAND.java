// Stand-in for BRToken SafeCORE API (br.com.brtoken.safecoreapi.structures.safesignature.COMAND):
// the signing command for the token's optical reader, as a sequence of '0' and '1'.
package br.com.brtoken.safecoreapi.structures.safesignature;

public class COMAND {
	public String bits_sequence;
}
