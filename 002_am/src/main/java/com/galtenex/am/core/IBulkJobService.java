/*
 * Creates an editable job of a given type, submits it, and finds jobs by UUID. Status and result
 * are looked up by a domain id instead.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BulkJobStatus;

/**
 * Interface definition for bulk job operations.
 *
 */

public interface IBulkJobService {
	
	public IEditableBulkJob createBulkJob(ISession session,
			String jobType);

    public void submit(ISession session, IEditableBulkJob editableJob);
	
	public IBulkJob findBulkJob(ISession session,
			String uuid, boolean mustFetch);
	
	/**
	 * The only method here that takes no session.
	 */
	public BulkJobStatus queryBulkJobStatus(String domainId);
	
	public ITransferObject queryBulkJobResult(ISession session,
			String domainId);

}
