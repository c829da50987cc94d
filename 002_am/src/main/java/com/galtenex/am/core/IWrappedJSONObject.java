/*
 * Object whose content is read and replaced as a whole org.json JSONObject.
 */
package com.galtenex.am.core;

import org.json.JSONObject;

public interface IWrappedJSONObject {

    public JSONObject getJSON();

    public void setJSON(JSONObject json);

}
