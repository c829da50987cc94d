/*
 * Generates identifiers and routes store-related UUID questions to the helper in the dto package.
 * Random type-4 UUIDs come out as 22-character URL-safe Base64, while sequential GUID-COMB values
 * are built from four random bytes, the host's last four address bytes, sixteen bits of a hash or
 * random int and a 48-bit millisecond offset, then hex or Base64 encoded. The address bytes are
 * resolved once in the static initializer and shared by every COMB value. The grouping and
 * same-store checks treat an empty store id as UserStoreTO.DOMAIN_STORE_ID.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.exception.SystemException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * @see com.galtenex.am.dto.util.UUIDUtil
 */
public class UUIDUtil {
	private static final Logger log = Logger
			    .getLogger(UUIDUtil.class);

	/**
	 * NODE_SIZE plus TIMESTAMP_SIZE sizes the COMB buffer at 16 bytes, the length checked before
	 * the buffer is returned.
	 */
	private static final int NODE_SIZE = 8;
	private static final int TIMESTAMP_SIZE = 8;
	/**
	 * Subtracted from System.currentTimeMillis() so the timestamp fields hold a smaller
	 * millisecond offset instead of the raw epoch value.
	 */
	private static final Long tobeSubstracted = new Long("128400000000");	
	private static final byte[] localAddressAs4Byte;
	/**
	 * Keeps only the last four bytes of the local address, so a 16-byte IPv6 address keeps bytes
	 * 12 to 15; an unresolvable host yields four zero bytes.
	 */
	private static final byte[] initStaticClassMember(){
		byte[] addr;
		try{
			InetAddress inet = InetAddress.getLocalHost();
			addr = inet.getAddress();
			if(addr.length>4) {
				addr = Arrays.copyOfRange(addr, addr.length-4, addr.length);
			}
			log.info("IP address is "+new String(HexBin.encode(addr)));
		}catch(UnknownHostException uhe){
			addr = new byte[]{0,0,0,0};
		}
		// Runs only when the JVM has assertions enabled; both branches above already produce
		// exactly four bytes.
		assert(addr.length==4):"IP Address length is not 4 byte";
		return addr;
	}
	static{
		localAddressAs4Byte = UUIDUtil.initStaticClassMember();
	}
	
	
	/** 16 byte (128 bit) Windows GUID Structure Binary format:
	 * 4 byte random node, 4 byte local address, 2 byte hash code,
	 * 6 byte timestamp. */
	private static final byte[] computeRaw16BytesGUIDCOMB(int hashCode) {
		// Layout: putInt(node) fills bytes 0-3, the address fills 4-7, the hash and high time bits
		// fill 8-11, and the low time bits fill 12-15.
		ByteBuffer buffer = ByteBuffer.allocate(NODE_SIZE + TIMESTAMP_SIZE);
		// convertByteArrayToInt reads only the first four of the eight random bytes.
		int node = convertByteArrayToInt(CryptoUtil.getSecureRandomBytes(8));
		buffer.putInt(node);
		buffer.put(localAddressAs4Byte, 0, localAddressAs4Byte.length);

		long timeSince09092010 = System.currentTimeMillis()
				- tobeSubstracted;
		//2 byte hash code + 2 byte timestamp
		hashCode =  (hashCode&0xFFFF) << 16 | (int) ((timeSince09092010 & 0xFFFF00000000L) >> 32);
		// Hash low 16 bits go in the upper half and time bits 32-47 in the lower half; hashCode
		// 0x12345678 with offset 0x000123456789 gives 0x56780001.
		buffer.putInt(hashCode);
		// The int cast keeps the low 32 bits of the offset, so together with the 16 bits above, 48
		// bits of milliseconds are stored.
		int timeLow = ((int) timeSince09092010) & 0xFFFFFFFF;
		buffer.putInt(timeLow);

		byte[] uuid = buffer.array();
		if(uuid.length != 16) throw new SystemException.JavaRuntimeException("Failed to generate UUID, uuid.length=" + uuid.length);
		return uuid;
	}

	
	
	private static byte[] concat (byte[] first, byte[] second) {
		  byte[] result = Arrays.copyOf(first, first.length + second.length); 
		  System.arraycopy(second, 0, result, first.length, second.length);
		  return result;
	}
	
