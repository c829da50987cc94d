/*
 * Holds a result record whose fields live in a clientcore NAFResultTO, reached through the
 * inherited $to field. Every getter and setter goes through convertNAFResultTO. When $to is not
 * already that type, it is first replaced by a clientcore copy built from toMap(), and then one
 * field is read or written on it. The static helpers convert whole arrays in either direction,
 * keeping order and length.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class NAFResultTO
        extends AbstractTransferObject
{
    public NAFResultTO()
    {
        super();
    }

    /**
     * Runs super() before setFrom, so the inherited setup is done before the clientcore values are
     * taken in.
     */
    public NAFResultTO(com.galtenex.am.xmlrpc.clientcore.NAFResultTO to)
    {
        super();
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.NAFResultTO convertNAFResultTO()
    {
        // A null or foreign $to is rebuilt as a fresh clientcore object filled from toMap(), which
        // is read before $to is overwritten. Afterwards the same object is returned on each call.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.NAFResultTO)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.NAFResultTO();
            $to.setFrom(map);
        }

        return ((com.galtenex.am.xmlrpc.clientcore.NAFResultTO)$to);
    }

    public static com.galtenex.am.xmlrpc.clientcore.NAFResultTO[] convertNAFResultTOs(NAFResultTO[] values)
    {
        // Null input gives null, and an empty array gives an empty one. A null element throws
        // NullPointerException when its convertNAFResultTO is called.
        if (values == null)
            return null;

        com.galtenex.am.xmlrpc.clientcore.NAFResultTO[] result = new com.galtenex.am.xmlrpc.clientcore.NAFResultTO[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertNAFResultTO();

        return result;
    }

    public static NAFResultTO[] readNAFResultTOs(com.galtenex.am.xmlrpc.clientcore.NAFResultTO[] values)
    {
        if (values == null)
            return null;

        NAFResultTO[] result = new NAFResultTO[values.length];
        // Each clientcore element gets its own new wrapper, index for index.
        for (int i = 0; i < result.length; i++)
            result[i] = new NAFResultTO(values[i]);

        return result;
    }

    /**
     * Extended code and code are both ints, returned as the clientcore object holds them. Any
     * getter here may first trigger the rebuild in convertNAFResultTO.
     */
    public int getExtendedCode()
    {
        return convertNAFResultTO().getExtendedCode();
    }

    public void setExtendedCode(int value)
    {
        convertNAFResultTO().setExtendedCode(value);
    }

    public String getExtendedMessage()
    {
        return convertNAFResultTO().getExtendedMessage();
    }

    public void setExtendedMessage(String value)
    {
        convertNAFResultTO().setExtendedMessage(value);
    }

    public int getCode()
    {
        return convertNAFResultTO().getCode();
    }

    public void setCode(int value)
    {
        convertNAFResultTO().setCode(value);
    }

    public String getMessage()
    {
        return convertNAFResultTO().getMessage();
    }

    public void setMessage(String value)
    {
        convertNAFResultTO().setMessage(value);
    }

    /**
     * Challenge and challenge2 are separate fields, each with its own getter and setter pair.
     */
    public String getChallenge()
    {
        return convertNAFResultTO().getChallenge();
    }

    public void setChallenge(String value)
    {
        convertNAFResultTO().setChallenge(value);
    }

    public String getSecurityCharacterCode()
    {
        return convertNAFResultTO().getSecurityCharacterCode();
    }

    public void setSecurityCharacterCode(String value)
    {
        convertNAFResultTO().setSecurityCharacterCode(value);
    }

    public String getURLMessage()
    {
        return convertNAFResultTO().getURLMessage();
    }

    public void setURLMessage(String value)
    {
        convertNAFResultTO().setURLMessage(value);
    }

    public String getDeviceId()
    {
        return convertNAFResultTO().getDeviceId();
    }

    public void setDeviceId(String value)
    {
        convertNAFResultTO().setDeviceId(value);
    }

    public String getDeviceType()
    {
        return convertNAFResultTO().getDeviceType();
    }

    public void setDeviceType(String value)
    {
        convertNAFResultTO().setDeviceType(value);
    }

    public String getEndUser()
    {
        return convertNAFResultTO().getEndUser();
    }

    public void setEndUser(String value)
    {
        convertNAFResultTO().setEndUser(value);
    }

    public String getAccountStatus()
    {
        return convertNAFResultTO().getAccountStatus();
    }

    public void setAccountStatus(String value)
    {
        convertNAFResultTO().setAccountStatus(value);
    }

    public String getTwoFADevice()
    {
        return convertNAFResultTO().getTwoFADevice();
    }

    public void setTwoFADevice(String value)
    {
        convertNAFResultTO().setTwoFADevice(value);
    }

    public String getChallenge2()
    {
        return convertNAFResultTO().getChallenge2();
    }

    public void setChallenge2(String value)
    {
        convertNAFResultTO().setChallenge2(value);
    }
}
