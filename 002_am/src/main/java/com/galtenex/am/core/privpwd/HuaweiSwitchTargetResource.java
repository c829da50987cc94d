/*
 * Reads connection settings and an optional shell script template for a password target resource,
 * and turns a credential's linked shared credential into two launch attributes. initialize fills
 * the fields the other methods rely on, so it has to be called first. The attribute lookup uses
 * the global server context instance instead of the stored ctx.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.esso.IPrincipalApplicationAttribute;
import com.galtenex.am.core.esso.PrincipalApplicationAttribute;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

public class HuaweiSwitchTargetResource
  implements IHuaweiSwitchTargetResource, IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes
{
  protected IServerContext ctx;
  protected PasswordTargetResource targetResource;
  protected UCMRepository repository;
  protected String host = "";
  protected int port = 0;
  protected int timeout = 0;
  protected IShellScriptTemplate shellScriptTemplate;

  public int getUpdatePasswordMode()
  {
    // Depends on initialize having set targetResource; before that this throws
    // NullPointerException.
    return this.targetResource.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
  }

  public void initialize(IServerContext ctx, IBaseObject baseObj)
  {
    this.ctx = ctx;
    // Throws ClassCastException if baseObj is not a PasswordTargetResource.
    this.targetResource = ((PasswordTargetResource)baseObj);
    this.repository = new UCMRepository(ctx);
    this.host = baseObj.getAttributeStringValueWithDefault(DEF_HOST.getName());
    this.port = baseObj.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
    // Scaled by 1000 on load: a stored 30 becomes 30000.
    this.timeout = (baseObj.getAttributeIntegerValueWithDefault(DEF_TIMEOUT.getName()) * 1000);
    IBaseObject bo = this.targetResource.getAttributeBaseObjectValueWithDefault("shell.script.template");
    // The template field stays null unless the attribute holds an IShellScriptTemplate.
    if ((bo != null) && ((bo instanceof IShellScriptTemplate))) {
      // The complete object is loaded first and only then initialized with this resource.
      this.shellScriptTemplate = ((IShellScriptTemplate)ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null));
      this.shellScriptTemplate.initialize(ctx, this.targetResource);
    }
  }

  public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
    return ATTRIBUTE_DEFINITIONS_MAP;
  }

  public IAttributeDefinition[] getAttributeDefinitions()
  {
    return ATTRIBUTE_DEFINITIONS;
  }

  public IPrincipalApplicationAttribute[] getPrincipalApplicationAttributes(IPrincipal prn, UCMCredentialTO cred, UCMCheckoutEntry ck)
  {
    // prn and ck are ignored; the credential's EnabledCredential value is treated as a credential
    // UUID.
    UCMAttributeTO sharedRoot = cred.getAttribute("EnabledCredential");
    IPrincipalApplicationAttribute[] atts = null;
    if ((sharedRoot != null) && (sharedRoot.getStringValue() != null)) {
      // Does not read the ctx field, so this lookup does not depend on initialize.
      IServerContext cx = J2seServerContext.getInstance();
      UCMService svc = new UCMService(cx);
      UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
      // Without this flag the fetched credential would not carry the password copied below.
      resultCriteria.setIncludePassword(true);
      IUCMCredential scred = svc.getCredentialByUuid(cx.getServerSession(), sharedRoot.getStringValue(), resultCriteria);
      if (scred != null) {
        PrincipalApplicationAttribute aSuroot = new PrincipalApplicationAttribute();
        aSuroot.setName("%suroot.1");
        // %suroot.1 gets the clear password only when one is stored; shell.1 is always left
        // without a default.
        if (scred.getPassword() != null) {
          aSuroot.setDefaultValue(scred.getPassword().getClearValue());
        }
        PrincipalApplicationAttribute aShell = new PrincipalApplicationAttribute();
        aShell.setName("shell.1");
        atts = new IPrincipalApplicationAttribute[]{ aSuroot, aShell };
      }
    }
    // Returns null if the attribute, its value or the looked-up credential is missing; otherwise
    // exactly two attributes.
    return atts;
  }
}
