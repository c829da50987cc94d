/*
 * Holds one credential tag as three strings and defines value equality on them, so instances with
 * the same three values count as one in sets and as map keys. hashCode and equals read the same
 * three fields, each null-safe, which keeps them consistent; toString prints all three.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * One static tag of a credential: the tag id and the value given to the credential. Stored one row
 * a tag, keyed by credential UUID, tag id and tag value.
 */
public class UCMCredentialTagDescriptor implements ITransferObject {

    private static final long serialVersionUID = 1L;
    private String credentialUUID;
    private String tagId;
    private String tagValue;

    public UCMCredentialTagDescriptor() {
    }

    /**
     * Takes all three parts at once; any of them may be null, and a null matches only another null
     * in equals.
     */
    public UCMCredentialTagDescriptor(String credentialUUID, String tagId, String tagValue) {
        this.credentialUUID = credentialUUID;
        this.tagId = tagId;
        this.tagValue = tagValue;
    }

    public String getCredentialUUID() {
        return credentialUUID;
    }

    public void setCredentialUUID(String credentialUUID) {
        this.credentialUUID = credentialUUID;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    /**
     * Because the setters change the hashed fields, changing an instance while it is in a hash set
     * or is a map key leaves it under its old hash and lookups miss it.
     */
    @Override
    public int hashCode() {
        // Each field folds in by multiplying by 31; a null field adds 0. With all three null: 31*1
        // = 31, 31*31 = 961, 31*961 = 29791.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((credentialUUID == null) ? 0 : credentialUUID.hashCode());
        result = PRIME * result + ((tagId == null) ? 0 : tagId.hashCode());
        result = PRIME * result + ((tagValue == null) ? 0 : tagValue.hashCode());
        return result;
    }

    /**
     * Equal when credential UUID, tag id and tag value are all equal.
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof, so equals(null) returns false; subclass instances pass
        // and are compared on the same three fields.
        if (obj instanceof UCMCredentialTagDescriptor) {
            UCMCredentialTagDescriptor tag = (UCMCredentialTagDescriptor) obj;
            return equal(credentialUUID, tag.getCredentialUUID()) && equal(tagId, tag.getTagId())
                    && equal(tagValue, tag.getTagValue());
        } else {
            return false;
        }
    }

    /**
     * Two nulls are equal; null against a non-null value is not.
     */
    private static boolean equal(String s1, String s2) {
        return (s1 == null) ? s2 == null : s1.equals(s2);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("UCMCredentialTagDescriptor {");
        sb.append("credential=").append(getCredentialUUID()).append(",");
        sb.append("tagId=").append(getTagId()).append(",");
        sb.append("tagValue=").append(getTagValue()).append("}");
        return sb.toString();
    }
}
