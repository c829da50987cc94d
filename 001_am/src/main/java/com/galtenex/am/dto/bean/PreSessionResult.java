package com.galtenex.am.dto.bean;

import java.util.Map;

@ClassDoc(name="PreSessionResult", chineseName="前置session结果")
public final class PreSessionResult extends DataTransferObject {

	@RealObjectClass(com.galtenex.am.xmlrpc.clientcore.PreSessionResult.class)
	public PreSessionResult() {
	}
	
	/**
	 * Creates a data transfer object holding the values of the provided TO object.
	 * @param to		the corresponding data object
	 */
	public PreSessionResult(com.galtenex.am.xmlrpc.clientcore.PreSessionResult to) {
		super.setFrom(to);
	}
	
	/**
	 * @return The converted TO object.
	 */
	public com.galtenex.am.xmlrpc.clientcore.PreSessionResult convertPreSessionResult() {
		// Only this conversion replaces the map with a client object; the getters and setters
		// below always use the map and never call it.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.PreSessionResult)) {
			// Values set after a conversion are stored in the map but are not copied to the cached
			// client object, so convert after setting all fields.
			Map m = super.toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.PreSessionResult();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.PreSessionResult) super.$to;
	}

	/**
	 * Convert a PreSessionResult object array to it's corresponding data transfer object.
	 * @param values		the PreSessionResult object array to convert
	 * @return				the converted data transfer object array.com.isprint.am.xmlrpc.clientcore.PreSessionResult[]
	 * @see #readPreSessionResults(com.galtenex.am.xmlrpc.clientcore.PreSessionResult[]) 
	 */
	public static com.galtenex.am.xmlrpc.clientcore.PreSessionResult[] convertPreSessionResults(PreSessionResult[] values) {
		// Null in gives null out; a null element throws.
		if (values == null) {
			return null;
		}
		com.galtenex.am.xmlrpc.clientcore.PreSessionResult[] oo = new com.galtenex.am.xmlrpc.clientcore.PreSessionResult[values.length];
		for (int i = 0; i < oo.length; i++) {
			oo[i] = values[i].convertPreSessionResult();
		}
		return oo;
	}
	
	/**
	 * Convert the provided TO object array to it's corresponding data transfer object.
	 * @param values		com.galtenex.am.xmlrpc.clientcore.PreSessionResult[]		the data array to convert
	 * @return array.PreSessionResult[],The converted the data transfer object array.
	 * @see #convertPreSessionResults(PreSessionResult[]) 
	 */
	public static PreSessionResult[] readPreSessionResults(com.galtenex.am.xmlrpc.clientcore.PreSessionResult[] values) {
		if (values == null) {
			return null;
		}
		PreSessionResult[] oo = new PreSessionResult[values.length];
		for (int i = 0; i < oo.length; i++) {
			// Each client object is copied into a new transfer object through setFrom.
			oo[i] = new PreSessionResult(values[i]);
		}
		return oo;
	}

	/**
	 * The annotation sits on the setter here, not on the getter as in the other classes.
	 */
	@FieldDoc(name="preSessionId", chineseName="前置sessionId", defaultValue="", notNull="是")
	public void setPreSessionId(String value) {
		super.set("preSessionId", value);
	}
	public String getPreSessionId() {
		return super.getString("preSessionId");
	}

	@FieldDoc(name="randomNumber", chineseName="随机数", defaultValue="", notNull="是")
	public void setRandomNumber(String value) {
		super.set("randomNumber", value);
	}
	public String getRandomNumber() {
		return super.getString("randomNumber");
	}

	/**
	 * The key is stored as a plain string; no decoding or validation happens in this class.
	 */
	@FieldDoc(name="publicKeyString", chineseName="公钥", defaultValue="", notNull="是")
	public void setPublicKeyString(String value) {
		super.set("publicKeyString", value);
	}
	public String getPublicKeyString() {
		return super.getString("publicKeyString");
	}

}
