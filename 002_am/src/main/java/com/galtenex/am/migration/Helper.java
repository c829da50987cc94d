/*
 * Static helpers shared by the migration workers: running prepared SQL through a main service's
 * data manager, creating, logging in and closing main services, turning near-epoch timestamps into
 * null dates, dumping object fields for diagnosis, and setting string attributes with an
 * encryption flag on editable objects.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.admin.AdmConnection;
import com.galtenex.accessmatrix.base.common.AuthenticationException;
import com.galtenex.accessmatrix.base.common.SqlResult;
import com.galtenex.accessmatrix.base.dataset.DataManager;
import com.galtenex.accessmatrix.serviceapi.MainService;
import com.galtenex.accessmatrix.serviceapi.ServiceException;
import com.galtenex.accessmatrix.serviceapi.ServiceFactory;
import com.galtenex.accessmatrix.serviceapi.ServiceLoginResult;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.SystemException;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

public class Helper {
    /**
     * Runs a prepared statement through the SQL dataset of the main service's data manager. Null
     * parameters become an empty array so statements without placeholders still run, and any error
     * passes out unchanged.
     */
    public static SqlResult querySqlUsingMs(MainService mainService, String sql, Object[] params) throws Exception {
        try {
            if (params == null) {
                params = new Object[0];
            }
            DataManager dm = getDataManager(mainService);
            SqlResult result = dm.getSqlDataset().executePSSql(null, sql, params, 0L, 0L);

            return result;
        } catch (Throwable e) {
            throw e;
        }
    }

    public static DataManager getDataManager(MainService mainService) {
        // The data manager comes from the admin connection stored as a user object on the main
        // service; without that object the method returns null.
        AdmConnection ac = (AdmConnection) mainService.getUserObject("_AXMX_ADM_CONN");
        if (ac != null) {
            return ac.getDataManager();
        }
        return null;
    }

    public static void closeMainServices(Collection<MainService> mss) {
        for (MainService i : mss) {
            closeMainService(i);
        }
    }

    public static void closeMainService(MainService ms) {
        // Logs out only a service that is logged in. An AuthenticationException from logout is
        // printed so that close still runs, and a ServiceException from the login check or from
        // close is printed, not thrown; null services are skipped.
        if (ms != null) {
            try {
                if (ms.isLogin()) {
                    try {
                        ms.logout();
                    } catch (AuthenticationException e) {
                        e.printStackTrace();
                    }
                }
                ms.close();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exception safe
     */
    public static Collection<MainService> createValidMainServices(ServiceFactory serviceFactory, int numOfMainServices,
            MigrationContext migrationContext) {
        LinkedList<MainService> mss = new LinkedList();
        try {
            for (int i = 0; i < numOfMainServices; i++) {
                mss.add(createValidMainService(serviceFactory, migrationContext));
            }
            return mss;
        } catch (RuntimeException t) {
            closeMainServices(mss);
            throw t;
        } catch (Throwable t) {
            closeMainServices(mss);
            throw new SystemException.JavaRuntimeException(t.getMessage(), t);
        }
    }

    public static MainService createValidMainService(ServiceFactory serviceFactory, MigrationContext migrationContext) {
        MainService ms;
        ServiceLoginResult loginResult;
        try {
            ms = serviceFactory.createMainService();
            // When AUTO_LOGIN is true in the factory properties, the new service is returned
            // without an explicit login.
            if (serviceFactory.getServiceProperties().getAsBooleanWithDef("AUTO_LOGIN", false)) {
                return ms;
            }

            MigrationConfig.ServiceAPIConfig sapiConfig = migrationContext.conf.getServiceApiConfig();
            // Logs in with the PAM, principal segment id, principal id and password from the
            // service API config, passing the PAM as its string form.
            loginResult = ms.login(String.valueOf(sapiConfig.getLoginPam()), sapiConfig.getLoginPrincipalSegUId(), sapiConfig
                    .getLoginPrincipalUId(), sapiConfig.getLoginPassword());
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(
                    "Failed to create MainService and login, msg=" + e.getMessage(), e);
        }
        // A login that completes but reports failure becomes an exception carrying the result
        // code, message, extended code and extended message.
        if (!loginResult.isSuccess()) {
            throw new SystemException.JavaRuntimeException("Failed to migrate due to failed authentication to AM4"
                    + ", code=" + loginResult.getResultCode() + ", msg=" + loginResult.getUserMessage()
                    + ", extCode=" + loginResult.getExtendedResultCode() + ", extMsg=" + loginResult.getExtendedMessage());
        }
        return ms;
    }

    public static boolean isDateNULL(long timestamp) {
        // Treats any timestamp within 172,800,000 ms of the epoch, on either side, as empty:
        // 100,000,000 gives true and 200,000,000 gives false.
        return Math.abs(timestamp - 0L) < 172800000L;
    }

    public static Date toDate(long timestamp) {
        // Example: 0 maps to null, and 1,000,000,000 maps to a Date for that instant.
        return isDateNULL(timestamp) ? null : new Date(timestamp);
    }

    public static void main(String[] args) {
    }

    public static String dumpFields(Object o, int level, int indent) {
        StringBuffer sb = new StringBuffer();
        String prefix = "";
        // Each indent level adds four spaces, so indent 2 gives a prefix of eight.
        for (int i = 0; i < indent; i++) {
            prefix += "    ";
        }
        sb.append(prefix).append("Object: " + o).append("\n");
        // Walks down only into fields whose values come from com.galtenex packages, to at most
        // level steps; other values are printed with toString.
        if (level > 0) {
            for (Field field : o.getClass().getDeclaredFields()) {
                sb.append(prefix).append(field.getName()).append(" = ");
                try {
                    // Non-accessible fields are opened for reading and then closed again. An
                    // exception on one field is written into the output, and the loop moves on to
                    // the next field.
                    boolean isAccessible = field.isAccessible();
                    if (!isAccessible)
                        field.setAccessible(true);
                    Object fieldValue = field.get(o);
                    if (!isAccessible)
                        field.setAccessible(false);
                    if (fieldValue != null
                            && fieldValue.getClass().getPackage().getName().startsWith("com.galtenex")) {
                        sb.append(dumpFields(fieldValue, level - 1, indent + 1));
                    } else {
                        sb.append(fieldValue);
                    }
                } catch (Exception e) {
                    sb.append("<exception>: " + e.getClass().getSimpleName() + " - " + e.getMessage());
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static <E extends IEditableBaseObject> E setAttribute(MigrationContext ctx, E bo,
            String attrName, String attrValue, byte encFlag) {
        // Source encryption flags Y and S both map to encrypted and every other byte maps to not
        // encrypted; values are always stored as strings.
        AttributeTO.EncryptionFlag encryptionFlag = (encFlag == 'Y' || encFlag == 'S') ? AttributeTO.EncryptionFlag.YES : AttributeTO.EncryptionFlag.NO;
        bo.setAttribute(attrName, attrValue, AttributeTO.DataType.STRING, encryptionFlag);
        return bo;
    }
}
