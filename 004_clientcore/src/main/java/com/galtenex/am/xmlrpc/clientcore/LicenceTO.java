/*
 * Exposes licence data whose "features" map holds one nested map per module. getFeatures wraps
 * every entry, while six getters each wrap the entry under one fixed module key. Every call reads
 * "features" again and builds new LicenceModuleTO objects.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LicenceTO extends DataTransferObject {
    /**
     * Copies the entries into a new HashMap with the same keys, each value cast to Map and loaded
     * into its own LicenceModuleTO. For example, a features map with keys CORE and UAS yields two
     * entries. A value that is not a Map throws ClassCastException.
     */
    public Map getFeatures() {
        Map features = getMap("features");
        Map result = new HashMap();
        Iterator it = features.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            LicenceModuleTO to = new LicenceModuleTO();
            to.setFrom((Map)pair.getValue());
            result.put(pair.getKey(), to);
        }
        return result;
    }
    public String[] getFeatureNames() {
        return getStrings("featureNames");
    }
    /**
     * Looks up the "CORE" entry; the module getters below differ only in the key they look up.
     */
    public LicenceModuleTO getCoreModule() {
        Map features = getMap("features");
        LicenceModuleTO to = new LicenceModuleTO();
        to.setFrom((Map)features.get("CORE"));
        return to;
    }
    public LicenceModuleTO getUASModule() {
    	Map features = getMap("features");
        LicenceModuleTO to = new LicenceModuleTO();
        to.setFrom((Map)features.get("UAS"));
        return to;
    }
    public LicenceModuleTO getUCMModule() {
    	Map features = getMap("features");
        LicenceModuleTO to = new LicenceModuleTO();
        to.setFrom((Map)features.get("UCM"));
        return to;
    }
    public LicenceModuleTO getUAMModule() {
    	Map features = getMap("features");
        LicenceModuleTO to = new LicenceModuleTO();
        to.setFrom((Map)features.get("UAM"));
        return to;
    }
    public LicenceModuleTO getUSOModule() {
    	Map features = getMap("features");
        LicenceModuleTO to = new LicenceModuleTO();
        to.setFrom((Map)features.get("USO"));
        return to;
    }
    public LicenceModuleTO getUIMModule() {
    	Map features = getMap("features");
        LicenceModuleTO to = new LicenceModuleTO();
        to.setFrom((Map)features.get("UIM"));
        return to;
    }
}
