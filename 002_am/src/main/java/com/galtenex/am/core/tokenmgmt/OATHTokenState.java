/*
 * Holds the state of one OATH token, made of its blob, app id and auth mode, and converts it to
 * and from JSON. The blob's JSON is deflated, Base64-encoded and stored under the key blob as a
 * "b64(...)" string. The app id and auth mode go under the appId and authMode keys shared with
 * OATHTokenHandler. Building from JSON parses everything at once, and ToJSON writes back into that
 * same JSON object, so any other keys in it are kept.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class OATHTokenState
{

	/**
	 * Used to turn the blob string into bytes before deflating, and to read unwrapped stored data
	 * back as bytes.
	 */
	private static String CHARSET = "ISO8859_1";

	static String OATHSTATE_SEC_DATA_OLD_PREFIX = "blob";

	private String appIdCumKeyId;

	private String authMode;

	private OATHTokenBlob blob;

	private JSONObject json = new JSONObject();

	/**
	 * Parses at once; a missing blob key raises BaseRuntimeException.
	 */
	public OATHTokenState(JSONObject jsonObj)
	{
		json = jsonObj;
		setToDataObject(json);
	}

	/**
	 * Here json starts empty, so ToJSON produces at most the three state keys.
	 */
	public OATHTokenState(OATHTokenBlob blob, String appIdCumKeyId, String authMode)
	{
		this.blob = blob;
		this.appIdCumKeyId = appIdCumKeyId;
		this.authMode = authMode;
	}

	/**
	 * A null value is reported as an empty string, and serialization skips empty values, so an
	 * empty app id is never written.
	 */
	public String getAppIdCumKeyId() {
		return appIdCumKeyId == null ? "" : appIdCumKeyId;
    }


	public String getAuthMode() {
		return authMode == null ? "" : authMode;
    }

	public OATHTokenBlob getOATHTokenBlob()
	{
		return blob;
	}

	public void setToDataObject(JSONObject jsonObj)
	{
		json = jsonObj;

		try {
			OATHTokenBlob blob = new OATHTokenBlob(new JSONObject(
					extract(json.getString(OATHSTATE_SEC_DATA_OLD_PREFIX))));
			this.blob = blob;
		} catch (JSONException e) {
		  throw new BaseRuntimeException(e.getMessage(), e);
		}

		deserializeAppIdFromJSON();

		deserializeAuthModeFromJSONO();
	}

	/**
	 * Changes and returns the held JSON object rather than a new one, and blob must be set first.
	 */
	public JSONObject ToJSON() throws JSONException
	{
			json.put(OATHSTATE_SEC_DATA_OLD_PREFIX, compress(blob.toJSONBlob().toString()));

			serializeAppIdToJSON();

			serializeAuthModeToJSON();

		return json;
	}

	private void serializeAppIdToJSON() throws JSONException
	{
	    if(appIdCumKeyId != null && appIdCumKeyId.length() > 0)
		    JSONUtil.put(json, OATHTokenHandler.PARAM_KEY_ID, appIdCumKeyId);
	}

	private void serializeAuthModeToJSON()
	{
        if(authMode != null && authMode.length() > 0)
            JSONUtil.put(json, OATHTokenHandler.PARAM_ALGORITHM, authMode);
	}

	private void deserializeAppIdFromJSON()
	{
        // optString returns an empty string for a missing key, so a missing appId and an empty one
        // both become "".
        if(json.optString(OATHTokenHandler.PARAM_KEY_ID) != null && json.optString(OATHTokenHandler.PARAM_KEY_ID).length() > 0)
            appIdCumKeyId = json.optString(OATHTokenHandler.PARAM_KEY_ID);
        else
            appIdCumKeyId = "";
	}

	private void deserializeAuthModeFromJSONO()
	{
        if(json.optString(OATHTokenHandler.PARAM_ALGORITHM) != null && json.optString(OATHTokenHandler.PARAM_ALGORITHM).length() > 0)
            authMode = json.optString(OATHTokenHandler.PARAM_ALGORITHM);
        else
            authMode = "";
	}

	// deflated data, Base64-encoded and wrapped as "b64(...)"
	private String compress(String input)
	{
		// Base64 output is plain ASCII, so decoding it as UTF-8 leaves it unchanged.
		String output = "";
		byte[] bytes = compressToBytes(input);
		try {
			output = "b64(" + new String(Base64.encode(bytes), "UTF-8") + ')';
		} catch (UnsupportedEncodingException e) {
		  throw new BaseRuntimeException(e.getMessage(), e);
		}
		return output;
	}

	private byte[] compressToBytes(String data)
	{
		byte[] input = null;
		byte[] output = null;

		try {
			input = data.getBytes(CHARSET);
			Deflater deflater = new Deflater();
			deflater.setLevel(Deflater.BEST_COMPRESSION);
			deflater.setInput(input);

			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					input.length);

			// finish() must come before the loop, otherwise finished() never turns true; each pass
			// drains up to 1024 compressed bytes.
			deflater.finish();
			byte[] buff = new byte[1024];
			while (!deflater.finished()) {
				int count = deflater.deflate(buff);
				baos.write(buff, 0, count);
			}
			output = baos.toByteArray();
		} catch (IOException e) {
		  throw new BaseRuntimeException(e.getMessage(), e);
		}

		return output;
	}

	private String extractFromBytes(byte[] input)
	{
		String output = "";
		Inflater inflater = new Inflater();
		inflater.setInput(input);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);

		// write the uncompressed data to the output stream
		byte[] buff = new byte[1024];
		// Inflates 1024 bytes at a time until the end of the deflate stream is reached.
		while (!inflater.finished()) {
			int count = 0;
			try {
				count = inflater.inflate(buff);
			} catch (DataFormatException e) {
			  throw new BaseRuntimeException(e.getMessage(), e);
			}
			baos.write(buff, 0, count);
		}
		try {
			baos.close();
			output = new String(baos.toByteArray());
		} catch (IOException e) {
		  throw new BaseRuntimeException(e.getMessage(), e);
		}

		return output;
	}

	// accepts both "b64(...)"-wrapped and raw ISO-8859-1 deflated data
	private String extract(String input)
	{
		String output = "";
		byte[] bytes = null;
		try {
			if (input.startsWith("b64(") && input.endsWith(")")) {
				// Strips the four-character prefix and the closing parenthesis: "b64(xyz)" has
				// length 8, and substring(4, 7) leaves "xyz".
				input = input.substring(4, input.length() - 1);
				bytes = Base64.decode(input.getBytes());
			} else {
				// Unwrapped input is taken as raw deflated bytes, one character per byte in
				// ISO-8859-1.
				bytes = input.getBytes(CHARSET);
			}
		} catch (UnsupportedEncodingException e) {
		  throw new BaseRuntimeException(e.getMessage(), e);
		}

		output = extractFromBytes(bytes);

		return output;
	}
}
