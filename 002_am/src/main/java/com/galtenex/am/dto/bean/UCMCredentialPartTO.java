/*
 * One part of a multipart credential, linked to its parent by UUID and ordered by partIndex alone;
 * getObjectClass always returns the part class.
 */
package com.galtenex.am.dto.bean;

public class UCMCredentialPartTO extends UCMCredentialTO implements Comparable<UCMCredentialPartTO> {

    private static final long serialVersionUID = 1L;

    @Property
    private String parentCredentialUUID;

    @Property
    private int partIndex;

    public String getParentCredentialUUID() {
        return parentCredentialUUID;
    }

    public void setParentCredentialUUID(String parentCredentialUUID) {
        this.parentCredentialUUID = parentCredentialUUID;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.UCMCredentialPart;
    }

    /**
     * Copies the parent UUID and index only when the source is also a part; otherwise both keep
     * their current values.
     */
    @Override
    public void setFrom(UCMCredentialTO cred) {
        super.setFrom(cred);
        if (cred instanceof UCMCredentialPartTO) {
            this.parentCredentialUUID = ((UCMCredentialPartTO) cred).parentCredentialUUID;
            this.partIndex = ((UCMCredentialPartTO) cred).partIndex;
        }
    }

    @Override
    public int compareTo(UCMCredentialPartTO o) {
        // Compares the indexes as numbers. For example, index 2 sorts before index 10,
        // and -1 sorts before 0.
        int cmp = Integer.compare(partIndex, o.getPartIndex());
        if (cmp != 0) {
            return cmp;
        }

        // Equal indexes compare as 0 even when parents differ, so a TreeSet keeps only the first
        // of two parts with the same index.
        return 0;
    }

}
