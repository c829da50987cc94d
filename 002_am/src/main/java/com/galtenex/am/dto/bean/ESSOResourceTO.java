/*
 * Adds nothing to BaseObjectTO; both constructors only delegate to the base constructors.
 */
package com.galtenex.am.dto.bean;

public class ESSOResourceTO extends BaseObjectTO {
	private static final long serialVersionUID = 1L;
	public ESSOResourceTO() {
		super();
	}
	public ESSOResourceTO(BaseObjectTO t) {
		super(t);
	}
}
