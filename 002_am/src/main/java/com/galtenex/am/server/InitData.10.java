package com.galtenex.am.server;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.AS400TargetResource;
import com.galtenex.am.core.privpwd.IPasswordSafe;
import com.galtenex.am.core.privpwd.IUCMBackgroundTask;
import com.galtenex.am.core.privpwd.JdbcTargetResource;
import com.galtenex.am.core.privpwd.PasswordSafe;
import com.galtenex.am.core.privpwd.PasswordTargetResource;
import com.galtenex.am.core.privpwd.UnixTargetResource;
import com.galtenex.am.core.privpwd.WindowsTargetResource;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMEmergencyPeriod;
import com.galtenex.am.dto.bean.UCMJdbcConnectorEnum;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InitData {
    static Logger logger = Logger.getLogger(InitData.class);

    private static GenericRepository gr = new GenericRepository();

    private static void setBackgroundTaskFirstTimeDefaultValue(ISession session, IServerContext serverContext) {
        ServerRepository sr = com.galtenex.am.core.impl.ServerRepository.getInstance();
        // If no configuration with this id exists, nothing is created and no default is written.
        IConfiguration conf = sr.findConfigurationById(session, "UCMConfiguration", false, null);
        if (conf != null) {
            Map<String, String> params = new HashMap<String, String>();
            // Edits go through an editable copy built from the loaded configuration. The defaults
            // are merged into it and saved at the end of this block.
            IEditableConfiguration editableConf = (IEditableConfiguration)serverContext.getUpdateService().edit(session, conf, params);
            // Each first-run time is MIDNIGHT plus a whole number of hours, so the tasks start one
            // after another: verifier +0, updater +1, expired-password updater +2, checkout +3,
            // checkin +4, CSV import +5, index reconciliation +7.
            final long MIDNIGHT = IUCMBackgroundTask.FirstTimeRun.MIDNIGHT;
            // This is 3,600,000 ms, computed in int. Even the largest use here, 7 * 3,600,000 =
            // 25,200,000, fits well inside the int range before it is added to the long.
            final long ONE_HOUR = 60*60*1000;
            BaseObjectTO to = editableConf.toBaseObjectTO();
            // Only attributes that are still null get a default, so any value already stored or
            // set by an administrator is kept across restarts.
            if (to.getAttributeValue("CheckinOverdueTaskFirstTime") == null) {
                // For example, MIDNIGHT + 4 * 3,600,000 gives a first run 14,400,000 ms (four
                // hours) after MIDNIGHT.
                to.setAttributeValue("CheckinOverdueTaskFirstTime", new Date(MIDNIGHT+4*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CheckoutOverdueTaskFirstTime") == null) {
                to.setAttributeValue("CheckoutOverdueTaskFirstTime", new Date(MIDNIGHT+3*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CredentialUpdaterFirstTime") == null) {
                to.setAttributeValue("CredentialUpdaterFirstTime", new Date(MIDNIGHT+1*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CredentialUpdaterPasswordExpiredFirstTime") == null) {
                to.setAttributeValue("CredentialUpdaterPasswordExpiredFirstTime", new Date(MIDNIGHT+2*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CredentialVerifierFirstTime") == null) {
                to.setAttributeValue("CredentialVerifierFirstTime", new Date(MIDNIGHT), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("UCMCsvImportTaskFirstTime") == null) {
                to.setAttributeValue("UCMCsvImportTaskFirstTime", new Date(MIDNIGHT+5*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("IndexReconciliationTaskFirstTime") == null) {
                to.setAttributeValue("IndexReconciliationTaskFirstTime", new Date(MIDNIGHT+7*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            // Unlike the tasks above, this one is not based on MIDNIGHT. It uses the local
            // calendar: tomorrow at 06:00:00 in the default time zone.
            if (to.getAttributeValue("AccountDiscoveryTaskFirstTime") == null){
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 6);
                cal.set(Calendar.MINUTE, 00);
                // MILLISECOND is not cleared, so the stored time carries the millisecond part of
                // the moment this runs.
                cal.set(Calendar.SECOND, 0);
                to.setAttributeValue("AccountDiscoveryTaskFirstTime", cal.getTime(), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            // The defaults must be merged back into the editable configuration before it is saved,
            // or the new values would not be written.
            editableConf.merge(to);
            gr.save(session, editableConf);
        }
    }

    /**
     * Builds the default emergency period. Days 1 to 5 get two ranges, 20:00-23:59 and
     * 00:00-08:00. Days 0, 6 and 100 get the whole day, 00:00-23:59.
     */
    static UCMEmergencyPeriod createDefaultEmergentcyPeriod() {
        // workday range (1 - 5)
        UCMEmergencyPeriod.TimeRange trWorkday1 = new UCMEmergencyPeriod.TimeRange(20, 0, 23, 59);
        UCMEmergencyPeriod.TimeRange trWorkday2 = new UCMEmergencyPeriod.TimeRange(0, 0, 8, 0);
        // holiday range (0, 6, 100)
        UCMEmergencyPeriod.TimeRange trHoliday = new UCMEmergencyPeriod.TimeRange(0, 0, 23, 59);

        UCMEmergencyPeriod ep = new UCMEmergencyPeriod();
        // The same TimeRange instances are added to every workday, so the days share those
        // objects.
        for (int day = 1; day <= 5; day++) {
            ep.addTimeRange(day, trWorkday1);
            ep.addTimeRange(day, trWorkday2);
        }
        ep.addTimeRange(6, trHoliday);
        ep.addTimeRange(0, trHoliday);
        ep.addTimeRange(100, trHoliday);

        // Holiday date
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        // The holidays are the 25/12 of the current year Y and the 01/01 of year Y+1. Both fall in
        // the coming turn of the year, counted from when this runs.
        StringBuffer christmastDay = new StringBuffer("25/12/");
        christmastDay.append(currentYear);
        StringBuffer newYearDate = new StringBuffer("01/01/");
        newYearDate.append(currentYear + 1);

        // If parsing fails, the stack trace is printed and the period is still returned. If the
        // first parse fails, the second holiday is skipped too.
        try {
            ep.addHoliday(formatter.parse(christmastDay.toString()), "Lbl_Christmas");
            ep.addHoliday(formatter.parse(newYearDate.toString()), "Lbl_NewYear");
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return ep;
    }

    /**
     * Creates ReconSafe, DefaultSafe and AS400Safe only when the UCM module is licensed. Each safe
     * is created only if it is absent from the store and History has no creation time for it. A
     * safe that was created once and later deleted is therefore not created again.
     */
    static void createUCMSafe(BaseServerContext cx) {
        LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
        History hist = History.getInstance();
        // The licence is checked before any lookups, so an unlicensed server touches neither the
        // store nor History.
        if (!lic.getUCMModule().isEnabled()) {
            logger.info("UCM not enabled - skip creating UCMSafe");
            return;
        }
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        Date tc;
        // ReconSafe
        String idReconSafe = "ReconSafe";
        PasswordSafe reconSafe = (PasswordSafe)query.findObjectByIdClass(session, idReconSafe, EnumConstant.ObjectClass.PasswordSafe, null);
        if (reconSafe == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordSafe, idReconSafe);
            if (tc != null) {
                logger.info("Skip creation of password safe ReconSafe - created before on " + tc);
            } else {
                reconSafe = (PasswordSafe)update.create(session, EnumConstant.ObjectClass.PasswordSafe, null);
                reconSafe.setMandatoryFields("ReconSafe", "ReconSafe", "ReconSafe");
                // This safe differs from DefaultSafe in these two attributes: no password update
                // on check-in, and a maximum expiry of 365 days.
                reconSafe.setAttribute("DisablePasswordUpdateOnCheckIn", Boolean.TRUE);
                reconSafe.setAttribute("PasswordMaxExpiryDays", 365);
                // The object is saved before its creation time is recorded. If the save throws,
                // History stays unchanged and the next run tries again.
                update.save(session, reconSafe, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordSafe, idReconSafe, new Date());
                // History is saved after each creation, so a run that stops partway still
                // remembers the objects it already created.
                hist.save();
            }
        }
        // Default Safe
        String idDefaultSafe = "DefaultSafe";
        PasswordSafe defSafe = (PasswordSafe)query.findObjectByIdClass(session, idDefaultSafe, EnumConstant.ObjectClass.PasswordSafe, null);
        if (defSafe == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordSafe, idDefaultSafe);
            if (tc != null) {
                logger.info("Skip creation of password safe DefaultSafe - created before on " + tc);
            } else {
                defSafe = (PasswordSafe)update.create(session, EnumConstant.ObjectClass.PasswordSafe, null);
                defSafe.setMandatoryFields("DefaultSafe", "DefaultSafe", "DefaultSafe");
                update.save(session, defSafe, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordSafe, idDefaultSafe, new Date());
                hist.save();
            }
        }
        // AS400 Safe
        String idAS400Safe = "AS400Safe";
        PasswordSafe as400Safe = (PasswordSafe)query.findObjectByIdClass(session, idAS400Safe, EnumConstant.ObjectClass.PasswordSafe, null);
        if (as400Safe == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordSafe, idAS400Safe);
            if (tc != null) {
                logger.info("Skip creation of password safe AS400Safe - created before on " + tc);
            } else {
                as400Safe = (PasswordSafe)update.create(session, EnumConstant.ObjectClass.PasswordSafe, null);
                as400Safe.setMandatoryFields("AS400Safe", "AS400Safe", "AS400Safe");
                // The mask is set through the attribute name that IPasswordSafe defines, not a
                // literal string.
                as400Safe.setAttribute(IPasswordSafe.DEF_PasswordMask.getName(), "NN9NNNNNN");
                update.save(session, as400Safe, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordSafe, idAS400Safe, new Date());
                hist.save();
            }
        }
    }

    /**
     * Creates the default AS400, JDBC, Unix and Windows target resources, under the same licence
     * check and create-once rule used for the safes.
     */
    static void createUCMTargetResource(BaseServerContext cx) {
        LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
        History hist = History.getInstance();
        if (!lic.getUCMModule().isEnabled()) {
            logger.info("UCM not enabled - skip creating UCMTargetResource");
            return;
        }
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        PasswordTargetResource res;
        Date tc;
        // Default AS400 Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultAS400Resource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultAS400Resource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultAS400Resource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                // The handler is passed to create() as the simple class name under
                // "_HandlerClass". The same class is then given to setMandatoryFields below, so
                // the two must name the same type.
                params.put("_HandlerClass", AS400TargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultAS400Resource", "DefaultAS400Resource", AS400TargetResource.class);
                res.setAttribute("host", "PUB1.RZKH.DE");
                res.setAttribute("port", "23");
                res.setAttribute("UserId", "DEMOUSER");
                res.setAttribute("Password", "PASSWORD_PLACEHOLDER");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultAS400Resource", new Date());
                hist.save();
            }
        }
        // Default JDBC Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultJdbcResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultJdbcResource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultJdbcResource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_HandlerClass", JdbcTargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultJdbcResource", "DefaultJdbcResource", JdbcTargetResource.class);
                // Driver and type both come from the MSSQL entry, so they always match each other.
                res.setAttribute("JdbcDriver", UCMJdbcConnectorEnum.MSSQL.getDbDriver());
                res.setAttribute("JdbcType",  UCMJdbcConnectorEnum.MSSQL.getDbType());
                res.setAttribute("JdbcUrl", "jdbc:sqlserver://192.168.1.205:1433;databaseName=tempdb");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultJdbcResource", new Date());
                hist.save();
            }
        }
        // Default Unix Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultUnixResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultUnixResource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultUnixResource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_HandlerClass", UnixTargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultUnixResource", "DefaultUnixResource", UnixTargetResource.class);
                res.setAttribute("host", "192.168.1.76");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultUnixResource", new Date());
                hist.save();
            }
        }
        // Default Windows Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultWindowsResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultWindowsResource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultWindowsResource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_HandlerClass", WindowsTargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultWindowsResource", "DefaultWindowsResource", WindowsTargetResource.class);
                res.setAttribute("serverName", "127.0.0.1");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultWindowsResource", new Date());
                hist.save();
            }
        }
    }
}
