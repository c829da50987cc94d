/*
 * Keeps every member of a transfer object as an entry in one HashMap, so the whole object can
 * travel as that map. Typed set overloads write entries and getters cast them back, giving a
 * default or null for a missing key. Passing null to any reference-taking setter removes the key.
 * On the way in, objects with a public toMap are flattened to their maps; on the way out, typed
 * getters rewrap nested maps, and the getAttr family reads a nested "attributes" map.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**General Transfer Object. Extend to assume control over member storage in a Map.*/
public abstract class AbstractTransferObject {
    /**
     * Backing store for every member; setFrom replaces this reference, so a caller's map is shared
     * rather than copied.
     */
    protected Map map = new HashMap();
    public String toString(){
        return map.toString();
    }

	/**Initialize this AbstractTransferObject with values from <b>m</b>. If m is not null, it will become the internal map.
	@param m Map to initialize with */

    public final void setFrom(Map m){if(m!=null) map=m;}

	/** Retrieve underlying map including members.	
	@return Map containing all set members */

    public final Map toMap(){return map;}

	/**
	 * Accepts any Number, so a stored Long is narrowed with intValue. A missing key gives 0, and a
	 * non-number throws ClassCastException.
	 */
	public int getint(String n){
        if (map.get(n)==null) return 0;
        else return ((Number)map.get(n)).intValue();
    }
	/**get int with default*/
    public int getint(String n, int defaultValue){
        if (map.get(n)==null) return defaultValue;
        else return ((Number)map.get(n)).intValue();
    }

	/** set int	
	@param n Member Name
	@param v Member Value*/

	public void set(String n, int v){
        map.put(n,new Integer(v));
    }
    public boolean getboolean(String n){
        if (map.get(n)==null) return false;
        else return ((Boolean)map.get(n)).booleanValue();
    }
    public void set(String n, boolean v){
        map.put(n,v?Boolean.TRUE:Boolean.FALSE);
    }

	/** get long primitive */

    public long getlong(String n){
        // A String under n+"_L_" wins and is parsed, e.g. "9000000000" under "size_L_" gives
        // 9000000000 for getlong("size"). Otherwise a Number under n is widened, else the result
        // is 0. set(String,long) writes only the plain key.
        Object o = getObject(n+"_L_");
        if (o instanceof String) return Long.parseLong((String)o);
        else{
            o=getObject(n);
            if (o instanceof java.lang.Number) return ((Number)o).longValue();
            else return 0;
        }
    }

	/**
	@param n Member Name
	@param v Member Value
	*/

    public void set(String n, long v){
        map.put(n,new Long(v));  
    }
    public String getString(String n){
        return getString(n,null);
    }
    public String getString(String n, String defaultValue){
        // The default is returned only for a missing key; a non-String value throws
        // ClassCastException.
        if (map.get(n)==null) return defaultValue;
        else return (String)map.get(n);
    
	/**
	@param n Member Name
	@param v Member Value
	*/

    }
    public void set(String n, String v){
        // Null removes the key instead of storing null, so later getters fall back to their
        // defaults.
        if (v==null) map.remove(n);
        else map.put(n,v);
    }
    public java.util.Date getDate(String n){
        return (java.util.Date)map.get(n);
    }
    public void set(String n, java.util.Date v){
        if (v==null) map.remove(n);
        else map.put(n,v);
    }
    public byte[] getByteArray(String n){
        return (byte[])map.get(n);
    }
    public void set(String n, byte[] v){
        if (v==null) map.remove(n);
        else map.put(n,v);
    }
    public Map getMap(String n){
        return (Map)map.get(n);
    }
    
	/** Generic store of a Map.
	@param n Member Name
	@param v Member Value*/
	public void set(String n, Map v){
        if (v==null) map.remove(n);
        else map.put(n,v);
    }
    public void set(String n, BaseObjectInfoBean v){
        // Stores the bean's backing map rather than the bean itself, which is what
        // getBaseObjectInfoBean rewraps.
        if (v==null) map.remove(n);
        else map.put(n,v.toMap());
    }
    public Object getObject(String n){
        return map.get(n);
    }
    /**
     * Wraps the nested map under n in a new ChallengeTO through setFrom; the next four getters
     * repeat this for their own types.
     */
    public ChallengeTO getChallengeTO(String n){
        Map m = getMap(n);
        if (n==null) return null;
        ChallengeTO c = new ChallengeTO();
        c.setFrom(m);
        return c;
    }
    public SessionTO getSessionTO(String n){
        Map m = getMap(n);
        if (n==null) return null;
        SessionTO c = new SessionTO();
        c.setFrom(m);
        return c;
    }
    public UserInfoBean getUserInfoBean(String n){
        Map m = getMap(n);
        if (n==null) return null;
        UserInfoBean c = new UserInfoBean();
        c.setFrom(m);
        return c;
    }
    public PinMailer getPinMailer(String n){
        Map m = getMap(n);
        if (n==null) return null;
        PinMailer c = new PinMailer();
        c.setFrom(m);
        return c;
    }
    public DataTransferObject getDataTransferObject(String n){
        Map m = getMap(n);
        if (n==null) return null;
        DataTransferObject c = new DataTransferObject();
        c.setFrom(m);
        return c;
    }

	/** Retrieves underlying map if object has a toMap() method, otherwise passes object.	@param v AbstractTransferObject or some other value*/

