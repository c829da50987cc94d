/*
 * A stoppable handler for a key info set that creates editable key records by index.
 */
package com.galtenex.am.core;

import java.util.Map;

public interface IKeyInfoSetHandler extends IModuleHandler, IModuleFeature.IStopable {

    public IEditableKeyInfo createKeyInfo(int index, Map<String, String> environment);

    public IKeyInfoSet getKeyInfoSet();
}
