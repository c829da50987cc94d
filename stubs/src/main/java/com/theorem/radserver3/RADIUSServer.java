// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): the RADIUS server. It
// listens for Access-Requests on the configured address and UDP port, answers only the NAS in its
// table (or those its NASCallBack resolves), hands each request to the proxy hook and then either
// forwards it to the RADIUS server the hook names or lets the access hook decide, and answers
// Access-Accept or Access-Reject. The packet work (RFC 2865 decoding, User-Password revealed with
// the NAS secret, Response Authenticator, duplicate detection) runs on TinyRadius
// (org.tinyradius:tinyradius). No accounting listener and no SNMP agent are run.
package com.theorem.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusEndpoint;
import org.tinyradius.util.RadiusException;

public class RADIUSServer {

	private static final int USER_PASSWORD = 2;

	private static final int REPLY_MESSAGE = 18;

	/** Bound to the packet and secret it came with, so never carried into another packet. */
	private static final int MESSAGE_AUTHENTICATOR = 80;

	private InetAddress serverAddress;

	private String hostRealm;

	private int authPort = 1812;

	private int acctPort = 1813;

	private boolean allowEmptyAttributes = true;

	private long authDuplicateMillis = 30000;

	private LogImplFactory serverLogFactory;

	private LogImplFactory debugLogFactory;

	private LogImpl svrLog;

	private LogImpl dbgLog;

	private AccessImplFactory accessFactory;

	private ProxyImplFactory proxyFactory;

	private NASCallBackFactory nasCallBackFactory;

	private volatile Map<InetAddress, NAS> nasTable = new LinkedHashMap<InetAddress, NAS>();

	private Listener listener;

	public RADIUSServer() {
	}

	/**
	 * Answers leave from the address the NAS sent to; the listener is bound to the address given
	 * to setServerInfo, so there is nothing more to do here.
	 */
	public void setMultihome(boolean multihome) {
	}

	/** No SNMP agent is run. */
	public void startSNMP() {
	}

	/** The address and authentication port listened on, and the realm of this server. */
	public void setServerInfo(InetAddress address, String localRealm, int authPort, int acctPort) {
		this.serverAddress = address;
		this.hostRealm = localRealm;
		this.authPort = authPort;
		this.acctPort = acctPort;
	}

	public void setServerLogImplFactory(LogImplFactory factory) {
		this.serverLogFactory = factory;
	}

	public void setDebugLogImplFactory(LogImplFactory factory) {
		this.debugLogFactory = factory;
	}

	/** Opens the debug log; hooks get it with the server log through their logs method. */
	public void startDebug() {
		if (dbgLog == null && debugLogFactory != null) {
			dbgLog = debugLogFactory.createLogImpl();
			dbgLog.open();
		}
	}

	public synchronized void addNAS(NAS nas) {
		Map<InetAddress, NAS> table = new LinkedHashMap<InetAddress, NAS>(nasTable);
		table.put(nas.NAS_Address, nas);
		nasTable = table;
	}

	public synchronized void replaceNASList(NAS[] list) {
		Map<InetAddress, NAS> table = new LinkedHashMap<InetAddress, NAS>();
		for (NAS nas : list) {
			table.put(nas.NAS_Address, nas);
		}
		nasTable = table;
	}

	/** The NAS table is always kept in memory, as loaded and replaced. */
	public void setFastNAS(boolean fastNAS) {
	}

	public void setAccessImplFactory(AccessImplFactory factory) {
		this.accessFactory = factory;
	}

	public void setProxyImplFactory(ProxyImplFactory factory) {
		this.proxyFactory = factory;
	}

	public void setNASCallBackFactory(NASCallBackFactory factory) {
		this.nasCallBackFactory = factory;
	}

	/** Binds the authentication port and starts answering requests. */
	public synchronized void startAuthenticationServer() throws RADIUSServerException {
		if (svrLog == null && serverLogFactory != null) {
			svrLog = serverLogFactory.createLogImpl();
			svrLog.open();
		}
		Listener l = new Listener();
		l.setListenAddress(serverAddress);
		l.setAuthPort(authPort);
		l.setAcctPort(acctPort);
		l.setDuplicateInterval(authDuplicateMillis);
		try {
			l.bind();
		} catch (SocketException e) {
			throw new RADIUSServerException("Cannot listen on " + serverAddress + ":" + authPort + ": "
					+ e.getMessage(), e);
		}
		l.start(true, false);
		listener = l;
		write(svrLog, "RADIUS authentication server listening on "
				+ (serverAddress == null ? "*" : serverAddress.getHostAddress()) + ":" + authPort);
	}

