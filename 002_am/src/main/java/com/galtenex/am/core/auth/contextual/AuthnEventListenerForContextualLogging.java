/*
 * Records contextual details of each login attempt, but only in realms that have a contextual
 * authentication policy. For every such attempt it stores a history row holding the client IP, the
 * geolocation, the rooted flag, the outcome and the login module involved. It then logs every
 * stored row for that user. eventReported derives the outcome label and the login module from the
 * session's login module states. saveContextualAuthnHistory persists the row through a Hibernate
 * session wrapper, and logContextualAuthnHistories reads the rows back newest first. Any exception
 * is printed and not rethrown, so reporting an event never fails because of this listener.
 */
package com.galtenex.am.core.auth.contextual;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.contextual.ContextualInfo;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class AuthnEventListenerForContextualLogging implements IEventListener {

    private static final Logger logger = Logger.getLogger(AuthnEventListenerForContextualLogging.class);

    @Override
    public void eventReported(IEvent event) {
        try {
            // Every event other than an authentication login is ignored.
            if (event.getCategory() == EnumConstant.EventCategoryTO.Authentication && event.getType() == EnumConstant.EventType.Authentication.Login) {

                final ISession session = event.getActorSession();
                // The realm comes from the cache by the session's realm id; a missing realm or a
                // realm with no contextual policy means nothing is recorded.
                final IAuthnRealm realm = (IAuthnRealm)RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.AuthnRealm, session.getRealmId());
                if (realm != null) {
                    final IContextualAuthnPolicy contextualAuthnPolicy = realm.getCachedContextualAuthnPolicy();
                    if (contextualAuthnPolicy != null) {

                        final IContextualAuthnService cas = J2seServerContext.getInstance().getContextualAuthnService();

                        // The login params carried by the event are turned into ContextualInfo,
                        // which supplies the IP, geolocation and rooted flag.
                        final Map<String, String> params = cas.getLoginParamsFromEvent(event);
                        final ContextualInfo info = cas.getContextualInfoFromLoginParams(params);

                        final Date date = event.getReportedTime();
                        final String userUUID = event.getActorUUID();
                        final String userId = event.getRealActorId();

                        String authnResult = null;
                        String module = null;

                        final Session.LoginModuleState[] lmsArray = session.getLoginModuleStates();
                        // On success the last login module is credited; for states [password, otp]
                        // the module is otp. An empty array throws here, and the outer catch
                        // absorbs the exception.
                        if (event.getResult() == EventResult.SUCCESSFUL) {
                            authnResult = "SUCCESSFUL";
                            module = lmsArray[lmsArray.length - 1].getLoginModuleId();
                        }
                        else if (event.getResult() == EventResult.FAILED) {
                            // The event message is appended, giving for example "FAILED (bad
                            // password)". The module is the first one that did not authenticate,
                            // or null if all did.
                            authnResult = "FAILED" + " (" + event.getMessage() + ")";
                            for (Session.LoginModuleState lms : lmsArray) {
                                if (lms.isAuthenticated()==false) {
                                    module = lms.getLoginModuleId();
                                    break;
                                }
                            }
                        }
                        else if (event.getResult() == EventResult.INCONCLUSIVE) {
                            authnResult = "INCONCLUSIVE";
                            // Picks the last module of the leading run of authenticated modules;
                            // for [true, true, false] it is the second module, and if the first is
                            // unauthenticated the module stays null.
                            for (Session.LoginModuleState lms : lmsArray) {
                                if (lms.isAuthenticated()) {
                                    module = lms.getLoginModuleId();
                                }
                                else {
                                    break;
                                }
                            }
                        }
                        else {
                            // unsupported results are not recorded
                            authnResult = "UNSUPPORTED";
                            for (Session.LoginModuleState lms : lmsArray) {
                                if (lms.isAuthenticated()==false) {
                                    module = lms.getLoginModuleId();
                                    break;
                                }
                            }
                            return;
                        }

                        // The new row is saved first so that the log listing that follows includes
                        // this attempt.
                        saveContextualAuthnHistory(userUUID, userId, date, module, authnResult, info);
                        logContextualAuthnHistories(userId);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveContextualAuthnHistory(String userUUID, String userId, Date date, String module, String authnResult, ContextualInfo info) {
        ContextualAuthnHistory h = new ContextualAuthnHistory();
        // Each row gets a fresh random type-4 UUID, so saveOrUpdate inserts a new row every time.
        h.setUUID(UUIDUtil.createType4UUID());
        h.setUserUUID(userUUID);
        h.setUserId(userId);
        h.setDate(date);
        h.setModule(module);
        h.setAuthnResult(authnResult);

        h.setIp(info.getIpAddress());
        // Geolocation fields are filled only when a geolocation is present; otherwise they are
        // left unset.
        if (info.getGeolocation()!= null) {
            h.setCountry(info.getGeolocation().getCountry());
            h.setCountryIsoCode(info.getGeolocation().getCountryIsoCode());
            h.setSubdivision(info.getGeolocation().getSubdivision());
            h.setSubdivisionIsoCode(info.getGeolocation().getSubdivisionIsoCode());
            h.setCity(info.getGeolocation().getCity());
            h.setLatitude(info.getGeolocation().getLatitude());
            h.setLongitude(info.getGeolocation().getLongitude());
            h.setGeoTimezone(info.getGeolocation().getTimezone());
        }
        h.setIsRooted(info.getIsRooted());

        HibernatePersistenceProvider.SessionWrapper sw = ((PersistenceManager)J2seServerContext.getInstance().getPersistenceManager()).getSessionWrapper(false, null, null);
        sw.getSession().saveOrUpdate(h);
        // The write is committed before the wrapper is closed, which makes the row visible to the
        // query that runs next.
        sw.commit();
        sw.close();
    }

    private void logContextualAuthnHistories(String userId) {
        HibernatePersistenceProvider.SessionWrapper sw = ((PersistenceManager)J2seServerContext.getInstance().getPersistenceManager()).getSessionWrapper(false, null, null);

        // Selects all rows for the user, most recent date first.
        String hql = "" +
                "from ContextualAuthnHistory history " +
                "where " +
                "CTX_USER_ID" + " = :userId " +
                "order by history.date desc" +
                "";
        Query q = sw.getSession().createQuery(hql);
        q.setParameter("userId", userId);
        List<ContextualAuthnHistory> list = new ArrayList<ContextualAuthnHistory>(q.list());
        logger.info("ContextualAuthnHistory for userId = " + userId);
        for(ContextualAuthnHistory h : list) {
            // Each row is logged at info level through its string form.
            logger.info(h);
        }
        sw.close();
    }
}
