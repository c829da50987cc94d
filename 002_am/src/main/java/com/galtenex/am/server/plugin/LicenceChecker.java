/*
 * Runs as a scheduled task that counts the distinct users who logged in within the last three
 * months and stores that count, with a timestamp, on a single Policy object whose id is
 * LicenceChecker. taskRun loads the previous result through getLicenceCheck, overwrites the count
 * and the time, and save writes the JSON back under the lastCheckResults attribute.
 * getPersistentObject supplies that Policy object for both reading and writing, creating it on
 * first use. Because getLicenceCheck is public and static, other code can read the last stored
 * result.
 */
package com.galtenex.am.server.plugin;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 *  Checks number of users used.
 */
public class LicenceChecker implements IScheduledTask  {


	private static Logger logger = Logger.getLogger(LicenceChecker.class);

	/**
	 * Filled by the constructor and exposed through getProperties: firstTime is 03:00 and period
	 * is a millisecond count stored as text.
	 */
	Properties properties = new Properties();
	public Properties getProperties() {return properties;}

	@Override
	public String taskGetId() {
		return getClass().getName();
	}

	/**
	 * The period is 1000*60*60*24 = 86400000 milliseconds, which is one day.
	 */
	public LicenceChecker() {
		properties.setProperty("firstTime", "03:00");
		properties.setProperty("period", ""+(1000L*60*60*24L));
	}


	void log(String s) {
		logger.info(s);
	}
	

	/**
	 * The server context comes from the J2seServerContext singleton, not from the context
	 * argument. The count is computed before the old result is loaded, so an exception from the
	 * query leaves the stored result unchanged.
	 */
	@Override
	public void taskRun(IScheduledTask.IExecutionContext context) {
		IServerContext cx = J2seServerContext.getInstance();
		int users = computeUserCount_est(context);
		LicenceCheck lc = getLicenceCheck(cx);
		lc.setESSOUserCount(users);
		lc.setTime(new Date());
		save(context,lc);
		log("Total users computed from login events = " + users);
	}



	/**
	 * Return [user_count, group_count]
	 */
	private int [] computeUserCount_v1(IScheduledTask.IExecutionContext context) {
		// Counts users who hold the _ESSOEntitlements_v001 attribute directly, or as direct
		// members of a group that holds it. The HashSet removes duplicates, so a user who has the
		// attribute and also belongs to two such groups counts once.
		IServerContext cx = J2seServerContext.getInstance();
		ArrayList parms = new ArrayList();
		HashSet users = new HashSet();
		parms.add("_ESSOEntitlements_v001");
		// return UUIDs and object classes of filtered entities
		List rr = cx.getQueryService().findByQuery(cx.getServerSession(), "select UUID,objectClass from Attribute where name=? and objectClass in ('User','Group')", parms,null);
		users.clear();
		int cg = 0;
		for(int i=0;i<rr.size();i++) {
			// Each row is an Object array in the selected column order, with the UUID at index 0
			// and the object class at index 1.
			Object [] r = (Object []) rr.get(i);
			if (EnumConstant.ObjectClass.User.equals(r[1])) { // user has an attribute
				users.add(r[0]);
			}
			else if (EnumConstant.ObjectClass.Group.equals(r[1])) { // group has an attribute
				// cg counts every group row, whether or not that group has any user members.
				cg++;
				// detect if there are users member of this group
				IGroup g = (IGroup)cx.getQueryService().getObjectByUUID(cx.getServerSession(), ""+r[0], null);
				IBaseObject [] mm = cx.getQueryService().getMembers( cx.getServerSession(), g, null);
				log("Group " + g.getId() + " has members=" + mm.length);
				for(int m=0;m<mm.length;m++) {
					if (mm[m].getObjectClass().equals(EnumConstant.ObjectClass.User)) {
						users.add(mm[m].getUUID());
					}
				}
			}
		}
		return new int [] {users.size(), cg};
	}
	
	/**
	 * The cutoff is three calendar months before the current time, and only logins strictly after
	 * it are counted.
	 */
	private int computeUserCount_est(IScheduledTask.IExecutionContext context) {
		IServerContext cx = J2seServerContext.getInstance();
		ArrayList parms = new ArrayList();
		GregorianCalendar t = new GregorianCalendar();
		t.add(GregorianCalendar.MONTH, -3);
		parms.add(t.getTime());
		String sql =
			"select count(distinct userUUID) from UserAuthState where lastLoginDate>?";
		List rr = cx.getQueryService().findByQuery(cx.getServerSession(), sql, parms, null);
		// A count query yields one row holding a single number; reading it as a Number accepts any
		// numeric type before intValue converts it.
		Number c = (Number)rr.get(0);
		return c.intValue();
	}


	/**
	 * Wraps the JSON stored on the Policy object. Its setters are private, so only LicenceChecker
	 * can change a result while other code can only read it. A null argument leaves the fresh
	 * empty object in place.
	 */
	public static class LicenceCheck {
		private JSONObject json = new JSONObject();
		private LicenceCheck(JSONObject jo) {
			if (jo!=null) json = jo; // otherwise leave instantiated
		}
		private void setTime(Date d) {
			JSONUtil.put(json,"time", JSONUtil.toString(d));
		}
		public Date getTime() {
			return JSONUtil.toDate(json.optString("time"));
		}
		private void setESSOUserCount(int c) {
			JSONUtil.put(json,"ESSOUsers", c);
		}
		public int getESSOUserCount() {
			// Returns -1 when no count has been stored, for example before the first run.
			return json.optInt("ESSOUsers", -1);
		}
	}

	public static LicenceCheck getLicenceCheck(IServerContext context) {
		BaseObject bo = getPersistentObject(context);
		return new LicenceCheck(bo.getAttributeJSONValue("lastCheckResults"));
	}

	private void save(IScheduledTask.IExecutionContext context, LicenceCheck lc) {
		BaseObject bo = getPersistentObject(J2seServerContext.getInstance());
		// Stores the wrapper's JSONObject itself; no copy is made here.
		bo.setAttribute("lastCheckResults", lc.json, AttributeTO.DataType.JSON);
		IServerContext cx = J2seServerContext.getInstance();
		cx.getUpdateService().save(cx.getServerSession(), bo, null);
	}


	/**
	 * Looks up the Policy object whose id is LicenceChecker. If none exists it creates one and
	 * sets its id and name; otherwise it passes the found object to edit and returns what edit
	 * gives back.
	 */
	private static BaseObject getPersistentObject(IServerContext cx) {
		BaseObject bo = (BaseObject) cx.getQueryService().findObjectByIdClass(
				cx.getServerSession(), "LicenceChecker",
				EnumConstant.ObjectClass.Policy, null);
		if (bo == null) {
			bo = (BaseObject) cx.getUpdateService().create(cx.getServerSession(),
					EnumConstant.ObjectClass.Policy, null);
			bo.setId("LicenceChecker");
			bo.setName("LicenceChecker Policy Object");
		} else {
			bo = (BaseObject) cx.getUpdateService().edit(cx.getServerSession(), bo,
					null);
		}
		return bo;
	}


}
