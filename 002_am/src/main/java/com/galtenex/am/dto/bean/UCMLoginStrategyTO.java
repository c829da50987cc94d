/*
 * Holds the login options a server offers: clear-password display, PSM with its SSO protocols, and
 * launcher applications. isReady reports whether any option is on. The workstation variants
 * replace the launcher flag with a check that at least one configured launcher has
 * ShowInWorkStation set. The flag and the launcher list are set separately, so the flag can be
 * true while no workstation launcher exists, or the reverse.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;

public class UCMLoginStrategyTO implements ITransferObject{

    private static final long serialVersionUID = 1L;

    /**
     * Whether Show Password in Client. 
     */
    private boolean displayClearPasswordEnabled;
    
    /**
     * Whether PSM feature is enabled on this server.
     */
    private boolean psmEnabled;

    private List<String> psmSsoProtocol;
    
    /**
     * Whether UCM Launcher feature is enabled on this server.
     */
    private boolean ucmLauncherEnabled;
    
    /**
     * List of all instances of UCM launcher application configured.
     */
    private List<UCMLauncherTO> ucmLauncherApplication;
    
    public boolean isDisplayClearPasswordEnabled() {
        return displayClearPasswordEnabled;
    }

    public void setDisplayClearPasswordEnabled(boolean displayClearPasswordEnabled) {
        this.displayClearPasswordEnabled = displayClearPasswordEnabled;
    }

    public boolean isPsmEnabled() {
        return psmEnabled;
    }

    public void setPsmEnabled(boolean psmEnabled) {
        this.psmEnabled = psmEnabled;
    }

    public List<String> getPsmSsoProtocol() {
        return psmSsoProtocol;
    }

    public void setPsmSsoProtocol(List<String> psmSsoProtocol) {
        this.psmSsoProtocol = psmSsoProtocol;
    }

    public boolean isUcmLauncherEnabled() {
        return ucmLauncherEnabled;
    }

    /**
     * Builds the filtered list only to test its size. It is true when some launcher shows on the
     * workstation, whatever ucmLauncherEnabled holds.
     */
    public boolean isUcmLauncherEnabledForWorkStation() {
        return (this.getUcmLauncherApplicationForWorkStation().size() > 0) ?
                true : false;
     }

    public void setUcmLauncherEnabled(boolean ucmLauncherEnabled) {
        this.ucmLauncherEnabled = ucmLauncherEnabled;
    }

    public List<UCMLauncherTO> getUcmLauncherApplication() {
        return ucmLauncherApplication;
    }
    
    /**
     * Returns a new list on each call, empty when the stored list is null or empty. It keeps the
     * stored order of the launchers that pass isShowInWorkStation, and changing it does not alter
     * the stored list.
     */
    public List<UCMLauncherTO> getUcmLauncherApplicationForWorkStation() {
       List<UCMLauncherTO> res = new ArrayList<UCMLauncherTO>();
       if ((this.ucmLauncherApplication != null) &&
           (this.ucmLauncherApplication.size() > 0)) {
           for (UCMLauncherTO launcherTO : this.ucmLauncherApplication) {
               if (launcherTO.isShowInWorkStation()) {
                   res.add(launcherTO);
               }
           }
       }
       return res;
    }
    
    public void setUcmLauncherApplication(
            List<UCMLauncherTO> ucmLauncherApplication) {
        this.ucmLauncherApplication = ucmLauncherApplication;
    }

    /**
     * Uses only the ucmLauncherEnabled flag and never looks at the launcher list.
     */
    public boolean isReady() {
        return (isDisplayClearPasswordEnabled() || isPsmEnabled()
                || isUcmLauncherEnabled());
    }
    
    /**
     * Stops at the first launcher shown on the workstation. With display and PSM off and launchers
     * [hidden, shown], the loop sets the flag on the second, and the method returns true. Its
     * launcher result matches isUcmLauncherEnabledForWorkStation without building a list.
     */
    public boolean isReadyForWorkStation() {
        boolean isLauncherForWorkStationReady = false;
        
        if (this.ucmLauncherApplication != null && this.ucmLauncherApplication.size() > 0) {
            for (UCMLauncherTO launcherTO : this.ucmLauncherApplication) {
                if (launcherTO.isShowInWorkStation()) {
                    isLauncherForWorkStationReady = true;
                    break;
                }
            }
        }

        return (isDisplayClearPasswordEnabled() || isPsmEnabled() || isLauncherForWorkStationReady);
    }
    
}
