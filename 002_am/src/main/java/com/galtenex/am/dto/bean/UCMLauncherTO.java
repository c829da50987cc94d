/*
 * Describes one launcher application as a BaseObjectTO extended with per-key login information and
 * a default port. Whether it shows on the workstation is read from a base-class attribute, and
 * UCMLoginStrategyTO filters launchers by it.
 */
package com.galtenex.am.dto.bean;

import java.util.HashMap;
import java.util.Map;

public class UCMLauncherTO extends BaseObjectTO {

    private static final long serialVersionUID = 1L;

    private Map<String, UCMLauncherLoginInfoTO> loginInfo;
    private int defaultPort;
    
    public UCMLauncherTO() {
        
    }
    
    public UCMLauncherTO(BaseObjectTO to) {
        super(to);
    }

    public Map<String, UCMLauncherLoginInfoTO> getLoginInfo() {
        return loginInfo;
    }

    /**
     * Copies the entries into a fresh HashMap so later changes to the caller's map do not reach
     * this object. A null argument throws NullPointerException from putAll.
     */
    public void setLoginInfo(Map<String, UCMLauncherLoginInfoTO> loginInfo) {
        this.loginInfo = new HashMap<String, UCMLauncherLoginInfoTO>();
        this.loginInfo.putAll(loginInfo);
    }

    /**
     * Reads the ShowInWorkStation attribute through the base class, and the result decides whether
     * UCMLoginStrategyTO counts this launcher for the workstation.
     */
    public boolean isShowInWorkStation() {
        return getAttributeBooleanValueWithDefault(
                "ShowInWorkStation");
    }
    
    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    /**
     * Equality rests only on UUID. A null or non-BaseObjectTO argument is not equal, and an object
     * with a null UUID equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof BaseObjectTO && this.getUUID() != null && this.getUUID().equals(((BaseObjectTO) o).getUUID()));
    }
    
}
