/*
 * Static helpers that find this machine's host name and its network addresses, skipping loopback
 * and link-local ones. getLocalHostName first runs the system hostname command. If that throws, it
 * falls back to the canonical name of the first address found by getLocalHostAddresses. The
 * address scan can also write a debug dump and collect hardware addresses through a map the caller
 * supplies. main exercises these paths and prints the results.
 */
package com.galtenex.am.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class NetUtil {
	private NetUtil() {}
	
	/**
	 * Each address is followed by ", ", so two addresses give "a, b, " and a null array gives an
	 * empty string.
	 */
	public static String toString(InetAddress[] localaddrs) {
		if(localaddrs == null) {
			localaddrs = new InetAddress[0];
		}
		StringBuilder sb = new StringBuilder();
		for(InetAddress i : localaddrs) {
			sb.append(i.getHostAddress());
			sb.append(", ");			
		}
		return sb.toString();
	}
	
	/**
	 * Runs the "hostname" command and returns the first line of its output.
	 */
	public static String getExecHostName() throws IOException {
		Process proc = Runtime.getRuntime().exec("hostname");
		if(proc != null) {
			StringBuffer s=new StringBuffer();
			byte[] b = new byte[256];
			InputStream in=proc.getInputStream();
			int k;
			while( (k=in.read(b))>-1 ) {
				s.append(new String(b,0,k));
			}
			// The whole output is read before the first line break is searched; "\r\n" is checked
			// first so that a carriage return is not kept.
			k = s.indexOf("\r\n");
			if(k<0)  k = s.indexOf("\n");
			// Output with no line break is returned whole.
			if(k<0) k = s.length();
			return s.substring(0, k);
		}
		return null;
	}
	
	public static String getLocalHostName() {
		try {
			try {
				return getExecHostName();
			} catch(Exception e) {
				// When the command fails, the name comes from the first scanned address.
				return getLocalHostAddresses()[0].getCanonicalHostName();
			}
		} catch (SocketException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static String getLocalHostAddress() {
		try {
			InetAddress[] addrs = getLocalHostAddresses();
			// Returns null when no interface yields an address that is neither loopback nor
			// link-local.
			if(addrs.length<1)
				return null;
				
			return addrs[0].getHostAddress();
		} catch (SocketException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	public static InetAddress[] getLocalHostAddresses() throws SocketException  {		
		return getLocalHostAddresses(null);
	}
		
		
	/**
	 * inoutParams:
	 * 	in- "dump"] = StringBuffer to dump debug data. (optional)
	 * 	in- "getHardwareAddress"] = non-null value -> copy MAC-addrs into
	 * 	out- "getHardwareAddress"] = List of byte[]
	 */
	@SuppressWarnings("unchecked")
	public static InetAddress[] getLocalHostAddresses(final Map<String,Object> inoutParams) throws SocketException {
		Enumeration nis = NetworkInterface.getNetworkInterfaces();
        ArrayList<InetAddress> l = new ArrayList<InetAddress>();
        // Hardware addresses are gathered only if the map holds a non-null value under
        // getHardwareAddress; that entry is then overwritten with the collected list.
        boolean pGetHardwareAddress = inoutParams!=null && inoutParams.get("getHardwareAddress")!=null;
        StringBuffer dump = (StringBuffer) (inoutParams!=null ? inoutParams.get("dump") : null);
        ArrayList<byte[]> macaddrs = new ArrayList<byte[]>();
        
        while(nis.hasMoreElements()) {
        	NetworkInterface ni = (NetworkInterface) nis.nextElement();
        	if(dump!=null) {
        		dump.append("NetworkInterface displayName="+ ni.getDisplayName() +" name="+ni.getName()+'\n');
        	}
	        Enumeration addrs = ni.getInetAddresses();
	        while(addrs.hasMoreElements()) {
	        	InetAddress addr = (InetAddress) addrs.nextElement();	        	
	        	if(dump !=null) {
	        		dump.append("  canonicalHostName="+addr.getCanonicalHostName()+" hostName="+addr.getHostName()+" hostAddr="+addr.getHostAddress()+", loopback="+addr.isLoopbackAddress()+" linkLocal="+addr.isLinkLocalAddress() +'\n');
	        	}
	        	if(addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
	        		// skip loopback and link-local addresses
	        		continue; 
	        	}
	        	else {	
	        		l.add(addr);
			        if(pGetHardwareAddress) {
			        	// One MAC entry is added per kept address, not per interface, so the list
			        	// stays index-aligned with the returned array.
			        	macaddrs.add(getHardwareAddrIfAvail(ni));
			        }			        
	        	}	        	
	        }
        } 
        if(pGetHardwareAddress) {
        	inoutParams.put("getHardwareAddress", macaddrs);
        }
		return l.toArray(new InetAddress[l.size()]);
	}
	
	public static byte[] getHardwareAddrIfAvail(NetworkInterface ni)  {
		try {
			// The method is looked up reflectively; a missing method yields an empty array, and
			// any other failure prints the trace and yields null.
			Method meth = ni.getClass().getDeclaredMethod( "getHardwareAddress"  );
			return (byte[]) meth.invoke(ni);
		} catch(NoSuchMethodException e) {
			// Not available on this JVM
			return new byte[0];
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Prints the address count, the debug dump and each way of getting the host name, so the
	 * results can be compared on a given machine.
	 */
	public static void main(String[] args) throws IOException {		
		HashMap<String,Object> parms = new HashMap<String,Object>();
		StringBuffer dump = new StringBuffer();
		parms.put("dump", dump);
		InetAddress[] addrs = NetUtil.getLocalHostAddresses(parms);
		System.out.println("InetAddrs read="+addrs.length);
		System.out.println("Dump:\n"+dump);
		System.out.println("addrs[0].getLocalHostName()="+addrs[0].getCanonicalHostName());
		System.out.println("getLocalHostName()="+NetUtil.getLocalHostName());
		
		try {
			System.out.println("getExecHostName()="+NetUtil.getExecHostName());
		} catch (Exception e) {
			System.out.println("getExecHostName() fails: ");
			e.printStackTrace();
		}
	}	
}
