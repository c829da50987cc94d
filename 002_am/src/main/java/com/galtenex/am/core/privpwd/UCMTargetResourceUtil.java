/*
 * Helpers for matching account lists read from a target resource against UCM credentials. The
 * parse methods split raw text on the platform line separator into user ids or groups, depending
 * on the handler class, and produce entries such as "root Superuser". checkUserExistInUcm takes
 * such entries, strips the privilege suffix and looks up each id among the credentials registered
 * for that resource, reporting matches and their credential ids. Two other helpers flatten user
 * lists to ids and choose the host attribute by handler class.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class UCMTargetResourceUtil {
	
	private static Logger logger = Logger.getLogger(UCMTargetResourceUtil.class);
	
	public List<UCMUserTO> checkUserExistInUcm(String targetResourceUuid, List<String> userIds){
		List<UCMUserTO> res = new ArrayList<UCMUserTO>();
		IServerContext cx = J2seServerContext.getInstance();
		UCMService svc = new UCMService(cx);
		Collection<String> targetResourceUUIDs = new ArrayList<String>();
		// Looked up once; its handler class decides below whether ids are compared
		// case-insensitively, as they are for Windows.
		IBaseObject targetRsc = QueryUtil.getObject(targetResourceUuid, false);
		if (userIds != null) {
			targetResourceUUIDs.add(targetResourceUuid);
			Collection<UCMCredentialTO> credsInUcm = svc.listCredentialsByTypeAndTargetResource(cx.getServerSession(), null, targetResourceUUIDs);
			
			for (String tmpUserId : userIds) {			
				UCMUserTO ucmUserTO = new UCMUserTO();
				boolean isExistInUcm = false;
				String ucmCredentialType = "";
				// Starts at 1, so num > 2 means two or more credentials matched the same account.
				int num = 1; // count how many exist
				
				// The privilege level follows the first space: "root Superuser" splits into id
				// "root" and level "Superuser", and an entry with no space gets a null level.
				int posUserId = tmpUserId.indexOf(" ");
				String userId = (posUserId != -1) ? tmpUserId.substring(0, posUserId) : tmpUserId;
				String userType = (posUserId != -1) ? 
						tmpUserId.substring(posUserId + 1, tmpUserId.length()) : null;
				
				if(credsInUcm != null) {
					for (UCMCredentialTO cred : credsInUcm) {
						
						boolean isIdEquals = IUCMConstant.TargetResource.isWindows(targetRsc.getHandlerClass()) ? 
								cred.getUserId().equalsIgnoreCase(userId) : cred.getUserId().equals(userId);
						
						if (isIdEquals) {
							isExistInUcm = true;
							// Matches build up as "id(ObjectClass), ", and the trailing separator
							// is cut off after the loop.
							ucmCredentialType += cred.getId() + "(" + cred.getObjectClass().name() + "), ";
							num ++;
						}
					}
				}
				// fill in the transfer object
				ucmUserTO.setUserId(userId);
				ucmUserTO.setExistInUcm(isExistInUcm);
				if(ucmCredentialType.endsWith(", "))
					ucmCredentialType = ucmCredentialType.substring(0, ucmCredentialType.length() - 2);
				
				if(num > 2)
					ucmCredentialType += " (WARNING : More Than One Credential are Detected for the Same User Account)";
				
				ucmUserTO.setUcmCredentialIdType(ucmCredentialType);
				ucmUserTO.setPrivilegeLevel(userType);
				
				res.add(ucmUserTO);
			}
		}
		// Sorting uses UCMUserTO's natural ordering; the list is empty when userIds is null.
		Collections.sort(res);
		return res;
	}
	
	public List<String> parseTargetResourceUserId(String targetResourceUserIds, String handlerClass) {
		List<String> res = new ArrayList<String>();
		// Lines are split on the running JVM's line separator, so text with other line endings
		// stays one line.
		String[] lines = targetResourceUserIds.split(System.getProperty("line.separator"));
		if(lines != null) {
			for (String line : lines) {
				if(handlerClass.equals(IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass()) ||
						handlerClass.equals(IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass())) {
					int lastIdPos = line.indexOf(":");
					// For "root:x:0:0:root:/root:/bin/bash" the id is "root", and the character
					// after the second colon, the start of the uid field, sets the level: a uid
					// beginning with '0' gives Superuser, anything else Normaluser.
					if(isValidEtcPasswdLine(line) && lastIdPos > 0) {
						String id = line.substring(0, lastIdPos);
						lastIdPos = line.indexOf(":", lastIdPos+1);
						if(line.charAt(lastIdPos + 1) == '0')
							res.add(id + " Superuser");
						else res.add(id + " Normaluser");
					}
				}
				else if (handlerClass.equals(IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass()) 
							|| handlerClass.equals(IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass())) {
					// On the first Cisco line, "enable privilege 15" is put at the head of the
					// list.
					if(res.size() == 0)
						res.add("enable privilege 15");
					if(line.contains("password")){
						int firstDelimiter = line.indexOf(" ");
						int secondDelimiter = line.indexOf("password");
						// Takes the text between the first space and "password": "username admin
						// privilege 15 password ..." yields "admin privilege 15", and "username
						// ops password ..." yields "ops", which is stored as "ops privilege 0".
						String id = line.substring(firstDelimiter + 1, secondDelimiter - 1);
						if(id.contains("privilege"))
							res.add(id);
						else res.add(id + " privilege 0");
					}
				}
				else if(handlerClass.equals(IUCMConstant.TargetResource.WINDOWS_TARGET_RESOURCE.getShortHandlerClass())) {
					// Windows lines are comma-separated id lists, added without trimming.
					String[] ids = line.split(",");
					for(String id : ids)
						res.add(id);
				}
			}
		}
		return res;
	}
	private boolean isValidEtcPasswdLine(String line){
		boolean valid = false;
		// A passwd entry has seven fields and so exactly six colons; any other line is logged and
		// skipped.
		final int VALID_COLON_NUM = 6;
		int colonFound = 0;
		int index = 0;
		while(line != null && index < line.length()){
			if(line.charAt(index) == ':'){
				colonFound++;
			}
			index++;
		}
		if(colonFound == VALID_COLON_NUM){
			valid  = true;
		}else{
			logger.debug("Skip invalid line: "+ line + ", number of invalid field is "+(colonFound+1));
		}
		return valid;
	}
	public List<UCMGroupTO> parseTargetResourceGroupId(String targetResourceUserIds, String handlerClass) {
		List<UCMGroupTO> res = new ArrayList<UCMGroupTO>();
		String[] lines = targetResourceUserIds.split(System.getProperty("line.separator"));
		if(lines != null) {
			for (String line : lines) {
				// Only Unix handler classes produce groups; any other handler class gives an empty
				// list.
				if(handlerClass.equals(IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass())) {
					int firstIdPos = line.indexOf(":");
					if(firstIdPos > 0) {
						String id = line.substring(0, firstIdPos);
						int secondIdPos = line.indexOf(":",firstIdPos + 1);
						// For "wheel:x:10:root" this yields name "wheel" and group id "10"; with
						// fewer than three colons the group id is empty.
						int thirdIdPos = (secondIdPos != -1) ? line.indexOf(":",secondIdPos + 1) : -1;
						// group id is the field between the second and third colon
						String guid = (thirdIdPos != -1) ? line.substring(secondIdPos + 1, thirdIdPos) : "";
						UCMGroupTO group = new UCMGroupTO(id, guid, null);
						res.add(group);
					}
				}
			}
		}
		return res;
	}
	
	public List<String> convertUCMUserToListIds(List<UCMUserTO> users) {
		List<String> result = new ArrayList<String>();
		if(users != null && !users.isEmpty()) {
			for(UCMUserTO user : users) {
				result.add(user.getUserId());
			}
		}
		return result;
	}
	
	public String parseTargetResourceHost(IPasswordTargetResource targetRsc){
		String result = null;
		if(targetRsc != null){
			// Windows resources keep the host in serverName and JDBC ones in JdbcUrl, while every
			// other type uses host; a null resource returns null.
			if(targetRsc.getHandlerClass().equals(IUCMConstant.TargetResource.WINDOWS_TARGET_RESOURCE.getShortHandlerClass()))
				result = targetRsc.getAttributeStringValueWithDefault("serverName");
			else if(targetRsc.getHandlerClass().equals(IUCMConstant.TargetResource.JDBC_TARGET_RESOURCE.getShortHandlerClass()))
				result = targetRsc.getAttributeStringValueWithDefault("JdbcUrl");
			else
				result = targetRsc.getAttributeStringValueWithDefault("host");
		}
		return result;	  
	}
}
