/*
 * Exposes pin mailer lookups, actions and submissions as XML-RPC handler methods. Each public
 * method takes a session token and a properties map, delegates to a server-side PinMailerService,
 * and converts the returned transfer objects into XML-RPC types through MapSerializer. Any
 * Throwable is handed to MapSerializer.handleException. Exact-criteria searches first turn the
 * request map into a conjunction of equality restrictions via resolveToCriterion. execute has two
 * paths: it builds and submits a new pin mailer from a SubmitPinMailer instruction and its
 * sub-instructions, or it forwards other instructions that InstructionEngine supports to the
 * generalized update service.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.pinmailer.IEditablePinMailer;
import com.galtenex.am.core.pinmailer.IPinMailer;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.instruction.InstructionEngine;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Junction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.GeneralizedUpdateService;
import com.galtenex.am.server.service.PinMailerService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Implementation of the XML-RPC Pin Mailer Service class for remote
 * client-server operation.
 */
public class XmlRpcPinMailerService {

  /**
   * Server context singleton; execute uses its pin mailer service to create and submit mailers,
   * while the lookups and actions go through pms instead.
   */
  private final IServerContext cx = J2seServerContext.getInstance();  
	  
  /**
   * Per-handler service used by the lookup and action methods.
   */
  private final PinMailerService pms = new PinMailerService();
    
  /**
   * Handles every instruction that execute accepts other than SubmitPinMailer.
   */
  private final GeneralizedUpdateService generalizedUpdateSvc = new GeneralizedUpdateService();

    
  /** Returns collection of PinMailers requested */
  public Object[] findPinMailersByStatus(String sessionToken, String moduleId,
      String status, Map<String, String> properties) 
	throws XmlRpcException {  
	try {
	  List<PinMailerTO> pinmailers = pms.findPinMailersByStatus(
        sessionToken, moduleId, status, properties);
	  return (Object[])MapSerializer.translateToXmlRpcType(pinmailers);
	} catch (Throwable t) {
	  // Every failure, checked or runtime, goes through handleException, so all handler methods
	  // share one error path.
	  MapSerializer.handleException(t);
	  return null; // never reached
	}
  }

  /** Find the PinMailer for the UUID*/
  public Map findPinMailerByUUID(String sessionToken, String uuid, Map<String, String> properties)
	throws XmlRpcException {
	try {
	  PinMailerTO pinmailer = pms.findPinMailerByUUID(
	       sessionToken, uuid, true, properties);
	  return (Map)MapSerializer.translateToXmlRpcType(pinmailer);
	} catch (Throwable t) {
	  MapSerializer.handleException(t);
	  return null; // never reached
	}
  }
  
  /** ====================== Private methods ======================= */  
  
