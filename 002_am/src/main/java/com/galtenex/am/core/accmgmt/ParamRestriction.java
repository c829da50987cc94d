package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.QueryUtil;

import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * This class is used by other core components in the evaluation of whether ParamRestriction on a Policy or its rule
 * matches. It's recommended to use static methods of this class in evaluating if such restrictions match to get better
 * consistency.
 * 
 * 
 */
public class ParamRestriction
{
    /**
     * Given a map of params, extract those with key starting with 'paramRestrict.' and put them into a new map with
     * the prefix removed from the keys.
     * 
     * @param params
     *            the context params.
     * @return null if params is null, otherwise a map containing all paramRestrict items with the 'paramRestrict.' prefix removed.
     */
    public static Map<String, String> extractContext(Map<String, String> params)
    {
        if (params == null)
        {
            return null;
        }

        String prefix = "paramRestrict.";

        // Keys without the prefix are dropped. For example "paramRestrict.iAge" becomes "iAge",
        // and "other" is left out.
        HashMap<String, String> m = new HashMap<String, String>();

        for (String k : params.keySet())
        {
            if (k.startsWith(prefix))
            {
                String k1 = k.substring(prefix.length());

                m.put(k1, params.get(k));
            }

        }

        return m;
    }

    // The following classes are used during velocity to provide a frendly interface
    // to get data information that is not available through standard VelocityContext
    // objects.

    public static class Attrs
    {
        /**
         * Copied from the constructor argument, so later changes to the caller's map do not show
         * here. evaluateParamRestriction writes to this field directly.
         */
        private HashMap<String, String> map = new HashMap<String, String>();

        public Attrs(HashMap<String, String> m)
        {
            if (m != null)
            {
                map.putAll(m);
            }
        }

        public String getStringAttr(String name)
        {
            return map.get(name);
        }

        public int getIntAttr(String name)
        {
            // A missing or unparsable value yields 0.
            return TypeUtil.parseInt(getStringAttr(name), 0);
        }
    }

    public static class BaseObject
    {

        private IBaseObject bo;

        private ISegment    segment;

        public BaseObject(IBaseObject o)
        {
            bo = o;

            // Loaded as a complete object so that the attribute and parent lookups below see full
            // data.
            if (!bo.isComplete())
            {
                bo = QueryUtil.getCompleteObject(bo);
            }

            if (bo.getParentUUID() != null)
            {
                segment = (ISegment) QueryUtil.getObject(bo.getParentUUID(), false);
            }
        }

        public String getId()
        {
            return bo.getId();
        }

        public String getName()
        {
            return bo.getName();
        }

        public String getDesc()
        {
            return bo.getDescription();
        }

        public String getDN()
        {
            return bo.getDN();
        }

        public String getStringAttr(String name)
        {
            String v = bo.getAttributeStringValueWithDefault(name);

            return v;
        }

        public int getIntAttr(String name)
        {
            // Undefined attributes are parsed from their raw string, falling back to 0. Defined
            // ones use the definition's default.
            if (bo.getAttributeDefinition(name) == null)
            {
                return TypeUtil.parseInt(bo.getAttributeStringValue(name), 0);
            }
            else
            {
                int v = bo.getAttributeIntegerValueWithDefault(name);

                return v;
            }
        }

        public Date getDateAttr(String name)
        {
            return bo.getAttributeDateValueWithDefault(name);
        }

        public String getSegmentId()
        {
            if (segment != null)
            {
                return segment.getId();
            }

            return null;
        }
    }

    public static class AuthUser extends BaseObject
    {
        private IUser user;

        public AuthUser(IUser u)
        {
            super(u);

            user = u;

            if (!user.isComplete())
            {
                user = (IUser) QueryUtil.getCompleteObject(user);
            }
        }

        public boolean belongsToGroup(String storeId, String grpId)
        {
            for (IGroup g : user.getGroups())
            {
                if (g.getId().equals(grpId))
                {
                    // With an empty or null storeId, any group with the matching ID counts.
                    // Otherwise only a group with that ID in the given store counts.
                    if (storeId != null && storeId.length() > 0)
                    {
                        if (g.getUserStore().getId().equals(storeId))
                        {
                            return true;
                        }
                    }
                    else
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        private static boolean matchRole(PrivilegeTO p, String appId, String role)
        {
            if (appId != null && appId.length() > 0)
            {
                // With an appId the role is matched as "appId/role", for example "app1/admin".
                // Without one it is matched as given.
                role = appId + '/' + role;
            }

            if (p.fld_Role.equals(role))
            {
                return true;
            }

            return false;
        }

        public boolean hasRole(String appId, String role)
        {
            for (PrivilegeTO p : user.getOwnApplicationRoles())
            {
                if (matchRole(p, appId, role))
                {
                    return true;
                }
            }

            for (PrivilegeTO p : user.getInheritedApplicationRoles())
            {
                if (matchRole(p, appId, role))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Evaluate the paramRestrictions using the context object.
     * 
     * @param s
     *            the user session. May be null. If null, the AUTH_USER will not be available in the evaluation.
     * @param expression
     *            the expression to be checked
     * @param context
     *            the context object prepared by the caller.
     * @param existingCx
     *            an optional velocity context whose entries are copied into the evaluation context.
     * @return true if all paramRestrictions are satisfied in the specified context.
     */
    public static boolean evaluateParamRestriction(ISession s, String expression, Map<String, String> context, VelocityContext existingCx)
        throws BaseException, BaseRuntimeException
    {
        // A null context always fails, even for an expression that needs no variables.
        if (context == null)
        {
            return false;
        }

        // Create VelocityContext from the context map created by extractContext()
        VelocityContext cx = new VelocityContext();

        // get attributes from existing velocity context
        if(existingCx != null)
        {
            for(Object k : existingCx.getKeys())
            {
                String key = (String) k;
                cx.put(key, existingCx.get(key));
            }
        }
        
        if (s != null)
        {
            // Set after the existing entries are copied, so it overrides any AUTH_USER passed in.
            cx.put("AUTH_USER", new AuthUser(s.getAuthenticatedUser()));
        }

        StringWriter out = new StringWriter();

        for (String key : context.keySet())
        {
            String value = context.get(key);

            // handle Attrs
            if (key.matches("Attrs\\.(.*)\\.(.*)"))
            {
                int firstDot = key.indexOf('.');
                int secondDot = key.indexOf('.', firstDot + 1);
                String varname = key.substring(firstDot + 1, secondDot);
                String attrname = key.substring(secondDot + 1);

                Attrs attrs = (Attrs) cx.get(varname);

                if (attrs == null)
                {
                    attrs = new Attrs(null);
                    cx.put(varname, attrs);
                }

                attrs.map.put(attrname, value);
            }

            else if (key.startsWith("i"))
            {
                cx.put(key, TypeUtil.parseInt(value, 0));
            }

            else if (key.startsWith("b"))
            {
                cx.put(key, Boolean.valueOf(value));
            }

            else
            {
                cx.put(key, value);
            }
        }

        try
        {
            // The output is exactly "true" only when the expression holds. Any other output,
            // including empty, counts as false.
            expression = "#if( " + expression + " )true#end";

            Velocity.init();

            Velocity.evaluate(cx, out, "EXPRESSION", expression);

            return "true".equalsIgnoreCase(out.getBuffer().toString());
        }
        catch (Exception e)
        {
            throw new SystemException.JavaRuntimeException("Error evaluating Velocity expression", e);
        }
    }
}
