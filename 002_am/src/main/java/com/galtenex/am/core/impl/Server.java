/*
 * Exposes a server record as typed properties over the attribute store of its base object, with
 * each getter and setter tied to one fixed attribute name. getViolations compares the stored IP
 * and MAC addresses with the interfaces detected on the running host. toBaseObjectTO attaches
 * those findings to the outgoing transfer object only for the complete record of the server this
 * process runs as. merge strips them again, so violations are computed on output instead of being
 * kept as stored data.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableServer;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerResolution;
import com.galtenex.am.util.HexBin;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Server extends BaseObject implements IEditableServer {
	private static final long serialVersionUID = 1L;
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Server;
	}
	@Override
	public Map getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	@Override
	public IEditableServer edit() {
		// The edit always runs under the context's server session, not a caller's session, and the
		// update service's result is cast back to IEditableServer.
		BaseServerContext cx = J2seServerContext.getInstance();
		return (IEditableServer)getUpdateService().edit(cx.getServerSession(), this, null);
	}
	@Override
	public void setLicenceKey(String licenceKey) {
		setAttribute(DEF_LicenceKey.getName(), licenceKey, AttributeTO.DataType.STRING);
	}
	@Override
	public String getLicenceKey() {
		return getAttributeStringValue(DEF_LicenceKey.getName());
	}
	@Override
	public String getIpAddress() {
		// The IP address lives under the literal attribute name InetAddress, the same name
		// setIpAddress writes, so the two must stay in step.
		return getAttributeStringValue("InetAddress");
	}
	@Override
	public String getMacAddress() {
		return getAttributeStringValue("MacAddress");
	}
	@Override
	public int getRadiusAuthPort() {
		return getAttributeIntegerValueWithDefault("RadiusServerPort");
	}
	@Override
	public int getCachePort() {
		return getAttributeIntegerValueWithDefault("CachePort");
	}
	@Override
	public int getRemoteObjectPort() {
		return getAttributeIntegerValueWithDefault("RemoteObjectPort");
	}
	@Override
	public boolean isRadiusServerEnabled() {
		return getAttributeBooleanValueWithDefault("RadiusServerEnabled");
	}
	
	@Override
	public void setIpAddress(String ipAddress) {
		setAttribute("InetAddress", ipAddress, AttributeTO.DataType.STRING);
	}
	public void setMacAddress(String macAddress) {
		setAttribute("MacAddress", macAddress, AttributeTO.DataType.STRING);
	}
	@Override
	public void setRadiusAuthPort(int port) {
		setAttribute("RadiusServerPort", Integer.valueOf(port), AttributeTO.DataType.INTEGER);
	}
	@Override
	public void setRadiusServerEnabled(boolean enabled) {
		setAttribute("RadiusServerEnabled", Boolean.valueOf(enabled), AttributeTO.DataType.BOOLEAN);
	}
	@Override
	public void setCachePort(int port) {
		setAttribute("CachePort", Integer.valueOf(port));
	}
	public void setRemoteObjectPort(int port) {
		setAttribute("RemoteObjectPort", Integer.valueOf(port));
	}

	@Override
	public int getEventMgrPoolMax() {
		return getAttributeIntegerValueWithDefault(DEF_EventMgrPoolMax.getName());
	}
	@Override
	public void setEventMgrPoolMax(int size) {
		setAttribute(DEF_EventMgrPoolMax.getName(), Integer.valueOf(size));
	}
	@Override
	public int getEventMgrPoolQueueBlockingWaitTime() {
		return getAttributeIntegerValueWithDefault(DEF_EventMgrPoolQueueBlockingWaitTime.getName());
	}
	@Override
	public void setEventMgrPoolQueueBlockingWaitTime(int size) {
		setAttribute(DEF_EventMgrPoolQueueBlockingWaitTime.getName(), Integer.valueOf(size));
	}
	@Override
	public int getEventMgrPoolQueueSize() {
		return getAttributeIntegerValueWithDefault(DEF_EventMgrPoolQueueSize.getName());
	}
	@Override
	public void setEventMgrPoolQueueSize(int size) {
		setAttribute(DEF_EventMgrPoolQueueSize.getName(), Integer.valueOf(size));
	}

	/**
	 * Detect violation for any IP or MAC address not matching current server's network interfaces
	 */
	public Map<String,String> getViolations() {
		HashMap<String,String> mm = new HashMap<String,String>();
		ArrayList<byte[]> macaddrs = new ArrayList<byte[]>();
		try {
			// The call fills macaddrs as a side effect while returning the local IP addresses, so
			// the MAC list is only meaningful after it.
			InetAddress ipaddrs[] = ServerResolution.getLocalIpMacAddrs(macaddrs);
			// The first argument tells the matcher whether no local IP address was detected. On a
			// mismatch the message lists every detected address, comma separated.
			if (!ServerResolution.matchIpAddr(ipaddrs.length<1,ipaddrs,this.getIpAddress())) {
				StringBuffer ma = new StringBuffer();
				for(InetAddress b:ipaddrs) {
					if (ma.length()>0) ma.append(", ");
					ma.append(b.getHostAddress());
				}
				mm.put("ServerViolation.IPAddress", "IP address set for server record should be one of detected values: "+ma);
			}
			// The MAC check is skipped when no interface reported a hardware address or the record
			// has no MAC set, so an empty MAC field never produces a violation.
			if (macaddrs.size()>0 && this.getMacAddress()!=null && this.getMacAddress().length()>0 && !ServerResolution.matchMacAddr(macaddrs,this.getMacAddress())) {
				StringBuffer ma = new StringBuffer();
				for(byte[] b:macaddrs) {
					if (ma.length()>0) ma.append(", ");
					ma.append(new String(HexBin.encode(b)));
				}
				mm.put("ServerViolation.MacAddress", "MAC address set for server record should be one of detected values: "+ma);
			}
		}
		catch(SocketException e) {
			// A SocketException while reading the interfaces becomes a failure entry in the map
			// instead of propagating to the caller.
			mm.put("ServerViolation.FailedToReadIpAddress", e.getClass().getName()+": "+e.getMessage());
		}
		return mm;
	}
	@Override
	public BaseObjectTO toBaseObjectTO() {
		BaseObjectTO to = super.toBaseObjectTO();
		// Violations are attached only for a persisted record whose integer id equals the running
		// server's id, and only when the object is complete, because they describe this host's
		// interfaces.
		if (!isNew() && J2seServerContext.getInstance().getServerIdInteger()==this.getIdInteger().intValue()) {
			if (isComplete()) {
				Map<String,String> v = getViolations();
				if (v.size()>0) {
					// The map is flattened into alternating key and message slots. Two violations
					// give a four-element array [key1, msg1, key2, msg2], and pair order follows
					// HashMap iteration, which is unspecified.
					String ss[] = new String[2*v.size()];
					int i = 0;
					for(String k:v.keySet()) {
						ss[i] = k;
						ss[i+1] = v.get(k);
						i += 2;
					}
					// The pairs are stored as an unencrypted multi-string under $violations. An
					// empty map adds nothing.
					to.setAttributeValue("$violations", ss, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO);
				}
			}
		}
		return to;
	}
	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		super.merge(to, params, cachedObjects);
		// Removing $violations after the base merge keeps a violation list that came in with the
		// transfer object from becoming a stored attribute. This only happens for complete
		// objects.
		if (isComplete()) {
			// Remove server violations, if any
			removeAttribute("$violations");
		}
	}
	
}
