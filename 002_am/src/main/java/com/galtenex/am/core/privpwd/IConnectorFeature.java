/*
 * Splits the optional operations a connector can offer into small nested interfaces that all
 * extend one marker type, so an implementation takes on only the features it supports and support
 * for each can be checked by type. Each nested interface declares exactly one method.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMUserTO;

import java.util.List;

public abstract interface IConnectorFeature
{
  public static abstract interface ITestConnection extends IConnectorFeature
  {
    public abstract void testConnection();
  }

  public static abstract interface IVerifyLogin extends IConnectorFeature
  {
    public abstract void verifyLogin(IUCMCredential credential);
  }

  public static abstract interface IChangePassword extends IConnectorFeature
  {
    public abstract void changePassword(IUCMCredential credential, Password password);
  }

  public static abstract interface ITestChangePassword extends IConnectorFeature
  {
    /**
     * Takes plain String user ID and passwords, unlike changePassword and resetPassword, which
     * take an IUCMCredential and a Password.
     */
    public abstract void testChangePassword(String userId, String oldPassword, String newPassword);
  }

  public static abstract interface IResetPassword extends IConnectorFeature
  {
    public abstract void resetPassword(IUCMCredential credential, Password password);
  }

  public static abstract interface IRetrieveTargetResourceCredentials extends IConnectorFeature
  {
    /**
     * Both retrieval features take a search base and a filter string and return lists of user or
     * group transfer objects.
     */
    public abstract List<UCMUserTO> retrieveTargetResourceCredentials(String searchBase, String searchFilter);
  }

  public static abstract interface IRetrieveTargetResourceGroups extends IConnectorFeature
  {
    public abstract List<UCMGroupTO> retrieveTargetResourceGroups(String searchBase, String searchFilter);
  }
}
