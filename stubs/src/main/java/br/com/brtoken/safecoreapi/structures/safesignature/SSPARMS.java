// Stand-in for BRToken SafeCORE API (br.com.brtoken.safecoreapi.structures.safesignature.SSPARMS):
// the library's SafeSIGNATURE parameters. Windows are in time steps, GMT_diff in hours,
// token_expires in days after activation; an automatically blocked token is unblocked after
// unblock_aut_day days, unblock_aut_hours hours and unblock_aut_minutes minutes.
package br.com.brtoken.safecoreapi.structures.safesignature;

public class SSPARMS {
	public int max_errors;
	public int otp_window;
	public int signature_windows;
	public int GMT_diff;
	public int token_expires;
	public int unblock_aut_hours;
	public int unblock_aut_minutes;
	public int unblock_aut_day;
}
