/*
 * Works out which stored server record describes this host by comparing each record's MAC and IP
 * address with the local network interfaces. The one-argument resolveServerId loads Server objects
 * through QueryUtil, turns them into ServerInfo, and hands them to the core overload. The core
 * overload gets the local IPs and at most one MAC address from getLocalIpMacAddrs, then either
 * searches every server (no id given) or checks only the named server. It returns a
 * ResolutionResult that pairs a ResolutionMode with the chosen server, and can also store the
 * chosen id in the am.server.id system property.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ServerInfo;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.NetUtil;
import com.galtenex.am.util.QueryUtil;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServerResolution
{
	private static final Logger logger = LogManager.getLogger(ServerResolution.class);
	
	public static enum ResolutionMode
	{
		S_OK_ID_SPECIFIED(
				"am.server.id specified and server IP matched local addr"),
		S_OK_ID_RESOLVED_BY_IP(
				"am.server.id not specified, found server with IP matching local addr"),
		S_OK_ID_RESOLVED_BY_MACADDR(
				"am.server.id not specified, found server with MAC addr matching local MAC addr"),
		S_IP_MISMATCH_ID_SPECIFIED(
				"am.server.id specified but server IP does not match local addr"),
		S_IP_MISMATCH_NO_MATCH(
				"am.server.id not specified and no server with IP matching local addr -> set serverId to initial server 1"),
		S_MACADDR_MISMATCH_ID_SPECIFIED(
				"am.server.id specified but server MAC addr does not match local MAC addr"),
		S_MACADDR_MISMATCH_NO_MATCH(
				"am.server.id not specified and no server with MAC addr matching local MAC addr -> set serverId to initial server 1"),
		S_FATAL_ID_SPECIFIED_NOT_FOUND(
				"am.server.id specified and no server found with given id -> fatal, stop server till user rectifies am.server.id");
		
		public final String description;
		
		private ResolutionMode(String description)
		{
			this.description = description;
		}
		
		@Override
		public String toString()
		{
			return super.toString() + ": " + description;
		}
	}

	/**
	 * resolvedServer is null for S_FATAL_ID_SPECIFIED_NOT_FOUND and
	 * S_MACADDR_MISMATCH_ID_SPECIFIED, and for S_IP_MISMATCH_NO_MATCH when no server has idInt 1.
	 */
	public static class ResolutionResult
	{
		public final ResolutionMode mode;
		public final ServerInfo resolvedServer;
		
		ResolutionResult(ResolutionMode mode, ServerInfo resolvedServer)
		{
			this.mode = mode;
			this.resolvedServer = resolvedServer;
		}
	}
	
	public static boolean matchIpAddr(boolean loopback, InetAddress[] localaddrs, String ipAddress)
	{
		if(loopback == true
			&& ("localhost".equals(ipAddress)
					|| "127.0.0.1".equals(ipAddress)))
		{
			return true;
		}
		for(InetAddress addr: localaddrs)
		{
			if(addr.getHostAddress().equals(ipAddress))
				return true;
		}
		return false;
	}
	
	public static boolean matchMacAddr(ArrayList<byte[]> macaddrs, String macaddr)
	{
		// The stored MAC text is hex-decoded to bytes and compared byte for byte with each local
		// address, skipping null or empty entries.
		byte[] addr = HexBin.decode(macaddr.getBytes());
		for(byte[] addr1: macaddrs)
		{
			if(addr1 != null && addr1.length > 0 && Arrays.equals(addr, addr1))
				return true;
		}
		return false;
	}
	
	public static InetAddress[] getLocalIpMacAddrs(ArrayList<byte[]> outMacAddrs)
			throws SocketException
	{
		java.util.HashMap<String, Object> iop
			= new java.util.HashMap<String, Object>();
		// The key serves as a request flag; after the call the code expects NetUtil to have
		// replaced its value with an ArrayList of hardware-address byte arrays.
		iop.put("getHardwareAddress", Boolean.TRUE);
		java.net.InetAddress[] localaddrs = NetUtil.getLocalHostAddresses(iop);
		@SuppressWarnings("unchecked")
		java.util.ArrayList<byte[]> macaddrs
			= (java.util.ArrayList<byte[]>) iop.get("getHardwareAddress");
		
		// Clearing first means the caller ends up with zero or one MAC, and zero is treated as MAC
		// matching being unavailable.
		outMacAddrs.clear();
		for(byte[] bb: macaddrs)
		{
			//Keep only the first non-empty hardware address
			if(bb != null && bb.length > 0)
			{
				outMacAddrs.add(bb);
				break;
			}
		}
		return localaddrs;
	}

	static ResolutionResult resolveServerId(Collection<ServerInfo> servers
			, String specifiedServerId
			, boolean setServerIdToSystemProperty)
		throws SocketException
	{
		ArrayList<byte[]> macaddrs = new ArrayList<byte[]>();
		InetAddress[] localaddrs = getLocalIpMacAddrs(macaddrs);
		boolean macAddrAvail = macaddrs.size() > 0;
		
		boolean loopback = false;
		if(localaddrs.length < 1)
		{
			logger.warn("No network connection; using loopback localhost/127.0.0.1");
			loopback = true;
		}
		logger.info("Detected host IP addresses: " + NetUtil.toString((localaddrs)));
		
		StringBuffer s1 = new StringBuffer("Detected MAC addresses " + macaddrs.size());
		for(byte[] b1: macaddrs)
		{
			s1.append(' ').append(EncodingUtil.hexBinEncodeAsString(b1));
		}
		logger.info(s1.toString());
		
		ResolutionMode s = null;
		ServerInfo initialSvr = null;
		ServerInfo resolvedSvr = null;
		
		// Keys are upper-cased so the lookup by a specified id ignores case; with duplicate ids
		// the last record wins, and initialSvr is the last record with idInt 1.
		Map<String, ServerInfo> serverById = new HashMap<String, ServerInfo>();
		for(ServerInfo svr: servers)
		{
			serverById.put(svr.id.toUpperCase(), svr);
			if(svr.idInt == 1)
			{
				initialSvr = svr;
			}
		}
		
		if(TypeUtil.stringEmpty(specifiedServerId, true))
		{
			// Servers are scanned in collection order, trying MAC before IP on each, and the first
			// match of either kind wins; if server A's IP matches, A is chosen even when a later
			// server B matches by MAC.
			for(ServerInfo svr: servers)
			{
				if(macAddrAvail)
				{
					if(svr.macAddress != null && svr.macAddress.length() > 0)
					{
						if(matchMacAddr(macaddrs, svr.macAddress))
						{
							s = ResolutionMode.S_OK_ID_RESOLVED_BY_MACADDR;
							resolvedSvr = svr;
							break;
						}
					}
				}
				if(matchIpAddr(loopback, localaddrs, svr.ipAddress))
				{
					s = ResolutionMode.S_OK_ID_RESOLVED_BY_IP;
					resolvedSvr = svr;
					break;
				}
			}
			if(s == null)
			{
				//No server matched by MAC or IP address; fall back to the initial server
				s = ResolutionMode.S_IP_MISMATCH_NO_MATCH;
				// initialSvr may be null here, which leads to the warning below instead of a
				// resolved server.
				resolvedSvr = initialSvr;
			}
		}
		else
		{
			// The given id is upper-cased and trimmed so it matches the keys built above.
			ServerInfo svr = serverById.get(specifiedServerId.toUpperCase().trim());
			if(svr == null)
			{
				s = (ResolutionMode.S_FATAL_ID_SPECIFIED_NOT_FOUND);
			}
			else
			{
				// MAC check takes precedence over IP address check
				if(macAddrAvail)
				{
					if(svr.macAddress != null && svr.macAddress.length() > 0)
					{
						// A MAC mismatch is final: s is set, so the IP check below is skipped and
						// resolvedSvr stays null even if the IP would match.
						if(!matchMacAddr(macaddrs, svr.macAddress))
						{
							s = ResolutionMode.S_MACADDR_MISMATCH_ID_SPECIFIED;
							logger.warn("Failed to match specified server's MAC address: " + svr.macAddress);
						}
						else
						{
							s = ResolutionMode.S_OK_ID_SPECIFIED;
							resolvedSvr = svr;
						}
					}
				}
				
				// This is reached when the host has no MAC or the server record has none; on an IP
				// mismatch the server is still returned, and only the mode flags the problem.
				if(s == null)
				{
					if(matchIpAddr(loopback, localaddrs, svr.ipAddress))
					{
						s = ResolutionMode.S_OK_ID_SPECIFIED;
						resolvedSvr = svr;
					}
					else
					{
						//Specified server's IP address does not match local addresses
						s = ResolutionMode.S_IP_MISMATCH_ID_SPECIFIED;
						resolvedSvr = svr;
					}
				}
			}
		}
		
		if(resolvedSvr != null)
		{
			logger.info("Network-Loopback=" + loopback
					+ ", Resolved-Server=" + resolvedSvr.id + '/' + resolvedSvr.idInt+ '/' + resolvedSvr.ipAddress
					+ ", set=" + setServerIdToSystemProperty
					+ ", result=" + s);
			// The property is written only when a server was resolved, so a failed resolution
			// leaves any existing am.server.id in place.
			if(setServerIdToSystemProperty)
			{
				System.setProperty("am.server.id", resolvedSvr.id);
			}
		}
		else
		{
			logger.warn("Cannot resolve server instance; s=" + s);
		}
		return new ResolutionResult(s, resolvedSvr);
	}
	
	static ResolutionResult resolveServerId(String specifiedServerId)
		throws SocketException
	{
		List<ServerInfo> servers = new ArrayList<ServerInfo>();
		
		List<Object> objs = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Server);
		for(Object o : objs)
		{
			logger.info("Found server record: uuid=" + ((IServer)o).getUUID()
					+ ", id=" + ((IServer)o).getId() + ", idInt=" + ((IServer)o).getIdInteger());
			// Each listed object is fetched again in complete form before its id, idInteger, IP
			// and MAC are read; idInteger is unboxed, so a null value would throw.
			IServer svr = (IServer) QueryUtil.getCompleteObject((IServer)o);
			servers.add(new ServerInfo(svr.getId(), svr.getIdInteger().intValue(),svr.getIpAddress(), svr.getMacAddress()));
		}
		// Passing true makes a resolved id land in the am.server.id system property.
		return resolveServerId(servers, specifiedServerId, true);
	}
}