	/** Requests are answered one at a time, as they come. */
	public void setMaximumPackets(int max) {
	}

	public void setMinimumPackets(int min) {
	}

	/** How long, in seconds, a repeated request is recognised and dropped as a duplicate. */
	public synchronized void setAuthDuplicateTTL(int seconds) {
		authDuplicateMillis = seconds * 1000L;
		if (listener != null) {
			listener.setDuplicateInterval(authDuplicateMillis);
		}
	}

	/** No Access-Challenge is sent, so no State is kept. */
	public void setStateTTL(int seconds) {
	}

	/** Whether requests with attributes of empty value are handled (else they are dropped). */
	public void allowEmptyAttributes(boolean allow) {
		this.allowEmptyAttributes = allow;
	}

	/** No accounting listener is run. */
	public void disableAcctDuplicateChecking() {
	}

	/** Stops answering and closes the logs. */
	public synchronized void stopServer() throws RADIUSServerException {
		stopAuthenticationServer();
		if (svrLog != null) {
			svrLog.close();
			svrLog = null;
		}
		if (dbgLog != null) {
			dbgLog.close();
			dbgLog = null;
		}
	}

	public synchronized void stopAuthenticationServer() throws RADIUSServerException {
		if (listener != null) {
			listener.stop();
			listener = null;
			write(svrLog, "RADIUS authentication server stopped");
		}
	}

	/** The NAS at the address, from the table or else from the NASCallBack; null if unknown. */
	private NAS findNAS(InetAddress address) {
		NAS nas = nasTable.get(address);
		if (nas == null && nasCallBackFactory != null) {
			NASCallBack cb = nasCallBackFactory.createNASCallBack();
			cb.logs(svrLog, dbgLog);
			nas = cb.unknownNAS(new NASInfo(address));
		}
		if (nas == null) {
			write(svrLog, "Request from unknown NAS " + address.getHostAddress() + " dropped");
		}
		return nas;
	}

	/** Answers an Access-Request from the NAS; null sends no answer. */
	private RadiusPacket accessRequest(AccessRequest request, InetSocketAddress client, NAS nas) {
		String from = client.getAddress().getHostAddress();
		write(dbgLog, "Access-Request " + request.getPacketIdentifier() + " from " + from + " for "
				+ request.getUserName());
		AttributeList attributes = toAttributeList(request);
		if (request.getUserPassword() != null) {
			attributes.addAttribute(USER_PASSWORD, request.getUserPassword());
		}
		if (!allowEmptyAttributes && attributes.hasEmptyValue()) {
			write(svrLog, "Access-Request from " + from + " with an empty attribute dropped");
			return null;
		}
		AccessInfo ai = new AccessInfo(client.getAddress(), nas, request.getUserName(),
				request.getUserPassword(), attributes);
		try {
			if (proxyFactory != null) {
				ProxyImpl proxy = proxyFactory.createProxyImpl();
				proxy.logs(svrLog, dbgLog);
				ProxyInfo prx = new ProxyInfo(ai, hostRealm, request.getPacketType());
				proxy.changeRequest(prx);
				ProxyTarget target = prx.target();
				if (target != null) {
					return forward(request, proxy, prx, target);
				}
			}
			if (accessFactory == null) {
				throw new AccessRejectException();
			}
			AccessImpl access = accessFactory.createAccessImpl();
			access.logs(svrLog, dbgLog);
			access.authenticate(ai);
			write(svrLog, "Access-Accept for " + ai.getUserName() + " from " + from);
			return answer(request, RadiusPacket.ACCESS_ACCEPT, ai.responseAttributes);
		} catch (AccessRejectException e) {
			write(svrLog, "Access-Reject for " + ai.getUserName() + " from " + from);
			AttributeList reply = new AttributeList();
			if (e.getMessage() != null) {
				reply.addAttribute(REPLY_MESSAGE, e.getMessage());
			}
			return answer(request, RadiusPacket.ACCESS_REJECT, reply);
		} catch (AccessDropException e) {
			write(svrLog, "Access-Request for " + ai.getUserName() + " from " + from + " dropped"
					+ (e.getMessage() != null ? ": " + e.getMessage() : ""));
			return null;
		}
	}

