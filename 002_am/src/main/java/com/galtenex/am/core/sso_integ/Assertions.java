/*
 * Wraps JSON objects in typed accessors so callers can build and read provisioning assertions that
 * travel as a JSON array of objects, each tagged with its kind under the "_name" key. A Bean holds
 * the underlying JSONObject, and BaseAssertion gives subclasses string, string-array, date and
 * null-marker accessors over it, while UserIdentity, AdminRole and RetainOtherAdminRoles only add
 * key names on top. marshal stamps the subclass's name into "_name" before serializing. The static
 * find parses a marshalled array and returns the objects whose "_name" matches, which callers then
 * load into a fresh assertion through unmarshal.
 */
package com.galtenex.am.core.sso_integ;

import com.galtenex.am.core.util.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assertion classes generically wrap around JSONObject directly.
 * Each class corresponds to an assertion. 
 */
public class Assertions {

    /**
     * Stores assertions in JSONObject while class is handy to access the json.
     * Assertion class is a set of type-aware accessors to a json object.
     */
    static class Bean  {
        /**
         * Starts as an empty object so accessors work before anything is unmarshalled; the
         * constructor keeps this empty object when given null.
         */
        protected JSONObject jo = new JSONObject();

        public Bean (JSONObject j) {
            if (j != null) {
                this.jo = j;
            } 
        }

        /**
         * Replaces the held object with the parsed string, so fields set earlier are dropped
         * rather than merged.
         */
        public void unmarshal (String j) {
            this.jo = JSONUtil.toJSONObject(j);
        }

        /**
         * Keeps a reference to the given object rather than a copy, so reads see the caller's
         * object.
         */
        public void unmarshal (JSONObject j) {
            this.jo = j;
        }

        public JSONObject marshal () {
            return jo;
        }
    }

