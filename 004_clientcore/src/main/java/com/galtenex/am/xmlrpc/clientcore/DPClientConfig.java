/*
 * Exposes client configuration values kept in an AbstractTransferObject map under fixed keys.
 * Array values are stored as plain Object arrays and converted to and from typed arrays on each
 * get and set. Key metadata entries are stored as maps and rebuilt into KeyMetaData objects on
 * read.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class DPClientConfig extends AbstractTransferObject {

	public String getBrowserCipherParams() {
		return getString("browserCipherParams");
	}
	public void setBrowserCipherParams(String browserCipherParams) {
		set("browserCipherParams", browserCipherParams);
	}
	public int getRandomNumberLength() {
		return getint("randomNumberLength");
	}
	public void setRandomNumberLength(int randomNumberLength) {
		set("randomNumberLength", randomNumberLength);
	}
	public int getConfigRefreshIntervalInMinutes() {
		return getint("configRefreshIntervalInMinutes");
	}
	public long getModuleVersion() {
		return getlong("moduleVersion");
	}

	public int[] getActiveKeyIndexes() {
		// Returns null when the key is absent; each element is unboxed from Integer, so a
		// non-Integer element throws ClassCastException and a null one throws
		// NullPointerException.
		Object[] oo = getObjects("activeKeyIndexes");
		if(oo == null) return null;
		int[] ii = new int[oo.length];
		for(int i=0; i<ii.length; i++){
			ii[i] = (Integer)oo[i];
		}
		return ii;
	}

	public void setActiveKeyIndexes(Integer[] activeKeyIndexes) {
		// Throws NullPointerException on a null array; elements are copied into a plain Object
		// array so the stored value matches what getObjects reads back.
		Object[] oo = new Object[activeKeyIndexes.length];
		for(int i=0; i<oo.length; i++){
			oo[i] = activeKeyIndexes[i];
		}
		set("activeKeyIndexes", oo);
	}

	public KeyMetaData[] getAsymKeys() {
		Object[] oo = getObjects("asymKeys");
		if(oo == null) return null;
		KeyMetaData[] km = new KeyMetaData[oo.length];
		for(int i=0; i<km.length; i++){
			// Entries that are not maps leave a null slot, so callers must check each element.
			if(oo[i] instanceof Map){
				km[i] = new KeyMetaData();
				km[i].setFrom((Map)oo[i]);
			}
		}
		return km;
	}

	public void setAsymKeys(KeyMetaData[] asymKeys) {
		Object[] oo = new Object[asymKeys.length];
		for(int i=0; i<oo.length; i++){
			// Each key is stored in its map form; a null element throws NullPointerException.
			oo[i] = asymKeys[i].toMap();
		}
		set("asymKeys", oo);
	}
	
	/**
	 * Setters return this, so key fields can be set in one chained expression.
	 */
	public static class KeyMetaData extends AbstractTransferObject {
		
		public String getPublicKey() {
			return getString("publicKey");
		}

		public String getPrivateKey() {
			return getString("privateKey");
		}

		public int getIndex() {
			return getint("index");
		}

		public long getExpiryTime() {
			return getlong("expiryTime");
		}
		
		public KeyMetaData setPublicKey(String publicKey) {
			set("publicKey", publicKey);
			return this;
		}

		public KeyMetaData setPrivateKey(String privateKey) {
			set("privateKey", privateKey);
			return this;
		}

		public KeyMetaData setIndex(int index) {
			set("index", index);
			return this;
		}

		public KeyMetaData setExpiryTime(long expiryTime) {
			set("expiryTime", expiryTime);
			return this;
		}
		
	};
}
