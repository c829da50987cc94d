/*
 * Delegates storage to an inner AbstractTransferObject, $m; toMap and setFrom pass straight
 * through to its backing map.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public abstract class AbstractMapTO {
	protected class Mapp extends AbstractTransferObject{}
	protected Mapp $m = new Mapp();
	public Map toMap(){
		return $m.toMap();
	}
	public void setFrom(Map m){
		$m.setFrom(m);
	}
	public AbstractTransferObject get$m(){
		return $m;
	}
}
