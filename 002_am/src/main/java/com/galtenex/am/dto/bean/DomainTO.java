/*
 * Carries a domain's configuration as a transfer object built on BaseObjectTO: module handler
 * descriptions, a login realm policy, user URL links with their display settings, and two session
 * settings read from the inherited attributes. The list members are created empty and returned
 * live by their getters, so callers change entries in place. setUserUrls copies into the existing
 * list rather than replacing it. The @Property annotations record the declared collection and
 * element classes of each member.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DomainTO extends BaseObjectTO {
    private static final long serialVersionUID = 1L;
    /**
     * Never null: it starts as an empty list and has no setter, so entries are changed through the
     * list the getter returns.
     */
    @Property(type = ArrayList.class, entryType = ModuleHandlerBean.class) private List<ModuleHandlerBean> moduleHandlerBeans = new ArrayList<ModuleHandlerBean>();

    /**
     * Four public string fields with no accessors; any of them may be null.
     */
    public static class ModuleHandlerBean implements Serializable {
        private static final long serialVersionUID = 1L;
        @Property public String implementation;
        @Property public String implementedInterface;
        @Property public String baseObjectClass;
        @Property public String description;
    }

    public List<ModuleHandlerBean> getModuleHandlerBeans() {
        return moduleHandlerBeans;
    }

    public DomainTO() {}

    /**
     * Passes the base object to BaseObjectTO's constructor; the lists declared here still start
     * empty.
     */
    public DomainTO(BaseObjectTO to) {
        super(to);
    }

    /**
     * Null until setLoginRealmPolicy is called; no default policy is created.
     */
    @Property(type = LoginRealmPolicy.class) private LoginRealmPolicy loginRealmPolicy;

    public LoginRealmPolicy getLoginRealmPolicy() {
        return this.loginRealmPolicy;
    }

    public void setLoginRealmPolicy(LoginRealmPolicy policy) {
        this.loginRealmPolicy = policy;
    }

    /**
     * idleTimeoutSecs and lifeTimeSecs are primitive ints, so a rule whose values are never set
     * reads 0 for both. The pattern string gets no format check here.
     */
    public static class SessionTimeoutRule implements ITransferObject {
        private static final long serialVersionUID = 1L;
        @Property public String pattern;
        @Property(type = Integer.class) public int idleTimeoutSecs;
        @Property(type = Integer.class) public int lifeTimeSecs;
    }

    public static class LoginRealmPolicy implements ITransferObject {
        private static final long serialVersionUID = 1L;

        /**
         * Each rule is a String array whose length and contents are not checked here. These lists
         * have no setters and are reached only through getters that return them live.
         */
        @Property(type = ArrayList.class,  entryType = String[].class, recordActualType = true)
        private List<String[]> groupRules = new ArrayList<String[]>();
        @Property(type = ArrayList.class, entryType = String[].class, recordActualType = true)
        private List<String[]> ipAddrRules = new ArrayList<String[]>();
        @Property(type = ArrayList.class, entryType = SessionTimeoutRule.class)
        private List<SessionTimeoutRule> sessionTimeoutRulesByIpAddr = new ArrayList<SessionTimeoutRule>();
        public List<String[]> getGroupRules() {
            return groupRules;
        }

        public List<String[]> getIpAddrRules() {
            return ipAddrRules;
        }

        public List<SessionTimeoutRule> getSessionTimeoutRulesByIpAddr() {
            return sessionTimeoutRulesByIpAddr;
        }
    }

    /**
     * Reads the SessionPersistence attribute through the inherited
     * getAttributeBooleanValueWithDefault helper.
     */
    public boolean isSessionPersistent() {
        return this.getAttributeBooleanValueWithDefault("SessionPersistence");
    }

    /**
     * The SessionConcurrency attribute string must be a value that ConcurrentSessionPolicy.valueOf
     * accepts; the result comes straight from that call.
     */
    public EnumConstant.ConcurrentSessionPolicy getConcurrentSessionPolicy() {
        return EnumConstant.ConcurrentSessionPolicy.valueOf(this.getAttributeStringValueWithDefault("SessionConcurrency"));
    }

    @Property(entryType = UrlTO.class)
    private ArrayList<UrlTO> userUrls = new ArrayList<>();

    public List<UrlTO> getUserUrls() {
        return this.userUrls;
    }

    /**
     * Clears and refills the existing list instead of swapping references, so a list obtained
     * earlier from getUserUrls shows the new contents. A null argument makes addAll throw
     * NullPointerException after the list has been cleared.
     */
    public void setUserUrls(List<UrlTO> userUrls) {
        this.userUrls.clear();
        this.userUrls.addAll(userUrls);
    }

    @Property
    private String urlMenuTitle;

    @Property
    private String urlLinkWindowFeatures;

    @Property
    private String urlAfterLogout;

    public String getUrlMenuTitle() {
        return this.urlMenuTitle;
    }

    public void setUrlMenuTitle(String urlMenuTitle) {
        this.urlMenuTitle = urlMenuTitle;
    }

    public String getUrlLinkWindowFeatures() {
        return this.urlLinkWindowFeatures;
    }

    public void setUrlLinkWindowFeatures(String urlLinkWindowFeatures) {
        this.urlLinkWindowFeatures = urlLinkWindowFeatures;
    }

    public String getUrlAfterLogout() {
        return this.urlAfterLogout;
    }

    public void setUrlAfterLogout(String urlAfterLogout) {
        this.urlAfterLogout = urlAfterLogout;
    }
}
