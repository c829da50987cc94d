package com.galtenex.am.xmlrpc.clientcore;

/**
 * Tag entry of a credential: an id with a list of tag strings, kept under the keys "id" and
 * "tags".
 */
public class UCMTag extends DataTransferObject {

	public UCMTag() {
	}

	public String getId() {
		return getString("id");
	}
	public void setId(String id) {
		set("id", id);
	}

	/**
	 * Kept as a String array; the round-trip test gets the same array back after XML-RPC.
	 */
	public String[] getTags() {
		return getStrings("tags");
	}
	public void setTags(String[] tags) {
		set("tags", tags);
	}
}
