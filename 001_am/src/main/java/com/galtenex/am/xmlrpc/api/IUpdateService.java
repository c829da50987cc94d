/*
 * Declares XML-RPC operations that change directory data: creating, editing, adding, saving and
 * deleting users, deleting groups and segments, and running instructions one at a time or in
 * batches. Most user and group changes return a WorkflowRequestTO, while createUser returns a
 * UserTO and segment deletion and instructions return a ResultTO. Every method takes a session
 * token first and declares XmlRpcException.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AbstractInstruction;
import com.galtenex.am.dto.bean.BaseObjectIdentifier;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IUpdateService {
   /**
    * Attributes are passed as parallel name and value arrays, with group ids as a third array.
    */
   UserTO createUser(String sessionToken, String userStoreId, String userId, String[] attributeNames, String[] attributeValues, String[] groupIds, Map params) throws XmlRpcException;

   /**
    * Added, modified and removed attributes each come as their own pair of name and value arrays.
    */
   WorkflowRequestTO editUser(String sessionToken, String userStoreId, String userId, String[] addedAttributeNames, String[] addedAttributeValues, String[] modifiedAttributeNames, String[] modifiedAttributeValues, String[] removedAttributeNames, String[] removedAttributeValues, Map params) throws XmlRpcException;

   /**
    * addUser and saveModifiedUser take a whole UserTO and no trailing Map params.
    */
   WorkflowRequestTO addUser(String sessionToken, String userStoreId, UserTO user) throws XmlRpcException;

   WorkflowRequestTO saveModifiedUser(String sessionToken, String userStoreId, UserTO user) throws XmlRpcException;

   /**
    * The deleteTokens and deleteMembers flags are primitive booleans, so callers must always
    * choose a value.
    */
   WorkflowRequestTO deleteUser(String sessionToken, String userId, boolean deleteTokens, String userStoreId, String segmentId, Map params) throws XmlRpcException;

   WorkflowRequestTO deleteGroup(String sessionToken, String groupId, boolean deleteMembers, String userStoreId, String segmentId, Map params) throws XmlRpcException;

   ResultTO execute(String sessionToken, AbstractInstruction instruction, Map params) throws XmlRpcException;

   ResultTO deleteSegment(String sessionToken, BaseObjectIdentifier segment, Map params) throws XmlRpcException;

   ResultTO[] executeAll(String sessionToken, AbstractInstruction[] instructions, Map params) throws XmlRpcException;
}
