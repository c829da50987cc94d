package com.galtenex.am.dto.bean;

public class HousekeepingTaskTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;
	
	public HousekeepingTaskTO() {
		super();
	}
	
	/**
	 * policyId and serverId are accepted but not stored.
	 */
	public HousekeepingTaskTO(BaseObjectTO baseObjectTO, String policyId, String serverId) {
		super(baseObjectTO);
	}

}
