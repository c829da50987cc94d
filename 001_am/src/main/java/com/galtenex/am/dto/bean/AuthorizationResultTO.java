/*
 * Adapts a client-core AuthorizationResultTO, the outcome of an authorization check, to bean
 * types: whether access is allowed, the privileges that granted it, the rules that forbade it,
 * extra responses and an optional challenge. convertAuthorizationResultTO is the single path to
 * the data. It makes sure the inherited $to is a client-core instance, building one from toMap
 * when it is not, and every accessor reads or writes through that instance. Privileges and
 * challenges are converted between bean and client-core types on each call, while the boolean,
 * strings and map are forwarded as is.
 */
package com.galtenex.am.dto.bean;

@SuppressWarnings("serial")
public final class AuthorizationResultTO extends DataTransferObject
{
  public AuthorizationResultTO()
  {
    super();
  }

  /**
   * Wraps an existing client-core result through the inherited setFrom.
   */
  public AuthorizationResultTO(com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO to)
  {
    super();
    setFrom(to);
  }

  /**
   * returns com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO
   */
  public com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO convertAuthorizationResultTO()
  {
    // Lazily swaps $to for a client-core instance filled from the current map; once swapped, later
    // calls skip this block and reuse it.
    if (! (super.$to instanceof com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO))
    {
      java.util.Map m = super.toMap();
      super.$to = new com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO();
      super.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO)super.$to;
  }

  /**
   * returns com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO[]
   */
  public static com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO[] convertAuthorizationResultTOs
      (AuthorizationResultTO[] values)
  {
    // A null array yields null and an empty array yields an empty one; a null element throws
    // NullPointerException when its convert method is called.
    if (values == null)
    {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO[] oo
        = new com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO[values.length];
    for (int i=0; i<oo.length; ++i)
    {
      oo[i] = values[i].convertAuthorizationResultTO();
    }
    return oo;
  }

  /**
   * returns AuthorizationResultTO[]
   */
  public static AuthorizationResultTO[] readAuthorizationResultTOs
      (com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO[] values)
  {
    if (values == null)
    {
      return null;
    }
    AuthorizationResultTO[] oo = new AuthorizationResultTO[values.length];
    for (int i=0; i<oo.length; ++i)
    {
      // Every element is wrapped in a new bean, keeping the order of the input.
      oo[i] = new AuthorizationResultTO(values[i]);
    }
    return oo;
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#getAllowed()
   */
  public boolean getAllowed()
  {
    return convertAuthorizationResultTO().getAllowed();
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#setAllowed(boolean)
   */
  public void setAllowed(boolean value)
  {
    convertAuthorizationResultTO().setAllowed(value);
  }

  /**
   * @see com.galtenex.am.dto.bean.AuthorizationResultTO#getAllowed()
   */
  public boolean isAllowed()
  {
    // Gives the boolean its is-prefixed bean name and returns exactly what getAllowed returns,
    // because it only calls it.
    return getAllowed();
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#getEntitlingPrivileges()
   */
  public Privilege[] getEntitlingPrivileges()
  {
    // Element conversion is left to Privilege.readPrivileges, the counterpart of the
    // Privilege.convertPrivileges call used by the setter.
    return Privilege.readPrivileges(convertAuthorizationResultTO().getEntitlingPrivileges());
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#setEntitlingPrivileges(com.galtenex.am.xmlrpc.clientcore.Privilege[])
   */
  public void setEntitlingPrivileges(Privilege[] value)
  {
    convertAuthorizationResultTO().setEntitlingPrivileges(Privilege.convertPrivileges(value));
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#getForbiddingRules()
   */
  public String[] getForbiddingRules()
  {
    // The string array is handed over without conversion.
    return convertAuthorizationResultTO().getForbiddingRules();
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#setForbiddingRules(java.lang.String[])
   */
  public void setForbiddingRules(String[] value)
  {
    convertAuthorizationResultTO().setForbiddingRules(value);
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#getAuthzResponses()
   */
  public java.util.Map getAuthzResponses()
  {
    return convertAuthorizationResultTO().getAuthzResponses();
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#setAuthzResponses(java.util.Map)
   */
  public void setAuthzResponses(java.util.Map value)
  {
    convertAuthorizationResultTO().setAuthzResponses(value);
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#getChallenge()
   */
  public ChallengeTO getChallenge()
  {
    com.galtenex.am.xmlrpc.clientcore.ChallengeTO c
        = convertAuthorizationResultTO().getChallenge();
    // A new ChallengeTO is built on each call, so repeated calls give distinct wrappers; a null
    // challenge stays null.
    return c != null ? new ChallengeTO(c) : null;
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO#setChallenge(com.galtenex.am.xmlrpc.clientcore.ChallengeTO)
   */
  public void setChallenge(ChallengeTO value)
  {
    // A null challenge is stored as null instead of being converted.
    convertAuthorizationResultTO().setChallenge
        (value != null ? value.convertChallengeTO() : null);
  }
}
