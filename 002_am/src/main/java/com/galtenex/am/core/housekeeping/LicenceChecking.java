/*
 * Counts the distinct users who logged in during the last three months and records that count with
 * the current time. The results are kept as JSON in the lastCheckResults attribute of a Policy
 * object with id LicenceChecker, which is created when missing. housekeep reads the stored results
 * through getLicenceCheck, updates them in memory, then save writes them back; getLicenceCheck is
 * also public, so other code can read the last results.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class LicenceChecking extends AbstractHousekeepingFunction
{
    private static final Logger logger  = IHousekeepingFunction.Helper.getLogger(LicenceChecking.class);
    
    /** {@inheritDoc} */
    @Override
    public void housekeep() 
    { 
        IServerContext cx=J2seServerContext.getInstance();
        int users = computeUserCount_est(cx);
        // The object loaded here only supplies the existing JSON; save fetches the persistent
        // object again and writes this JSON into that copy.
        LicenceCheck lc=getLicenceCheck(cx);
        lc.setESSOUserCount(users);
        lc.setTime(new Date());
        save(lc);
        logger.info("Total users computed from login events = "+users);
    }

    private int computeUserCount_est(IServerContext cx) 
    { 
        // counts distinct users who logged in during the last 3 months
        ArrayList parms=new ArrayList();
        GregorianCalendar t=new GregorianCalendar();
        // Calendar clamps the day when the target month is shorter: run on 31 May, the cutoff
        // becomes the last day of February at the same time of day.
        t.add(Calendar.MONTH, -3);
        parms.add(t.getTime());
        String sql="select count(distinct userUUID) from UserAuthState where lastLoginDate>?)";        
        List rr = cx.getQueryService().findByQuery(cx.getServerSession(),sql, parms, null);
        // The count comes back as the single element of the result list; reading it as Number
        // avoids depending on its exact numeric class.
        Number c=(Number)rr.get(0);
        return c.intValue();
    }
    
    public static LicenceCheck getLicenceCheck(IServerContext context)
    {
        BaseObject bo=getPersistentObject(context);
        return new LicenceCheck(bo.getAttributeJSONValue("lastCheckResults"));
    }
    
    private void save(LicenceCheck lc)
    {
        BaseObject bo=getPersistentObject(J2seServerContext.getInstance());
        bo.setAttribute("lastCheckResults", lc.json,AttributeTO.DataType.JSON);
        IServerContext cx=J2seServerContext.getInstance();
        cx.getUpdateService().save(cx.getServerSession(), bo, null);
    }
    
    
    private static BaseObject getPersistentObject(IServerContext cx)
    {
        // get the persistent policy object to store the results, creating it if absent
        BaseObject bo =(BaseObject) cx.getQueryService().findObjectByIdClass(
                cx.getServerSession(), "LicenceChecker", EnumConstant.ObjectClass.Policy, null);
        // If absent, a new Policy object is created and given the fixed id; if present, it is
        // opened for editing before its attributes are changed.
        if(bo==null){
            bo=(BaseObject)cx.getUpdateService().create(cx.getServerSession(), EnumConstant.ObjectClass.Policy, null);
            bo.setId("LicenceChecker");
            bo.setName("LicenceChecker Policy Object");
        } else
            bo=(BaseObject)cx.getUpdateService().edit(cx.getServerSession(), bo, null);  
        return bo;
    }
    
    public static class LicenceCheck
    {
        private JSONObject json=new JSONObject();
        private LicenceCheck(JSONObject jo)
        {
            // A null stored value leaves an empty object, so getESSOUserCount returns -1 until a
            // count is first set.
            if(jo!=null) json=jo;
        }
        private void setTime(Date d)
        {
            // The time is stored as a string produced by JSONUtil and parsed back the same way by
            // getTime.
            JSONUtil.put(json, "time", JSONUtil.toString(d));
        }
        public Date getTime()
        {
            return JSONUtil.toDate(json.optString("time"));
        }
        private void setESSOUserCount(int c)
        {
            JSONUtil.put(json,"ESSOUsers",c);
        }
        public int getESSOUserCount()
        {
            return json.optInt("ESSOUsers",-1);
        }
        
    }
    

}
