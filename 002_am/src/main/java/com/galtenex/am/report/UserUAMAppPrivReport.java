/*
 * Builds the rows of a report that lists each application privilege of the users in one user
 * store, with one row per own or inherited privilege. setParameters must run before getDataSource,
 * because it records the store, the optional comma-separated user id patterns and whether the
 * output is CSV. getDataSource calls retrieveData, which looks up the matching users, reloads each
 * complete user by UUID and hands it to createBeans. createBeans turns the user's privileges into
 * Bean rows and sorts them with BeanComparator. The rows are then wrapped in a Jasper bean
 * collection data source or, for CSV, in a data source built from the bean field names.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class UserUAMAppPrivReport extends AbstractReport
{
    /**
     * Null or empty means every user of the store is reported; otherwise each entry is a user id
     * pattern that may carry a wildcard.
     */
    private List<String> userIdList;
    /**
     * Set only when the 0_USER_STORE parameter is non-empty; while it stays null, getDataSource
     * returns null.
     */
    private String userStore;
    
    //Real APIs
    private RealmRepository realm = RealmRepository.getInstance();

    static Logger logger = Logger.getLogger(UserUAMAppPrivReport.class);
    ISession session = J2seServerContext.getInstance().getServerSession();
    /**
     * Used by the Bean getters, which are inner-class members, to render start and end times as
     * 24-hour timestamps with seconds.
     */
    SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * App id given to rows whose role string contains no "/" separator.
     */
    private static String PUBLIC_APP_ROLE = "#Public";
    
    //For stop watch timer
    private StopWatch sw = StopWatch.getInstance();
    
    /**
     * Set by setParameters only for format "CSV"; it controls each Bean's line separator and which
     * data source getDataSource builds.
     */
    private boolean isCSV = false;
    
    public String getName()
    {
        return "USO UAM Application Privilege Report";
    }
    
    /**
     * Gathers complete users either by a single unrestricted search or by one search per id
     * pattern, then flattens each user's beans into one list; rows keep the order of users as
     * found, sorted only within each user.
     */
    private List<Bean> retrieveData(String userStore)
    {
        List<Bean> beans = new ArrayList<Bean>();
        IUserStore us = realm.findUserStoreById(session, userStore);
        UserRepository ur = new UserRepository(us);

        //Criteria
        Conjunction criteria = Restrictions.conjunction();
        Collection<IUser> userList = new ArrayList<IUser>();
        
        Map<String, String> params = new HashMap<String,String>();
        
        // True when no user ids were given or the list is empty, so the whole store is searched.
        if ((userIdList != null && userIdList.size() == 0) || userIdList == null)
        {
            sw.lapse("findAllUsersByCriteria");
            // An empty conjunction places no restriction, so every user of the store is returned;
            // the search result is then reloaded per UUID into a complete user object.
            Collection<IUser> uncompleteUserList = ur.findUsersByCriteria(session, criteria,params);
            sw.lapse("findAllUsersByCriteria.returned");//Stop Watch
            
            sw.lapse("findCompleteUserByUUID for "+uncompleteUserList.size()+" users");//Stop Watch
            for (Iterator<IUser> iter = uncompleteUserList.iterator(); iter.hasNext();)
            {
                IUser user = iter.next();
                // Null entries are dropped on this path.
                if(user!=null){
                    user = UserRepository.findCompleteUserByUUID(session, user.getUUID());
                    userList.add(user);
                }
            }
            sw.lapse("findCompleteUserByUUID.returned");//Stop Watch
            
        }
        else
        {
            sw.lapse("findAllUsersByCriteria for "+userIdList.size()+" users");//Stop Watch
            for(String userId:userIdList){                
                // A fresh conjunction per id keeps the restrictions of earlier ids from piling up
                // into one criteria.
                criteria = Restrictions.conjunction();
                // The parsed field supplies the keyword and match mode used by the like
                // restriction on the id attribute.
                ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(userId);
                criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));
                Collection<IUser> uncompleteUserList = ur.findUsersByCriteria(session, criteria,params);
                
                // A user matching several patterns is added once per pattern, so its rows repeat;
                // null users are kept here and yield no rows in createBeans.
                for(IUser u:uncompleteUserList){
                    if(u!=null){
                        u = UserRepository.findCompleteUserByUUID(session, u.getUUID());
                    }
                    userList.add(u);
                }
            }            
            sw.lapse("findAllUsersByCriteria.returned");//Stop Watch
        }
        
        Iterator<IUser> iter = userList.iterator();
        while (iter.hasNext())
        {
            IUser user = iter.next();
            beans.addAll(createBeans(user));
        }       
        
        // Prints the lapses recorded since getDataSource started tracking.
        callStopWatchToPrintLog(sw, logger);
        return beans;
    }
    
    /**
     * Stores the user id list, the user store and the CSV flag, and replaces the user store
     * parameter with a display label.
     */
    public void setParameters(Map<String,String> params)
    {
        super.setParameters(params);
        if (params.get("1_USER_ID") != null)
        {
            String userIds = params.get("1_USER_ID");
            userIdList = ReportUtil.convertCommaStringToList(userIds);
        }
        
        if (params.get("0_USER_STORE") != null && params.get("0_USER_STORE").length() > 0)
        {
            userStore = params.get("0_USER_STORE");
            // The parameter map gets the translated label for display, while the field keeps the
            // raw store id used for the lookup.
            params.put("0_USER_STORE", 
                 checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(userStore, getLocale())));
        }
     
        if(params.get("format" )!= null && params.get("format").length() > 0)
        {
            // The comparison is case-sensitive, so "csv" leaves the flag unchanged.
            if(params.get("format").equals("CSV"))
            {
                isCSV = true;
            }
        }
    }
    public String getDescription()
    {
        return "USO UAM Application Privilege Report";
    }


    /**
     * Returns null when no store was set, a data source with a null inner source when there are no
     * rows, and otherwise a bean source or CSV source over the rows.
     */
    public ReportDataSource getDataSource()
    {
        callStopWatchToStartTracking(sw);
        // An empty store string passes this check, skips retrieval and ends in the empty-result
        // branch.
        if(userStore==null){
            return null;
        }
        List<Bean> beans = new ArrayList<Bean>();

        //Limit the process to one userstore at a time
        if(userStore != null && userStore.length() > 0)
        {
            beans.addAll(retrieveData(userStore));
        }
        
        // No rows: a ReportDataSource whose inner source is null.
        if(beans.size() == 0){
            return new ReportDataSource(null,false);
        }
        
        ReportDataSource rds = new ReportDataSource(new JRBeanCollectionDataSource(beans), false);
        
        if(isCSV){
            // The rows are copied because a List of Bean cannot be passed where a List of
            // IReportDataObject is expected.
            List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
            for(Iterator beanIterator = beans.iterator();beanIterator.hasNext();)
            {
                Bean bean = (Bean) beanIterator.next();
                csvBeans.add(bean);
            }
            
            // The class name uses the binary form with "$" for the inner class; the field names
            // are taken from the first row and are the same set in every Bean.
            JRDataSource jrds = createCSVDataSource(csvBeans,"com.galtenex.am.report.UserUAMAppPrivReport$Bean",beans.get(0).FIELD_NAMES);
            rds = new ReportDataSource(jrds,false); 
            
        }
        return rds;
    }
    
    //Create one bean per own and inherited application privilege of the user, sorted
    private List<Bean> createBeans(IUser user)
    {       
        if(user==null){
            return new ArrayList<Bean>();
        }
        
        List<Bean> beans = new ArrayList<Bean>();
        
        List<PrivilegeTO> privs = user.getOwnApplicationRoles();
        for (PrivilegeTO priv : privs)
        {
            Bean bean = new Bean(isCSV);
            bean.setUserId(user.getId());
            bean.setUserName(user.getName());
            bean.setUserDescription(user.getDescription());
            bean.setUserStatus(user.getStatus().toString());
            //Splitting App and role
            String appAndRole = priv.fld_Role;
            // "app/role" gives app and role; "role" or "/role" gives one token, since empty tokens
            // are skipped, so the app becomes "#Public"; three or more tokens, or none, leave both
            // ids at their empty defaults.
            StringTokenizer st = new StringTokenizer(appAndRole, "/");
            if(st.countTokens()==2){
                bean.setAppId(st.nextToken());
                bean.setRoleId(st.nextToken());
            }else if(st.countTokens()==1){
                //Public App Role
                bean.setAppId(PUBLIC_APP_ROLE);
                bean.setRoleId(st.nextToken());
            }
           
            // Only users whose parent is a Segment get a segment id, taken from the first segment
            // found; all others keep "-".
            if(user.getParentObjectClass()!=null && user.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment) && user.getParentUUID()!=null){
                List<ISegment> list = ReportSegmentRepository.getSegmentBySegmentUUId(user.getParentUUID());
                if(list!=null&&list.size()>0){
                    if(list.get(0)!=null){
                        bean.setSegmentId(list.get(0).getId());
                    }
                }
            }

            bean.setStartTime(priv.getStartTime());
            bean.setEndTime(priv.getEndTime());
            
            beans.add(bean);
        }
        //Creating beans for inherited Application Priv

        privs = user.getInheritedApplicationRoles();
        // Same row building as for own privileges, except that the group id is set from the
        // privilege owner.
        for (PrivilegeTO priv : privs)
        {
            Bean bean = new Bean(isCSV);

            bean.setUserId(user.getId());
            bean.setUserName(user.getName());
            bean.setUserDescription(user.getDescription());
            bean.setUserStatus(user.getStatus().toString());
            //Splitting App and role
            String appAndRole = priv.fld_Role;
            StringTokenizer st = new StringTokenizer(appAndRole, "/");
            if(st.countTokens()==2){
                bean.setAppId(st.nextToken());
                bean.setRoleId(st.nextToken());
            }else if(st.countTokens()==1){
                //Public App Role
                bean.setAppId(PUBLIC_APP_ROLE);
                bean.setRoleId(st.nextToken());
            }
            
            if(user.getParentObjectClass()!=null && user.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment) && user.getParentUUID()!=null){
                List<ISegment> list = ReportSegmentRepository.getSegmentBySegmentUUId(user.getParentUUID());
                if(list!=null&&list.size()>0){
                    if(list.get(0)!=null){
                        bean.setSegmentId(list.get(0).getId());
                    }
                }
            }
            
            bean.setGroupId(priv.fld_Owner);
            bean.setStartTime(priv.getStartTime());
            bean.setEndTime(priv.getEndTime());
            
            beans.add(bean);
        }
        
        // Sorted after both loops, so own and inherited rows interleave by app, role and group.
        Collections.sort(beans, new BeanComparator());
        
        return beans;
    }

    /**
     * One report row; every String field starts non-null so the comparator and the CSV output
     * always have a value.
     */
    public class Bean extends ReportDataObject implements IReportDataObject
    {
        private String userId = "";
        private String userName = "";
        private String userDescription = "";
        private String userStatus = "";
        private String appId = "";
        private String roleId = "";
        private Date startTime;
        private Date endTime;
        private String groupId = "";
        /**
         * "-" marks a user without a parent segment.
         */
        private String segmentId = "-";
        
        /**
         * The line separator depends on the output format, so rows are created with the current
         * CSV flag.
         */
        public Bean(boolean isCSV){
            setLineSeparatorByReportFormat(isCSV);
        }
        
        /**
         * The TreeSet orders the names alphabetically, and the wrapper makes the set read-only.
         */
        public final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList("userDescription","userId","userName","appId","startTime","userStatus","endTime","groupId","roleId","segmentId")));
        
        public String getSegmentId() 
        {
            return segmentId;
        }

        public void setSegmentId(String segmentId) 
        {
            this.segmentId = segmentId;
        }

        public String getAppId()
        {
            return appId;
        }

        public void setAppId(String appId)
        {
            this.appId = appId;
        }

        /**
         * A missing end time renders as an empty string rather than failing.
         */
        public String getEndTime()
        {
            return (endTime != null ? calendarFormat.format(endTime) : "");
        }

        public void setEndTime(Date endTime)
        {
            this.endTime = endTime;
        }

        public String getGroupId()
        {
            return groupId;
        }

        public void setGroupId(String groupId)
        {
            this.groupId = groupId;
        }

        public String getRoleId()
        {
            return roleId;
        }

        public void setRoleId(String roleId)
        {
            this.roleId = roleId;
        }

        /**
         * A missing start time renders as an empty string rather than failing.
         */
        public String getStartTime()
        {
            return (startTime != null ? calendarFormat.format(startTime) : "");
        }

        public void setStartTime(Date startTime)
        {
            this.startTime = startTime;
        }

        public String getUserDescription()
        {
            return userDescription;
        }

        public void setUserDescription(String userDescription)
        {
            this.userDescription = userDescription;
        }

        public String getUserId()
        {
            return userId;
        }

        public void setUserId(String userId)
        {
            this.userId = userId;
        }

        public String getUserName()
        {
            return userName;
        }

        public void setUserName(String userName)
        {
            this.userName = userName;
        }

        public String getUserStatus()
        {
            return userStatus;
        }

        public void setUserStatus(String userStatus)
        {
            this.userStatus = userStatus;
        }
        
    }

    /**
     * Orders rows by user id, then app id, role id and group id; segment and times are not
     * compared.
     */
    public class BeanComparator implements Comparator<Bean>
    {
        public int compare(Bean b1, Bean b2)
        {
            int result;
            //Sorting order Id,AppId,RoleId,GroupId
            result = b1.getUserId().compareTo(b2.getUserId());
            if (result != 0)
            {
                return result;
            }

            result = b1.getAppId().compareTo(b2.getAppId());
            if (result != 0)
            {
                return result;
            }

            result = b1.getRoleId().compareTo(b2.getRoleId());
            if (result != 0)
            {
                return result;
            }
            
            result = b1.getGroupId().compareTo(b2.getGroupId());
            if (result != 0)
            {
                return result;
            }

            // Every compared key is equal here, so the result is 0.
            return result;
        }

    }


}
