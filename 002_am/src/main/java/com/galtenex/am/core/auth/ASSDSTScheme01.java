/*
 * Issues and checks signed session tokens for an agent. TicketFactory builds a Ticket from a fixed
 * agent id, a per-factory random id and the current time. It serialises the ticket and signs the
 * bytes with HMAC-SHA1, using a key picked by timestamp modulo key count. It then renders the
 * token as prefix plus hex signature plus hex data. parseSessionToken reverses that split, and
 * TicketVerifier checks that the timestamp lies within an acceptance window before recomputing the
 * signature with the same key choice. A factory and a verifier agree only if both hold the same
 * secrets in the same order.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.WSAConfiguration;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.QueryUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ASSDSTScheme01 {
	private static void pr(String l) { System.out.println(l); }
	
	/**
	 * Fields go through object streams in a fixed order (agent id, random id, timestamp), so
	 * getBytes and parse must stay in step; these exact bytes are what the HMAC covers.
	 */
	static class Ticket {
		String agentId;
		String randomId;
		long timestamp;
		byte[] getBytes() throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeUTF(this.agentId);
			os.writeUTF(this.randomId);
			os.writeLong(this.timestamp);
			os.close();
			return bos.toByteArray();
		}
		static Ticket parse(byte[] b) throws IOException {
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			ObjectInputStream is = new ObjectInputStream(bis);
			Ticket t = new Ticket();
			t.agentId = is.readUTF();
			t.randomId = is.readUTF();
			t.timestamp = is.readLong();
			is.close();
			return t;
		}
	}
	
	static class TicketFactory {
		public static final String SID_PREFIX = "_assdst01_";
		private String agentId;
		private String randomId;
		/**
		 * Secret bytes kept in input order; a secret's position decides which ticket timestamps it
		 * signs.
		 */
		private ArrayList<byte[]> keys = new ArrayList<byte[]>();
		
		TicketFactory(String agentId, String[] secrets) throws UnsupportedEncodingException {
			this.agentId = agentId;
			// Generated once per factory, so every ticket from this factory carries the same
			// random id and only the timestamp changes.
			this.randomId = UUID.randomUUID().toString();
			
			for (int i = 0; i < secrets.length; i++)
				keys.add(secrets[i].getBytes("UTF-8"));
		}
		
		private Ticket nextTicket() {
			Ticket t = new Ticket();
			t.agentId = agentId;
			t.randomId = randomId;
			t.timestamp = System.currentTimeMillis();
			return t;
		}
		
		/**
		 * Rotates keys by time: with 3 keys, timestamp 1000003 gives 1000003 % 3 = 1, so the
		 * second secret signs. At least one key is needed, or the long modulo throws
		 * ArithmeticException.
		 */
		private byte[] getKeyFor(Ticket t) {
			long index = t.timestamp % this.keys.size();
			return keys.get((int) index);
		}
		
		public String getSessionToken(Ticket t) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
			byte[] keyMatl = getKeyFor(t);
			byte[] data = t.getBytes();
			byte[] sig = getHmacSHA1(keyMatl, data);

			// The token is the prefix, then 40 hex characters for the 20-byte HMAC-SHA1, then the
			// hex of the serialised ticket, so the signature can be split off by fixed length.
			StringBuffer outSessionToken = new StringBuffer();
		    if (outSessionToken != null ) {
		        outSessionToken.append(SID_PREFIX);
		        outSessionToken.append( new String(HexBin.encode(sig)));
		        outSessionToken.append( new String(HexBin.encode(data)));
		    }
		    
		    return outSessionToken.toString();
		}
		
		private static byte[] getHmacSHA1(byte[] keyMatl, byte[] data)
				throws IOException, NoSuchAlgorithmException,
				InvalidKeyException {
			SecretKeySpec keySpec = new SecretKeySpec(keyMatl, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keySpec);
			return mac.doFinal(data);
		}
		
		/**
		 * Drops as many characters as the prefix has without comparing them, then decodes the
		 * rest. The first 20 bytes go into the caller's array, which needs at least 20 slots, and
		 * the remainder is parsed. No signature check happens here.
		 */
		public static Ticket parseSessionToken(String sessionToken, byte[] out20Signature) throws IOException {
			byte[] bb = HexBin.decode(sessionToken.substring(SID_PREFIX.length()).getBytes());
			byte[] data = new byte[bb.length-20];
			for (int i = 0; i < bb.length; i++)
				if (i < 20)
					out20Signature[i] = bb[i];
				else
					data[i-20] = bb[i];
			return Ticket.parse(data);
		}
	}

	/**
	 * Verifies tickets against the secrets registered per agent, or against
	 * the agent's own configured secret.
	 */
	static class TicketVerifier {
		/**
		 * Secrets per agent id, kept in the same order the factory uses so the modulo picks the
		 * same key.
		 */
		private HashMap<String, ArrayList<byte[]>> static_keys = new HashMap<String, ArrayList<byte[]>>();
		
		void setKeys(String agentId, String[] secrets) throws UnsupportedEncodingException {
			ArrayList<byte[]> kk = new ArrayList<byte[]>();
			
			for (int i = 0; i < secrets.length; i++)
				kk.add(secrets[i].getBytes("UTF-8"));
			
			static_keys.put(agentId, kk);
		}
		
		public final static int VERIFY_TICKET_OK = 0;
		public final static int VERIFY_TICKET_EXPIRED = 1;
		public final static int VERIFY_TICKET_HMAC_FAIL = 2;
		public final static int VERIFY_TICKET_NO_SECRETS_FOUND = 3;

		/** Verifies Ticket
		 * @return one of VERIFY_TICKET_XXX constants
		 */
		public int verify(Ticket t, byte[] sig, Map<String, Object> outParams) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
			return verify(null,t,sig,outParams);
		}
		
		/**
		 * Freshness is checked before the signature. The window comes from the outParams entry
		 * acceptanceWindow when present, otherwise from the WSAConfiguration object.
		 */
		public int verify(IUser agent, Ticket t, byte[] sig, Map<String, Object> outParams) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
			long now = System.currentTimeMillis();
			long df = now - t.timestamp;
			long acceptanceWindow = 0;
			if(outParams.get("acceptanceWindow")!= null){
				acceptanceWindow = (Long) outParams.get("acceptanceWindow");
			}else{
				IBaseObject cfg = QueryUtil.getCompleteObject("WSAConfiguration", EnumConstant.ObjectClass.Configuration);
				acceptanceWindow = cfg.getAttributeLongValueWithDefault(WSAConfiguration.DEF_ASSDST01AcceptanceWindow.getName());
			}
			
			// Uses the absolute difference, so tickets dated ahead also fail: with a 1500 ms
			// window, a ticket 2000 ms old or 2000 ms in the future is expired. The map is then
			// cleared, which also drops any +1 entry, and refilled with the timing details.
			if (Math.abs(df) > acceptanceWindow) {
				outParams.clear();
				outParams.put("timestamp", t.timestamp);
				outParams.put("timediff", df);
				outParams.put("timestamp(server)", now); 
				outParams.put("acceptanceWindow", acceptanceWindow);
				return VERIFY_TICKET_EXPIRED;
			}
			
			ArrayList<byte[]> kk = null;
			kk = static_keys.get(t.agentId);
			// The agent's own ASSDSTScheme01.secret is read only when no keys are registered for
			// the ticket's agent id, and only if an agent was passed.
			if (kk == null) {
				kk = new ArrayList<byte[]>();
				if (agent != null) {
					String secret = agent.getAttributeStringValue("ASSDSTScheme01.secret");
					if (secret != null)
						kk.add(secret.getBytes("UTF-8"));
				}
			}
			if (kk.size() == 0) {
				return VERIFY_TICKET_NO_SECRETS_FOUND;
			}
			// Same choice as TicketFactory.getKeyFor. A +1 entry moves to the next key with
			// wrap-around (index 2 of 3 becomes 0), so with distinct secrets a genuine ticket then
			// yields HMAC_FAIL.
			long index = t.timestamp % kk.size();
			if (outParams.get("+1") != null)
				index = (index + 1) % kk.size();
			byte[] key = kk.get((int) index);
			byte[] sig2 = TicketFactory.getHmacSHA1(key,t.getBytes());

			// MessageDigest.isEqual compares the full arrays; differing lengths give false.
			return MessageDigest.isEqual(sig, sig2) ? VERIFY_TICKET_OK : VERIFY_TICKET_HMAC_FAIL;
		}
	}
	
	/**
	 * Runs 20 rounds of issue, parse and verify. Every third round it verifies again after
	 * sleeping past the window, and every fifth round it verifies with the +1 key shift; that
	 * entry stays in the map until the next clear.
	 */
	public static void test() throws Exception {
		String agentId = "usoagent_dyn01";
		String[] secrets = { "<secret-1>", "<secret-2>", "<secret-3>" };
		TicketFactory tf = new TicketFactory(agentId, secrets);
		TicketVerifier tv = new TicketVerifier();
		tv.setKeys(agentId, secrets);

		HashMap<String, Object> outp = new HashMap<String, Object>();
		long acceptanceWindow = 1500;
		outp.put("acceptanceWindow",acceptanceWindow);
		
		for (int i = 0; i < 20; i++) {
			Ticket t = tf.nextTicket();
			pr("iter#"+i+". ts="+t.timestamp);
			String sid = tf.getSessionToken(t);
			pr("sid: ("+sid.length()+") "+sid);
			byte[] sig = new byte[20];
			t = TicketFactory.parseSessionToken(sid, sig);
			pr("parse ticket: a="+t.agentId+" r="+t.randomId+t.timestamp+" sig(bytes="+sig.length+")="+new String(HexBin.encode(sig)));
			outp.clear();
			int b = tv.verify(t, sig, outp);
			pr("verify ticket = "+b + ", "+outp);
			
			if (i % 3 == 0) {
				pr(" ... sleep to expire ...");
				Thread.sleep(acceptanceWindow+50);
				b = tv.verify(t, sig, outp);
				pr("  expiry verify ticket = "+b + ", "+outp);
			}

			if (i % 5 == 0) {
				pr(" ... use wrong key ...");
				outp.put("+1", true);
				b = tv.verify(t, sig, outp);
				pr("  wrongkey verify ticket = "+b + ", "+outp);
			}
			
		}
	}
}
