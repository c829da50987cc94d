package com.galtenex.am.xmlrpc.clientcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Map-backed container of named instructions. Instructions are kept as maps in a list
    stored under "listOfInstructions", each tagged with its "instructionName". */
public class AbstractInstruction {
    private Map map = new HashMap();

	/** Allows direct access to back-end map data	 */

    public final Map toMap(){return map;} 

	/** Allows direct setting of back-end map data */

    public final void setFrom(Map m){map=m;}
    public AbstractInstruction(){}
    public AbstractInstruction(HashMap m){map=m;}
    protected final ArrayList getInstructions(){
        ArrayList list = (ArrayList)map.get("listOfInstructions");
        if (list==null){
            list = new ArrayList();
            map.put("listOfInstructions",list);
        }
        return list;
    }
    /**
     * The entry map is changed in place by tagging it with name, and duplicates are appended
     * rather than replaced.
     */
    protected void addInstruction(String name, Map entry){
        ArrayList list = getInstructions();
        entry.put("instructionName",name);
        list.add(entry);
    }

    /**
     * Matches maps by equality on the given keys only. compareTo returns 0 for a match and 1
     * otherwise, so it suits equality tests and not sorting.
     */
    public static class MapCmp implements Comparable{
		public void setListener(Listener l){
			listener=l;
		}
		public static interface Listener{
			public void compared(int cmp, Map prevMap);
		}
		private Listener listener;
        private Map map;
        private String keys[];
        public MapCmp(Map m, String key){
            this(m,new String[]{key});
        }
        public MapCmp(Map m, String key1, String key2){
            this(m,new String[]{key1,key2});
        }
        public MapCmp(Map m, String key1, String key2, String key3){
            this(m,new String[]{key1,key2,key3});
        }
        public MapCmp(Map m, String keys1[]){
            map=m;
            keys=keys1;
        }
        public int compareTo(Object o){
            Map other = (Map)o;
            int r=0;
            // The same map instance always matches without comparing keys.
            if (other!=map){
                for (int i=0;i<keys.length;i++){
                    Object u = map.get(keys[i]);
                    Object v = other.get(keys[i]);
                    if (!cmp(u,v)){
                        r=1;
                        break;
                    }
                }
            }
			// The listener sees every comparison with its result and the map compared against.
			if (listener!=null) listener.compared(r,other);
            return r;
        }
        private static boolean isArray(Object o){
            return o!=null && o.getClass().isArray();
        }
        /**
         * Two nulls are equal through the first test; arrays are compared as sets of their
         * elements.
         */
        private boolean cmp(Object u, Object v){
            if (u==v) return true;
            else if (isArray(u) && isArray(v)){
                return cmparray((Object[])u,(Object[])v);
            }
            else if (u!=null) return u.equals(v);
            else if (v!=null) return v.equals(u);
            else return false;
        }
        /**
         * Equal length is required, then every element of u must occur in v. Duplicates can let
         * unequal arrays match: [a,a,b] and [a,b,b] compare equal.
         */
        private static boolean cmparray(Object[] u, Object[] v){
            if (u.length!=v.length) return false;
            HashSet us = new HashSet();
            for (int i=0;i<u.length;i++) us.add(u[i]);
            for (int i=0;i<v.length;i++)
                us.remove(v[i]);
            return us.size()==0;
        }
    }
    protected final int removeInstruction(String name){
        return removeInstruction(name,null);
    }
	/** Find instruction indices based on name and comparitor
	@param name Instruction Name
	@param limit If greater than 0, limit number of indices returned	*/
    public final int[] findInstructions(String name, int limit, Comparable additionalCmp){
        ArrayList list = getInstructions();
        ArrayList index = new ArrayList();
        for (int i=0;i<list.size();i++){
            Map m = (Map)list.get(i);
            if (name.equals(m.get("instructionName"))){
                if (additionalCmp==null) index.add(new Integer(i));
                else if (additionalCmp.compareTo(m)==0) index.add(new Integer(i));
                if (limit>0 && index.size()>=limit) break;
            }
        }
        int ii[] = new int[index.size()];
        for (int i=0;i<ii.length;i++) ii[i]=((Integer)index.get(i)).intValue();
        return ii;
    }
    protected int findInstruction(String name, Comparable additionalCmp){
        int ii[] = findInstructions(name,0,additionalCmp);
        return ii.length>0?ii[0]:-1;
    }
    /**
     * Removes only the first match and returns its former index, or -1 when nothing matched.
     */
    protected final int removeInstruction(String name, Comparable additionalCmp){
        int i = findInstruction(name,additionalCmp);
        if (i>-1){
            ArrayList list = getInstructions();
            list.remove(i);
        }
        return i;
    }
    protected final void setInstruction(String name, Map entry) {
        setInstruction(name,entry,null);
    }

