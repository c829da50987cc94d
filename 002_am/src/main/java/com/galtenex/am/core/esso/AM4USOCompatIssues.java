/*
 * Splits an attribute map by key pattern and groups the results by principal and resource, and
 * records a user's application enable and disable switches as ESSO attributes.
 * ProfiledAttributeSharing sends profiled keys to the entitlement's resolved password-sharing
 * principal and resource, and all other keys to the given principal and entitled resource,
 * gathering each principal's maps in an Entry. UpdatePseVersionWhenUserEnableDisableApp compares
 * two sets of user-disabled application ids: one from the Principal it is given and one from a
 * second copy loaded by the same UUID. It saves a "%userSetStatus" value for each id whose
 * membership differs. Construct it, call execute, then read the id arrays.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.util.QueryUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AM4USOCompatIssues {
    
    public static class ProfiledAttributeSharing
    {
        /**
         * A key counts as profiled when it is exactly "%multiple.profile" or ends in a dot
         * followed by one or more digits: "mail.2" matches, while "mail" and "mail.x" do not.
         */
        public static boolean isProfiledAttribute(String key)
        {
            return "%multiple.profile".equals(key) || key.matches("^.*\\.\\d+$");
        }
        
        /**
         * Holds, for one principal, a separate attribute map for each resource, so attributes
         * bound for different resources stay apart.
         */
        public static class Entry
        {
            IPrincipal principal;
            
            Map<IESSOResource,Map<String,String>> _map = new HashMap<IESSOResource,Map<String,String>>();
            
            /**
             * Creates and stores an empty map the first time a resource is asked for, so callers
             * can putAll into the result without a null check, and later calls for that resource
             * return the same map.
             */
            Map<String,String> getAttrs(IESSOResource r)
            {
                Map<String,String> attrs = _map.get(r);
                if(attrs == null) {
                    attrs = new HashMap<String,String>();
                    _map.put(r, attrs);
                }
                return attrs;
            }
            
            Set<IESSOResource> resourceSet(){
                return _map.keySet();
            }
        }
        
        /**
         * Finds or creates the Entry for p and records p in it before returning the per-resource
         * map. Repeated calls with the same p and r return the same map, so their puts add up in
         * one place.
         */
        public static Map<String,String> getAttrs(Map<IPrincipal,Entry> map,IPrincipal p,IESSOResource r)
        {
            Entry e = map.get(p);
            if(e == null) {
                e = new Entry();
                e.principal = p;
                map.put(p, e);
            }
            return e.getAttrs(r);
        }

        /**
         * Example: {"name":"a", "pwd.1":"x"} puts "name" under the given principal and entitled
         * resource, and "pwd.1" under the sharing principal and sharing resource. If the sharing
         * principal equals the given one, both maps end up in one Entry. An empty input returns an
         * empty collection, and the result is the values view of a map local to this call.
         */
        public static Collection<Entry> resolveSharingOfESSOAttrs(ISession session, IPrincipal principal, ESSOResourceEntitlement ent, Map<String, String> attributes)
        {
            Map<IPrincipal,Entry> map = new HashMap<IPrincipal,Entry>();
            
            if(attributes.size()==0) {
                return map.values();
            }
            
            Map<String,String> profileAttrs = new HashMap<String,String>();
            Map<String,String> nonProfileAttrs = new HashMap<String,String>();
            for(String key : attributes.keySet()) {
                if(isProfiledAttribute(key)) {
                    profileAttrs.put(key, attributes.get(key));
                }else {
                    nonProfileAttrs.put(key, attributes.get(key));
                }
            }
            
            IPrincipal pwdSharingPrincipal = ent.getResolvedPasswordSharingPrincipal();
            IESSOResource resource = ent.getEntitledResource();
            IESSOResource pwdSharingResource = ent.getResolvedPasswordSharingResource();
            
            // Each group is written only when it is non-empty, so no Entry with an empty map is
            // created.
            if(nonProfileAttrs.size()>0) {
                getAttrs(map, principal, resource).putAll(nonProfileAttrs);
            }
    
            if(profileAttrs.size()>0) {
                getAttrs(map, pwdSharingPrincipal, pwdSharingResource).putAll(profileAttrs);
            }
            
            return map.values();
        }
    }
    
    public static class UpdatePseVersionWhenUserEnableDisableApp
    {
        private Set<String> appIds2;
        private Set<String> appIds1;
        private Principal principal;
        
        /**
         * Reads the ids from the passed-in object first, then from a copy fetched by UUID. If the
         * fetch returns null, appIds1 stays null and execute does nothing.
         */
        public UpdatePseVersionWhenUserEnableDisableApp(Principal p)
        {
            principal = p;
            
            //P(2)
            appIds2 = p.getUserDisabledESSOAppIds();
            
            //P(1)
            Principal p1 = (Principal)QueryUtil.getCompleteObject(p.getUUID());
            if(p1!=null) {
                appIds1 = p1.getUserDisabledESSOAppIds();
            }
            
        }
        
        private HashSet<String> enabledIds = new HashSet<String>();
        
        private HashSet<String> disabledIds = new HashSet<String>();
        
        public String[] getEnabledIds() {
            return enabledIds.toArray(new String[enabledIds.size()]);
        }
    
        public String[] getDisabledIds() {
            return disabledIds.toArray(new String[disabledIds.size()]);
        }
        
        /**
         * Example: P(1)={a,b} and P(2)={b,c} give disabledIds={c} and enabledIds={a}. The ids are
         * sets of user-disabled applications, so an id that appears only in P(2) was just
         * disabled. Calling execute again adds to the same sets and saves again.
         */
        public void execute(ISession s)
        {
            if(appIds1==null || appIds2 == null) return;
            
            for(String id : appIds2) {
                if(!appIds1.contains(id)){
                    //P(1)里没有，但是P(2)里有，增加了
                    disabledIds.add(id);
                }
            }
            for(String id : appIds1) {
                if(!appIds2.contains(id)){
                    //P(2)里没有，但是P(1)里有，移除了
                    enabledIds.add(id);
                }
            }
            
            //save esso attrs
            HashMap<String,String> statusAttrs = new HashMap<String,String>();
            // One map is reused for every save, and each put replaces the same key, so each save
            // carries a single entry holding the current status.
            for(String id : enabledIds) {
                //有swtich变化。
                statusAttrs.put("%userSetStatus", "Enabled");
                ESSORepository.getInstance().saveESSOAttributes(s, principal.getUUID(), id, statusAttrs, null);
            }
            for(String id : disabledIds) {
                //有swtich变化。
                statusAttrs.put("%userSetStatus", "Disabled");
                ESSORepository.getInstance().saveESSOAttributes(s, principal.getUUID(), id, statusAttrs, null);
            }
            
        }
    }
    
}
