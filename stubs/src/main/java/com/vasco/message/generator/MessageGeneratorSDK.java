// Stand-in for VASCO Message SDK (com.vasco.message.generator.MessageGeneratorSDK): builds the body
// of a transaction message to be shown on (and signed by) a multi-device token.
//
// The vendor's message encoding is its own; this stand-in encodes the body as upper-case hex of:
// message version (1 byte), message type (1 challenge, 2 signature, 3 free text), the display
// flags (1 byte, first flag in the lowest bit), the two display options (1 byte each), the title
// (2-byte length + UTF-8), then the fields: a count byte and for each a key and a value (2-byte
// length + UTF-8 each). A challenge message has the single field ("Challenge", challenge).
package com.vasco.message.generator;

import com.vasco.message.exception.MessageSDKException;
import com.vasco.message.model.FormattedText;
import com.vasco.message.model.KeyValue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class MessageGeneratorSDK {

	private static final int TYPE_CHALLENGE = 1;
	private static final int TYPE_SIGNATURE = 2;
	private static final int TYPE_FREE_TEXT = 3;

	public static String generateChallengeTransactionMessageBodyV2(int version, boolean flag1, int option1, int option2,
			FormattedText title, String challenge) throws MessageSDKException {
		if (challenge == null || challenge.isEmpty()) {
			throw new MessageSDKException("challenge is missing");
		}
		return body(version, TYPE_CHALLENGE, new boolean[] { flag1 }, option1, option2, title,
				new KeyValue[] { new KeyValue("Challenge", challenge) });
	}

	public static String generateSignatureTransactionMessageBodyV2(int version, boolean flag1, boolean flag2, boolean flag3,
			boolean flag4, boolean flag5, int option1, int option2, FormattedText title, KeyValue[] fields)
			throws MessageSDKException {
		if (fields == null || fields.length == 0) {
			throw new MessageSDKException("no transaction fields");
		}
		return body(version, TYPE_SIGNATURE, new boolean[] { flag1, flag2, flag3, flag4, flag5 }, option1, option2, title, fields);
	}

	public static String generateFreeTextTransactionMessageBody(int version, boolean flag1, boolean flag2, boolean flag3,
			boolean flag4, boolean flag5, int option1, int option2, FormattedText text) throws MessageSDKException {
		return body(version, TYPE_FREE_TEXT, new boolean[] { flag1, flag2, flag3, flag4, flag5 }, option1, option2, text,
				new KeyValue[0]);
	}

	private static String body(int version, int type, boolean[] flags, int option1, int option2, FormattedText title,
			KeyValue[] fields) throws MessageSDKException {
		if (version < 1 || version > 255) {
			throw new MessageSDKException("invalid message version " + version);
		}
		if (option1 < 0 || option1 > 255 || option2 < 0 || option2 > 255) {
			throw new MessageSDKException("invalid display option");
		}
		if (title == null || title.getText() == null) {
			throw new MessageSDKException("title is missing");
		}
		if (fields.length > 255) {
			throw new MessageSDKException("too many fields");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(version);
		out.write(type);
		int f = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				f |= 1 << i;
			}
		}
		out.write(f);
		out.write(option1);
		out.write(option2);
		text(out, title.getText());
		out.write(fields.length);
		for (KeyValue kv : fields) {
			if (kv == null || kv.getKey() == null || kv.getValue() == null) {
				throw new MessageSDKException("transaction field without key or value");
			}
			text(out, kv.getKey());
			text(out, kv.getValue());
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : out.toByteArray()) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static void text(ByteArrayOutputStream out, String s) throws MessageSDKException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		if (b.length > 0xffff) {
			throw new MessageSDKException("text too long");
		}
		out.write(b.length >> 8);
		out.write(b.length);
		out.write(b, 0, b.length);
	}
}
