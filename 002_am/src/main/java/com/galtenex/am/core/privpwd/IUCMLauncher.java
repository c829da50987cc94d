package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.dto.bean.UCMLauncherLoginInfoTO;

import java.util.Map;

/**
 * The data-class interface to represent a UCM Launcher which offers GUIDs and launching way.
 */
public interface IUCMLauncher extends IEditableBaseObject
{

    /**
     * Login info entries keyed by string.
     */
    public Map<String, UCMLauncherLoginInfoTO> getLoginInfo();
}