	/** Find one instruction with <b>name</b> and then replace, or add if not found.
	@param name Instruction Name
 	@param entry Instructions details */

	protected final void setInstruction(String name, Map entry, Comparable additionalCmp){
        ArrayList list = getInstructions();
        entry.put("instructionName",name);
        int k=-1;
        for (int i=0;i<list.size();i++){
            Map m = (Map)list.get(i);
            if (name.equals(m.get("instructionName")) && (additionalCmp==null || additionalCmp.compareTo(m)==0)){
                k=i;
                break;
            }
        }
        if (k>-1){
            list.set(k,entry);
        }
        else list.add(entry);
    }

	/** Retrieves a map that is a value of <b>name</b> from this map
	@param name Instruction Name	*/

    protected final Map getMapParam(String name){
        Map m = (Map)map.get(name);
        if (m==null){
            m = new HashMap();
            map.put(name,m);
        }
        return m;
    }

	/** Handle NULL values when adding to <b>target</b> map. When <b>value</b> is null &quot;isNull_name&quot; will be added and name will be removed.
	@param target The map to alter
	@param key Instruction Name
	@param value Object to store	*/

	protected final static void put(Map target, String key, Object value){
        if (value==null){
            target.remove(key);
            target.put("isNull_"+key,Boolean.TRUE);
        }
        else {
            target.remove("isNull_"+key);
            target.put(key,value);
        }
    }
    protected final void put(String key, Object value){
        put(map,key,value);
    }
    protected final void put(String key, boolean value){
        put(map,key,value);
    }
    protected final static void put(Map target, String key, boolean value){
        target.put(key,value?Boolean.TRUE:Boolean.FALSE);
    }
    protected final static void put(Map target, String key, int value){
        target.put(key,new Integer(value));
    }
    protected final static void put(Map target, String key, String[] value){
        target.put(key,toObjectArray(value));
    }
    protected static Object[] toObjectArray(String[] ss){
        if (ss==null) return null;
        Object[] oo = new Object[ss.length];
        for (int i=0;i<oo.length;i++){
            oo[i]=ss[i];
        }
        return oo;
    }
    protected static String[] toStringArray(Object[] oo){
        if (oo==null) return null;
        String[] ss = new String[oo.length];
        for (int i=0;i<oo.length;i++){
            // A null element throws NullPointerException.
            ss[i]=oo[i].toString();
        }
        return ss;
    }
    /**
     * The counter is kept under prefix followed by a dot and starts at 1, so the first call gives
     * 1, the next 2.
     */
    protected final int orderedSet_nextCounter(String prefix){
        Integer k0 = (Integer)map.get(prefix+".");
        int k=0;
        if (k0!=null) k=k0.intValue();
        k++;
        k0=new Integer(k);
        put(prefix+".",k0);
        return k;
    }
	/** Add object in a sequential order. Items are identified with <b>key</b>. When <b>o</b> is null, the item's value will be removed.
	@param prefix Base identifier
	@param key Item key
	@param o Object	*/

    protected final int orderedSet_add(String prefix, String key, Object o){
        if (key==null) return 0;
        String k = prefix+'.'+key;
        String ko = k+".value";
        int c=0;
        if (!map.containsKey(k)){
            c = orderedSet_nextCounter(prefix);
            put(k,new Integer(c));
        }
        // Instruction objects are stored as their backing map so the value stays made of plain
        // maps.
        if (o instanceof AbstractInstruction) put(ko,((AbstractInstruction)o).toMap());
        else if (o!=null) put(ko,o);
        else map.remove(ko);
        return c;
    }
    /**
     * Returns the removed item's sequence number or 0. The ".value" entry and the counter are left
     * untouched, so numbers are not reused.
     */
    protected final int orderedSet_remove(String prefix, String key){
        String k = prefix+'.'+key;
        if (map.containsKey(k)){
            Integer c=(Integer)map.get(k); 
            map.remove(k);
            return c.intValue();
        }
        return 0;
    }
}
