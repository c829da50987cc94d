package com.galtenex.am.server;

import com.galtenex.am.core.ICryptoService;
import com.galtenex.am.core.IEventService;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IWorkflowService;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.IAuthenticationService;
import com.galtenex.am.core.auth.IBiometricService;
import com.galtenex.am.core.auth.PasswordService;
import com.galtenex.am.core.dataprotect.IDataProtectionService;
import com.galtenex.am.core.event.IEventNotifier;
import com.galtenex.am.core.oauth.IOAuthService;
import com.galtenex.am.core.pinmailer.IPinMailerService;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.saml.ISAMLService;
import com.galtenex.am.core.scheduler.ISchedulerService;
import com.galtenex.am.core.tokenmgmt.ITokenService;

/**
 * Abstract interface exposing handle to all services.
 */
public interface IServiceContext {

    /**
     * Gets the authentication service implementation.
     *
     * @return the authentication service implementation
     */
    IAuthenticationService getAuthenticationService();

    /**
     * Gets the update service implementation.
     *
     * @return the update service implementation
     */
    IUpdateService getUpdateService();

    /**
     * Gets the query service implementation.
     *
     * @return the query service implementation
     */
    IQueryService getQueryService();

    /**
     * Gets the authorization service implementation.
     *
     * @return the authorization service implementation
     */
    IAuthorizationService getAuthorizationService();

    /**
     * Gets the server service implementation.
     *
     * @return the server service implementation
     */
    IServerService getServerService();

    /**
     * Gets the workflow service implementation.
     *
     * @return the workflow service implementation
     */
    IWorkflowService getWorkflowService();

    /**
     * Gets the password service implementation.
     *
     * @return the password service implementation
     */
    PasswordService getPasswordService();

    /**
     * Gets the segment service implementation.
     *
     * @return the segment service implementation
     */
    ISegmentService getSegmentService();

    /**
     * Gets the token service implementation.
     *
     * @return the token service implementation
     */
    ITokenService getTokenService();

    /**
     * Gets the crypto service implementation.
     *
     * @return the crypto service implementation
     */
    ICryptoService getCryptoService();

    /**
     * Gets the data protection service implementation.
     *
     * @return the data protection service implementation
     */
    IDataProtectionService getDataProtectionService();

    /**
     * Gets the event service implementation.
     *
     * @return the event service implementation
     */
    IEventService getEventService();

    /**
     * Gets the PIN mailer service implementation.
     *
     * @return the PIN mailer service implementation
     */
    IPinMailerService getPinMailerService();

    /**
     * Gets the event notifier implementation.
     *
     * @return the event notifier implementation
     */
    IEventNotifier getEventNotifierService();

    /**
     * Gets the unified credential management (UCM) service implementation.
     *
     * @return the ucm service implementation.
     */
    IUCMService getUCMService();

    /**
     * Gets SAML service implementation.
     *
     * @return SAML service implementation.
     */
    ISAMLService getSAMLService();

    /**
     * Gets the OAUTH Service implementation.
     *
     * @return the OAUTH service implementation.
     */
    IOAuthService getOAuthService();

    /**
     * Gets the biometric service implementation.
     *
     * @return the biometric service implementation.
     */
    IBiometricService getBiometricService();

    /**
     * Gets the scheduler service implementation.
     *
     * @return the scheduler service implementation.
     */
    ISchedulerService getSchedulerService();

}
