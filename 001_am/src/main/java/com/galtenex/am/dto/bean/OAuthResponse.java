/*
 * Exposes a read-only view of an OAuth response. Each getter reads one field from the clientcore
 * OAuthResponse that convertOAuthResponse keeps in the inherited $to field. There are no setters,
 * so values come either from the clientcore object passed to the wrapping constructor or from
 * whatever toMap() yields when convertOAuthResponse rebuilds $to.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class OAuthResponse
        extends DataTransferObject
{
    public OAuthResponse()
    {
        super();
    }

    public OAuthResponse(com.galtenex.am.xmlrpc.clientcore.OAuthResponse to)
    {
        super();
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.OAuthResponse convertOAuthResponse()
    {
        // Rebuilds $to only when it is null or of another type, reading toMap() before the
        // reassignment. Later calls return the same object.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.OAuthResponse)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.OAuthResponse();
            $to.setFrom(map);
        }

        return ((com.galtenex.am.xmlrpc.clientcore.OAuthResponse)$to);
    }

    public static com.galtenex.am.xmlrpc.clientcore.OAuthResponse[] convertOAuthResponses(OAuthResponse[] values)
    {
        // Null gives null, and a null element throws NullPointerException in the loop.
        if (values == null)
            return null;

        com.galtenex.am.xmlrpc.clientcore.OAuthResponse[] result = new com.galtenex.am.xmlrpc.clientcore.OAuthResponse[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertOAuthResponse();

        return result;
    }

    public static OAuthResponse[] readOAuthResponses(com.galtenex.am.xmlrpc.clientcore.OAuthResponse[] values)
    {
        if (values == null)
            return null;

        OAuthResponse[] result = new OAuthResponse[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new OAuthResponse(values[i]);

        return result;
    }

    public String getAccessToken()
    {
        return convertOAuthResponse().getAccessToken();
    }

    public String getTokenType()
    {
        return convertOAuthResponse().getTokenType();
    }

    /**
     * expiresIn is an int, unlike the other fields, which are all Strings.
     */
    public int getExpiresIn()
    {
        return convertOAuthResponse().getExpiresIn();
    }

    public String getRefreshToken()
    {
        return convertOAuthResponse().getRefreshToken();
    }

    public String getScope()
    {
        return convertOAuthResponse().getScope();
    }

    public String getCode()
    {
        return convertOAuthResponse().getCode();
    }

    public String getError()
    {
        return convertOAuthResponse().getError();
    }

    public String getErrorDescription()
    {
        return convertOAuthResponse().getErrorDescription();
    }

    public String getErrorUri()
    {
        return convertOAuthResponse().getErrorUri();
    }
}
