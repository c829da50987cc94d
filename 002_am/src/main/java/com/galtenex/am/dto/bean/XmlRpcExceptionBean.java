package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * Transfer form of a server fault for XML-RPC: the fault code and the fault string.
 */
public class XmlRpcExceptionBean implements ITransferObject {

    private static final long serialVersionUID = 1L;
    @Property
    private int code;
    @Property
    private String message;

    public XmlRpcExceptionBean() {
    }

    /**
     * There are no setters; this constructor is the only method here that sets code and message.
     */
    public XmlRpcExceptionBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
