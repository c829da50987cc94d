/*
 * Holds an ordered list of path elements, each a two-slot String array, built by addPath or parse
 * and printed by toString. A null second slot means the first slot holds the id alone; otherwise
 * the slots are store id and id, as getId and getStoreId decode them. parse and toString use the
 * same backslash escapes and the same leading "//" flag. So parse("//s:a/b") gives elements (s,a)
 * and (b) and prints back as "//s:a/b".
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.ArrayList;

/* IdPath = path of ids, each element an optional store id and an id ("store:id/store:id"). */
public class IdPath
{
    private ArrayList pathIds = new ArrayList();

    private String[] pair(int idx)
    {
        if (idx > size() - 1)
            return null;
        return (String[]) pathIds.get(idx);
    }
 
    public int size()
    {
        return pathIds.size();
    }

    public String getId()
    {
        // Call this and getStoreId() only on a non-empty path. With size 0 the index is -1, which
        // pair() lets through, and ArrayList.get then throws IndexOutOfBoundsException.
        return getId(size() - 1);
    }

    public String getStoreId()
    {
        return getStoreId(size() - 1);
    }

    public String getStoreId(int idx)
    {
        String[] pair = pair(idx);
        if (pair == null)
            return null;
        return pair[1] != null ? pair[0] : null;
    }

    public String getId(int idx)
    {
        String[] pair = pair(idx);
        if (pair == null)
            return null;
        return pair[1] != null ? pair[1] : pair[0];
    }

    public String[] getSegmentIds()
    {
    	// Returns the ids of every element but the last, or null when there are fewer than two.
    	// For "a:b/c/d" it gives [b, c].
    	if (pathIds.size() < 2)
    		return null;
    	String[] segids = new String[pathIds.size() - 1];
    
        for (int i = 0; i < pathIds.size() - 1; i++) {
	        String[] pair = (String[]) pathIds.get(i);
	        segids[i] = pair[1] != null ? pair[1] : pair[0];
	    	System.out.println("  ... seg#" + i + ". " + pair[0] + ", " + pair[1]);
        }
    	return segids;
    }

    private boolean outsideSeg = false;

    public boolean isOutsideSegment()
    {
        return outsideSeg;
    }

    private static void wrtesc(StringBuffer b, String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == ':' || c == '/')
                b.append('\\');
            b.append(c);
        }
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer();
        if (isOutsideSegment()) b.append("//");
        for (int idx = 0; idx < size(); idx++)
        {
            if (idx > 0) b.append('/');
            String idx_storeId = getStoreId(idx);
            String idx_id = getId(idx);
            if (idx_storeId != null) {
                wrtesc(b, idx_storeId);
                b.append(':');
            }
            if (idx_id != null) wrtesc(b, idx_id);
        }
        return b.toString();
    }

    public IdPath setOutsideSegment(boolean b)
    {
        this.outsideSeg = b;
        return this;
    }

    public IdPath addPath(String storeId, String id)
    {
        // An empty store id is stored as null, so toString writes no colon for it.
        String[] pair = { storeId == null || storeId.length() <= 0 ? null : storeId, id };
        pathIds.add(pair);
        return this;
    }

    public static IdPath parse(String path)
    {
        if (path == null) return null;
        
        path += '/';  // adding slash at end of path for the convenience of following logic
        
        IdPath id = new IdPath();
        int idx = 0;
        
        // A single leading slash is skipped without setting the flag, so "/a" and "a" parse alike;
        // an empty string gives an empty path.
        if (path.startsWith("//")) {
        	idx = 2;
        	id.outsideSeg = true;
        } else if (path.startsWith("/")) {
        	idx = 1;
        }
       
        StringBuffer b = new StringBuffer();
        String[] pair = new String[2];

        // Each slash closes an element, so an input with a trailing slash such as "a/" ends with
        // an extra element whose id is empty.
        for ( ; idx < path.length(); idx++)
        {
            char c = path.charAt(idx);
            if (c == '\\') {
                b.append(path.charAt((++idx)));
            } else if (c == '/') {
            	// save the pair.
            	if (pair[0] ==  null) // no ':' in this element, the text is kept alone
                    pair[0] = b.toString();
                else // there is both store id and id in the string
                    pair[1] = b.toString();
            	id.pathIds.add(pair); // means save into the array path ID
    	    	System.out.println(" ...add " + pair[0] + ", " + pair[1]);
    	   	
            	b.delete(0, b.length());
                pair = new String[2]; // just re-init the array of store id and id to be reused. Don't re-init the ids array list here.
            } else if (c == ':') {
                // Text before a colon becomes the store id. An element "a:" keeps an empty,
                // non-null id, so getStoreId returns "a" and it prints back as "a:".
                pair[0] = b.toString();
                b.delete(0, b.length());
            } else {
                b.append(c);
            }
        }
        return id;
    }

	
}
