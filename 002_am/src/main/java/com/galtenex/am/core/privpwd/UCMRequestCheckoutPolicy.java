/*
 * Decides which checkout options a credential request offers: clear-password display, proxy-based
 * login and launcher applications. getLoginStrategyMap derives initial flags from the first
 * credential's object class, the configuration object and the safe's attributes. It then narrows
 * the proxy and launcher flags by whether UCMProxy and UCMGateway produce any login strategies for
 * the request, and stores those lists only when the matching flag stays true.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMLauncherTO;
import com.galtenex.am.dto.bean.UCMLoginStrategyTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.server.IServerContext;

import java.util.List;

public class UCMRequestCheckoutPolicy {
	
	public static UCMLoginStrategyTO getLoginStrategyMap(IServerContext context, ISession session, UCMRequestTO request, BaseObjectTO configuration, IPasswordSafe safe){
    	
		UCMLoginStrategyTO res = new UCMLoginStrategyTO();
				
		try{
			
			UCMCredentialTO cred = request.getCredentials().get(0);
			boolean isCredentialPart = (cred.getObjectClass()==EnumConstant.ObjectClass.UCMCredentialPart);
			
			boolean enableUcmLauncher = true;
			boolean enablePsmProxyAfterCheckout = true;
			boolean enableDisplayPasswordWithoutApproval = true;
			boolean enableDisplayPasswordAfterCheckout = true;
			
			
			// A credential part never gets the launcher or the proxy. For a whole credential, the
			// launcher needs a non-empty resource UUID and the proxy needs the PanskyEnabled
			// configuration flag.
			if(isCredentialPart){
				enableUcmLauncher = false;
				enablePsmProxyAfterCheckout = false;
			}else{
			
				enableUcmLauncher = request.getResourceUuid() != null && !request.getResourceUuid().isEmpty();
				enablePsmProxyAfterCheckout = configuration.getAttributeBooleanValueWithDefault(
						"PanskyEnabled");
			}
					
			enableDisplayPasswordWithoutApproval = configuration.getAttributeBooleanValueWithDefault(
					"EnableDisplayPasswordForCredentialWithoutApproval");
				
			enableDisplayPasswordAfterCheckout = safe.getAttributeBooleanValueWithDefault(
            		"EnableDisplayPasswordAfterCheckout");
			
			// With zero or fewer required approval levels, display after checkout also needs the
			// without-approval flag; for example, a safe flag of true with a configuration flag of
			// false gives false.
			if (request.getRequiredApprovalLevels() <=0)
				enableDisplayPasswordAfterCheckout = enableDisplayPasswordAfterCheckout && enableDisplayPasswordWithoutApproval;
			res.setDisplayClearPasswordEnabled(enableDisplayPasswordAfterCheckout);
			
			List<String> psmSsoProtocols = UCMProxy.genLoginStrategy(request);
			enablePsmProxyAfterCheckout = enablePsmProxyAfterCheckout 
					&& psmSsoProtocols != null 
					&& !psmSsoProtocols.isEmpty();
			
			res.setPsmEnabled(enablePsmProxyAfterCheckout);
			
			if(enablePsmProxyAfterCheckout)
				res.setPsmSsoProtocol(psmSsoProtocols);
			
			List<UCMLauncherTO> lstLauncherTO = UCMGateway.genLoginStrategy(context, session, request);
					
			enableUcmLauncher = enableUcmLauncher 
					&& lstLauncherTO != null
					&& !lstLauncherTO.isEmpty();
			
			res.setUcmLauncherEnabled(enableUcmLauncher);
			
			if(enableUcmLauncher)
				res.setUcmLauncherApplication(lstLauncherTO);
			
		}catch(Exception e){
			// Any exception is printed and swallowed, so the method returns the result with only
			// the fields set before the failure.
			e.printStackTrace();
		}
		
		return res;
	}
}
