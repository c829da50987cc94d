/*
 * Resets a user's password by turning the new password into a TPIN string through the transform
 * handler. It then records that string as the current entry of the user's login module password
 * history and marks the login account activated. The history and the user are saved separately,
 * history first. Authentication errors pass through, and any other failure is wrapped in
 * JavaRuntimeException.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.auth.LoginModulePasswordHistory;
import com.galtenex.am.core.auth.UserAuthStateRepository;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.pwdbasic.PasswordQualityPolicy;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * @exclude 
 * ResetPasswordHandler
 *
 */
public class ResetPasswordHandler {
    private TransformPasswordHandler txfPwdHandler;
    private IModuleCtx modCtx;
    private UserAuthStateRepository uasRepo;
    private IServerContext ctx;

    public ResetPasswordHandler(IServerContext sc, IModuleCtx mc,
        TransformPasswordHandler tph) {
        ctx = sc;
        modCtx = mc;
        this.txfPwdHandler = tph;
        uasRepo = new UserAuthStateRepository(ctx);
    }

    @SuppressWarnings("deprecation")
    public void resetPassword(IEditableUser user, Password newPassword,
        Map<String, String> params) throws AuthenticationException {
        try {
            // The memento from init must be passed to transform and then to shutdown. Shutdown
            // runs in finally, so it happens even when the transform throws.
            Object memento = txfPwdHandler.transformPasswordInit(user, params);

            String tpin;
            try {
                tpin = txfPwdHandler.transformPassword(memento, user,
                    new UserCredential(newPassword), params);
            }
            finally {
                txfPwdHandler.transformPasswordShutdown(memento);
            }

            // With a null user the password is still transformed, but nothing is stored.
            if (user != null) {
                // Three remembered passwords is the default. It is replaced by the policy's count
                // only when a policy UUID is configured and its object is found in the cached
                // object repository.
                int maxHistories = 3;
                String polUUID = modCtx.getPasswordQualityPolicyUUID();
                PasswordQualityPolicy pwdQualityPolicy = null;
                if (polUUID != null)
                    pwdQualityPolicy = (PasswordQualityPolicy)ctx
                        .getCachedObjectRepository().getObjectByUUID(polUUID);
                if (pwdQualityPolicy != null)
                    maxHistories = pwdQualityPolicy.getNumOfPasswordsToRemember();
                LoginModulePasswordHistory pwh = uasRepo.getPasswordHistory(
                    user, modCtx.getLoginModule());
                // A user without stored history for this login module gets a fresh history.
                if (pwh == null)
                    pwh = LoginModulePasswordHistory.newInstance(user, modCtx
                        .getLoginModule());

                user.edit(); // enable write of login account status.
                pwh.setCurrentPassword(new Password(tpin), maxHistories);
                user.setLoginAccountStatus(modCtx.getLoginModule(),
                    EnumConstant.ObjectStatus.Activated);
                uasRepo.savePasswordHistory(pwh);
                ctx.getUpdateService().save(ctx.getServerSession(), user, null);
            }
        }
        catch (AuthenticationException e1) {
            throw e1;
        }
        catch (Exception e1) {
            throw new SystemException.JavaRuntimeException(e1);
        }
    }
}
