package com.galtenex.am.server.soap;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.DPParams;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.SoapHelper;

import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebService
(name="DataProtectionService", serviceName = "DataProtectionService", portName = "DataProtectionServicePort", targetNamespace = "http://service.am.galtenex.com/")
public class SoapDataProtectionService
{
   // The server context is fetched once per service instance when it is created, not on each call.
   private IServerContext serverContext = J2seServerContext.getInstance();
   private static final Logger log =
      LogManager.getLogger(SoapDataProtectionService.class);

   
   /**
    * Obtain the data protection module's parameters.
    * @param sessionToken the established session token from the Authentication
    *        service
    * @param moduleId the module ID
    * @param params additional parameters
    * @return the data protection module's parameters
    * @throws SoapException
    */
   @WebMethod(operationName="getDPParams")
   @WebResult(name="getDPParamsResponse")
   public DPParams getDPParams(
      @WebParam(name="session") final String sessionToken,
      @WebParam(name="moduleId") final String moduleId,
      @WebParam(name="params") final SoapMap params)
      throws SoapException
   {
      // Logs at most the first 16 characters of the session token, plus the module id.
      final MethodLogger ml = MethodLogger.enter(
         log,
         "getDPParams",
         SoapAuthenticationService.getShorterSessionToken(sessionToken),
         moduleId
      );
      
      StopWatch sw = StopWatch.getInstance();
      // Timing is switched on and reset only when debug logging is enabled; otherwise the shared
      // instance is used unreset.
      if (log.isDebugEnabled())
         sw.setEnabled(true).reset();
      
      try
      {
         final Map<String, String> lparams =
            SoapHelper.toMap(params, null, true);
         // Parameter conversion and session restore run inside the try, so their failures go
         // through the warn logging and SoapException conversion below.
         final Session session = Session.restore(sessionToken);
         
         // get data protection parameters
         final DPParams rs =
            serverContext.getDataProtectionService().getDPParams(
               session, moduleId, lparams
            );         
         
         // The lap is recorded only on success, so a failed call logs no "getDPParams" lap.
         sw.lapse("getDPParams");

         return rs;
      }
      catch (final Throwable t)
      {
         handleException(t, true);
         return null;
      }
      finally
      {
         ml.exit();
         // Logs the total against a 2000 threshold, then resets the watch so the next call does
         // not include this call's laps.
         sw.totalAndLog("", 2000, log).reset();
      }
   }
   
   
   //===========================
   // Exception Handling
   //===========================
   
   /**
    * Handle an exception, or given throwable, by properly logging as well as
    * converting it to a SoapException.
    * @param t the throwable need handling
    * @throws SoapException the converted SOAP exception
    */
   private static void handleException(final Throwable t, final boolean isWarn)
      throws SoapException
   {
      // Both branches log at warn level, so isWarn currently changes nothing.
      if(isWarn)
         log.warn("Exception, msg=" + t.getMessage(), t);
      else
         log.warn("Exception, msg=" + t.getMessage(), t);

      SoapException.handleException(t);
   }
}
