// Stand-in for BRToken SafeCORE API (br.com.brtoken.safecoreapi.structures.safesignature.SAFESIGNATURE_INFO):
// the state of a SafeSIGNATURE token, filled by SafeCOREAPI.BRTReadSafeSIGNATUREInfo. Status:
// 0 inactive, 1 active, 2 blocked by an operator, 3 blocked after too many errors, 4 expired.
// Dates are "dd/MM/yyyy HH:mm:ss" (GMT), empty when not set.
package br.com.brtoken.safecoreapi.structures.safesignature;

public class SAFESIGNATURE_INFO {
	public int status;
	public String activation_date;
	public String expiration_date;
	public String last_success_auth;
	public String last_error_auth;
	public int otp_timestep;
	public int otp_size;
	public int signature_size;
	public int sync_window;
	public int auth_errors;
	public int sign_errors;
}
