/*
 * Takes user UUIDs from the shared tracked buffer and groups them into batches that never mix user
 * stores. Each batch goes to the repository, which picks out the users no longer found in the
 * external user store and deletes them. process keeps the pending batch and its store id in
 * instance fields between calls.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/*
 * Class to process the buffered UUID each time for user reconciliation and
 * pass to the appropriate function to delete the respective User data.
 */
public class UserReconConsumer extends ConsumerForUserRecon<String> {

	
	private static Logger					log	= LogManager.getLogger(UserReconConsumer.class);

	private AbstractHousekeepingFunction	housekeepingFunc;
	private CountDownLatch					latch;
	private IHousekeepingTaskRuntime		task;
	private TrackedLinkedBlockingQueue<String> buffer;
	private List<String> 					uuidToProcess= new ArrayList<String>();
	private String                          currentProcessedUserStore;
	
	public UserReconConsumer(AbstractHousekeepingFunction housekeepingFunc,
			TrackedLinkedBlockingQueue<String> buffer, CountDownLatch latch) {
		super(housekeepingFunc, buffer, latch);
		this.housekeepingFunc = housekeepingFunc;
		this.latch = latch;
		this.task = housekeepingFunc.task;
		this.buffer = buffer;
	}


	@Override
	protected void process(String value) {
		
		IHousekeepingPolicy policy = task.getPolicy();
		// A zero or negative batch setting falls back to 1, so each id is then sent on its own.
		int batchPerTrans = ((policy.getUserReconciliationBatch().intValue()<=0)?1:policy.getUserReconciliationBatch().intValue());
		String userStoreIdFromValue = UUIDUtil.getUserStoreId(value);
		//if size exceed the batchPerTrans limitation or the user store of the value differs from the current one
		if(uuidToProcess.size()>= batchPerTrans || (currentProcessedUserStore!=null && !(currentProcessedUserStore.equals(userStoreIdFromValue))))
		{
			// Example with a batch of 2: ids A1, A2 and A3 of one store leave [A1, A2] pending, so
			// A3 first sends them and then starts a new batch. B1 arriving after A1 sends [A1]
			// alone because the store changed.
			doUserReconciliation(currentProcessedUserStore, uuidToProcess);
			uuidToProcess.clear();
		}
		
		uuidToProcess.add(value);
		currentProcessedUserStore = userStoreIdFromValue;
		
		// The value is already out of the buffer here, so an empty buffer means nothing else is
		// waiting, and the partial batch is sent rather than held.
		if(buffer.isEmpty())
		{
			doUserReconciliation(currentProcessedUserStore, uuidToProcess);
			uuidToProcess.clear();
		}
		
	}
	
	/**
	 * Only the UUIDs the repository reports as missing from the external store are deleted. An
	 * empty or null answer skips the delete and is logged.
	 */
	private void doUserReconciliation(String userStoreId, List<String> listUuidToProcess)
	{
		IUserStore userStore = RealmRepository.getInstance().getCompleteUserStore(userStoreId);
		UserRepository rep = new UserRepository(userStore);
		
		// decide which uuids are to be deleted
		IServerContext context = task.getServerContext();
		List<String> uuids = rep.getUserUUIDNotAvailableInExternalUserStore(context.getServerSession(), listUuidToProcess, null);
		
		if(uuids!=null && !uuids.isEmpty())
		{
			rep.deleteUserNotAvailableInLdapUserStore(context.getServerSession(), uuids);
		}else
		{
			log.info("User UUID List Not Available In External UserStore is Empty, delete query is not triggered.");
		}
		
		
	}

	/**
	 * Left empty; process already sends the pending batch each time it finds the buffer empty.
	 */
	@Override
	protected void finish() {
		
	}

}
