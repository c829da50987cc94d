package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * Representation of an OTP token including its clear seed
 */
public class TokenInfoBeanWithClearSeed extends BaseObjectInfoBean {

    /** The getter method
     * @return the first seed in the map of seeds returned; a token may have
     * multiple seeds, see {@link #getSeeds()}
     */
    public String getSeed() {
        Map seeds = getSeeds();
        if (seeds==null || seeds.isEmpty()){
            return null;
        }
        // Which seed comes first depends on the map's iteration order, so with several seeds this
        // pick is not fixed.
        return (String)(seeds.values().iterator().next());
    }

    /** The getter method
     * @return The map of seeds and their alias
     */
    public Map getSeeds() {
        return getMap("seeds");
    }

    /** The getter method
     * @return The lightweight token object.
     */
    public TokenInfoBean getTokenInfoBean() {
        // A new bean is built on every call, so edits to it are not stored back.
        Map tokenInfoMap = getMap("tokenInfoBean");
        if (tokenInfoMap==null){
            return null;
        }
        // Setter and getter differ: this reads the key as a map, while the setter stores a bean
        // object under the same key.
        TokenInfoBean bean = new TokenInfoBean();
        bean.setFrom(tokenInfoMap);
        return bean;
    }

    /** The setter method
     * @param value The lightweight token object.
     */
    public void setTokenInfoBeans(TokenInfoBean value) {
        set("tokenInfoBean", value);
    }

}
