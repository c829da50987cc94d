package com.galtenex.am.dto.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Builds a credential string shaped as a JSON array: one UserIdentity object followed by one
 * AdminRole object per role, e.g. [{"_name":"UserIdentity",...}, {"_name":"AdminRole",...}].
 */
public final class AutoProvisioningCredential {
    private String agentSessionId;
    private String userId;
    private String realmId;
    private UserIdentityAssertion userIdentityAssertion;
    /**
     * Maps role name to AdminRoleAssertion, so getAdminRoleAssertion reuses a single assertion per
     * role. HashMap iteration order decides the order of the roles in the output.
     */
    private HashMap adminRoleAssertions = new HashMap();

    private static final int WCOMMA = 0x01;
    private static final int WSKIPNULL = 0x02;
    private static final String DATE_FORMAT = "yyyyMMdd HHmmss";
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by all assertions of this
     * credential. For example, 5 Mar 2021 14:07:09 formats as "20210305 140709".
     */
    private SimpleDateFormat dateFmt = new SimpleDateFormat(DATE_FORMAT);

    /**
     * Only backslash and double quote are escaped. Other characters, control characters included,
     * are written as they stand.
     */
    private static boolean toEscape(char c) {
        return (c == '\\') || (c == '"');
    }

    private static StringBuffer wrt_key(StringBuffer b, String key) {
        b.append("\"").append(key).append("\":");
        return b;
    }

    private static StringBuffer wrt_val(StringBuffer b, boolean val) {
        return b.append(val ? "true" : "false");
    }

    private String dateString(Date val) {
        return (val != null) ? dateFmt.format(val) : null;
    }

    private static StringBuffer
    wrt_val(StringBuffer b, String val) {
        if (val == null) {
            b.append("null");
        } else {
            b.append("\"");
            for (int i = 0; i < val.length(); i++) {
                char c = val.charAt(i);
                if (toEscape(c)) {
                    b.append('\\'); // precede special
                               // characters with backslash
                }
                b.append(c);
            }
            b.append("\"");
        }
        return b;
    }

    /**
     * True when any bit of mask is set in flag.
     */
    private static boolean
    and(int flag, int mask) {
        int k = flag & mask;
        return (k == 0) ? false : true;
    }


  /**
   * With WSKIPNULL set, a null value writes nothing at all. WCOMMA places the comma before the
   * key, which assumes something was already written inside the object.
   */
  private static StringBuffer wrt_pair(StringBuffer b,int flags, String name, String val) {
    if (val == null) {
      if (and(flags, WSKIPNULL)) {
        return b;
      }
      wrt_key(b, new StringBuffer().append(name).append("_null").toString());
      wrt_val(b, true);
    }
    if (and(flags, WCOMMA)) {
      b.append(',');
    }
    wrt_key(b, name);
    wrt_val(b, val);
    return b;
  }


  /**   Returns the user identity assertion, creating it on first use  */
  public UserIdentityAssertion getUserIdentityAssertion() {
    if (userIdentityAssertion == null) {
      userIdentityAssertion = new UserIdentityAssertion();
    }
    return userIdentityAssertion;
  }

  /**   The assertion of a valid User Identity, based on the IdPath concept */
  public class UserIdentityAssertion
  {
    private String name;
    private String segmentId;
    private HashSet groupIds = new HashSet();


    /**
     * @param n name of aggregation
     */
    public UserIdentityAssertion setName(String n) {
      name = n;
      return this;
    }

    /**
     * @param id the segmentId
     */
    public UserIdentityAssertion setSegmentId(String id) {
      segmentId = id;
      return this;
    }

    /**
     * @param id the ID String of the Group
     */
    public UserIdentityAssertion addGroupId(String id) {
      groupIds.add(id);
      return this;
    }

    /**
     * @param segmentId the segment Id path; when null or empty, a path outside any segment is used
     * @param leafType the type of the leaf path element
     * @param leafId the leaf id
     */
    public UserIdentityAssertion addGroupId(String segmentId, String leafType, String leafId) {
      IdPath idp = null;
      // A segment path that is null or empty falls back to an IdPath marked as outside any
      // segment. The leaf is then appended and the path is stored as its string form.
      if ((segmentId != null) && (segmentId.length() > 0)) {
        idp = IdPath.parse(segmentId);
      } else {
        idp = new IdPath().setOutsideSegment(true);
      }
      idp.addPath(leafType, leafId);
      groupIds.add(idp.toString());
      return this;
    }


