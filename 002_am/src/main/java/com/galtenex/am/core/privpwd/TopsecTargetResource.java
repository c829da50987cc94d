/*
 * Holds the settings of one password target resource. initialize must run first: it stores the
 * context and resource, creates a repository, reads host, port and timeout, and loads the shell
 * script template when one is set. The attribute definitions and DEF_ names come through
 * ITopsecTargetResource.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class TopsecTargetResource implements ITopsecTargetResource{
	protected IServerContext ctx;
    protected PasswordTargetResource targetResource;
    protected UCMRepository repository;
    protected String host     = "";
    protected int port        = 0;
    protected int timeout     = 0;
    
    
    protected IShellScriptTemplate shellScriptTemplate;

   

	@Override
	public int getUpdatePasswordMode()
	{
		// Reads from targetResource, so it throws NullPointerException if called before
		// initialize.
		return targetResource.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
	}


	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		  this.ctx               = ctx;
	      this.targetResource    = (PasswordTargetResource)baseObj;
	      repository = new UCMRepository(ctx);

	      host                   = baseObj.getAttributeStringValueWithDefault(DEF_HOST.getName());
	      port                   = baseObj.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
	      // Scaled by 1000, so a stored 30 becomes 30000.
	      timeout                     = baseObj.getAttributeIntegerValueWithDefault(DEF_TIMEOUT.getName()) * 1000;
	      
	      IBaseObject bo =targetResource.getAttributeBaseObjectValueWithDefault("shell.script.template");
	      
	      // Without a template attribute the field stays null; otherwise the complete object is
	      // loaded and initialized with this resource.
	      if(bo!=null && bo instanceof IShellScriptTemplate){
	    	  shellScriptTemplate=(IShellScriptTemplate)ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null);
	    	  shellScriptTemplate.initialize(ctx, targetResource);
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

}
