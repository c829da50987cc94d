/*
 * Collects, for every user store, the user UUIDs picked by one SQL query and returns them all in a
 * single pass, after which isDone reports true. produce works out a last-login cut-off from the
 * policy and the server clock and lists the UserStore objects. It then calls
 * bindLocalUserUUIDSByPaging once per store, using that store's id as the UUID prefix. Each call
 * opens its own connection and statement and closes them before returning. Any failure is wrapped
 * in a runtime exception and leaves isDone false.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UserReconUUIDProducer extends ProducerForUserRecon<String> {
	private static final Logger			log					= LogManager.getLogger(UserReconUUIDProducer.class);
	/**
	 * First branch: distinct UUIDs in the auth-state table that start with the store prefix and
	 * whose last login is at or before the cut-off or is null.
	 */
	private static final String QUERY_USER_AUTH_STATE = "select distinct au.UST_USER_UUID from AM_USERAUTHSTATE au where au.UST_USER_UUID like ? AND (au.UST_LAST_LOGIN_DATE <= ? OR au.UST_LAST_LOGIN_DATE IS NULL OR au.UST_LAST_LOGIN_DATE=?)";
	/**
	 * Appended after the first select: User UUIDs from the first object slot of the relation table
	 * that match the prefix and are absent from the first branch's set. union all keeps the rows
	 * of each branch without merging them across branches.
	 */
	private static final String FIRST_QUERY_TWO_WAY_RELATION = " union all( select distinct r2.R2_OBJ1_UUID from AM_RELATION2 r2 where r2.R2_OBJ1_CLASS=? AND r2.R2_OBJ1_UUID not in ( select au.UST_USER_UUID from AM_USERAUTHSTATE au where au.UST_USER_UUID like ? AND (au.UST_LAST_LOGIN_DATE <= ? OR au.UST_LAST_LOGIN_DATE IS NULL OR au.UST_LAST_LOGIN_DATE=?) ) AND r2.R2_OBJ1_UUID like ?)";

	/**
	 * Same as the branch above, but for the second object slot of the relation table.
	 */
	private static final String SECOND_QUERY_TWO_WAY_RELATION = " union all( select distinct r3.R2_OBJ2_UUID from AM_RELATION2 r3 where r3.R2_OBJ2_CLASS=? AND r3.R2_OBJ2_UUID not in ( select au.UST_USER_UUID from AM_USERAUTHSTATE au where au.UST_USER_UUID like ? AND (au.UST_LAST_LOGIN_DATE <= ? OR au.UST_LAST_LOGIN_DATE IS NULL OR au.UST_LAST_LOGIN_DATE=?) ) AND r3.R2_OBJ2_UUID like ?)";
	
	private IServerContext				serverContext;
	private IHousekeepingTaskRuntime	task;
	private IHousekeepingFunction housekeepingFunc;
	private AtomicBoolean				isDone				= new AtomicBoolean(false);
	/**
	 * Used only as the JDBC fetch size, a hint to the driver on how many rows to pull per round
	 * trip. It does not cap the number of UUIDs returned.
	 */
	private int                          recordPerTrans=500;

	public UserReconUUIDProducer(AbstractHousekeepingFunction housekeepingFunc,
			TrackedLinkedBlockingQueue<String> buffer, CountDownLatch latch) {
		super(housekeepingFunc, buffer, latch);
		this.serverContext = housekeepingFunc.serverContext;
		this.task = housekeepingFunc.task;
		this.housekeepingFunc = this.housekeepingFunc;
	}
	
	@Override
	protected Collection<String> produce() {
		Collection<String> result = new ArrayList<String>();
		try {
			IHousekeepingPolicy policy = task.getPolicy();
			IDbConnectionProvider connProvider = DbConnectionProviderFactory.newConnectionProvider(null);
			IBaseObject[] list_user_store= serverContext.getQueryService().listObjects(serverContext.getServerSession(),EnumConstant.ObjectClass.UserStore, 
					new Conjunction(), null);
			
			long serverTime = serverContext.getServerCurrentLocalTimeMillis();
			
			if(list_user_store!=null && list_user_store.length>0){
				long l=policy.getUserReconciliationLastLogin().intValue();
				
				IHousekeepingFunction housekeepingFunc = this.housekeepingFunc;
				
				// Cut-off in epoch milliseconds; l is a long, so the product is computed in long
				// arithmetic. Example: 30 days subtracts 30 × 86,400,000 = 2,592,000,000 ms from
				// the server time.
				long minimumTime=serverTime-(l*(24*60*60*1000));
				
				for(IBaseObject u: list_user_store)
				{
					Map<String,String> params = new HashMap<String, String>();
					// The store id becomes the prefix of every LIKE pattern, so only UUIDs that
					// begin with that id are selected for this store.
					params.put("userStore", u.getId());
					
					List<String> listUserUUIDS= bindLocalUserUUIDSByPaging(connProvider,minimumTime,recordPerTrans,params);					
					if(listUserUUIDS!=null && listUserUUIDS.size()>0)
					{
						result.addAll(listUserUUIDS);
					}
					
				}
			}
			// Reached only when every store was queried without an exception.
			isDone.set(true);
			return result;
		} catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Exception occured", e);
		}
	}

	@Override
	protected boolean isDone() {
		return isDone.get();
	}
	
	


	
	
	private List<String> bindLocalUserUUIDSByPaging(IDbConnectionProvider connProvider, long minimumTime, int recordPerTrans, Map<String, String> params)	throws SQLException 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(QUERY_USER_AUTH_STATE);
		sb.append(FIRST_QUERY_TWO_WAY_RELATION);
		sb.append(SECOND_QUERY_TWO_WAY_RELATION);
		
		Connection 			conn		= null;
		PreparedStatement 	query 		= null;
		List<String>  		result		= new ArrayList<String>();
		
		try{
			
			conn = connProvider.getConnection();
			conn.setAutoCommit(false);
			query = conn.prepareStatement(sb.toString());
			StringBuilder uuidCriteria = new StringBuilder();
			uuidCriteria.append(params.get("userStore")).append("%");
			
			// Thirteen values in all, bound in the order of the ? marks in the joined SQL: three
			// for the first select and five for each relation branch. A shifted index binds a
			// value to the wrong column.
			int pos=1;
			//Place holder 1
			query.setString(pos++, uuidCriteria.toString());
			
			//Place holder 2
			query.setTimestamp(pos++, new Timestamp(minimumTime));
			
			//Place holder 3
			query.setTimestamp(pos++, null);
			
			//Place holder 4
			query.setString(pos++, EnumConstant.ObjectClass.User.name());
			
			//place holder5
			query.setString(pos++,uuidCriteria.toString());
			
			//place holder 6
			query.setTimestamp(pos++, new Timestamp(minimumTime));
			
			//Place holder 7
			query.setTimestamp(pos++, null);
			
			//place holder 8
			query.setString(pos++,uuidCriteria.toString());
			
			//Place holder 9
			query.setString(pos++, EnumConstant.ObjectClass.User.name());
			
			//place holder 10
			query.setString(pos++, uuidCriteria.toString());
			
			//place holder 11
			query.setTimestamp(pos++, new Timestamp(minimumTime));
			
			//Place holder 12
			query.setTimestamp(pos++, null);
			
			//Place holder 13
			query.setString(pos++, uuidCriteria.toString());
			
			query.setFetchSize(recordPerTrans);
			
			// The result set is not closed on its own; closing the statement in the finally block
			// closes it too, as JDBC requires.
			ResultSet res= query.executeQuery();
			if(res!=null)
			{
				while(res.next())
				{
					result.add(res.getString(1));
				}
			}
		}
		finally
		{
			// Close failures are logged and swallowed, so an SQLException from the query itself is
			// the one that reaches produce.
			if(query!=null)
			{
				try
				{
					query.close();
				}
				catch(Throwable e)
				{
					log.info("Exception occured, failed to close db query statement.");
				}
				
			}
			
			if(conn!=null)
			{
				try
				{
					conn.close();
				}
				catch(Throwable e)
				{
					log.info("Exception occured, failed to close db cnnection.");
				}
			}
		}
		
		return result;
			
	}
}
