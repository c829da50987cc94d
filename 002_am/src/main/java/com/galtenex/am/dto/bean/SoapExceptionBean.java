/*
 * Carries the details of a server-side error as a SOAP fault. JAXB writes the class name, the two
 * codes, both messages and the stack trace as XML attributes, and writes each detail object as its
 * own optional element. The params map goes through BasicTypeMapXmlAdapter, which converts it to
 * and from BasicTypeSoapMap. The full constructor sets the common fields, and setExtraFieldFault
 * then puts a detail object into the slot that matches its runtime type. Readers get everything
 * back through the getters, and any slot that was not set stays null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.util.BasicTypeMapXmlAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class SoapExceptionBean implements ITransferObject {
    
    private static final long serialVersionUID = 1L;
    @XmlAttribute @Property
    private String className;
    @XmlAttribute @Property
    private int code;
    @XmlAttribute @Property
    private int extendedCode;
    @XmlAttribute @Property
    private String extendedMessage;
    @XmlAttribute @Property
    private String message;
    /**
     * This default text survives only with the no-argument constructor; the full constructor
     * replaces it with its argument, null included.
     */
    @XmlAttribute @Property
    private String stack_trace = "No stacktrace given";
    /**
     * The five detail slots start null and are filled only through setExtraFieldFault. Several can
     * be set on one bean if that method is called with objects of different types.
     */
    @XmlElement @Property
    private AuthenticationFault authenticationFault = null;
    @XmlElement @Property
    private AuthorizationFault authorizationFault = null;
    @XmlElement @Property
    private TokenFault tokenFault = null;
    @XmlElement @Property
    private SystemFault systemFault = null;
    @XmlElement @Property
    private UpdateFault updateFault = null;

    /**
     * Starts as an empty map with the no-argument constructor. The full constructor stores the
     * caller's map itself, so later changes to that map show up here, and a null argument leaves
     * this null.
     */
    @XmlElement 
    @XmlJavaTypeAdapter(value=BasicTypeMapXmlAdapter.class, type=BasicTypeSoapMap.class)  
    @Property(type = HashMap.class, entryType = BasicType.class)
    private Map<String,BasicType> params = new HashMap<String,BasicType>();

    
    /**
     * Leaves every field at its initializer: null detail slots, an empty params map and the
     * default stack-trace text.
     */
    public SoapExceptionBean() {
    }
    
    /**
     * Sets only the common fields; detail objects are attached afterwards through
     * setExtraFieldFault.
     */
    public SoapExceptionBean(String className, int code, int extendedCode, String extendedMessage, String message, String stack_trace, Map<String,BasicType> params) {
        this.className = className;
        this.code = code;
        this.extendedCode = extendedCode;
        this.extendedMessage = extendedMessage;
        this.message = message;
        this.stack_trace = stack_trace;
        this.params = params;
    }
    
    public AuthenticationFault getAuthenticationFault() {
        return authenticationFault;
    }

    public AuthorizationFault getAuthorizationFault() {
        return authorizationFault;
    }
    
    public TokenFault getTokenFault() {
        return tokenFault;
    }

    public SystemFault getSystemFault() {
        return systemFault;
    }
    
    public UpdateFault getUpdateFault() {
        return updateFault;
    }
    
    public int getCode() {
        return code;
    }

    /**
     * Returns the stored stack-trace text, which is one plain string rather than a list of frames.
     */
    public String getBaseStackTrace() {
        return this.stack_trace;
    }

    public String getMessage() {
        return message;
    }

    public int getExtendedCode() {
        return extendedCode;
    }

    public String getExtendedMRessage() {
        return extendedMessage;
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * Picks the slot by runtime type, and a later call with the same type replaces the earlier
     * object. For example, passing new SystemFault(3, 5) sets only systemFault. Null, or an object
     * of any other type, matches no branch, so the call changes nothing and reports nothing.
     */
    public void setExtraFieldFault(Object faultBean) {
        if ( faultBean instanceof AuthenticationFault ) {
            authenticationFault = (AuthenticationFault)faultBean;
        } else if ( faultBean instanceof AuthorizationFault ) {
            authorizationFault = (AuthorizationFault)faultBean;
        } else if ( faultBean instanceof SystemFault ) {
            systemFault = (SystemFault)faultBean;
        } else if ( faultBean instanceof TokenFault ) {
            tokenFault =(TokenFault)faultBean;
        } else if ( faultBean instanceof UpdateFault ) {
            updateFault =(UpdateFault)faultBean;
        }
    }
    
    public Map<String, BasicType> getParams() {
        return params;
    }
    
   /**
    * Authentication detail: a challenge, a last-try flag, a bad-login count, a status, a factor,
    * an authentication level, a login method and a realm id. The flag defaults to false and the
    * count to 0.
    */
   public static class AuthenticationFault implements ITransferObject {

        private static final long serialVersionUID = 1L;

        @XmlElement @Property
        private ChallengeTO challenge;
        
        @XmlAttribute @Property
        private boolean isLastTry = false;
        
        @XmlAttribute @Property
        private int badLoginCount = 0;
       
       @XmlElement @Property
       private EnumConstant.ObjectStatus status;
       
       @XmlAttribute @Property
       private int factor;
       
       @XmlAttribute @Property
       private int authnLevel;
       
       @XmlElement @Property
       private LoginModuleTO.LoginMethodTO loginMethod;
       
       @XmlAttribute @Property
       private String realmId;

       public AuthenticationFault() {}
       
       /**
        * status and loginMethod arrive as Object and are cast. Null stays null, but a non-null
        * value that is not an EnumConstant.ObjectStatus or a LoginModuleTO.LoginMethodTO throws
        * ClassCastException here.
        */
       public AuthenticationFault(ChallengeTO challenge, boolean isLastTry, int badLoginCount, Object status, int factor, int authnLevel, Object loginMethod, String realmId) {
            this.challenge = challenge;
            this.isLastTry = isLastTry;
            this.badLoginCount = badLoginCount;
            this.status = status != null ? (EnumConstant.ObjectStatus) status : null;
            this.factor = factor;
            this.authnLevel = authnLevel;
            this.loginMethod = loginMethod != null ? (LoginModuleTO.LoginMethodTO) loginMethod : null;
            this.realmId = realmId;
        }

        public boolean getIsLastTry() {
            return this.isLastTry;
        }

        public int getBadLoginCount() {
            return this.badLoginCount;
        }

        public ChallengeTO getChallenge() {
            return this.challenge;
        }
        
        /**
         * Returns the status field, the value passed as the constructor's status argument.
         */
        public EnumConstant.ObjectStatus getTokenStatus() {
            return this.status;
        }
        
        public int getFactor() {
            return this.factor;
        }
        
        public int getAuthenticationLevel() {
            return this.authnLevel;
        }
        
        public LoginModuleTO.LoginMethodTO getLoginMethod() {
            return this.loginMethod;
        }
        
        public String getRealmId() {
            return this.realmId;
        }
    }
    
   /**
    * Authorization detail: a reauthentication URL, a required level (read through getAutheLevel)
    * and a list of login module ids.
    */
   public static class AuthorizationFault implements ITransferObject {
        private static final long serialVersionUID = 1L;

        @XmlAttribute @Property
        protected String reauthenticationUrl;

        @XmlAttribute @Property
        protected int requiredAutheLevel;

        /**
         * Empty with the no-argument constructor. The other constructor stores the caller's list
         * itself, null included, and the getter hands out that same list.
         */
        @XmlElement @Property(entryType=String.class)
        private List<String> loginModuleIds = new ArrayList<String>();

        public AuthorizationFault() {}
        
        public AuthorizationFault(String reauthenticationUrl, int requiredAutheLevel, List<String> loginModuleIds) {
            this.reauthenticationUrl = reauthenticationUrl;
            this.requiredAutheLevel = requiredAutheLevel;
            this.loginModuleIds = loginModuleIds;
        }

        public int getAutheLevel() {
            return this.requiredAutheLevel;
        }

        public String getReauthenticationUrl() {
            return this.reauthenticationUrl;
        }

        public List<String> getLoginModuleIds() {
            return this.loginModuleIds;
        }
    }
    
    public static class TokenFault implements ITransferObject {
        private static final long serialVersionUID = 1L;
        
        @XmlElement @Property
        private ChallengeTO challenge;

        public TokenFault() {}
        
        public TokenFault(ChallengeTO challenge) {
            this.challenge = challenge;
        }
        
        public ChallengeTO getChallenge() {
            return challenge;
        }
    }
    
    /**
     * Holds two version numbers side by side; nothing here compares them or checks their order.
     */
    public static class SystemFault implements ITransferObject {
        private static final long serialVersionUID = 1L;
        
        @XmlAttribute @Property
        private int currentVersion;
        
        @XmlAttribute @Property
        private int requiredVersion;
        
        public SystemFault() {}

        public SystemFault(int currentVersion, int requiredVersion) {
            this.currentVersion = currentVersion;
            this.requiredVersion = requiredVersion;
        }

        public int getCurrentVersion() {
            return this.currentVersion;
        }

        public int getRequiredVersion() {
            return this.requiredVersion;
        }
    }
    
    /**
     * Update detail: a class name, the time and author of the last admin change, and three referer
     * arrays.
     */
    public static class UpdateFault implements ITransferObject {
        private static final long serialVersionUID = 1L;

        @XmlAttribute @Property
        public String className;
        
        @XmlAttribute @Property
        private Date lastAdminModifiedTime;

        @XmlAttribute @Property
        private String lastAdminModifier;

        /**
         * The referer arrays start empty, not null, with the no-argument constructor. The full
         * constructor stores its arguments as given, null included. The getters return these same
         * arrays, so writing into a returned array changes the bean.
         */
        @XmlAttribute @Property
        private String[] refererUUIDs = new String[0];

        @XmlAttribute @Property
        private String[] refererIds = new String[0];
        
        @XmlElement @Property
        private EnumConstant.ObjectClass[] refererClasses  = new EnumConstant.ObjectClass[0];
        
        public UpdateFault() {
        }
        
        public UpdateFault(String className, Date lastAdminModifiedTime, String lastAdminModifier, String[] refererUUIDs, String[] refererIds, EnumConstant.ObjectClass[] refererClasses) {
            this.className = className;
            this.lastAdminModifiedTime = lastAdminModifiedTime;
            this.lastAdminModifier =lastAdminModifier;
            this.refererClasses = refererClasses;
            this.refererIds = refererIds;
            this.refererUUIDs = refererUUIDs;
        }

        public String getClassName() {
            return className;
        }

        public Date getLastAdminModifiedTime() {
            return lastAdminModifiedTime;
        }

        public String getLastAdminModifier() {
            return lastAdminModifier;
        }

        public String[] getRefererUUIDs() {
            return refererUUIDs;
        }

        public String[] getRefererIds() {
            return refererIds;
        }

        public EnumConstant.ObjectClass[] getRefererClasses() {
            return refererClasses;
        }

    }
}
