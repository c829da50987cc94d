/*
 * Wraps a clientcore search-parameter object behind bean accessors and converts lazily. The first
 * call to convertSearchParams turns this bean's map form into a clientcore instance held in $to,
 * and every later get or set works on that same instance. The static helpers map whole arrays in
 * either direction, element by element, and pass a null array through as null.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public class SearchParams extends DataTransferObject {

    public SearchParams() {
        super();
    }

    public SearchParams(com.galtenex.am.xmlrpc.clientcore.SearchParams clientSearchParams) {
        this.setFrom(clientSearchParams);
    }
    
    /**
     * Given an SearchParams object converts it into a clientcore SearchParams object.
     */
    public com.galtenex.am.xmlrpc.clientcore.SearchParams convertSearchParams() {
        // Runs only while $to is not yet a clientcore SearchParams. After that the cached instance
        // is reused, so a value set through it is not lost on the next call.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.SearchParams)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.SearchParams();
            $to.setFrom(map);
        }
        return ((com.galtenex.am.xmlrpc.clientcore.SearchParams) $to);
    }

    /**
     * Given an array of SearchParamss converts them into a clientcore SearchParams
     * object array.
     */
    public static com.galtenex.am.xmlrpc.clientcore.SearchParams[] convertSearchParamss(SearchParams[] softSearchParamss)  {
        if (softSearchParamss == null) {
            return(null);
        }
        com.galtenex.am.xmlrpc.clientcore.SearchParams[] searchParamss = new com.galtenex.am.xmlrpc.clientcore.SearchParams[softSearchParamss.length];
        for (int i = 0; i < searchParamss.length; i++)  {
            // A null element throws NullPointerException here, and an empty input gives an empty
            // array.
            searchParamss[i] = softSearchParamss[i].convertSearchParams();
        }
        return (searchParamss);
    }

    /**
     * Given an array of clientcore SearchParams objects converts it into a SearchParams [].
     */
    public static SearchParams[] readSearchParamss(com.galtenex.am.xmlrpc.clientcore.SearchParams[] clientSearchParamss) {
        if (clientSearchParamss == null) {
            return null;
        }

        SearchParams[] returnSearchParamss = new SearchParams[clientSearchParamss.length];
        for (int i = 0; i < returnSearchParamss.length; i++) {
            // Each element gets its own wrapper built from its client object.
            returnSearchParamss[i] = new SearchParams(clientSearchParamss[i]);
        }
        return returnSearchParamss;
    }

    public int getQueryLimit() {
        return this.convertSearchParams().getQueryLimit();
    }
     public void setQueryLimit(int value) {
        this.convertSearchParams().setQueryLimit(value);
    }
}
