/*
 * Holds a token request whose eight String fields are stored in a clientcore NAFTokenRequestTO
 * kept in the inherited $to field. Each accessor calls convertNAFTokenRequestTO. That method
 * converts $to through toMap() when it is not yet that type and otherwise returns it unchanged, so
 * all setters and getters act on one object. The static helpers convert whole arrays in either
 * direction.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class NAFTokenRequestTO
        extends AbstractTransferObject
{
    public NAFTokenRequestTO()
    {
        super();
    }

    public NAFTokenRequestTO(com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO to)
    {
        super();
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO convertNAFTokenRequestTO()
    {
        // toMap() is taken before $to is reassigned, so values held by the previous object carry
        // over into the new one.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO();
            $to.setFrom(map);
        }

        return ((com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO)$to);
    }

    public static com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO[] convertNAFTokenRequestTOs(NAFTokenRequestTO[] values)
    {
        // Null stays null, and every element must be non-null: a null one throws
        // NullPointerException in the loop below.
        if (values == null)
            return null;

        com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO[] result = new com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertNAFTokenRequestTO();

        return result;
    }

    public static NAFTokenRequestTO[] readNAFTokenRequestTOs(com.galtenex.am.xmlrpc.clientcore.NAFTokenRequestTO[] values)
    {
        // Each clientcore element gets its own new wrapper, so index i of the result wraps
        // values[i].
        if (values == null)
            return null;

        NAFTokenRequestTO[] result = new NAFTokenRequestTO[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new NAFTokenRequestTO(values[i]);

        return result;
    }

    /**
     * The flag fields below, like all the others, are plain Strings forwarded without checks or
     * conversion.
     */
    public String getNAFUserName()
    {
        return convertNAFTokenRequestTO().getNAFUserName();
    }

    public void setNAFUserName(String value)
    {
        convertNAFTokenRequestTO().setNAFUserName(value);
    }

    public String getDeviceType()
    {
        return convertNAFTokenRequestTO().getDeviceType();
    }

    public void setDeviceType(String value)
    {
        convertNAFTokenRequestTO().setDeviceType(value);
    }

    public String getAOId()
    {
        return convertNAFTokenRequestTO().getAOId();
    }

    public void setAOId(String value)
    {
        convertNAFTokenRequestTO().setAOId(value);
    }

    public String getSPId()
    {
        return convertNAFTokenRequestTO().getSPId();
    }

    public void setSPId(String value)
    {
        convertNAFTokenRequestTO().setSPId(value);
    }

    public String getUserIdentifier()
    {
        return convertNAFTokenRequestTO().getUserIdentifier();
    }

    public void setUserIdentifier(String value)
    {
        convertNAFTokenRequestTO().setUserIdentifier(value);
    }

    public String getUserIdentifierFlag()
    {
        return convertNAFTokenRequestTO().getUserIdentifierFlag();
    }

    public void setUserIdentifierFlag(String value)
    {
        convertNAFTokenRequestTO().setUserIdentifierFlag(value);
    }

    public String getE2EEFlag()
    {
        return convertNAFTokenRequestTO().getE2EEFlag();
    }

    public void setE2EEFlag(String value)
    {
        convertNAFTokenRequestTO().setE2EEFlag(value);
    }

    public String getRequestType()
    {
        return convertNAFTokenRequestTO().getRequestType();
    }

    public void setRequestType(String value)
    {
        convertNAFTokenRequestTO().setRequestType(value);
    }
}
