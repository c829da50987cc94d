/*
 * Builds the data for the UCM credential report, which lists the principals holding each role on
 * each credential and target resource. setParameters stores the user store, translated principal
 * type, comma-separated principal IDs, role and CSV flag. getDataSource then fetches credential
 * privileges from the UCM service, bindUser turns those whose principal is in the chosen user
 * store into deduplicated, sorted rows, and bindUserByPolicy appends group rows derived from the
 * dynamic requester access policy. The rows go out as a JasperReports bean collection or, for CSV,
 * through createCSVDataSource, and the exceed flag is always false.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.privpwd.UCMAccessPolicy;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.core.privpwd.UCMRule;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class UCMUserCredentialReport extends AbstractReport {

    private Logger logger = Logger.getLogger(UCMUserCredentialReport.class);
    private String principalId;
    private String userStore;
    private String role;
    private String principalType;
    
    private boolean isCSV = false;

    private IServerContext context = J2seServerContext.getInstance();
    private IUCMService ucmSvc = context.getUCMService();
    private IQueryService querySvc = context.getQueryService();

    private StopWatch sw = StopWatch.getInstance();

    /**
     * Used only by bindUserByPolicy to look up credentials by dynamic tag.
     */
    private UCMRepository repository = new UCMRepository(context);

    public UCMUserCredentialReport() {
    }

    @Override
    public String getName() {
        return "UCM Credential Report";
    }

    @Override
    public String getDescription() {
        return "UCM Credential Report";
    }

    @Override
    public void setParameters(Map<String, String> params) {
        super.setParameters(params);
        // The raw user store is kept for matching principals in bindUser and bindUserByPolicy;
        // only the map copy is rewritten for display.
        if (params.get("0_USER_STORE") != null) {

            userStore = params.get("0_USER_STORE");
            //checking and convert +ALL+ of User store label name to +ALL+
            params.put("0_USER_STORE", checkIsLabelTranslate(
                    ReportUtil.checkAndTranslateUserStoreConstant(userStore, getLocale())));

        }

        // The principal type arrives as a label key and is stored as its localized text, both in
        // the field and back in the map; bindUserByPolicy compares it with the localized Lbl_Group
        // label, so both sides use the same locale.
        if (params.get("1_PRINCIPAL_TYPE") != null) {
            principalType = ServerLabelManager.getProperty(getLocale(), params.get("1_PRINCIPAL_TYPE"));
            params.put("1_PRINCIPAL_TYPE", principalType);

        }

        // 2_USER_ID can hold several IDs separated by commas. It is split where it is used, both
        // for the service lookup and as the group filter in bindUserByPolicy.
        if (params.get("2_USER_ID") != null) {
            principalId = params.get("2_USER_ID");
        }

        if (params.get("3_USER_ROLE") != null) {
            role = params.get("3_USER_ROLE");
        }
        
        if (params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")) {
            isCSV = true;
        }

    }

    /**
     * Any Throwable from the privilege lookup is logged and yields a report source with no data
     * rather than a partial result. Policy rows are appended after the sorted privilege rows, so
     * they come last and are neither sorted nor checked for duplicates against them.
     */
    @Override
    public ReportDataSource getDataSource() {

        callStopWatchToStartTracking(sw);

        Collection<UCMReportCredUser> tbColl = new ArrayList<UCMReportCredUser>();
        Collection<UCMCredentialPrivilegeTO> resultList =
                new ArrayList<UCMCredentialPrivilegeTO>();

        try {

            sw.lapse("findUCMCredentialPrivilegeByUserId");

            List<String> uids = ReportUtil.convertCommaStringToList(principalId);
            resultList =
                    this.ucmSvc.findUCMCredentialPrivilegeByUserId(
                            J2seServerContext.getInstance().getServerSession(),
                            this.userStore, uids,
                            this.role, this.principalType, getLocale());

            sw.lapse("findUCMCredentialPrivilegeByUserId.returned");

        } catch (Throwable e) {
            logger.error("Failed to find UCM credential privileges", e);
            return new ReportDataSource(null, false);
        }

        // bindUser is skipped for an empty result, so tbColl stays the empty list that the policy
        // rows are then added to.
        if (!resultList.isEmpty()) {
            tbColl = bindUser(resultList);
        }
        tbColl.addAll(this.bindUserByPolicy());

        JRDataSource jds = new JRBeanCollectionDataSource(tbColl);
        if (isCSV) {
            List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
            for (Iterator iterator = tbColl.iterator(); iterator.hasNext();) {
                IReportDataObject bean = (IReportDataObject) iterator.next();
                lBeans.add(bean);
            }
            jds = createCSVDataSource(lBeans, "com.galtenex.am.report.UCMUserCredentialReport$UCMReportCredUser", UCMReportCredUser.FIELD_NAMES);
        }
        
        callStopWatchToPrintLog(sw, logger);
        return new ReportDataSource(jds, false);
    }


    /**
     * Turns privilege records into rows. It keeps only principals whose user store, taken from
     * their UUID, equals the report's user store and which the query service still finds. Each
     * kept record costs one principal lookup and one credential lookup, for the principal's
     * current ID and name and the credential's target resource.
     */
    private Collection<UCMReportCredUser> bindUser(Collection<UCMCredentialPrivilegeTO> resultList) {

        Collection<UCMReportCredUser> tbColl = new ArrayList<UCMReportCredUser>();
        List<UCMReportCredUser> list = new ArrayList<UCMReportCredUser>();
        
        this.sw.lapse("bindUser for " + resultList.size() + " users");
        
        for (UCMCredentialPrivilegeTO priv : resultList) {
            
            String principalName = null;
            // These locals shadow the principalId field, which holds the requested ID list.
            String principalId = null;
            
            if (priv.getPrincipalUUID() != null) {
                boolean isExistInUserStore = false;
                String principalUserStore = UUIDUtil.getUserStoreId(priv.getPrincipalUUID());
                // A UUID without a user store part counts as belonging to the domain store, so
                // domain principals still match when the report targets the domain store.
                principalUserStore = (principalUserStore.equals("")) ? UserStore.DOMAIN_STORE_ID : principalUserStore;                
                if (principalUserStore.equals(this.userStore)) {
                    IBaseObject principal = querySvc.findObjectByUUID(this.session, priv.getPrincipalUUID(), new HashMap<>());
                    if (principal!=null) {
                        isExistInUserStore = true;
                        principalName = principal.getName();
                        principalId = principal.getId();
                    }
                }
                
                if (isExistInUserStore) {
                    IUCMCredential cred = this.ucmSvc.findCredentialByUUID(
                            J2seServerContext.getInstance().getServerSession(),
                            priv.getUCMCredentialUUID(), null);
                    
                    // Negative approval levels print as "0": for example, -1 becomes "0" and 2
                    // stays "2".
                    String appLvl = priv.getApprovalLevel()<0?"0":Integer.toString(priv
                            .getApprovalLevel());
                    UCMReportCredUser credUser =
                            new UCMReportCredUser(
                                    principalId,
                                    principalName,
                                    priv.getPrincipalObjectClass().name(),
                                    cred.getTargetResource().getId(),
                                    cred.getTargetResource().getName(),
                                    cred.getId(),
                                    priv.getRole().name(),appLvl, isCSV);
                    
                    // contains relies on equals, which matches on credential, user ID, type,
                    // target resource, role and approval level. An exact repeat is dropped, while
                    // the same user with another role is kept. Each check scans the whole list.
                    if (!list.contains(credUser)) {
                        list.add(credUser);
                    }                    
                    
                }

            }           
            
        }
        
        this.sw.lapse("bindUser returned");
        
        // Sorts by user ID, then target resource ID, then credential ID, case-insensitively.
        // Collections.sort is stable, so rows equal on those three keys keep the order they were
        // added in.
        Collections.sort(list);
        
        for (Iterator<UCMReportCredUser> iterator = list.iterator(); iterator.hasNext();) {
            tbColl.add(iterator.next());            
        }

        return tbColl;
    }

    
    /**
     * Adds rows for groups that gain requester access through the DynamicRequesterAccessPolicy
     * handler. Rows are built only when the report asks for groups, for the Requester role or All
     * roles, in the domain store. An exception at any point is logged, and the rows gathered
     * before it are still returned.
     */
    private Collection<UCMReportCredUser> bindUserByPolicy() {

        Collection<UCMReportCredUser> result = new ArrayList<UCMReportCredUser>();

        try {
            UCMAccessPolicy policy =
                    (UCMAccessPolicy) context.getModuleHandler(
                            EnumConstant.ObjectClass.Configuration,
                            "DynamicRequesterAccessPolicy");

            if (policy != null) {
                String opt_group = ServerLabelManager.getProperty(getLocale(), "Lbl_Group");

                // principalType holds the localized label set in setParameters, so it is compared
                // with the Lbl_Group label in the same locale.
                if (opt_group.equals(this.principalType) &&
                        (IUCMConstant.Role.Requester.name().equals(this.role) || "All"
                        .equals(this.role))
                        && UserStore.DOMAIN_STORE_ID.equals(this.userStore)) {

                    List<String> groupIds =
                            ReportUtil.convertCommaStringToList(this.principalId);

                    List<UCMRule> rules = policy.getRules(null);
                    for (UCMRule rule : rules) {

                        IBaseObject group =
                                rule.getAttributeBaseObjectValueWithDefault("groupSelection");
                        IBaseObject dynamicTag =
                                rule.getAttributeBaseObjectValueWithDefault("dynamicTagSelection");

                        // A null or empty ID list keeps every rule; otherwise only rules whose
                        // group ID is in the list contribute rows.
                        if (groupIds != null && !groupIds.isEmpty() && !groupIds.contains(group.getId())) {
                            continue;
                        }

                        // Each rule's dynamic tag UUID selects the credentials. Every matching
                        // credential yields one row naming the rule's group as the principal, with
                        // the Requester role and approval level "0".
                        UCMSearchParams ucmParams = new UCMSearchParams();
                        ucmParams.setDynamicCredTags(new String[] { dynamicTag.getUUID() });
                        ucmParams.setComplete(true);
                        List<UCMCredentialTO> creds =
                                this.repository.findCredentials(this.session, ucmParams);
                        for (UCMCredentialTO cred : creds) {

                            UCMReportCredUser reportValue =
                                    new UCMReportCredUser(
                                            group.getId(),
                                            group.getName(),
                                            group.getObjectClass().name(),
                                            cred.getTargetResource().getId(),
                                            cred.getTargetResource().getName(),
                                            cred.getId(),
                                            IUCMConstant.Role.Requester.name(), "0", isCSV);
                            result.add(reportValue);

                        }

                    }

                }

            }
        } catch (Exception e) {
            this.logger.error("Failed to bind users from access policy for ucm user credential report", e);
        }

        return result;

    }

    /**
     * A credential report row. Ordering uses user ID, target resource ID and credential ID,
     * ignoring case. Equality also compares type, role and approval level and is case-sensitive,
     * so two rows can compare as 0 yet not be equal.
     */
    public static class UCMReportCredUser extends ReportDataObject implements Comparable<UCMReportCredUser>, IReportDataObject {

        private String userId;
        private String userName;
        private String type;
        private String targetResId;
        private String targetResName;
        private String credId;
        private String role;
        private String approvalLevel;
        

        public UCMReportCredUser(String userId, String userName, String type,
                String targetResId, String targetResName, String credId, String role,String approvalLevel, boolean isCSV) {
            super();
            this.userId = userId;
            this.userName = userName;
            this.type = type;
            this.targetResId = targetResId;
            this.targetResName = targetResName;
            this.credId = credId;
            this.role = role;
            this.approvalLevel = approvalLevel;
            setLineSeparatorByReportFormat(isCSV);
        }
        
        /**
         * Bean property names passed to createCSVDataSource as columns, kept alphabetically by the
         * TreeSet and unmodifiable; each entry needs a matching getter.
         */
        public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(
                "userId",
                "userName",
                "type",
                "targetResId",
                "targetResName",
                "credId",
                "role",
                "approvalLevel"
        )));

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getType() {
            return type;
        }

        public String getTargetResId() {
            return targetResId;
        }

        public String getTargetResName() {
            return targetResName;
        }

        public String getCredId() {
            return credId;
        }

        public String getRole() {
            return role;
        }
        
        public String getApprovalLevel() {
            return this.approvalLevel;
        }

        /**
         * The first key that differs decides, so "ADMIN" and "admin" as user IDs fall through to
         * the target resource ID.
         */
        public int compareTo(UCMReportCredUser credUser) {

            int cmp;

            cmp = this.userId.compareToIgnoreCase(credUser.userId);

            if (cmp != 0) {
                return cmp;
            }

            cmp = this.targetResId.compareToIgnoreCase(credUser.targetResId);

            if (cmp != 0) {
                return cmp;
            }

            return this.credId.compareToIgnoreCase(credUser.credId);
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;

            if (this == obj) {
                return true;
            }

            if (obj instanceof UCMReportCredUser) {
                UCMReportCredUser other = (UCMReportCredUser) obj;

                isEqual = other.getCredId().equals(this.getCredId()) &&
                        other.getUserId().equals(this.getUserId()) &&
                        other.getType().equals(this.getType()) &&
                        other.getTargetResId().equals(this.getTargetResId()) &&
                        other.getRole().equals(this.getRole()) && 
                        other.getApprovalLevel().equals(this.getApprovalLevel());
            }

            return isEqual;
        }

    }

}
