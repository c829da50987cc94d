package com.galtenex.am.server.soap;

import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.server.service.BiometricService;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The SOAP biometric service.
 */
@WebService
   (name = "BiometricService", serviceName = "BiometricService", portName = "BiometricServicePort", targetNamespace = "http://service.am.galtenex.com/")
public class SoapBiometricService
{
   // Instantiate the logger for this class.
   private static final Logger logger =
      LogManager.getLogger(SoapBiometricService.class);

    // the biometric service logic, created on first use
   BiometricService bs;

   
   // Created lazily on first use; synchronized so that concurrent requests share a single
   // instance.
   private synchronized BiometricService getBiometricService()
   {
      if (this.bs == null)
         this.bs = new BiometricService();
      return this.bs;
   }
   
   
   /**
    * Initialize a user's biometric template.
    * @param sessionToken the established session token from the Authentication
    *        service
    * @param biometricData the biometric data
    * @return true if the template was successfully enrolled, false otherwise
    * @throws com.galtenex.am.dto.exception.SoapException
    */
   @WebMethod(operationName = "enrollTemplate")
   @WebResult(name = "enrollTemplateResponse")
   public boolean enrollTemplate(
      @WebParam(name = "session") final String sessionToken,
      @WebParam(name = "biometricData") final BiometricTO biometricData)
      throws SoapException
   {
      // log method entry
      final XmlRpcAuthnService.MethodLogger ml =
         XmlRpcAuthnService.MethodLogger.enter(
            logger,
            "enrollTemplate"  // method
         );

      try
      {         
         return getBiometricService().enrollTemplate(
            sessionToken, biometricData);         
      }
      catch (final Throwable t)
      {
         // Converts the throwable to a SoapException and throws it; unlike the authz service,
         // nothing is logged here before the conversion.
         SoapException.handleException(t);
         // Only satisfies the compiler; handleException throws before this line runs.
         return false;
      }
      finally
      {
         // Runs on every path, so the MethodLogger entry is always paired with an exit.
         ml.exit();
      }
   }
   
   
   /**
    * Verify a user's biometric data via matching it against their stored
    * biometric template for login purposes.
    * @param sessionToken the established session token from the Authentication
    *        service
    * @param biometricData the biometric data
    * @return true if the verification was successful, false otherwise
    * @throws com.galtenex.am.dto.exception.SoapException
    */
   @WebMethod(operationName = "verifyForLogin")
   @WebResult(name = "verifyForLoginResponse")
   public boolean verifyForLogin(
      @WebParam(name = "session") final String sessionToken,
      @WebParam(name = "biometricData") final BiometricTO biometricData)
      throws SoapException
   {
      // log method entry
      final XmlRpcAuthnService.MethodLogger ml =
         XmlRpcAuthnService.MethodLogger.enter(
            logger,
            "verifyForLogin"  // method
         );

      try
      {
         return getBiometricService().verifyForLogin(
            sessionToken, biometricData);
      }
      catch (final Throwable t)
      {
         SoapException.handleException(t);
         return false;
      }
      finally
      {
         ml.exit();
      }
   }
}
