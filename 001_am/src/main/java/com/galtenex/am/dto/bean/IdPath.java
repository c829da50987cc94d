package com.galtenex.am.dto.bean;

import java.util.ArrayList;

/**
 *
 * Description: The IdPath class represents a path of identifiers
 */
public class IdPath {

    /**
     * Each element is a two-element array: index 0 holds the store id or null, index 1 the id.
     */
    private ArrayList pathIds = new ArrayList();

    private String[] pair(int k) {
        // Returns null for any index out of range, including on an empty path.
        if (k < 0 || k > size()-1)
            return null;
        return (String[]) pathIds.get(k);
    }

    /**
     * Size of the path, number of identifiers in this path.
     * @return number of identifiers
     */
    public int size() {
        return pathIds.size();
    }

    /**
     * Convenience for lowest level of the path.
     */
    public String getId() {
        // On an empty path this yields getId(-1), which is null.
        return getId(size()-1);
    }

    public String getStoreId() {
        return getStoreId(size()-1);
    }

    /**
     * Get store identifier of the given node on the path. (counting from
     * left, so top level is zero).
     * @param index int
     * @return String
     */
    public String getStoreId(int index) {
        String[] ss = pair(index);
        if (ss == null)
            return null;
        // A store id is reported only when slot 1 is set; parse puts a segment without ':' into
        // slot 0, where it counts as the id.
        return ss[1]!=null ? ss[0] : null;
    }

    /**
     * Get identifiers truncated by it store identifier. This is convenience
     * method for returning ultimate identifier.
     * @param index int
     * @return String
     */
    public String getId(int index) {
        String[] ss = pair(index);
        if (ss == null)
            return null;
        // Falls back to slot 0 when slot 1 is null, which covers segments parsed without a store
        // id.
        return ss[1]!=null ? ss[1] : ss[0];
    }

    /**
     * Returns ids of every level but the last, or null when there are fewer than two levels.
     */
    public String[] getSegmentIds() {
        if (pathIds.size()<2)
            return null;
        String[] ids = new String[pathIds.size()-1];
        for (int i = 0 ; i < pathIds.size()-1 ; i ++) {
            String[] ss = (String[]) pathIds.get(i);
            ids[i] = ss[1] != null ? ss[1] : ss[0];
            System.out.println( "  ... seg#" + i+ ". " +ss[0]+", "+ss[1]);
        }
        return ids;
    }

    private boolean outsideSeg = false;

    public boolean isOutsideSegment() {
        return outsideSeg;
    }

    /**
     * Escapes backslash, ':' and '/' so that parse can split the result back into the same
     * segments.
     */
    private static void wrtesc(StringBuffer b, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c=='\\' || c == ':' || c=='/') {
                b.append('\\');
            }
            b.append(c);
        }
    }

    /**
     * Return string representation of this path. This rendering correctly
     * hides store identifiers when they are null.
     * @return String
     */
    public String toString() {
        StringBuffer b = new StringBuffer();

        // A leading "//" marks an outside segment, matching what parse reads.
        if (isOutsideSegment())
            b.append("//");

        for (int i = 0 ; i < size();i++) {
            if (i>0) {
                b.append('/');
            }
            String s1 = getStoreId(i);
            String s2 = getId(i);
            if (s1 != null) {
                wrtesc(b, s1);
                b.append(':');
            }
            if (s2 != null)
                wrtesc(b, s2);
        }
        return b.toString();
    }

    public IdPath setOutsideSegment(boolean b) {
        outsideSeg = b;
        return this;
    }

    /**
     * Push an identifier to the path level
     * @param storeId String
     * @param id String
     */
    public IdPath addPath(String storeId, String id) {
        String[] ss = new String[2];
        // Treats an empty store id like null, so toString writes no "store:" prefix.
        ss[0] = storeId!=null && storeId.length()>0 ? storeId : null;
        ss[1] = id;
        pathIds.add(ss);
        return this;
    }

    /**
     *  Parse an IDPath from String.
     * @param s String
     * @return IdPath
     */
    public static IdPath parse(String s) {
        if (s==null)
            return null;

        // The appended '/' closes the last segment, so the loop adds it like any other.
        s = s + '/';

        IdPath id = new IdPath();

        int start = 0;
        // "//" is checked before "/" because it also starts with "/".
        if (s.startsWith("//")) {
            start=2;
            id.outsideSeg = true;
        } else
        if (s.startsWith("/")) {
            start = 1;
        }

        StringBuffer b1 = new StringBuffer();
        String[] ss = new String[2];
        for (int i = start ; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // Takes the next character literally; a string ending in a lone backslash takes
                // the appended '/' as that character.
                i++;
                b1.append(s.charAt(i));
            }
            else
            if (c == '/') {
                // Without an earlier ':' the text goes in slot 0 with slot 1 null, so the getters
                // read it as the id. For example, "a:b/c" gives [a,b] and [c,null].
                if (ss[0]==null) {
                    ss[0] = b1.toString();
                } else
                    ss[1] = b1.toString();
                id.pathIds.add(ss);
                System.out.println(" ...add "+ss[0]+", "+ss[1]);
                b1.delete(0, b1.length());
                ss = new String[2];
            }
            else
            if (c == ':') {
                ss[0] = b1.toString();
                b1.delete(0, b1.length());
            }
            else
                b1.append(c);
        }
        return id;
    }

}