	/**
	 * Sends the request, with the attributes the proxy hook set, to the target (User-Password
	 * hidden with the target's secret) and answers the NAS with what changeResponse makes of the
	 * target's answer; no answer from the target leaves the NAS unanswered.
	 */
	private RadiusPacket forward(AccessRequest request, ProxyImpl proxy, ProxyInfo prx, ProxyTarget target)
			throws AccessDropException, AccessRejectException {
		AttributeList list = prx.responseAttributes != null ? prx.responseAttributes : prx.requestAttributes;
		AccessRequest out = new AccessRequest();
		for (int i = 0; i < list.size(); i++) {
			if (list.getType(i) == USER_PASSWORD) {
				out.setUserPassword(new String(list.getValue(i), StandardCharsets.UTF_8));
			} else {
				out.addAttribute(new RadiusAttribute(list.getType(i), list.getValue(i)));
			}
		}
		RadiusPacket reply;
		try {
			reply = RadiusClient.communicate(new RadiusEndpoint(
					new InetSocketAddress(target.address, target.authPort), target.secret), out);
		} catch (IOException | RadiusException e) {
			write(svrLog, "No answer from proxy " + target.address.getHostAddress() + ":" + target.authPort
					+ " for " + prx.getUserName() + ": " + e.getMessage());
			return null;
		}
		prx.answerInHand(reply.getPacketType(), toAttributeList(reply));
		proxy.changeResponse(prx);
		return answer(request, prx.responseType,
				prx.responseAttributes != null ? prx.responseAttributes : prx.getRequestAttributes());
	}

	/** The answer to the request; TinyRadius signs it with the NAS secret. */
	private static RadiusPacket answer(AccessRequest request, int type, AttributeList attributes) {
		RadiusPacket answer = new RadiusPacket(type, request.getPacketIdentifier());
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				if (attributes.getType(i) != USER_PASSWORD) {
					answer.addAttribute(new RadiusAttribute(attributes.getType(i), attributes.getValue(i)));
				}
			}
		}
		return answer;
	}

	/** The packet's attributes as sent, but for User-Password and Message-Authenticator. */
	private static AttributeList toAttributeList(RadiusPacket packet) {
		AttributeList list = new AttributeList();
		for (Object o : packet.getAttributes()) {
			RadiusAttribute a = (RadiusAttribute) o;
			int type = a.getAttributeType();
			if (type == MESSAGE_AUTHENTICATOR || type == USER_PASSWORD) {
				continue;
			}
			byte[] raw = a.writeAttribute();
			list.addAttribute(type, Arrays.copyOfRange(raw, 2, raw.length));
		}
		return list;
	}

	private static void write(LogImpl log, String msg) {
		if (log != null) {
			log.write(msg);
		}
	}

	/** The TinyRadius server doing the packet work; one per start of the authentication server. */
	private class Listener extends org.tinyradius.util.RadiusServer {

		/** The NAS of the request being handled, found when its secret was asked for. */
		private final ThreadLocal<NAS> currentNAS = new ThreadLocal<NAS>();

		void bind() throws SocketException {
			getAuthSocket();
		}

		@Override
		public String getSharedSecret(InetSocketAddress client) {
			NAS nas = findNAS(client.getAddress());
			currentNAS.set(nas);
			return nas == null ? null : nas.secret;
		}

		/**
		 * Decodes the packet; the revealed User-Password is kept by the request only (not in its
		 * attributes), so that TinyRadius's log of received packets never shows it.
		 */
		@Override
		protected RadiusPacket makeRadiusPacket(DatagramPacket packet, String sharedSecret, int forceType)
				throws IOException, RadiusException {
			RadiusPacket request = super.makeRadiusPacket(packet, sharedSecret, forceType);
			if (request instanceof AccessRequest) {
				request.removeAttributes(USER_PASSWORD);
			}
			return request;
		}

		@Override
		public String getUserPassword(String userName) {
			return null;
		}

		@Override
		public RadiusPacket accessRequestReceived(AccessRequest request, InetSocketAddress client) {
			return accessRequest(request, client, currentNAS.get());
		}
	}
}