	/**
	 * Writes the least significant byte first: 0x0102L becomes {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
	 */
	public static byte[] longToByteArray (long longValue) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) longValue;
			longValue >>= 8;
		}
		return b;
	}	

	/**
	 * Type4 UUID as a 22-char URL-safe Base64 string (A-Z,a-z,0-9,-_).
	 */
	public static String createType4UUID() {
	    // Each 64-bit half is serialized least significant byte first, so the byte order differs
	    // from UUID.toString(); 16 bytes encode to 22 Base64 characters without padding.
	    UUID uuid = UUID.randomUUID();
	    long highBits = uuid.getMostSignificantBits();
	    long lowBits = uuid.getLeastSignificantBits();
	    byte[] highBytes = longToByteArray(highBits);
	    byte[] lowBytes = longToByteArray(lowBits);
	    return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(concat(highBytes, lowBytes));
	}
	
	/**
	 * GUID Sequential, hex encoded. Takes in the System.identityHashCode()
	 * of the given class, or a random int if the class is null.
	 */
	public static String nextUUID(Class<?> clz){
		// A given Class returns the same identityHashCode throughout one JVM run, so all ids made
		// for that class share bytes 8-9; a null class gets a random int instead.
		int hashCode;
		if(clz!=null)
			hashCode = System.identityHashCode(clz);
		else
			hashCode = convertByteArrayToInt(CryptoUtil.getSecureRandomBytes(8));
		byte[] key = computeRaw16BytesGUIDCOMB(hashCode);
		// 16 bytes hex-encode to a 32-character string.
		return EncodingUtil.toString(HexBin.encode(key));
	}

	/**GUID SEQUENTIAL as URL-safe Base64, which needs only 22 chars(~128 bit).*/
	public static String nextUUIDBase64URLSafe(){
		// Only the low 16 bits of this random int reach the identifier.
		int randomInt = CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE);
		byte[] uuidInBinary = computeRaw16BytesGUIDCOMB(randomInt);
		return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(uuidInBinary);
	}

	/**
	 * Reads the first four bytes big-endian and ignores the rest: {1,2,3,4} gives 0x01020304. A
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public static int convertByteArrayToInt(byte[] byteArray) {
	        return ((byteArray[0] & 0xff) << 24) + ((byteArray[1] & 0xff) << 16) + 
	              ((byteArray[2] & 0xff) << 8) + (byteArray[3] & 0xff);
	}
	
	public static byte[] convertIntToByteArray(int integer) {
		
		// Emits the least significant byte first, the reverse of convertByteArrayToInt, so passing
		// 0x01020304 through both methods yields 0x04030201.
		return new byte[]{(byte) integer, (byte) (integer >> 8), (byte) (integer >> 16),  (byte) (integer >> 24)};
	
}
	
	/**
	 * 
	 * @see {@link com.galtenex.am.dto.util.UUIDUtil#getUUIDForExternalStore(String, String)}
	 */
	public static String getUUIDForExternalStore(String userStoreId,
		    String externalUUID) {
		return com.galtenex.am.dto.util.UUIDUtil.getUUIDForExternalStore(
			    userStoreId, externalUUID);
	}

	/** @see {@link com.galtenex.am.dto.util.UUIDUtil#getExternalUUIDForUpdateableStore(String, String)} */
	public static String getExternalUUIDForUpdateableStore(String userStoreId,
		    String am5UUID) {
		return com.galtenex.am.dto.util.UUIDUtil.getExternalUUIDForUpdateableStore(userStoreId, am5UUID);
	}
	/** @see {@link com.galtenex.am.dto.util.UUIDUtil#getUUIDForUpdateableStore(String, String)} */
	public static String getUUIDForUpdateableStore(String userStoreId,
		    String storeUUID) {
		return com.galtenex.am.dto.util.UUIDUtil.getUUIDForUpdateableStore(userStoreId, storeUUID);
	}
	/** @see {@link com.galtenex.am.dto.util.UUIDUtil#getExternalUUID(String)} */
	public static String getExternalUUID(String uuid) {
		return com.galtenex.am.dto.util.UUIDUtil.getExternalUUID(uuid);
	}
	
	/** @see {@link com.galtenex.am.dto.util.UUIDUtil#getUserStoreId(String)} */
	public static String getUserStoreId(String uuid) {
		return com.galtenex.am.dto.util.UUIDUtil.getUserStoreId(uuid);
	}

	/** @see {@link com.galtenex.am.dto.util.UUIDUtil#isExternal(String)} */
	public static boolean isExternal(String uuid) {
		return com.galtenex.am.dto.util.UUIDUtil.isExternal(uuid);
	}

	/** @see {@link com.galtenex.am.dto.util.UUIDUtil#isUUIDFromThisUserStore(String, String)} */
	public static boolean isUUIDFromThisUserStore(String storeId, String uuid) {
		return com.galtenex.am.dto.util.UUIDUtil.isUUIDFromThisUserStore(storeId, uuid);
	}
	
	/**
	 * Whether all uuids belong to the same store; an empty store id counts as the domain store.
	 * @throws IllegalArgumentException
	 */
	public static boolean isFromTheSameStore(String... uuids) throws IllegalArgumentException{
		// The first uuid's store becomes the reference, and the first mismatch returns false; a
		// single uuid always returns true.
		if(uuids == null || uuids.length == 0) throw new IllegalArgumentException("uuids must be specified and not empty");
		String theStoreId = null;
		for(String i : uuids){
			String storeId = getUserStoreId(i);
			if(TypeUtil.stringEmpty(storeId, true)) storeId = UserStoreTO.DOMAIN_STORE_ID;
			if(theStoreId == null) theStoreId = storeId;
			else
				if(!theStoreId.equals(storeId)) return false;
		}
		return true;
	}

	/**
	 * Whether all objects belong to the same store; an empty store id counts as the domain store.
	 * @throws IllegalArgumentException
	 */
	public static boolean isFromTheSameStore(IHasUUID... objects) throws IllegalArgumentException{
		if(objects == null || objects.length == 0) throw new IllegalArgumentException("objects must be specified and not empty");
		String theStoreId = null;
		for(IHasUUID i : objects){
			// A null element throws NullPointerException here, because getUUID() is called on it
			// before any store comparison.
			String storeId = getUserStoreId(i.getUUID());
			if(TypeUtil.stringEmpty(storeId, true)) storeId = UserStoreTO.DOMAIN_STORE_ID;
			if(theStoreId == null) theStoreId = storeId;
			else
				if(!theStoreId.equals(storeId)) return false;
		}
		return true;
	}
	
	/**
	 * UUID for attribute of object class, this UUID will not across store
	 * if changing store, the uuid of each record of the object class, will need to be change.
	 * e.g. PASSWORD:7B1M-LJfm85OPcz-6SH04Q==
	 * @param objectClass
	 * @param uuid	The uuid of the objectclass
	 */
	public static String getObjectClassUUIDForAttribute(EnumConstant.ObjectClass objectClass, String uuid){
		Preconditions.checkNull(objectClass,"objectClass should not be NULL");
		Preconditions.checkEmptyString(uuid, true, "UUID should not be empty");
		// Produces the enum constant name, a colon, then the uuid, for example
		// PASSWORD:7B1M-LJfm85OPcz-6SH04Q==.
		return objectClass.name() + ":" + uuid;
	}
	/**
	 * @see {@link com.galtenex.am.dto.util.UUIDUtil#isSystemStore(String)}
	 */
	public static boolean isSystemStore(String storeId){
		return com.galtenex.am.dto.util.UUIDUtil.isSystemStore(storeId);
	}
	
	/**
	 * A null collection yields an empty set, and objects sharing a uuid collapse to one entry.
	 */
	public static Set<String> extractUUIDs(Collection<IBaseObject> baseObjects){
		Set<String> uuids = new HashSet<String>();
		if(baseObjects !=null){
			for(IBaseObject i : baseObjects){
				uuids.add(i.getUUID());
			}
		}
		return uuids;
	}
	
	/**
	 * Keys are store ids, with an empty id mapped to the domain store; each uuid lands in exactly
	 * one set, and a null input gives an empty map.
	 */
	public static Map<String, Set<String>> groupUUIDsByStoreId(Collection<String> uuids){
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		if(uuids != null){
			for(String uuid : uuids){
				String storeId = getUserStoreId(uuid);
				if(TypeUtil.stringEmpty(storeId, true)) storeId = UserStoreTO.DOMAIN_STORE_ID;
				Set<String> set = result.get(storeId);
				if(set == null){
					set = new HashSet<String>();
					result.put(storeId, set);
				}
				set.add(uuid);
			}
		}
		return result;
	}
	
	public static void main(String[] args) throws InterruptedException {
		//forming test data.
		for(int i=0;i<5;i++)
			System.out.println("Type 4 uuid:" + createType4UUID());
		// Builds the external uuid from a random hash, because nextUUID receives null here.
		String extUuid = nextUUID(null);
		for(int i=0;i<5;i++){
			// The 10 ms pause gives each printed sequential id a different timestamp offset.
			Thread.sleep(10);
			System.out.println("GUID sequetial:" + nextUUIDBase64URLSafe());
		}
		
		String storeId = "Store01";
		String uuid = UUIDUtil.getUUIDForExternalStore(storeId, extUuid);
		System.out.println("uuid=" + uuid);
		String extUuid2 = UUIDUtil.getExternalUUID(uuid);
		String storeId2 = UUIDUtil.getUserStoreId(uuid);
		// Prints true only when getExternalUUID and getUserStoreId recover both inputs from the
		// combined uuid.
		System.out.println("OK: " + (extUuid.equals(extUuid2) && storeId.equals(storeId2)));
		System.out.println("storeId=" + storeId2);
		System.out.println("extUUID=" + extUuid2);
	}
}
