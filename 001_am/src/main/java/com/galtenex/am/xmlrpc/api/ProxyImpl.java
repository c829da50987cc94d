/*
 * Wraps a clientcore ApiProxy for the service adapters, which reach the remote services through
 * its package-visible $proxy field, and offers static helpers for XML-RPC values. The helpers turn
 * arrays, DTOs and instructions into maps and Object arrays before sending. On the way back,
 * fromXmlRpcType rebuilds Lists, DTOs or Maps from the raw response. Class objects used for those
 * checks are looked up once by name and cached in static fields.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AbstractInstruction;
import com.galtenex.am.dto.bean.DataTransferObject;
import com.galtenex.am.xmlrpc.clientcore.ApiProxy;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class ProxyImpl {

    /**
     * Read directly by the service adapters in this package to reach each remote service.
     */
    ApiProxy $proxy;
    /**
     * Filled lazily on first use by fromXmlRpcType; an unsynchronized race would only repeat the
     * same lookup.
     */
    private static Class listClass;
    private static Class objectArrayClass;
    private static Class dataTransferObjectClass;
    private static Class mapClass;

    ProxyImpl(ApiProxy ap)
    {
        this.$proxy = ap;
    }


    public void close()
    {
        $proxy.close();
    }

    public IHostUrlFactory.HostUrl getHostUrl() {
        com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl hu = $proxy.getHostUrl();
        return new IHostUrlFactory.HostUrl(hu.getUrl(), hu.getIndex());
    }

    public String getHostUrlAsString()
    {
        com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl x = $proxy.getHostUrl();
        return x.getIndex() + "," + x.getUrl().toExternalForm();
    }

    public String getClientUUID()
    {
        return $proxy.getClientUUID();
    }



    //--- Helpers ------------------------------------------------------------------------------//

    static Object[] toObjectArray(String[] ss) {
        // A null array becomes an empty array, so callers always send a value.
        if (ss == null) return new Object[0];
        Object[] oo = new Object[ss.length];
        for (int i = 0; i < oo.length; i++) {
            oo[i] = ss[i];
        }
        return oo;
    }
    static Object[][] toObjectArray2D(String[][] ss, int extent) {
        if (ss == null) return new Object[0][0];
        // Each row is copied up to extent elements: longer rows are cut off, and a shorter row
        // throws ArrayIndexOutOfBoundsException.
        Object[][] oo = new Object[ss.length][extent];
        for (int i = 0; i < oo.length; i++) {
            for (int j = 0; j < extent; j++) {
                oo[i][j] = ss[i][j];
            }
        }
        return oo;
    }

    /**
     * Returns the same map when given one, and a new empty HashMap for null.
     */
    static Map toMap(Map m) {
        if (m != null)
            return m;
        return new HashMap();
    }

    static Object translateToXmlRpcType(Object[] ss) {
        if (ss == null) return new Object[0];
        Object[] oo = new Object[ss.length];
        for (int i = 0; i < ss.length; i++) {
            // Each element is translated on its own, so nested arrays and DTOs inside arrays are
            // converted too.
            oo[i] = translateToXmlRpcType(ss[i]);
        }
        return oo;
    }
    /**
     * DTOs and instructions become maps, arrays are translated element by element, and anything
     * else is returned unchanged.
     */
    static Object translateToXmlRpcType(Object x) {
        if (x instanceof DataTransferObject)
        {
            return ((DataTransferObject)x).toMap();
        }
        else if (x instanceof Object[])
        {
            return translateToXmlRpcType((Object[])x);
        }
        else if (x instanceof AbstractInstruction)
        {
            return ((AbstractInstruction)x).toMap();
        }
        return x;
    }
    static Object translateToXmlRpcType(int x) {
        return new Integer(x);
    }
    static Object translateToXmlRpcType(boolean x) {
        return x ? Boolean.TRUE : Boolean.FALSE;
    }

    static Object fromXmlRpcType(Class responseClass, Class elementClass, Object respObj)
    {
        try {
            // For List targets, the array's elements are returned, each converted to elementClass
            // when it is not already an instance of it.
            if ((listClass == null ? (listClass = classForName("java.util.List")) : listClass).isAssignableFrom(responseClass))
            {
                ArrayList x = new ArrayList();
                Object[] xs = respObj == null ? new Object[0] : (Object[])respObj;
                for (int i = 0; i < xs.length; i++)
                    x.add(elementClass == null || elementClass.isInstance(xs[i]) ? xs[i] : fromXmlRpcType(elementClass, null, xs[i]));
                return x;
            }
            else if ((objectArrayClass == null ? (objectArrayClass = classForName("[Ljava.lang.Object;")) : objectArrayClass).isAssignableFrom(responseClass))
            {
                // arrays are not handled
            }
            else if ((dataTransferObjectClass == null ? (dataTransferObjectClass = classForName("com.galtenex.am.dto.bean.DataTransferObject")) : dataTransferObjectClass).isAssignableFrom(responseClass))
            {
                // The response class needs an accessible no-argument constructor, and the DTO
                // fills itself from the response map.
                DataTransferObject x = (DataTransferObject)responseClass.newInstance();
                x.setFrom((Map)respObj);
                return x;
            }
            else if ((mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass).isAssignableFrom(responseClass))
            {
                return (Map)respObj;
            }
            // Object array targets and any type matching none of the branches end here.
            throw new RuntimeException("mapSerializer: cannot handle type=" + responseClass);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every failure, including the unsupported-type exception just above, comes out as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException("mapSerializer", e);
        }
    }
    /**
     * The check is by identity, so only the shared Boolean.TRUE instance counts as true; null or
     * any other object gives false.
     */
    static boolean booleanFromXmlRpcType(Object x) { return x == Boolean.TRUE; }
    static String stringFromXmlRpcType(Object x) { return (String)x; }
    static byte[] bytesFromXmlRpcType(Object x) { return (byte[])x; }

    public Object execWithTimeout(String methodName, Object[] objectArray)
        throws XmlRpcException
    {
        return $proxy.execWithTimeout(methodName, objectArray);
    }

    /**
     * Walks arrays and maps recursively and throws a NullPointerException naming the path to the
     * first null element or value; the top-level value must itself be non-null, and map keys must
     * be Strings.
     */
    private void checkNullField(String prelude, Object value)
    {
        if (value.getClass().isArray())
        {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++)
            {
                if (Array.get(value, i) == null)
                    throw new NullPointerException(prelude + " array element index=" + i + " should not be null");
                else
                    checkNullField(prelude + " array element index=" + i, Array.get(value, i));
            }
        }
        else if (value instanceof Map)
        {
            Map m = (Map)value;
            for (Iterator keys = ((Map)value).keySet().iterator(); keys.hasNext();)
            {
                String key = (String)keys.next();
                if (m.get(key) == null)
                    throw new NullPointerException(prelude + " map key=" + key + " should not be null");
                else
                    checkNullField(prelude + " map key=" + key, m.get(key));
            }
        }
    }
    static Class classForName(String className) {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception)
        {
            // A missing class is turned into an Error that keeps the original exception as its
            // cause, so callers need no checked handling.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(exception);
        }
    }


    public static class ConnectionException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        ConnectionException(String msg, Throwable e)
        {
            // The cause's message is appended, so for a cause "timeout" the message reads "msg;
            // causeMessage=timeout".
            super(msg + "; causeMessage=" + e.getMessage(), e);
        }
    }
}