  /**
   * Builds a conjunction of equality restrictions on the known PinMailer fields,
   * ordered by criteriaOrder first and then the remaining criteria.
   */
  private Criterion resolveToCriterion(Map<String, String> criteria, String[] criteriaOrder) {
    
    // Working on a copy lets the loops remove consumed names without altering the caller's map;
    // criteria must not be null, because the HashMap copy constructor needs a map.
    Map<String, String> criteriaCopy = new HashMap<String, String>(criteria);
    Junction jc = Restrictions.conjunction();
    
    // Add partial criteria based on criteria order
    for (String fieldName : criteriaOrder) {	
	  // Names outside PinMailerTO.FIELDS add no restriction, but they are still removed from the
	  // copy below.
	  if (PinMailerTO.FIELDS.contains(fieldName)) {
		String value = criteriaCopy.get(fieldName);
        // A listed name that has no entry in criteria yields an equality against a null value.
        jc.add(Restrictions.eq(fieldName, value));
	  }
      // Removing each ordered name keeps the second loop from adding it again. For example,
      // criteria {status=NEW, moduleId=M1} with order [moduleId], both being known fields, gives
      // moduleId=M1 and then status=NEW.
      criteriaCopy.remove(fieldName);
    }
    
    // Add other fields that are not in the order list
    for (Map.Entry<String, String> entry : criteriaCopy.entrySet()) {
	  // The remaining entries follow HashMap iteration order, which is unspecified.
	  if (PinMailerTO.FIELDS.contains(entry.getKey())) {
        jc.add(Restrictions.eq(entry.getKey(), entry.getValue()));
	  }
    }
    
    return jc;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public Object[] findPinMailersByExactCriteria(String sessionToken,
	  Map<String, String> criteria, Object[] criteriaOrder, Map<String, String> properties) 
	throws XmlRpcException 
  {
	try {
	  
      // Without an order array, the conjunction follows only the map's own iteration order.
      if (criteriaOrder == null) criteriaOrder = new Object[0];
      String[] criteriaNames = new String[criteriaOrder.length];
      for (int i = 0; i < criteriaOrder.length; i++) {
        // XML-RPC delivers arrays as Object[]. An element that is not a String raises
        // ClassCastException, which the catch below routes through handleException.
        criteriaNames[i] = (String)criteriaOrder[i];
      }
      
	  List<PinMailerTO> pinmailers = pms.listPinMailersByCriteria(sessionToken, resolveToCriterion(
          criteria, criteriaNames), properties);
	  return (Object[])MapSerializer.translateToXmlRpcType(pinmailers);
	} catch (Throwable t) {
	  MapSerializer.handleException(t);
	  return null; // never reached
	}
  }  
  
  /////////////////////////////////////////////////////////////////////////////////////////////////

  /** Does an action corresponding to a PinMailer */
  public Map doAction(String sessionToken, String pinMailerUUID, String action, Map<String, String> properties)
	throws XmlRpcException {
	try {
	  // The UUID and action are passed through unchanged, and the pin mailer returned after the
	  // action is serialized as a struct.
	  PinMailerTO pinmailer = pms.doAction(sessionToken, pinMailerUUID, action, properties);
	  return (Map)MapSerializer.translateToXmlRpcType(pinmailer);
	} catch (Throwable t) {
	  MapSerializer.handleException(t);
	  return null; // never reached
	}
  }
   

  /////////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Implement the generalized update service
   */
  public Map execute(String sessionToken, Map pinMailerInstruction, 
      Map<String, String> properties) throws XmlRpcException {
	try {
	  // The incoming XML-RPC struct becomes an instruction tree, and its name picks one of the
	  // three paths below.
	  InstructionBean bean = MapSerializer.toInstructionBean(pinMailerInstruction);
      // The session is restored once here, before the branch, but only the SubmitPinMailer path
      // uses it; the generalized path receives the raw token.
      ISession session = Session.restore(sessionToken);

	  // Create a new PinMailer, apply the sub-instructions and submit it
	  	if ("SubmitPinMailer".equals(bean.getName())) {
          // All four creation parameters are read from the top-level instruction before any
          // sub-instruction is applied.
          String workflowType = bean.getStringParam("workflowType");
          String contentAction = bean.getStringParam("contentAction");
          String contentType = bean.getStringParam("contentType");
          String moduleId = bean.getStringParam("moduleId");
          IEditablePinMailer pm = cx.getPinMailerService()
              .createPinMailer(session, workflowType, contentAction, contentType, moduleId, properties);
          // Sub-instructions run in list order against the unsubmitted mailer, so a later setter
          // of the same kind overwrites an earlier one. Names that match no branch are skipped
          // silently.
          for (InstructionBean subInstruction : bean.getInstructions()) {
            if ("setContentUUID".equals(subInstruction.getName())) {
              pm.setContentUUID(subInstruction.getStringParam("value"));
            }
            else if ("setContentSummary".equals(subInstruction.getName())) {
              pm.setContentSummary(subInstruction.getStringParam("value"));
            }
            else if ("setTemplateUUID".equals(subInstruction.getName())) {
              pm.setTemplateUUID(subInstruction.getStringParam("value"));
            }
            else if ("setDeliveryChannelUUID".equals(subInstruction.getName())) {
              pm.setDeliveryChannelUUID(subInstruction.getStringParam("value"));
            }
            else if ("setAttr1".equals(subInstruction.getName())) {
                pm.setAttr1Char16(subInstruction.getStringParam("value"));
            }
            else if ("setAttr2".equals(subInstruction.getName())) {
                pm.setAttr2Char16(subInstruction.getStringParam("value"));
            }
            else if ("setAttr3".equals(subInstruction.getName())) {
                pm.setAttr3Char32(subInstruction.getStringParam("value"));
            }
            else if ("setAttr4".equals(subInstruction.getName())) {
                pm.setAttr4Char32(subInstruction.getStringParam("value"));
            }
            else if ("setAttr5".equals(subInstruction.getName())) {
              pm.setAttr5Char64(subInstruction.getStringParam("value"));
            }
            else if ("setAttr6".equals(subInstruction.getName())) {
              pm.setAttr6Char64(subInstruction.getStringParam("value"));
            }
            else if ("setAttr7".equals(subInstruction.getName())) {
              pm.setAttr7Char128(subInstruction.getStringParam("value"));
            }
            else if ("setAttr8".equals(subInstruction.getName())) {
              pm.setAttr8Char256(subInstruction.getStringParam("value"));
            }
            else if ("setFlag1".equals(subInstruction.getName())) {
              pm.setFlag1(subInstruction.getBooleanParam("value"));
            }
            else if ("setFlag2".equals(subInstruction.getName())) {
              pm.setFlag2(subInstruction.getBooleanParam("value"));
            }
            else if ("setNumber1".equals(subInstruction.getName())) {
              // The int parameter is widened to long, so the accepted values stay within the int
              // range.
              pm.setNumber1((long) subInstruction.getIntParam("value"));
            }
            else if ("setNumber2".equals(subInstruction.getName())) {
              pm.setNumber2((long) subInstruction.getIntParam("value"));
            }
            else if ("setStringAttribute".equals(subInstruction.getName())
                && subInstruction.getStringParam("name") != null 
                && !subInstruction.getStringParam("name").startsWith("_")) {
              // Attribute names that are null or begin with an underscore fall through every
              // branch and are ignored.
              pm.setAttributeValue(subInstruction.getStringParam("name"), subInstruction
                  .getStringParam("value"));
            }
            else if ("setStringArrayAttribute".equals(subInstruction.getName())
                && subInstruction.getStringParam("name") != null 
                && !subInstruction.getStringParam("name").startsWith("_")) {
              // The same name rules apply as in the single-string case, but the value is read as a
              // string array.
              pm.setAttributeValue(subInstruction.getStringParam("name"), subInstruction
                  .getStringArrayParam("value"));
            }
          }
          // Submission happens only after every sub-instruction has been applied.
          IPinMailer submitted = cx.getPinMailerService().submit(session, pm, 
              properties);
          // Only the uuid, id and status of the submitted mailer are returned, wrapped as the
          // single response of a ResultTO so the reply has the same shape as on the generalized
          // path.
          Map<String, Serializable> response = new HashMap<String, Serializable>();
          response.put("uuid", submitted.getUUID());
          response.put("id", submitted.getId());
          response.put("status", submitted.getStatus());
          ResultTO rs = new ResultTO();
          rs.getAllResponses().add(response);
          return (Map) MapSerializer.translateToXmlRpcType(rs);          
          
		} else if (InstructionEngine.isSupported(bean)) {
          ResultTO rs = generalizedUpdateSvc.execute(sessionToken, bean, properties);
          return (Map) MapSerializer.translateToXmlRpcType(rs);          
		} else {
		  // An unsupported instruction name reaches the catch like any other error.
		  throw new SystemException.JavaRuntimeException.MethodNotSupported(
		      "Instruction=" + bean.getName() + " is not supported by PinMailerService");
		}
	} catch (Throwable t) {
	  MapSerializer.handleException(t);
	  return null; // never reached
	}
  }    
}
