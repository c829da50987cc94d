/*
 * Holds a login module's settings as named attributes on the base object: login method, user store
 * UUID, authentication level, references to login and password policies, and a SAML context
 * string. Policy and user store references are resolved on read, through the policy and realm
 * repository caches, except that the login policy is fetched as a complete object through the
 * query service. merge and toBaseObjectTO convert between this object and LoginModuleTO, with
 * referenced objects carried as ids in the transfer object. The can... checks ask the server
 * context for the handler registered under this module's id and test which feature interfaces it
 * implements.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IChangePasswordWithSaltAndSTPV;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IResetPasswordWithPinMailerOption;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicy;
import com.galtenex.am.core.pwdbasic.IPasswordQualityPolicy;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LoginModuleTO;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Map;

/**
 * Login Module represents the user store against which a user will be
 * authenticated
 * 
 * Each login module is mapped to a handler class so that the credential can be
 * verified logically
 */
public class LoginModule extends BaseObject implements IEditableLoginModule,
        IValidator, IHasTO {
    private static final long serialVersionUID = 1L;
    

    /**
     * UUID and id are always printed; the user store, handler, level and policies are appended
     * only when the object is complete, and a null cached policy is printed as a placeholder such
     * as "no loginPol".
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        buf.append("LoginModule: " + this.getUUID());
        buf.append("/" + this.getId());
        
        if( this.isComplete() ) {
            buf.append(", " + this.getUserStore() );
            buf.append(", handler=" + this.getHandlerClass());
            buf.append(", authnLevel=" + this.getAuthenticationLevel());            
            
            buf.append(", [policies: " + ((this.getCachedLoginPolicy()==null)?"no loginPol":this.getCachedLoginPolicy()));
            buf.append(", " + ((this.getCachedPasswordQualityPolicy()==null)?"no pwdQualityPol":this.getCachedPasswordQualityPolicy()));
            buf.append(", " + ((this.getCachedPasswordExpriyPolicy()==null)?"no pwdExpiryPol":this.getCachedPasswordExpriyPolicy()));
            buf.append( "]" );
        }
        
        return buf.toString();
    }
    
    // ---------------------------------------------------
    // common methods
    // ---------------------------------------------------

    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.LoginModule;
    }

    public String getLoginModuleId() {
        return super.getId();
    }

    public LoginMethod getLoginMethod() {
        // Parses the string that setLoginMethod stored from getEnumValue, so the stored value has
        // to be one that LoginMethod.valueOf accepts.
        return LoginMethod.valueOf(getAttributeStringValueWithDefault("_LoginMethod"));
    }

    // ---------------------------------------------------
    // set operations
    // ---------------------------------------------------
    public void setLoginModuleId(String id) {
        super.setId(id);
    }

    public void setLoginMethod(LoginMethod loginMethod) {
        // A null method is passed on as a null attribute value rather than being converted.
        setAttribute("_LoginMethod",
                loginMethod == null ? null : loginMethod.getEnumValue());
    }

    /**
     * Setting null or SYSTEM_STORE both leave a null UUID, and getUserStore turns a null or empty
     * UUID back into SYSTEM_STORE, so either input reads back as SYSTEM_STORE.
     */
    public void setUserStore(IUserStore userStore) {
        if (userStore == null || userStore == IUserStore.SYSTEM_STORE) {
            // the system store is kept as no user store UUID; only a true
            // user store gets its UUID stored
            setUserStoreUUID(null);
        } else {
            // A real store must pass this check before its UUID is recorded.
            Preconditions.ensureBaseObjectExist(userStore);
            setUserStoreUUID(userStore.getUUID());
        }
    }

    private void setUserStoreUUID(String userStoreUUID) {
        setAttribute("_UserStoreUUID", userStoreUUID);
    }
    

    // ---------------------------------------------------
    // other specific methods
    // ---------------------------------------------------

    
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    public short getAuthenticationLevel() {
        // The level is kept as an Integer attribute, the value setAuthenticationLevel stores by
        // widening, and is narrowed back to short here; validate accepts only 1 to 10.
        return (short) getAttributeIntegerValueWithDefault("_AutheLevel");
    }

    public void setAuthenticationLevel(short level) {
        setAttribute("_AutheLevel", new Integer(level));
    }

    /**
     * this method will defer the lookup of getting the policy from its UUID but
     * return it from cache if found in cache. Therefore there is no guarantee
     * that the return object is complete
     */
    public IPasswordExpiryPolicy getCachedPasswordExpriyPolicy() {
        // With no UUID in the attribute this returns null without touching the repository;
        // otherwise the cached entry is cast to the expiry policy type.
        String uuid = getAttributeBaseObjectValueUUID("_PasswordExpiryPolicy");
        IPasswordExpiryPolicy result = null;
        if( uuid != null ) {
            result = (IPasswordExpiryPolicy)PolicyRepository.getInstance().getCachedPolicyByUUID(uuid);
        }
        return result;
    }
    
    /**
     * this method will defer the lookup of getting the policy from its UUID but
     * return it from cache if found in cache. Therefore there is no guarantee
     * that the return object is complete
     */
    public IPasswordQualityPolicy getCachedPasswordQualityPolicy() {
        String uuid = getAttributeBaseObjectValueUUID("_PasswordQualityPolicy");
        IPasswordQualityPolicy result = null;
        if( uuid != null ) {
            result = (IPasswordQualityPolicy)PolicyRepository.getInstance().getCachedPolicyByUUID(uuid);
        }
        return result;
    }

    /**
     * this method will defer the lookup of getting the policy from its UUID but
     * return it from cache if found in cache. Therefore there is no guarantee
     * that the return object is complete
     */
    public ILoginPolicy getCachedLoginPolicy() {
        String uuid = getAttributeBaseObjectValueUUID("_LoginPolicy");
        ILoginPolicy result = null;
        if( uuid != null ) {
            result = (ILoginPolicy)PolicyRepository.getInstance().getCachedPolicyByUUID(uuid);
        }
        return result;
    }

    public ILoginPolicy getLoginPolicy() {
        // Unlike getCachedLoginPolicy, this reads the attribute's object and, if it is incomplete,
        // swaps in the complete object from the query service, so callers receive either null or a
        // complete policy.
        ILoginPolicy p = (ILoginPolicy) this
                .getAttributeValue("_LoginPolicy");
        if (p != null && !p.isComplete()) {
            p = (ILoginPolicy) getQueryService().getCompleteObject(null, p,
                    null, null);

        }
        return p;
    }

    public void setLoginPolicy(ILoginPolicy policy) {
        // Stored with the BASEOBJECT data type, so the attribute holds an object reference that
        // getLoginPolicy reads as an object and getCachedLoginPolicy reads by its UUID.
        super.setAttribute("_LoginPolicy", policy, AttributeTO.DataType.BASEOBJECT);
    }

   

    public IUserStore getUserStore() {
        String uuid = getAttributeStringValueWithDefault("_UserStoreUUID");
        // A null or empty UUID is how setUserStore records the system store; any other UUID is
        // looked up in the realm repository's cache as a UserStore.
        if (uuid == null || uuid.length() == 0) {
            return IUserStore.SYSTEM_STORE;
        } else {
            return (IUserStore) RealmRepository.getInstance()
                    .getCachedAuthnObjectByUUID(
                            EnumConstant.ObjectClass.UserStore, uuid);
        }
    }

    public IEditableLoginModule edit() {
        // Editing goes through the update service under the server session, not under any caller's
        // session.
        BaseServerContext cx = J2seServerContext.getInstance();

        return (IEditableLoginModule) cx.getUpdateService().edit(
                cx.getServerSession(), this, null);
    }

    public void validate() {
        // Levels are inclusive at both ends: 1 and 10 pass, while 0 or 11 throw
        // DataValidationException.
        if (getAuthenticationLevel() < 1
                || getAuthenticationLevel() > 10) {
            throw new DataValidationException(
                    "authentication level must be between 1 and 10");
        }
    }
    
    public boolean canChangePassword() {
        // The handler is looked up by this module's object class and id; it counts as supporting
        // password change if it implements any one of the three change-password interfaces, and a
        // null handler fails every instanceof test, giving false.
        IModuleHandler mh = J2seServerContext.getInstance().getModuleHandler(getObjectClass(), getId());
        return mh instanceof IModuleFeature.IChangePassword
                || mh instanceof IModuleFeature.IChangePasswordEx
                || mh instanceof IChangePasswordWithSaltAndSTPV;
    }
    
    public boolean canResetPassword() {
        IModuleHandler mh = J2seServerContext.getInstance().getModuleHandler(getObjectClass(), getId());
        // Same lookup as canChangePassword, but tested against the three reset-password
        // interfaces.
        return mh instanceof IModuleFeature.IResetPassword
                || mh instanceof IModuleFeature.IResetPasswordEx
                || mh instanceof IResetPasswordWithPinMailerOption;
    }
    
    public boolean canGenerateChallenge() {
        IModuleHandler mh = J2seServerContext.getInstance().getModuleHandler(getObjectClass(), getId());
        // Only the single challenge-generation interface counts here.
        return mh instanceof IModuleFeature.IGenerateChallenge;
    }

    public void merge(ITransferObject to) {
        if (to instanceof LoginModuleTO) {
            // Base fields are merged first; the user store is then resolved from the transfer
            // object's user store id, because the transfer object carries an id, not the store
            // itself.
            super.merge(to);

            LoginModuleTO loginModuleTO = (LoginModuleTO) to;

            ISession session = J2seServerContext.getInstance()
                    .getServerSession();
            
            if (loginModuleTO.getUserStoreId() != null
                    && loginModuleTO.getUserStoreId().length() > 0) {
                // The id is looked up under the server session; a null or empty id resets the
                // module to the system store through setUserStore(null).
                IUserStore userStore = RealmRepository.getInstance()
                        .findUserStoreById(session,
                                loginModuleTO.getUserStoreId());
                setUserStore(userStore);
            } else {
                setUserStore(null);
            }
        } else {
            // Any other transfer object type is rejected without changing this object.
            throw new IllegalArgumentException(
                    "Failed to merge TO to object, since TO is not "
                            + LoginModuleTO.class.getName());
        }
    }

    public LoginModuleTO toLoginModuleTO() {
        // The cast holds because toBaseObjectTO below always returns a LoginModuleTO.
        return (LoginModuleTO) toBaseObjectTO();
    }

    public BaseObjectTO toBaseObjectTO() {
        BaseObjectTO bto = super.toBaseObjectTO();

        // the key thing to change here is to to translate all the objects to
        // its ids instead of objects
        String loginPolicyId = null;
        String pwdQualityPolicyId = null;
        String pwdExpiryPolicyId = null;
        String userStoreId = null;
        LoginModuleTO.LoginMethodTO loginMethod = null;
        short autheLevel = 0;
        if (isComplete()) {
            // The login policy is fetched as a complete object, which may query the service, while
            // both password policies come only from the cache and stay null if no UUID is set.
            ILoginPolicy loginPolicy = getLoginPolicy();
            IPasswordQualityPolicy pwdQualityPolicy = getCachedPasswordQualityPolicy();
            IPasswordExpiryPolicy pwdExpiryPolicy = getCachedPasswordExpriyPolicy();
            IUserStore userStore = getUserStore();

            if (loginPolicy != null) {
                loginPolicyId = loginPolicy.getId();
            }

            if (pwdQualityPolicy != null) {
                pwdQualityPolicyId = pwdQualityPolicy.getId();
            }

            if (pwdExpiryPolicy != null) {
                pwdExpiryPolicyId = pwdExpiryPolicy.getId();
            }

            if (userStore != null) {
                // For the system store this is the id of SYSTEM_STORE, since getUserStore never
                // returns null for an empty UUID.
                userStoreId = userStore.getId();
            }

            if (getLoginMethod() != null) {
                // The login method is mapped across by its enum value string, so LoginMethod and
                // LoginMethodTO must share value names.
                loginMethod = LoginModuleTO.LoginMethodTO.valueOf(getLoginMethod()
                        .getEnumValue());
            }
            autheLevel = getAuthenticationLevel();
        }
        return new LoginModuleTO(bto, loginPolicyId, pwdQualityPolicyId,
                pwdExpiryPolicyId, userStoreId, loginMethod, autheLevel);
    }

    public String getSAMLAuthnContext() {
        // Unlike the other settings, this attribute name has no leading underscore.
        return getAttributeStringValueWithDefault("SAMLAuthnContext");
    }

    public void setSAMLAuthnContext(String SAMLAuthnContext) {
        setAttribute("SAMLAuthnContext", (SAMLAuthnContext == null) ? null : SAMLAuthnContext);
    }
}
