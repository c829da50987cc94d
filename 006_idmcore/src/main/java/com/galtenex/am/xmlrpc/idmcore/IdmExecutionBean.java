/*
 * Names an execution by three string identifiers, its own UUID, a parent UUID and a
 * process-instance UUID. Each one is read and written under a key of the same name in the backing
 * map.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdmExecutionBean extends AbstractMapTO 
{

	public String getUuid() { return $m.getString("uuid"); 				}
	public void 	setUuid(String s) {  $m.set("uuid", s); 				}
	 
	public String getParentUuid() { return $m.getString("parentUuid"); 	}
	public void 	setParentUuid(String s) { $m.set("parentUuid", s); 	}
	
	public String getProcessInstanceUuid() { return $m.getString("processInstanceUuid"); 	}
	public void 	setProcessInstanceUuid(String s) { $m.set("processInstanceUuid", s); 	}
	 
}
