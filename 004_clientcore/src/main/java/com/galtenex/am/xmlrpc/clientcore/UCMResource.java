/*
 * A resource record made of connector identifiers and an address list, stored as plain entries,
 * plus a launchers list. The launchers are kept as an array of maps, turned into UCMBaseObject
 * instances on read and back into maps through toMap on write.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class UCMResource extends UCMBaseObject {

    public String getConnectorUuid()							{return getString("connectorUuid");}
    public void setConnectorUuid(String value)					{set("connectorUuid", value);}
    
    public String getConnectorId()								{return getString("connectorId");}
    public void setConnectorId(String value)					{set("connectorId", value);}
    
    public String[] getResourceAddresses()						{return getStrings("resourceAddresses");}
    public void setResourceAddresses(String[] values)			{set("resourceAddresses", values);}
    
    //Launcher
    public UCMBaseObject [] getLaunchers()						{ 
    	// A missing entry gives null. Otherwise each call builds new objects from the stored maps.
    	Map[] mm = getMaps("launchers");
    	UCMBaseObject[] cc = null;
    	if(mm!=null) {
    		cc = new UCMBaseObject[mm.length];
    		for(int i=0; i<cc.length;i++){
    			cc[i] = new UCMBaseObject();
    			cc[i].setFrom(mm[i]);
    		}
    	}
    	return cc;
    }
    /**
     * A null array stores null. Each element must be non-null, or toMap throws.
     */
    public void setLaunchers(UCMBaseObject [] values) {
    	Map[] mm = null;
    	if(values!=null) {
    		mm = new Map[values.length];
    		for(int i=0; i<mm.length;i++){
    			mm[i] = values[i].toMap();
    		}
    	}
    	set("launchers", mm);
    }
	
}
