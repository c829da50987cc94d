/*
 * Carries pki, pk, a random number and an encrypted-cookie string, each read from or written to a
 * client-core DPParams reached through convertDPParams. That method keeps the inherited $to field
 * when it already has the client-core type and otherwise rebuilds one from toMap() and stores it.
 * Instances come from the client-core factory via newInstance, from wrapping an existing
 * client-core object, or in bulk from the array helpers.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class DPParams extends AbstractTransferObject {


    /**
     * Default constructor.
     */
    public DPParams() { }

    public DPParams(com.galtenex.am.xmlrpc.clientcore.DPParams to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.DPParams
    convertDPParams() {
        // A null $to fails this test as well, so a bean from the no-argument constructor gets its
        // client-core object on the first accessor call.
        if (!($to instanceof
            com.galtenex.am.xmlrpc.clientcore.DPParams)) {
            Map map = toMap();
            $to =
                new com.galtenex.am.xmlrpc.clientcore.DPParams();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.DPParams) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.DPParams[]
    convertDPParamss(
        DPParams[] values) {

        // Null gives null and empty gives empty; a null element throws NullPointerException when
        // converted.
        if (values == null) return null;

        com.galtenex.am.xmlrpc.clientcore.DPParams[] result =
            new com.galtenex.am.xmlrpc.clientcore.DPParams
            [values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertDPParams();
        return result;
    }

    public static DPParams[]
    readDPParamss(com.galtenex.am.xmlrpc.clientcore.DPParams[] values) {

        if (values == null) return null;

        DPParams[] result =
            new DPParams[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new DPParams(values[i]);
        return result;
    }

    public int
        getPki() {
        return convertDPParams().getPki();
    }

    public String getPk() {
        return convertDPParams().getPk();
    }

    public String getRandomNumber() {
        return convertDPParams().getRandomNumber();
    }

    public String
        getEncryptedCookies() {
        return convertDPParams().getEncryptedCookies();
    }

    /**
     * The encrypted cookies are the only value this class can change after construction.
     */
    public void setEncryptedCookies(String enc) {
        convertDPParams().setEncryptedCookies(enc);
    }

    /**
     * Creates parameters from the given key index, key and random number.
     *
     * @return the parameters used by the client.
     */
    public static DPParams newInstance(int pki, String pk, String random) {
        // The client-core factory builds the object and the bean wraps it; since the bean has no
        // setters for pki, pk or the random number, they can be supplied through this method.
        return new DPParams(
                com.galtenex.am.xmlrpc.clientcore.DPParams.newInstance(
                pki, pk, random
            )
        );
    }
}
