// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.e2ee): the outcome of
// an end-to-end encryption operation: a result code ("0" is success), the native module's code and
// message, and the result values (e.g. a stored password verifier).
package com.galtenex.accessmatrix.base.e2ee;

public class AxMxE2EEResult {

	public static final String SUCCESS = "0";

	private String resultCode;
	private String nativeResultCode;
	private String nativeErrorMessage;
	private String userMessage;
	private String[] results = new String[0];

	/**
	 * Reads a native module status, "0" or "code:message".
	 */
	public static AxMxE2EEResult newInstanceFromAxMxE2EENativeReturnValue(String returnValue) {
		AxMxE2EEResult r = new AxMxE2EEResult();
		if (returnValue == null) {
			r.setResultCode("-1");
			r.setNativeResultCode("-1");
			r.setNativeErrorMessage("No status from the native module");
			return r;
		}
		int sep = returnValue.indexOf(':');
		String code = (sep < 0 ? returnValue : returnValue.substring(0, sep)).trim();
		String message = sep < 0 ? "" : returnValue.substring(sep + 1);
		r.setResultCode(code);
		r.setNativeResultCode(code);
		r.setNativeErrorMessage(message);
		r.userMessage = message;
		return r;
	}

	public boolean isSuccess() {
		return SUCCESS.equals(resultCode);
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getNativeResultCode() {
		return nativeResultCode;
	}

	public void setNativeResultCode(String nativeResultCode) {
		this.nativeResultCode = nativeResultCode;
	}

	public String getNativeErrorMessage() {
		return nativeErrorMessage;
	}

	public void setNativeErrorMessage(String nativeErrorMessage) {
		this.nativeErrorMessage = nativeErrorMessage;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setResults(String[] results) {
		this.results = results;
	}

	/**
	 * The i-th result value; null when there is none.
	 */
	public String getResult(int i) {
		return results != null && i < results.length ? results[i] : null;
	}
}
