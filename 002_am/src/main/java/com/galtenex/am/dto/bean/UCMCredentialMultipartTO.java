/*
 * A credential with a part count; getObjectClass always returns the multipart class, whatever
 * value was set through the parent.
 */
package com.galtenex.am.dto.bean;

public class UCMCredentialMultipartTO extends UCMCredentialTO {

    private static final long serialVersionUID = 1L;

    @Property
    private int numOfParts;

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.UCMCredentialMultipart;
    }

    public int getNumOfParts() {
        return numOfParts;
    }

    public void setNumOfParts(int num) {
        this.numOfParts = num;
    }

    /**
     * Copies the part count only from another multipart credential; from any other source
     * numOfParts keeps its current value.
     */
    @Override
    public void setFrom(UCMCredentialTO cred) {
        super.setFrom(cred);
        if (cred instanceof UCMCredentialMultipartTO) {
            this.numOfParts = ((UCMCredentialMultipartTO) cred).numOfParts;
        }
    }

}