    /**
     * Walks the parsed array and hands each object entry to the Comparable, which serves here as a
     * per-element callback; its return value is ignored, and entries that are not objects are
     * skipped.
     */
    private static void find (Comparable<JSONObject> cmp, String marshalled) {
        JSONArray arr = JSONUtil.parseJSONArray(marshalled);
        for (int i=0; i<arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                cmp.compareTo(o);
            }
        }
    }
    
    /**
     * Collects, in array order, every object whose "_name" equals name; objects without "_name"
     * never match. Example: for
     * [{"_name":"AdminRole"},{"_name":"UserIdentity"},{"_name":"AdminRole"}] and name "AdminRole",
     * the list holds the first and third entries. No match gives an empty list, not null.
     */
    static List<JSONObject> find (final String name, String marshalled) {
        final ArrayList<JSONObject> oo = new ArrayList<JSONObject>();
        Comparable<JSONObject> cmp = new Comparable<JSONObject>() {
            public int compareTo(JSONObject o) {
                if (name.equals(o.optString("_name", null))) {
                    oo.add(o);
                    return 0;
                } else {
                    return 1;
                }
            }
        };
        find(cmp, marshalled);
        return oo;
    }

    /**
     * Subclasses add wrapper methods for typed access on a JSONObject.
     */
    abstract static class BaseAssertion {
        /**
         * Every assertion starts with its own empty Bean; unmarshal swaps the Bean's object, not
         * the Bean itself.
         */
        protected Bean bean = new Bean(null);

        /**
         * Supplies the tag that marshal writes under "_name" and that find matches on.
         */
        protected abstract String name ();

        public String getString (String key) {
            // A missing key gives null rather than an empty string.
            return bean.jo.optString(key, null);
        }

        public void setString (String key, String value) {
            JSONUtil.put(bean.jo, key, value);
        }

        public String[] getStrings (String key) {
            JSONArray arr = bean.jo.optJSONArray(key);
            // Null when the key is missing or does not hold an array.
            if (arr == null) return null;
            return JSONUtil.toStrings(arr);
        }

        public void setStrings (String key, String[] values) {
            // A null array leaves any existing value in place instead of clearing it.
            if (values == null) return;
            JSONArray arr = JSONUtil.toJSONArray(values);
            JSONUtil.put(bean.jo, key, arr);
        }

        /**
         * Appends to the array under key, first storing a new empty array when none exists, so
         * repeated calls build up a list such as the user's groups.
         */
        public void addString (String key, String value) {
            JSONArray arr = bean.jo.optJSONArray(key);
            if (arr == null) {
                arr = new JSONArray();
                JSONUtil.put(bean.jo, key, arr);
            }
            arr.put(value);
        }

        public void setDate (String key, Date t) {
            JSONUtil.put(bean.jo, key, t);
        }

        public Date getDate (String key) {
            return JSONUtil.optDate(bean.jo, key);
        }

        /**
         * Records an explicit null as a separate flag key. For example, key "end" sets "end_null"
         * to true, so readers can tell a cleared value from one that was never asserted.
         */
        public void setNull (String key) {
            JSONUtil.put(bean.jo, key+"_null", true);
        }

        public boolean wasNull (String key) {
            // False when the flag is absent.
            return bean.jo.optBoolean(key+"_null");
        }

        public void unmarshal (JSONObject j) {
            bean.unmarshal(j);
        }

        public void unmarshal (String j) {
            bean.unmarshal(j);
        }

        /**
         * Writes the subclass's tag into "_name" first, so the marshalled assertion can be found
         * again by find under that tag.
         */
        public String marshal () {
            setString ("_name", name());
            return bean.marshal().toString();
        }

        /**
         * Reads the "_name" tag; UserIdentity overrides this to return the person's name instead.
         */
        public String getName () {
            return getString("_name");
        }

        /**
         * The agent's session token travels inside the assertion under "agSid"; both handlers
         * restore a Session from it.
         */
        public String getAgentSessionToken () {
            return getString("agSid");
        }

        public void setAgentSessionToken (String sid) {
            setString ("agSid", sid);
        }

    }

    /**
     * Describes the user to provision: user id, name, segment and groups.
     * Groups not asserted are removed unless retaining other groups is set;
     * admin roles not asserted are removed unless RetainOtherAdminRoles is asserted.
     */
    public static class UserIdentity  extends BaseAssertion {
        public static final String NAME = "UserIdentity";

        public String name() {
            return NAME;
        }

        public UserIdentity setUserId (String id) {
            setString("id", id);
            return this;
        }

        public String getUserId () {
            return getString("id");
        }

        public UserIdentity setName (String name) {
            setString("nm", name);
            return this;
        }

        /**
         * Overrides BaseAssertion.getName, so on a UserIdentity this returns the "nm" value, not
         * the "_name" tag.
         */
        public String getName() {
            return getString("nm");
        }

        public UserIdentity setSegmentId (String id) {
            setString("segId", id);
            return this;
        }

        public String getSegmentId () {
            return getString("segId");
        }

        public UserIdentity addGroupId (String id) {
            addString("grps", id);
            return this;
        }

        public String[] getGroupIds () {
            return getStrings("grps");
        }

         /** when true, additional groups are retained */
         public boolean isRetainingOtherGroups () {
            return bean.jo.optBoolean("retainOtherGrps", false);
        }

        /** when true, additional groups are retained */
         public UserIdentity setRetainingOtherGroups (boolean b) {
            JSONUtil.put(bean.jo, "retainOtherGrps", b);
            return this;
        }
    }

    /** When present, existing admin roles not asserted by AdminRole are retained. */
    public static class RetainOtherAdminRoles extends BaseAssertion {
        public static final String NAME = "RetainOtherAdminRoles";

        public String name() {
            return NAME;
        }
    }
    public static class AdminRole  extends BaseAssertion {
        public static final String NAME = "AdminRole";

        public String name() {
            return NAME;
        }

        public AdminRole setRole (String id) {
            setString("role", id);
            return this;
        }

        public String getRole () {
            return getString("role");
        }

        /* segment ids limiting the scope of the role */
        public AdminRole setSegmentIds (String[] ids) {
            setStrings("segIds", ids);
            return this;
        }
        
        public String[] getSegmentIds () {
            return getStrings("segIds");
        }

        /**
         * A null time is stored as the "end_null" flag rather than as a value; the lookup handler
         * reads that flag through isNullEndTime to clear an existing end time.
         */
        public AdminRole setEndTime (Date t) {
            if (t == null) {
                setNull ("end");
            } else {
                setDate ("end", t);
            }
            return this;
        }

        public Date getEndTime () {
            return getDate("end");
        }

        public boolean isNullEndTime () {
            return wasNull("end");
        }
    }

    
}
