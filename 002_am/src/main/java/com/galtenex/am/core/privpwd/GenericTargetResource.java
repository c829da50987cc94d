/*
 * Holds the connection settings that the telnet-based subclass uses to log in and run password
 * scripts. initialize must run first: it reads host, port, timeout, command terminator and prompt
 * strings from the target resource's attributes, falls back to attribute-definition defaults for
 * some of them, and builds the shared connection object and BeanShell interpreter.
 * getUpdatePasswordMode also reads targetResource, so it needs initialize as well. The password
 * hooks in this class do nothing; subclasses override them.
 */
package com.galtenex.am.core.privpwd;

import bsh.Interpreter;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class GenericTargetResource  
    implements IGenericTargetResource, IConnectorFeature.IChangePassword {

	protected IServerContext ctx;
    protected IPasswordTargetResource targetResource; 
    protected UCMRepository repository;
    protected Interpreter beanShell;
    protected TelnetSshConnection conn;
    protected String commandTerminator;
    protected String host;
    protected int port;
    protected int timeout;
    protected String shell;
    protected String shellSu;
    protected String loginPrompt;
    protected String passwordPrompt;


    
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }


    public IAttributeDefinition[] getAttributeDefinitions() {
    	return ATTRIBUTE_DEFINITIONS;
    }
    
    public int getUpdatePasswordMode() {
        // Reads the mode from the target resource's attribute, falling back to its definition
        // default, so this throws if initialize has not set targetResource.
        return targetResource.getAttributeIntegerValueWithDefault("UpdatePasswordMode");
    }


    
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.ctx = ctx;
		targetResource = (IPasswordTargetResource)baseObj;
		repository = new UCMRepository(ctx);
        beanShell = new Interpreter();
        host = targetResource.getAttributeStringValue("host");
        port = targetResource.getAttributeIntegerValue("port");
        timeout = baseObj.getAttributeIntegerValueWithDefault("timeout");
        // A timeout of 0, whether unset or configured as 0, is replaced by the DEF_TIMEOUT default
        // parsed from its string form.
        if (timeout == 0) timeout = Integer.parseInt(DEF_TIMEOUT.getDefaultValue().toString());
        // convert to milliseconds
        timeout *= 1000;
        commandTerminator = baseObj.getAttributeStringValueWithDefault("commandTerminator");
        // conn keeps the timeout and terminator given here, so later changes to those fields do
        // not reach it.
        conn = new TelnetSshConnection(timeout, commandTerminator);
        // The shell prompt is used as read, with no fallback, unlike the su, login and password
        // prompts below.
        shell = targetResource.getAttributeStringValue("prompt.shellPrompt");
        shellSu = targetResource.getAttributeStringValue("prompt.suShellPrompt");
        if (shellSu == null) shellSu = DEF_PROMPT_SU_SHELL_PROMPT.getDefaultValue().toString();
        loginPrompt = targetResource.getAttributeStringValue("prompt.loginUsername");
        if (loginPrompt == null) loginPrompt = DEF_PROMPT_LOGIN_USERNAME.getDefaultValue().toString();
        passwordPrompt = targetResource.getAttributeStringValue("prompt.loginPassword");
        if (passwordPrompt == null) passwordPrompt = DEF_PROMPT_LOGIN_PASSWORD.getDefaultValue().toString();
	}
	
	/**
	 * No-op hook; GenericTelnetTargetResource overrides it to run the reset script with test
	 * credentials.
	 */
	protected void testResetPassword(IUCMCredential credential, Password newPassword) {
	}


    public void changePassword(IUCMCredential credential, Password newPassword) {
	}
}
