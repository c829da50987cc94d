/*
 * Groups two nested bean types that mirror the client-core AuthzEntry.Param and AuthzEntry.Result.
 * Param carries an application id, a resource and a method, and can be built from those three
 * strings by creating the client-core Param first. Result only reads a code and a message from its
 * client-core counterpart. Both keep the client-core object in the inherited $to and, through
 * convertParam or convertResult, rebuild it from toMap whenever $to is not already of that type;
 * static helpers convert whole arrays in either direction.
 */
package com.galtenex.am.dto.bean;

public final class AuthzEntry
{
  public static class Param extends AbstractTransferObject
  {
    public Param()
    {
      super();
    }

    public Param(com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param to)
    {
      super();
      // The client-core Param is loaded into this bean through the inherited setFrom.
      setFrom(to);
    }
    
    /**
     * returns com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param
     */
    public com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param convertParam() {
      if (! (super.$to instanceof com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param)) {
        java.util.Map m = super.toMap();
        // The client-core Param is created through its three-argument constructor with all nulls
        // and is then filled from the map.
        super.$to = new com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param(null, null, null);
        super.$to.setFrom(m);
      }
      return (com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param)super.$to;
    }

    /**
     * returns com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param[]
     */
    public static com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param[] convertParams(Param[] values) {
      // Null in gives null out, and index order is kept; a null element throws
      // NullPointerException.
      if (values == null) {
        return null;
      }
      com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param[] oo = new com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param[values.length];
      for (int i=0; i<oo.length; ++i) {
        oo[i] = values[i].convertParam();
      }
      return oo;
    }

    /**
     * returns AuthzEntry.Param[]
     */
    public static Param[] readParams(com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param[] values) {
      if (values == null) {
        return null;
      }
      Param[] oo = new Param[values.length];
      for (int i=0; i<oo.length; ++i) {
        // Each element gets its own new Param wrapper.
        oo[i] = new Param(values[i]);
      }
      return oo;
    }

    public Param(java.lang.String appId, java.lang.String resource, java.lang.String method)
    {
      // Delegates to the copy constructor: for example, ("app", "/r", "GET") first becomes a
      // client-core Param, which is then applied through setFrom.
      this(new com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Param(appId, resource, method));
    }
  }

  public static class Result extends AbstractTransferObject
  {
    public Result()
    {
      super();
    }

    public Result(com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result to)
    {
      super();
      setFrom(to);
    }
    
    /**
     * returns com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result
     */
    public com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result convertResult() {
      // Same lazy swap as in Param: the client-core Result is built from the map only while $to is
      // of another type.
      if (! (super.$to instanceof com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result)) {
        java.util.Map m = super.toMap();
        super.$to = new com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result();
        super.$to.setFrom(m);
      }
      return (com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result)super.$to;
    }

    /**
     * returns com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result[]
     */
    public static com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result[] convertResults(Result[] values) {
      // A null array gives null and an empty array gives an empty array.
      if (values == null) {
        return null;
      }
      com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result[] oo = new com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result[values.length];
      for (int i=0; i<oo.length; ++i) {
        oo[i] = values[i].convertResult();
      }
      return oo;
    }

    /**
     * returns AuthzEntry.Result[]
     */
    public static Result[] readResults(com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result[] values) {
      if (values == null) {
        return null;
      }
      Result[] oo = new Result[values.length];
      for (int i=0; i<oo.length; ++i) {
        oo[i] = new Result(values[i]);
      }
      return oo;
    }

    /**
     * @see com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result#getCode()
     */
    public int getCode()
    {
      // Result offers only getters, so its code and message are read through convertResult and
      // never set from the bean side.
      return convertResult().getCode();
    }

    /**
     * @see com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result#getMessage()
     */
    public String getMessage()
    {
      return convertResult().getMessage();
    }
  }
}