	public Object toMarshallable(Object v){
        // getMethod finds only a public no-argument toMap, and throws NoSuchMethodException when
        // there is none. That exception is swallowed, so plain values such as a String or Date
        // come back unchanged.
        if (v==null) return null;
        try {
            Method m = v.getClass().getMethod("toMap");
            return (m!=null)?m.invoke(v,(Object[])null):v;
        } catch (SecurityException e) {
            // Other reflection failures are printed and also fall back to returning v itself.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return v;
    }

	/**
	@param n Member Name
	@param v Member Value*/

    public void set(String n, Object v){
        // Non-null values go through toMarshallable, so a nested transfer object is stored as its
        // Map.
        if (v==null) map.remove(n);
        else map.put(n,toMarshallable(v));
    }
    public Object[] getObjects(String n){
        return (Object[])map.get(n);
    }

	/** Stores array (Object[]), converting each element with toMarshallable.	
	@param n Member Name
	@param v Member Value	*/

	public void set(String n, Object[] v){
        if (v==null) map.remove(n);
        else {
            // A new array is built, leaving the caller's array unconverted. Null elements stay
            // null because toMarshallable returns null for them.
            Object[] v2 = new Object[v.length];
            for (int i=0;i<v.length;i++){
                v2[i]=toMarshallable(v[i]);
            }
            map.put(n,v2);
        }
    }
    public Map[] getMaps(String n){
        Object oo[] = getObjects(n);
        if (oo==null) return null;
        Map bb[] = new Map[oo.length];
        // Every element must already be a Map, such as set(String,Object[]) leaves after
        // flattening transfer objects. Anything else throws ClassCastException.
        for (int i=0;i<oo.length;i++) bb[i]=(Map)oo[i];
        return bb;
    }
    public BaseObjectInfoBean getBaseObjectInfoBean(String n){
        Map m = getMap(n);
        if (m==null) return null;
        BaseObjectInfoBean b = new BaseObjectInfoBean();
        b.setFrom(m);
        return b;
    }
    public BaseObjectInfoBean[] getBaseObjectInfoBeans(String n){
        Object oo[] = getObjects(n);
        if (oo==null) return null;
        BaseObjectInfoBean bb[] = new BaseObjectInfoBean[oo.length];
        for (int i=0;i<oo.length;i++){
            bb[i] = new BaseObjectInfoBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }
    public String[] getStrings(String n){
        Object oo[] = getObjects(n);
        if (oo==null) return null;
        String  bb[] = new String[oo.length];
        for (int i=0;i<oo.length;i++){
            bb[i] = (String)oo[i];
        }
        return bb;
    }
    public String[][] getStringArray2D(String n){
        Object[] oo = getObjects(n); 
        if (oo==null) return null;
        String[][] ss = new String[oo.length][];
        for(int i=0;i<ss.length;i++){
            // Each row must itself be an Object[]. Null cells stay null and others become their
            // toString, e.g. Integer 7 becomes "7".
            Object[] row = (Object[])oo[i];
            ss[i]=new String[row.length];
            for(int j=0;j<row.length;j++){
                if (row[j]!=null) ss[i][j]=row[j].toString();
            }
        }
        return ss;
    }
    static AbstractTransferObject newInstance(String className){
        // Only this one class name maps to a concrete type. Any other name, including null, yields
        // null, so callers keep the raw map.
        if ("com.galtenex.am.dto.bean.TabularResultsetBean".equals(className)){
            return new TabularResultset();
        }
        else return null;
    }

	public Object[][] getArray2D(String n){
        Object[] oo = getObjects(n); 
        if (oo==null) return null;
        Object[][] ss = new Object[oo.length][];
        for(int i=0;i<ss.length;i++){
            Object[] row = (Object[])oo[i];
            ss[i]=new Object[row.length];
            for(int j=0;j<row.length;j++){
                if (row[j] instanceof Map){
					Map ssm = (Map)row[j];
                    // A map cell whose _class names the tabular bean is rewrapped as a
                    // TabularResultset around that same map. Other maps and non-map cells are
                    // copied into the row unchanged.
                    String clsnam = (String)ssm.get("_class");
                    AbstractTransferObject absin = newInstance(clsnam);
                    if (absin==null) ss[i][j]=ssm;
                    else{
                        absin.setFrom(ssm);
                        ss[i][j]=absin;
                    }
                }
                else ss[i][j]=row[j];
            }
        }
        return ss;
    }

	/** Retrieves object stored at map defined by <b>mapName</b> with the key of <b>name</b>	
	@param mapName Name of map at set(mapName,Map) whose attribute will be retrieved
	@param name Attribute name
	@return Attribute object or null */

	public Object getAttr(String mapName, String name){
        // Reads one entry of the nested map stored under mapName; a missing nested map yields null
        // rather than an exception.
        Map attrs = getMap(mapName);
        if (attrs==null) return null;
        else return attrs.get(name);
    }
    public Object getAttr(String name){
        return getAttr("attributes",name);
    }
    public String getAttrString(String n){
        return (String)getAttr(n);
    }
    public String getAttrString(String n, String defaultValue){
        String s = (String)getAttr(n);
        if (s==null) s=defaultValue;
        return s;
    }
    public int getAttrInt(String mapName, String n, int defaultValue){
        // Unlike getint, this cast needs exactly an Integer, so a stored Long throws
        // ClassCastException.
        Integer i = (Integer)getAttr(mapName,n);
        if (i==null) return defaultValue;
        else return i.intValue();
    }
    public int getAttrInt(String n, int defaultValue){
        Integer i = (Integer)getAttr(n);
        if (i==null) return defaultValue;
        else return i.intValue();
    }
    public java.util.Date getAttrDate(String n){
        return (java.util.Date)getAttr(n);
    }
    public boolean getAttrBoolean(String n){
        // Compares by identity, so only the shared Boolean.TRUE instance counts as true. A missing
        // attribute or map gives false.
        return (getAttr(n)==Boolean.TRUE);
    }
}
