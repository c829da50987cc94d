/*
 * Gives typed access by name to the values of a clientcore transfer object held in $to, which
 * starts as a DataTransferObject. Scalar, date, map and array accessors pass straight through to
 * $to. The accessors for nested transfer objects take the clientcore object from $to and rebuild
 * it as the matching bean by feeding its toMap() into the bean's setFrom. getArray2D with
 * newInstance turns map cells naming a known class back into beans, and the getAttr family reads
 * entries from a nested map, "attributes" by default.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public abstract class AbstractTransferObject
{
    protected com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject 
        $to =
        new com.galtenex.am.xmlrpc.clientcore.DataTransferObject();
    
    public final void setFrom(com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject m) {
        setFrom(m.toMap());
    }
    
    public final void setFrom(Map m) {
        $to.setFrom(m);
    }
    
    public final Map toMap() {
        return $to.toMap();
    }
    
    public int getint(String n) {return $to.getint(n);}
    public void set(String n, int v) {  $to.set(n, v);    }
    
    public boolean getboolean(String n) {return $to.getboolean(n);}
    public void set(String n, boolean v) {  $to.set(n, v);    }
    
    public long getlong(String n) {return $to.getlong(n);}
    public void set(String n, long v) { $to.set(n, v);  }
    
    public String getString(String n) {return $to.getString(n);}
    public void set(String n, String v) {   $to.set(n, v);  }
    
    public Date getDate(String n) {    return $to.getDate(n);  }
    public void set(String n, Date v) { 
        $to.set(n, v);
    }
    
    public Map getMap(String n) {     return $to.getMap(n);  }
    public void set(String n, Map v) { $to.set(n, v);   }
    
    public void set(String n, BaseObjectInfoBean v) {
        $to.set(n, v);
    }
    
    public Object getObject(String n) { return $to.getObject(n);  }
    
    /**
     * c1 is used without a null check, so the named entry must yield a non-null object; the bean
     * returned is a new wrapper loaded from c1's map.
     */
    public ChallengeTO getChallengeTO(String n) { 
        com.galtenex.am.xmlrpc.clientcore.ChallengeTO  c1 = $to.getChallengeTO(n);
        ChallengeTO c = new ChallengeTO();
        c.setFrom(c1.toMap());
        return c;
    }
    
    public SessionTO getSessionTO(String n) { 
        com.galtenex.am.xmlrpc.clientcore.SessionTO  s1 = $to.getSessionTO(n);
        SessionTO s = new SessionTO();
        s.setFrom(s1.toMap());
        return s;
    }
    
    public UserInfoBean getUserInfoBean(String n) { 
        com.galtenex.am.xmlrpc.clientcore.UserInfoBean  c1 = $to.getUserInfoBean(n);
        UserInfoBean c = new UserInfoBean();
        c.setFrom(c1.toMap());
        return c;
    }
    
    public PinMailer getPinMailer(String n) { 
        com.galtenex.am.xmlrpc.clientcore.PinMailer  c1 = $to.getPinMailer(n);
        PinMailer c = new PinMailer();
        c.setFrom(c1.toMap());
        return c;
    }
    
    public DataTransferObject getDataTransferObject(String n) { 
        com.galtenex.am.xmlrpc.clientcore.DataTransferObject  c1 = $to.getDataTransferObject(n);
        DataTransferObject c = new DataTransferObject();
        c.setFrom(c1.toMap());
        return c;
    }
    
    //// The following is not protected by special type
    public void set(String n, Object v) {   $to.set(n, v);  }
    
    public Object[] getObjects(String n) { return $to.getObjects(n); } 
    public void set(String n, Object [] v) {   $to.set(n, v);   }
    
    public Map[] getMaps(String n) {return $to.getMaps(n);}
    
    public BaseObjectInfoBean getBaseObjectInfoBean(String n) { 
        com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean  b1= $to.getBaseObjectInfoBean(n);
        BaseObjectInfoBean b = new BaseObjectInfoBean();
        b.setFrom(b1.toMap());
        return b;
    }
    
    /**
     * A null array gives null; otherwise each element becomes a new bean loaded from its map,
     * keeping order and length.
     */
    public BaseObjectInfoBean[] getBaseObjectInfoBeans(String n) { 
        com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean  [] bb1= $to.getBaseObjectInfoBeans(n);
        if (bb1==null) return null;
        BaseObjectInfoBean [] bb = new BaseObjectInfoBean[bb1.length];
        for (int i=0; i<bb.length; i++) {
            bb[i] = new BaseObjectInfoBean();
            bb[i].setFrom(bb1[i].toMap());
        }
        return bb;
    }
    
    public String[] getStrings(String n) {return $to.getStrings(n);}

    public String[][] getStringArray2D(String n) {return $to.getStringArray2D(n);}


    /**
     * Only the TabularResultsetBean class name is recognised, producing a TabularResultset; any
     * other name, null included, yields null so the caller keeps the raw map.
     */
    static AbstractTransferObject newInstance(String _class)
    {
        if ("com.galtenex.am.dto.bean.TabularResultsetBean".equals(_class))
        {
            return new TabularResultset();
        }
        else
        {
            return null;
        }
    }

    /**
     * Each entry of the named array must itself be an Object[] row. A Map cell is checked for a
     * "_class" entry: with the TabularResultsetBean name it becomes a TabularResultset loaded from
     * that map, otherwise the map is kept as it is; other cells are copied unchanged. For a row
     * [5, {_class: other}] the result row is [5, that same map].
     */
    public Object[][] getArray2D(String n)
    {
        final Object [] oo = getObjects(n);
        if (oo==null) return null;
        final Object [][] ss = new Object[oo.length][];
        for (int i=0; i<ss.length; i++)
        {
            final Object [] row = (Object[]) oo[i];
            ss[i] = new Object[row.length];
            for (int j=0; j<row.length; j++)
            {
                if (row[j] instanceof Map)
                { //: customized object: not only basic types 
                    final Map ssm = (Map)row[j];
                    final String clsnam = (String)ssm.get("_class");
                    final AbstractTransferObject absin = newInstance(clsnam);
                    if (absin==null)
                    {
                        ss[i][j] = ssm;
                    }
                    else
                    {
                        absin.setFrom(ssm);
                        ss[i][j] = absin;
                    }
                }
                else
                {
                    ss[i][j] = row[j];
                }
            }
        }
        return ss;
    }
    
    /**
     * Null when the named map is absent; otherwise whatever that map holds under name, which may
     * also be null.
     */
    public Object getAttr(String mapName, String name) {
        final Map attrs = getMap(mapName);
        if (attrs==null) return null;
        return attrs.get(name);
    }
    public Object getAttr(String name) {return getAttr("attributes", name);}
    /**
     * The cast throws ClassCastException if the attribute is present but not a String.
     */
    public String getAttrString(String n) {return (String)getAttr(n);}
    public String getAttrString(String n, String defaultValue) {
        String s= (String)getAttr(n);
        if (s==null) s= defaultValue;
        return s;
    }
    /**
     * The default applies only when the entry is missing or null; a value that is not an Integer
     * fails the cast.
     */
    public int getAttrInt(String mapName, String n, int defaultValue) {
        final Integer i = (Integer)getAttr(mapName, n);
        if (i==null) return defaultValue;
        return i.intValue();
    }
    public int getAttrInt(String n, int defaultValue) {
        final Integer i = (Integer)getAttr(n);
        if (i==null) return defaultValue;
        return i.intValue();
    }
    public Date getAttrDate(String n) {return (Date)getAttr(n);}
    /**
     * Compares by reference with Boolean.TRUE, so a missing attribute or any other object gives
     * false.
     */
    public boolean getAttrBoolean(String n) {return getAttr(n)==Boolean.TRUE;}
}
