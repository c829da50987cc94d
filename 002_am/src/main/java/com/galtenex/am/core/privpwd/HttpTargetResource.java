/*
 * Declares the attribute set of an HTTP target resource and hands every password operation to
 * another password target resource handler, named by its password.update.connector attribute.
 * initialize loads that referenced object, gets its module handler from the server context and
 * initializes it. testConnection, verifyLogin, resetPassword and changePassword forward to that
 * handler when it implements the matching feature interface and otherwise throw UCMException. The
 * constructor limits which handler classes may be chosen for the connector attribute. Without a
 * delegate, getUpdatePasswordMode returns -1.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.Map;

public class HttpTargetResource
		implements
			IPasswordTargetResourceHandler,
			IConnectorFeature.IChangePassword,
			IConnectorFeature.IResetPassword,
			IConnectorFeature.IVerifyLogin,IConnectorFeature.ITestConnection {

	/**
	 * The HTTP resource itself, read for the connector reference and the test-connection user and
	 * password.
	 */
	private IPasswordTargetResource targetResource;

	public static final String ATTR_URL 					= "HttpURL";
	public static final String ATTR_LAUNCHING_URL 			= "LaunchingURL";
	public static final String ATTR_APPLICATION_TITLE 		= "ApplicationTitle";
	public static final String ATTR_MATCHING_URL 			= "MatchingURL";
	public static final String ATTR_ELEMENT_USER_ID 		= "ElementUserId";
	public static final String ATTR_ELEMENT_PASSWORD 		= "ElementPassword";
	public static final String ATTR_ELEMENT_SUBMIT 			= "ElementSubmit";
	public static final String ATTR_LOGIN_SUCEESS_URL		= "LoginSuccessURL";
	public static final String ATTR_LOGIN_SUCCESS_IDENTIFIER= "LoginSuccessIdentifier";
	public static final String ATTR_PASSWORD_UPDATE_CONNECTOR = "password.update.connector";
    public static final String ATTR_HTTP_AUTOLOGIN_TYPE 	= "HttpAutoLoginType";
	public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";

	/**
	 * Each of the nine definitions from here to DEF_LOGIN_SUCCESS_IDENTIFIER describes an
	 * unencrypted string attribute, with no default set here.
	 */
	public static final AttributeDefinition DEF_URL = new AttributeDefinition(
			ATTR_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_LAUNCHING_URL = new AttributeDefinition(
			ATTR_LAUNCHING_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_APPLICATION_TITLE = new AttributeDefinition(
			ATTR_APPLICATION_TITLE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_MATCHING_URL = new AttributeDefinition(
			ATTR_MATCHING_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_ELEMENT_USER_ID = new AttributeDefinition(
			ATTR_ELEMENT_USER_ID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_ELEMENT_PASSWORD = new AttributeDefinition(
			ATTR_ELEMENT_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_ELEMENT_SUBMIT = new AttributeDefinition(
			ATTR_ELEMENT_SUBMIT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_LOGIN_SUCEESS_URL = new AttributeDefinition(
			ATTR_LOGIN_SUCEESS_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_LOGIN_SUCCESS_IDENTIFIER = new AttributeDefinition(
			ATTR_LOGIN_SUCCESS_IDENTIFIER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * This is not final and is a single static instance shared by every HttpTargetResource. Its
     * value must be a base object of class PasswordTargetResource, and the constructor changes its
     * criteria choice list.
     */
    public  static AttributeDefinition DEF_PASSWORD_UPDATE_CONNECTOR =
        new AttributeDefinition(
	             ATTR_PASSWORD_UPDATE_CONNECTOR, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
                .setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordTargetResource);


    public static final AttributeDefinition DEF_HTTP_AUTOLOGIN_TYPE =
        new AttributeDefinition(
    	        ATTR_HTTP_AUTOLOGIN_TYPE, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(new Boolean(false));

	/**
	 * Defaults to 30 when the attribute is not set.
	 */
	public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT =
        new AttributeDefinition(
        		ATTR_CLIENT_LAUNCHING_TIMEOUT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30);

    /**
     * Holds 12 definitions; the map below is built from this array, so an attribute added here is
     * also found by name.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
    	DEF_URL,
    	DEF_LAUNCHING_URL,
    	DEF_APPLICATION_TITLE,
    	DEF_MATCHING_URL,
    	DEF_ELEMENT_USER_ID,
    	DEF_ELEMENT_PASSWORD,
    	DEF_ELEMENT_SUBMIT,
    	DEF_LOGIN_SUCEESS_URL,
    	DEF_LOGIN_SUCCESS_IDENTIFIER,
    	DEF_PASSWORD_UPDATE_CONNECTOR,
    	DEF_HTTP_AUTOLOGIN_TYPE,
    	DEF_CLIENT_LAUNCHING_TIMEOUT
    };

    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * The delegate handler. It stays null unless initialize finds a PasswordTargetResource in the
     * connector attribute; every feature method checks it.
     */
    private IPasswordTargetResourceHandler handlerPasswordUpdateConnector;
    /**
     * The complete delegate object, kept so testConnection can edit a copy of it and re-initialize
     * the handler.
     */
    private IBaseObject boCompletePasswordUpdateConnector;
    private IServerContext ctx;

    /**
     * Limits the connector choice to objects whose handlerClass matches one of five short handler
     * class names, combined with OR. Because the definition is static, every new instance sets the
     * same criteria on it again.
     */
    public HttpTargetResource() {
	    Disjunction criteria = Restrictions.disjunction();
	    criteria.add(Restrictions.eq("handlerClass", IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass()));
	    criteria.add(Restrictions.eq("handlerClass", IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass()));
	    criteria.add(Restrictions.eq("handlerClass", IUCMConstant.TargetResource.WINDOWS_TARGET_RESOURCE.getShortHandlerClass()));
	    criteria.add(Restrictions.eq("handlerClass", IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass()));
	    criteria.add(Restrictions.eq("handlerClass", IUCMConstant.TargetResource.CONNECTOR_WINDOWS.getShortHandlerClass()));
	    DEF_PASSWORD_UPDATE_CONNECTOR.setCriteriaChoiceList(criteria);
    }

	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		targetResource = (IPasswordTargetResource)baseObj;
		this.ctx = ctx;
        // If the attribute is empty or refers to something other than a password target resource,
        // both delegate fields stay null.
        final IBaseObject bo = targetResource.getAttributeBaseObjectValueWithDefault(ATTR_PASSWORD_UPDATE_CONNECTOR);
        if (bo != null && bo instanceof IPasswordTargetResource) {
            // Loads the complete referenced object before the handler is looked up and initialized
            // with it.
            this.boCompletePasswordUpdateConnector =
                ctx.getQueryService().getCompleteObject(
                        ctx.getServerSession(), bo, null, null);
            // The handler is found by the user store id derived from the object's UUID, the
            // PasswordTargetResource class and the object's id.
            handlerPasswordUpdateConnector =
            	(IPasswordTargetResourceHandler)ctx.getModuleHandlerEx(
                    UUIDUtil.getUserStoreId(boCompletePasswordUpdateConnector.getUUID()),
                    EnumConstant.ObjectClass.PasswordTargetResource,
                    boCompletePasswordUpdateConnector.getId());
            handlerPasswordUpdateConnector.initialize(ctx, boCompletePasswordUpdateConnector);
         }
	}

	/**
	 * Example: with no connector configured, initialize leaves the handler null and this returns
	 * -1.
	 */
	public int getUpdatePasswordMode() {
		if (handlerPasswordUpdateConnector != null)
			return handlerPasswordUpdateConnector.getUpdatePasswordMode();
		else
			return -1;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Copies this resource's test user and password onto an editable copy of the delegate object.
	 * It re-initializes the delegate handler with that copy and then calls its testConnection. The
	 * handler stays initialized with the edited copy for later calls on this instance.
	 */
	public void testConnection() {
        if (handlerPasswordUpdateConnector != null && handlerPasswordUpdateConnector instanceof IConnectorFeature.ITestConnection) {
        	String loginId = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
    		String password = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
    		if (boCompletePasswordUpdateConnector != null) {
				PasswordTargetResource bo = (PasswordTargetResource) boCompletePasswordUpdateConnector;
				// The attributes are set on the object returned by edit, not on
				// boCompletePasswordUpdateConnector itself.
				bo = (PasswordTargetResource) ctx.getUpdateService().edit(ctx.getServerSession(), boCompletePasswordUpdateConnector, null);
				bo.setAttribute(DEF_TEST_CONNECTION_USER.getName(), loginId, AttributeTO.DataType.STRING);
				bo.setAttribute(DEF_TEST_CONNECTION_PASSWORD.getName(), password, AttributeTO.DataType.STRING);
				handlerPasswordUpdateConnector.initialize(ctx, bo);
				((IConnectorFeature.ITestConnection)handlerPasswordUpdateConnector).testConnection();
			}else {
	            throw new UCMException("Target resource to update http target target resource password in null");
			}
        }else {
            throw new UCMException("Target resource handler to update http target target resource password in null or doesn't implement test connection");
        }
	}

	/**
	 * Passes the credential through unchanged; whether the login succeeds is decided by the
	 * delegate.
	 */
	public void verifyLogin(IUCMCredential currentCredential) {
        if (handlerPasswordUpdateConnector != null && handlerPasswordUpdateConnector instanceof IConnectorFeature.IVerifyLogin) {
        	((IConnectorFeature.IVerifyLogin)handlerPasswordUpdateConnector).verifyLogin(currentCredential);
        }else {
            throw new UCMException("Target resource handler to update http target target resource password in null or doesn't implement verify login");
        }
	}

	/**
	 * Passes the reset through unchanged; the delegate decides which account logs in to reset the
	 * password.
	 */
	public void resetPassword(IUCMCredential credential, Password newPassword) {
        if (handlerPasswordUpdateConnector != null && handlerPasswordUpdateConnector instanceof IConnectorFeature.IResetPassword) {
        	((IConnectorFeature.IResetPassword)handlerPasswordUpdateConnector).resetPassword(credential, newPassword);
        }else {
            throw new UCMException("Target resource handler to update http target target resource password in null or doesn't implement reset password");
        }
	}

	/**
	 * Passes the change through unchanged; a delegate missing or not supporting change password
	 * gives an exception, never a silent no-op.
	 */
	public void changePassword(IUCMCredential credential, Password newPassword) {
        if (handlerPasswordUpdateConnector != null && handlerPasswordUpdateConnector instanceof IConnectorFeature.IChangePassword) {
        	((IConnectorFeature.IChangePassword)handlerPasswordUpdateConnector).changePassword(credential, newPassword);
        }else {
            throw new UCMException("Target resource handler to update http target target resource password in null or doesn't implement change password");
        }
	}

}
