/*
 * Token group transfer object with no fields of its own; both constructors defer to BaseObjectTO.
 */
package com.galtenex.am.dto.bean;

public class TokenGroupTO extends BaseObjectTO {
    
    private static final long serialVersionUID = 1L;
    
    public TokenGroupTO() {
        super();
    }
    
    public TokenGroupTO(BaseObjectTO bto) {
        super(bto);
    }
    
}
