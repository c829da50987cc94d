/*
 * Hooks a pin mailer module supplies: transient variables per action, and callbacks before and
 * after printing.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.ISession;

public interface IPinMailerModule {
    void prepareTransientVars(IPinMailer pinMailer, String action);

    void onBeforePrint(ISession session, IPinMailer pinMailer);

    void onAfterPrint(ISession session, IPinMailer pinMailer);
}
