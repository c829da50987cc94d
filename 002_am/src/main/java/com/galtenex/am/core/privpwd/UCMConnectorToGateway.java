/*
 * Sends one JSON payload by HTTP POST to the gateway address in the server's UCM configuration and
 * returns the parsed JSON reply. A reply counts as success only when the HTTP status is 200 and
 * its code field parses to 0. Otherwise, and for timeouts, non-JSON bodies or I/O errors, a
 * UCMException is thrown. The streams and the connection are closed and disconnected in finally
 * whatever the outcome.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.J2seServerContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A HTTP client to call UCM Gateway.
 *
 */
public class UCMConnectorToGateway implements IUCMConnectorToGateway {

	private final static Logger log = Logger.getLogger(UCMConnectorToGateway.class);

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.privpwd.IUCMConnectorToGateway#connect(java.lang.String, int)
	 */
	@Override
	public JSONObject connect(String jsonData, int timeout) {
		MethodLogger ml = MethodLogger.enter(log, "UCMConnectorToGateway.connect", "timeout=" + timeout);
		OutputStream out = null;
		Writer writer = null;
		HttpURLConnection conn = null;
		
		try {
			if (TypeUtil.stringEmpty(jsonData, true)) {
				throw new NullPointerException("JSON Data payload should not be null or empty.");
			}
			// The address is read on each call. The URL is only scheme, ip and port, with no path.
			UCMConfiguration configuration = J2seServerContext.getInstance().getUCMConfguration();
			String ip = configuration.getUCMConnectorGatewayIP();
			String port = String.valueOf(configuration.getUCMConnectorGatewayPort());
			String tmp = "http://" + ip + ":" + port;
			log.debug("UCM Connector Gateway URL: " + tmp);
			URL url = new URL(tmp);
			
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			// Only the read timeout is set, converted from seconds, so 30 becomes 30000 ms. When
			// it expires, a SocketTimeoutException is reported below as a request timeout.
			conn.setReadTimeout(timeout * 1000); // In Milliseconds
			
			out = conn.getOutputStream();
			writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(jsonData);
			
			// Closing the writer flushes the UTF-8 bytes into the request body before the response
			// code is requested. The finally block closes the streams again, which close
			// tolerates.
			writer.close();
			out.close();
			
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new UCMException("Unexpected error, msg=" + conn.getResponseMessage());
			}
			
			String contents = readInputStreamAsString(conn.getInputStream());

			JSONObject jsonContents = new JSONObject(contents);

			// Each reply field is optional and converted with String.valueOf. Absent fields stay
			// null and appear as null in the error text.
			String code = null;
			if (jsonContents.has("code")) {
				code = String.valueOf(jsonContents.get("code"));
			}
			String message = null;
			if (jsonContents.has("message")) {
				message = String.valueOf(jsonContents.get("message"));
			}
			String extendedCode = null;
			if (jsonContents.has("extended_code")) {
				extendedCode = String.valueOf(jsonContents.get("extended_code"));
			}
			String extendedMessage = null;
			if (jsonContents.has("extended_message")) {
				extendedMessage = String.valueOf(jsonContents.get("extended_message"));
			}
			// code 0 means success
			if (Integer.valueOf(code).intValue() != 0) {
				// The label and its four arguments (code, message, extended code, extended
				// message) let a caller localize the error. This exception reaches callers as the
				// cause of the UCMException thrown below.
				UCMException.UCMGatewayException ge = new UCMException.UCMGatewayException("Exception from UCM Gateway with internal code='" + code + 
						"', internal message='" + message + "', extended code='" + extendedCode + "', extended message='" + 
						extendedMessage + "'");
				ge.setMessageLabel("Exc_ConnectionToGatewayArg4");
				List<String> msgArgs = Arrays.asList(code, message, extendedCode, extendedMessage);
				ge.setMessageArgs(msgArgs);
				throw ge;
			}
			
			return jsonContents;
			
		} catch (SocketTimeoutException te) {
			log.error("Request timeout, err=" + te.getLocalizedMessage(), te);
			throw new UCMException("Request timeout, err=" + te.getLocalizedMessage(), te);
			
		} catch (UCMException.UCMGatewayException gwExc) {
			// Gateway and other UCM errors are logged and rewrapped in a plain UCMException
			// carrying the original as its cause. A missing or non-numeric code makes
			// Integer.valueOf throw, which ends in the generic catch.
			log.error(gwExc.getMessage(), gwExc);
			throw new UCMException(gwExc.getMessage(), gwExc);
			
		} catch (UCMException ucme) {
			log.error(ucme.getMessage(), ucme);
			throw new UCMException(ucme.getMessage(), ucme);
			
		} catch (JSONException je) {
			// A body that is not a JSON object becomes a UCMGatewayException rather than a plain
			// UCMException.
			log.error("Response contents is not in json format.", je);
			throw new UCMException.UCMGatewayException("Response contents is not in json format.", je);
			
		} catch (Exception e) {
			log.error("Failed to connect, err=" + e.getLocalizedMessage(), e);
			throw new UCMException("Failed to connect, err=" + e.getLocalizedMessage(), e);
		} finally {
			close(out);
			
			close(writer);
			
			if (conn != null) {
				conn.disconnect();
			}
			
			ml.exit();
		}
	}
	
	private void close(Closeable closable) {
		if (closable != null) {
			try {
				closable.close();
			} catch (IOException ioe) {
				// Ignore
			}
		}
	}

	private static String readInputStreamAsString(InputStream in) throws IOException {
	    BufferedInputStream bis = new BufferedInputStream(in);
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    // Reads byte by byte through a buffer until end of stream. The result is decoded with the
	    // platform default charset, since ByteArrayOutputStream.toString() takes no charset.
	    int result = bis.read();
	    while(result != -1) {
	      byte b = (byte)result;
	      buf.write(b);
	      result = bis.read();
	    }
	    String res = buf.toString();
	    buf.close();
	    bis.close();
	    return res;
    }
}
