/*
 * Configures a password target resource that is reached through a TelnetSshConnection. initialize
 * must run first. It stores the server context and target, reads host, port, timeout and command
 * terminator from the target's attributes to build the connection, and loads an optional shell
 * script template. Several interface methods return fixed values that switch off login
 * verification, auto sign-on and auto update. getPrincipalApplicationAttributes supplies two
 * attributes filled from a linked credential.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.esso.IPrincipalApplicationAttribute;
import com.galtenex.am.core.esso.PrincipalApplicationAttribute;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

public class CiscoTargetResource implements ICiscoTargetResource, IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes {

    protected IServerContext ctx;

    protected PasswordTargetResource baseObj;
    protected UCMRepository repository;

    // connection data
    protected String host = "";
    /**
     * These defaults hold until initialize overwrites them, so port and timeout stay 0 on an
     * uninitialized instance.
     */
    protected int port = 0;
    protected int timeout = 0;
    protected String commandTerminator = "";
    protected TelnetSshConnection connection;

    // change config script
    protected IShellScriptTemplate shellScriptTemplate;

    /**
     * Both are read from JVM system properties when the instance is created. rootFolder is null
     * when ACMATRIX_HOME is not set.
     */
    protected String fileSeparator = System.getProperty("file.separator");
    protected String rootFolder = System.getProperty("ACMATRIX_HOME");


    @Override
    public String getPrivilegedCredential() {
        // Read from the target's attribute, falling back to the definition's default.
        return baseObj.getAttributeStringValueWithDefault(DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL.getName());
    }

    @Override
    public int getVerifyLoginFrequency() {
        // Fixed at 0 regardless of configuration, like the two boolean answers below.
        return 0;
    }

    @Override
    public boolean isAutoSignOnSupported() {
        return false;
    }

    @Override
    public boolean isAutoUpdateSupported() {
        return false;
    }

    /**
     * The argument is accepted and discarded; no application is kept.
     */
    @Override
    public void setESSOApplication(IESSOApplication essoApp) {

    }

    @Override
    public void setESSOApplicationTemplate(ESSOApplicationTemplate essoAppTemplate) {

    }

    @Override
    public int getUpdatePasswordMode() {
        return this.baseObj.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
    }

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        this.ctx = ctx;
        // The cast requires a PasswordTargetResource. Any other IBaseObject throws
        // ClassCastException here, after ctx is set but before the other fields are.
        this.baseObj = (PasswordTargetResource) baseObj;
        this.repository = new UCMRepository(this.ctx);

        // connection data
        host = baseObj.getAttributeStringValueWithDefault(DEF_HOST.getName());
        port = baseObj.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
        // The stored value is multiplied by 1000 before it reaches the connection, so 30 becomes
        // 30000.
        timeout = baseObj.getAttributeIntegerValueWithDefault(DEF_TIMEOUT.getName()) * 1000;
        commandTerminator = baseObj.getAttributeStringValueWithDefault(DEF_COMMANDTERMINATOR.getName());
        // The connection is only constructed here; nothing in this method opens it.
        connection = new TelnetSshConnection(timeout, commandTerminator);

        // change config script
        IBaseObject bo = this.baseObj.getAttributeBaseObjectValueWithDefault("shell.script.template");
        // The template is optional, and the field stays null when the attribute is absent or of
        // another type. When present, the stored reference is replaced by the complete object from
        // the query service, which is then initialized against this target.
        if (bo != null && bo instanceof IShellScriptTemplate) {
            this.shellScriptTemplate = (IShellScriptTemplate) this.ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null);
            this.shellScriptTemplate.initialize(ctx, this.baseObj);
        }
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    @Override
    public IPrincipalApplicationAttribute[] getPrincipalApplicationAttributes(IPrincipal prn, UCMCredentialTO cred, UCMCheckoutEntry ck) {

        // Returns null, not an empty array, unless the linked credential is present and found.
        IPrincipalApplicationAttribute[] atts = null;

        // Reads the UUID of the linked credential from attribute "EnabledCredential". The lookup
        // uses a new UCMService on the J2seServerContext singleton, with passwords included, not
        // this instance's ctx.
        UCMAttributeTO sharedRoot = cred.getAttribute("EnabledCredential");        
        if (sharedRoot != null && sharedRoot.getStringValue() != null) {
            IServerContext cx = J2seServerContext.getInstance();
            UCMService svc = new UCMService(cx);
            UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
            resultCriteria.setIncludePassword(true);
            IUCMCredential scred = svc.getCredentialByUuid(cx.getServerSession(), sharedRoot.getStringValue(), resultCriteria);
            if (scred != null) {
                PrincipalApplicationAttribute aSuroot = new PrincipalApplicationAttribute();
                aSuroot.setName("%suroot.1");

                // Without a password the attribute is still returned, just without a default
                // value.
                if (scred.getPassword() != null) {
                    aSuroot.setDefaultValue(scred.getPassword().getClearValue());
                }

                PrincipalApplicationAttribute aShell = new PrincipalApplicationAttribute();
                aShell.setName("shell.1");
                // The second attribute carries the target's "command.startEnableMode" value as its
                // default.
                String cmd = this.baseObj.getAttributeStringValueWithDefault("command.startEnableMode");
                aShell.setDefaultValue(cmd);

                atts = new IPrincipalApplicationAttribute[] { aSuroot, aShell };
            }
        }

        return atts;
    }
}