    // auxiliary function to generate the JSONString
    //
    private StringBuffer wrt(StringBuffer b) {
      // The "_name" pair is always written first, so every later pair can safely use WCOMMA.
      b.append("{");
      wrt_key(b, "_name");
      wrt_val(b,"UserIdentity");
      wrt_pair(b, WCOMMA | WSKIPNULL, "id", userId);
      wrt_pair(b, WCOMMA | WSKIPNULL, "agSid", agentSessionId);
      wrt_pair(b, WCOMMA | WSKIPNULL, "nm", name);
      wrt_pair(b, WCOMMA | WSKIPNULL, "segId", segmentId);
      b.append(",\"grps\":[");
      // groupIds is a HashSet, so duplicates collapse and the order of the array is not fixed.
      Iterator gg = groupIds.iterator();
      int i = 0;
      String gid;
      while (gg.hasNext()) {
        if (i > 0) {
          b.append(',');
        }
        gid = (String) gg.next();
        wrt_val(b, gid);
        i++;
      }
      b.append(']');
      b.append("}");
      return b;
    }
  }

  /**   Returns the assertion for the given role, creating it on first use */
  public AdminRoleAssertion getAdminRoleAssertion(String role) {
    // A null role is a valid HashMap key, so it also gets its own single assertion.
    AdminRoleAssertion a = (AdminRoleAssertion) adminRoleAssertions.get(role);
    if (a == null) {
      a = new AdminRoleAssertion(role);
      adminRoleAssertions.put(role, a);
    }
    return a;
  }

  /**  An assertion of an admin role and its corresponding segment ids */
  public class AdminRoleAssertion
  {
    private String role;
    private Date endTime;
    /**
     * Once set to true, this flag is not cleared by this class.
     */
    private boolean endTimeNull = false;// a null end time is written as separate "end_null":true
    /**
     * An ArrayList keeps insertion order and allows duplicate segment ids, unlike groupIds.
     */
    private ArrayList segmentIds = new ArrayList();


    /**
     * @param role  the role
     */
    public AdminRoleAssertion(String role) {
      this.role = role;
    }

    /**
     * @param id  a segmentId (IdPath) value
     */
    public AdminRoleAssertion addSegmentId(String id) {
      segmentIds.add(id);
      return this;
    }

    /**
     * @param t  the end time stamp; null is recorded as such
     */
    public AdminRoleAssertion setEndTime(Date t) {
      this.endTime = t;
      // Only a null time sets the flag.
      if (t == null) {
        endTimeNull = true;
      }
      return this;
    }


    // auxiliary function to generate the JSONString
    //
    private StringBuffer wrt(StringBuffer b) {
      b.append("{");
      wrt_key(b, "_name");
      wrt_val(b,"AdminRole");
      wrt_pair(b, WCOMMA | WSKIPNULL, "agSid", agentSessionId);
      wrt_pair(b, WCOMMA | WSKIPNULL, "role", role);
      // A null endTime gives a null date string, which WSKIPNULL then omits.
      wrt_pair(b, WCOMMA | WSKIPNULL, "end", dateString(endTime));
      if (endTimeNull) {
        b.append(",\"end_null\":true");
      }
      // A comma is always needed here, since at least "_name" precedes it.
      b.append(',');
      wrt_key(b, "segIds");
      b.append('[');
      for (int i = 0; i < segmentIds.size(); i++) {
        if (i > 0) {
          b.append(',');
        }
        wrt_val(b, (String) segmentIds.get(i));
      }
      b.append(']');
      b.append("}");
      return b;
    }
  }

  /**
   * @param agentSessionId  the agent session id
   * @param realmId the realm id
   * @param userId the user id
   */
  public AutoProvisioningCredential(String agentSessionId, String realmId, String userId) {
    this.agentSessionId = agentSessionId;
    this.realmId = realmId;
    this.userId = userId;
  }

  /**
   * The user identity object is always written, and is created if absent. Role objects follow,
   * each preceded by ", ". With no roles the output holds a single element.
   */
  public String toCredential() {
    StringBuffer b = new StringBuffer("[");
    getUserIdentityAssertion().wrt(b);
    Iterator i = adminRoleAssertions.values().iterator();
    while (i.hasNext()) {
      b.append(", ");
      AdminRoleAssertion a = (AdminRoleAssertion) i.next();
      a.wrt(b);
    }
    b.append(']');
    return b.toString();
  }


}
