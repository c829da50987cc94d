// Stand-in for RSA SecurID Authentication Engine (com.rsa.sae.RSASAETokenImporter): reads a token
// seed file and hands out one engine per token.
//
// The vendor's token file format is its own; this stand-in reads a UTF-8 text file of lines
// (blank lines and lines starting with '#' are skipped):
// <pre>
// SDTID 1
// TOKEN serial seed [codeLength [periodSeconds [formFactor [birth yyyy-MM-dd [death yyyy-MM-dd]]]]]
// </pre>
// where seed is the hex of AES-128/ECB/NoPadding(key, 20-byte seed + 12 zero bytes) and key is
// the first 16 bytes of SHA-256 of the file passphrase (UTF-8); a wrong passphrase is detected
// by the zero padding.
package com.rsa.sae;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RSASAETokenImporter {

	private static final RSASAETokenImporter INSTANCE = new RSASAETokenImporter();

	private final List<RSASecurIDAuthenticationEngine> tokens = new ArrayList<RSASecurIDAuthenticationEngine>();

	private RSASAETokenImporter() {
	}

	public static RSASAETokenImporter getInstance() {
		return INSTANCE;
	}

	public synchronized void loadTokensFromFile(String path, String passphrase) throws FileNotFoundException, RSAAuthEngineException {
		File f = new File(path);
		if (!f.isFile()) {
			throw new FileNotFoundException(path);
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RSAAuthEngineException("Cannot read token file " + path, e);
		}
		List<RSASecurIDAuthenticationEngine> read = new ArrayList<RSASecurIDAuthenticationEngine>();
		boolean header = false;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8)), 16);
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			for (String raw : lines) {
				String line = raw.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] t = line.split("\\s+");
				if (t[0].equals("SDTID")) {
					header = true;
					continue;
				}
				if (!t[0].equals("TOKEN") || t.length < 3) {
					throw new RSAAuthEngineException("Bad line in token file: " + t[0]);
				}
				byte[] enc = RSASecurIDAuthenticationEngine.unhex(t[2]);
				if (enc == null || enc.length != 32) {
					throw new RSAAuthEngineException("Bad seed for token " + t[1]);
				}
				byte[] plain = c.doFinal(enc);
				for (int i = 20; i < 32; i++) {
					if (plain[i] != 0) {
						throw new RSAAuthEngineException("Wrong passphrase for token file " + path);
					}
				}
				SAETokenRecordInfo r = new SAETokenRecordInfo();
				r.securIDSerialNumber = t[1];
				if (t.length > 3) r.tokenCodeLength = Integer.parseInt(t[3]);
				if (t.length > 4) r.tokenPeriodSeconds = Integer.parseInt(t[4]);
				if (t.length > 5) r.formFactor = Integer.parseInt(t[5]);
				if (t.length > 6) r.birthDate = df.parse(t[6]);
				if (t.length > 7) r.deathDate = df.parse(t[7]);
				read.add(new RSASecurIDAuthenticationEngine(r, Arrays.copyOf(plain, 20)));
			}
		} catch (GeneralSecurityException e) {
			throw new RSAAuthEngineException("Cannot decrypt token file " + path, e);
		} catch (NumberFormatException e) {
			throw new RSAAuthEngineException("Bad number in token file " + path, e);
		} catch (ParseException e) {
			throw new RSAAuthEngineException("Bad date in token file " + path, e);
		}
		if (!header) {
			throw new RSAAuthEngineException("Not a token file: " + path);
		}
		tokens.clear();
		tokens.addAll(read);
	}

	public synchronized int getNumberOfTokens() {
		return tokens.size();
	}

	public synchronized RSASecurIDAuthenticationEngine getNthToken(int n) {
		return tokens.get(n);
	}
}
