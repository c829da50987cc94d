/*
 * Passes CSV job and export requests, each given as a String[][] of specs, to the object from
 * getCSVProvisioningService() on proxyImpl.$proxy, and wraps the replies in Job or CsvResult.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.CsvResult;
import com.galtenex.am.dto.bean.Job;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class CsvProvisioningSvc implements ICSVProvisioningService {
    private ProxyImpl proxyImpl;

    CsvProvisioningSvc(ProxyImpl proxyImpl) {
        this.proxyImpl = proxyImpl;
    }

    /**
     * Arguments are sent unconverted; only the result is wrapped.
     */
    public Job runSynchronousJob(String sessionToken, String[][] csvSpecs, Map params) throws XmlRpcException {
        return new Job(proxyImpl.$proxy.getCSVProvisioningService().runSynchronousJob(sessionToken, csvSpecs, params));
    }

    public CsvResult exportDataSynchronously(String sessionToken, String[][] csvSpecs, Map params) throws XmlRpcException {
        return new CsvResult(proxyImpl.$proxy.getCSVProvisioningService().exportDataSynchronously(sessionToken, csvSpecs, params));
    }

}
