/*
 * Static helpers that turn one already-split CSV row into the DTO for one import type. Each
 * prepare method first compares the row length with the constant count of the matching Col* enum
 * and throws UCMCsvImportException on a mismatch. Otherwise it reads fields by enum column,
 * converts numbers, flags, enums and lists, and returns a new DTO, never null. Multi-value fields
 * are split either on every comma (credential lists, shell template handlers) or only on commas
 * outside double quotes via splitComma and removeDoubleQuotes (launcher attributes, resource
 * launcher ids and addresses). The logger is used only to warn about unreadable timeouts.
 */
package com.galtenex.am.server.csv;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.IUCMConstant.WorkflowState;
import com.galtenex.am.dto.exception.UCMException.UCMCsvImportException;
import com.galtenex.am.server.csv.IUCMCsvImport.ColConnector;
import com.galtenex.am.server.csv.IUCMCsvImport.ColCredential;
import com.galtenex.am.server.csv.IUCMCsvImport.ColDevice;
import com.galtenex.am.server.csv.IUCMCsvImport.ColLauncher;
import com.galtenex.am.server.csv.IUCMCsvImport.ColResource;
import com.galtenex.am.server.csv.IUCMCsvImport.ColShellScriptTemplate;
import com.galtenex.am.server.csv.dto.UCMCsvCredential;
import com.galtenex.am.server.csv.dto.UcmCsvDevice;
import com.galtenex.am.server.csv.dto.UcmCsvLauncher;
import com.galtenex.am.server.csv.dto.UcmCsvResource;
import com.galtenex.am.server.csv.dto.UcmCsvShellScriptTemplate;
import com.galtenex.am.server.csv.dto.UcmCsvTargetResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Prepare the DTO Object for bulk Import BAT
 *
 */
public class UCMCsvFactory {

	private static Logger logger = Logger.getLogger("UCMCsvImport");
	
	/**
	 * Prepare credential import
	 * @param csvInfo
	 * @return
	 * @throws UCMCsvImportException
	 */
	public static UCMCsvCredential prepareUCMCsvCredential(String[] csvInfo){
		UCMCsvCredential res = null;
		
		// A credential row must have exactly 15 fields; a row with 14 or 16 is rejected before any
		// field is parsed.
		if(csvInfo.length != ColCredential.values().length){
			throw new UCMCsvImportException("Field length in csv: " + csvInfo.length +
					", expected: " + ColCredential.values().length);
		}else{
			
		// Parse failures here are not caught: a non-numeric approval level throws
		// NumberFormatException, and a workflow state that does not exactly match a WorkflowState
		// constant name throws IllegalArgumentException from valueOf. The two flags are true only
		// for the text true in any case, so yes or 1 give false.
		int requiredAppLvl = Integer.parseInt(csvInfo[ColCredential.APPROVAL_LEVEL.getColumn()]);
		boolean forceCheckinFlag = csvInfo[ColCredential.IS_FORCE_CHECKIN.getColumn()].equalsIgnoreCase("TRUE"); 
		boolean autoPwdUpdateFlag = csvInfo[ColCredential.IS_AUTO_PWD_UPDATE.getColumn()].equalsIgnoreCase("TRUE");
		// These lists split on every comma, and clean drops empty entries without trimming:
		// alice,,bob gives [alice, bob], alice, bob gives [alice, " bob"], and an empty field
		// gives an empty array.
		String[] requesters = clean(csvInfo[ColCredential.REQUESTER.getColumn()].split(","));
		String[] approvers = clean(csvInfo[ColCredential.APPROVER.getColumn()].split(","));
		String[] credentialTag = clean(csvInfo[ColCredential.TAG.getColumn()].split(","));
		WorkflowState wState = WorkflowState.valueOf(csvInfo[ColCredential.WORKFLOW_STATE.getColumn()]);
		
		res = new UCMCsvCredential( csvInfo[ColCredential.TYPE.getColumn()], 
				csvInfo[ColCredential.ID.getColumn()], 
				csvInfo[ColCredential.DESCRIPTION.getColumn()], 
				wState, 
				requiredAppLvl, 
				forceCheckinFlag, 
				autoPwdUpdateFlag, 
				csvInfo[ColCredential.TARGET_RESOURCE_ID.getColumn()],
				csvInfo[ColCredential.TARGET_RESOURCE_STORE_ID.getColumn()], 
				csvInfo[ColCredential.SAFE_ID.getColumn()],
				csvInfo[ColCredential.USER_ID.getColumn()], 
				csvInfo[ColCredential.CLEAR_PASSWORD.getColumn()],
				requesters, 
				approvers, 
				credentialTag);
		}
		return res;
	}
	
	/**
	 * Prepare Connector import
	 * @param csvInfo
	 * @return
	 * @throws UCMCsvImportException
	 */
	public static UcmCsvTargetResource prepareUcmCsvTargetResource(String[] csvInfo){
		UcmCsvTargetResource res = null;
		
		if(csvInfo.length != ColConnector.values().length){
			throw new UCMCsvImportException("Field length in csv: " + csvInfo.length +
					", expected: " + ColConnector.values().length);
		}else{
			
		String strPort = csvInfo[ColConnector.PORT.getColumn()];
		// A port that TypeUtil.stringEmpty reports as empty becomes -1; any other value must parse
		// as an int, so 22 gives 22 and ssh throws NumberFormatException.
		int port = TypeUtil.stringEmpty(strPort, true) ? -1 : 
			Integer.parseInt(csvInfo[ColConnector.PORT.getColumn()]);
		
		res = new UcmCsvTargetResource(csvInfo[ColConnector.ID.getColumn()], 
				csvInfo[ColConnector.NAME.getColumn()], 
				csvInfo[ColConnector.DESCRIPTION.getColumn()], 
				csvInfo[ColConnector.TARGET_TYPE.getColumn()],
				csvInfo[ColConnector.TARGET_SUBTYPE.getColumn()],
				csvInfo[ColConnector.HOST.getColumn()],
				csvInfo[ColConnector.SEGMENT_ID.getColumn()], 
				port);
		
		// The device, shell script template and password-update connector columns are not
		// constructor arguments, so they are attached through setters after construction.
		if (csvInfo.length >= ColConnector.DEVICE_ID.getColumn() + 1) {
			//device id				
			res.setDevice_id(csvInfo[ColConnector.DEVICE_ID.getColumn()]);
		}
		
		if (csvInfo.length >= ColConnector.SHELLSCRIPT_TEMPLATE_ID.getColumn() + 1) {
			//shellscript template id			
			res.setShellscript_template_id(csvInfo[ColConnector.SHELLSCRIPT_TEMPLATE_ID.getColumn()]);
		}
		
		if (csvInfo.length >= ColConnector.CONNECTOR_UPDATE_PASSWORD.getColumn() + 1) {
			//password update connector			
			res.setPassword_update_connector(csvInfo[ColConnector.CONNECTOR_UPDATE_PASSWORD.getColumn()]);
		}
		}
		return res;
	}
	
	/**
	 * Prepare Device import
	 * @param csvInfo
	 * @return
	 * @throws UCMCsvImportException
	 */
	public static UcmCsvDevice prepareUcmCsvDevice(String[] csvInfo) 
			throws UCMCsvImportException {
		UcmCsvDevice res = null;
		
		if(csvInfo.length != ColDevice.values().length) {
			throw new UCMCsvImportException("Field length in csv: " + csvInfo.length +
					", expected: " + ColDevice.values().length);
		} else {
			res = new UcmCsvDevice(csvInfo[ColDevice.ID.getColumn()],
					csvInfo[ColDevice.NAME.getColumn()],
					csvInfo[ColDevice.VENDOR.getColumn()],
					csvInfo[ColDevice.TYPE.getColumn()]);
			res.setDescription(csvInfo[ColDevice.DESCRIPTION.getColumn()]);
			res.setModel(csvInfo[ColDevice.MODEL.getColumn()]);
		}
		
		return res;
	}
	
	/**
	 * Prepare Shell Script Template import
	 * @param csvInfo
	 * @return
	 * @throws UCMCsvImportException
	 */
	public static UcmCsvShellScriptTemplate prepareUcmCsvShellScriptTemplate(String[] csvInfo) 
			throws UCMCsvImportException {
		UcmCsvShellScriptTemplate res = null;
		
		if(csvInfo.length != ColShellScriptTemplate.values().length) {
			throw new UCMCsvImportException("Field length in csv: " + csvInfo.length +
					", expected: " + ColShellScriptTemplate.values().length);
		} else {
			
			res = new UcmCsvShellScriptTemplate(csvInfo[ColShellScriptTemplate.ID.getColumn()],
					csvInfo[ColShellScriptTemplate.NAME.getColumn()],
					csvInfo[ColShellScriptTemplate.DEVICE_ID.getColumn()]);
			res.setCommandSwitchUser(
					csvInfo[ColShellScriptTemplate.COMMAND_SWITCH_USER.getColumn()]);
			res.setDescription(csvInfo[ColShellScriptTemplate.DESCRIPTION.getColumn()]);
			res.setPromptLoginPassword(
					csvInfo[ColShellScriptTemplate.PROMPT_LOGIN_PASSWORD.getColumn()]);
			res.setPromptLoginUsername(
					csvInfo[ColShellScriptTemplate.PROMPT_LOGIN_USERNAME.getColumn()]);
			res.setPromptSuperuserPassword(
					csvInfo[ColShellScriptTemplate.
					        PROMPT_SUPERUSER_PASSWORD.getColumn()]);		
			res.setProtocol(csvInfo[ColShellScriptTemplate.PROTOCOL.getColumn()]);
			res.setScriptChangePassword(
					csvInfo[ColShellScriptTemplate.SCRIPT_CHANGE_PASSWORD.getColumn()]);
			res.setScriptResetPassword(
					csvInfo[ColShellScriptTemplate.SCRIPT_RESET_PASSWORD.getColumn()]);
			res.setShellPrompt(csvInfo[ColShellScriptTemplate.SHELL_PROMPT.getColumn()]);
			res.setShellPromptSuperuser(
					csvInfo[ColShellScriptTemplate.SHELL_PROMPT_SUPERUSER.getColumn()]);
			String strTimeout = csvInfo[ColShellScriptTemplate.TIMEOUT.getColumn()];
			// A null or empty timeout leaves the DTO's timeout unset; a non-empty one that fails
			// to parse is logged and stored as -1 by the finally block, so 30 gives 30 and 30s
			// gives -1.
			if (strTimeout != null && !strTimeout.isEmpty()) {
				int timeout = -1;
				try {
					timeout = Integer.valueOf(strTimeout);
				} catch (Exception e) {
					logger.warn("Invalid timeout value: " + strTimeout);
				} finally {
					res.setTimeout(timeout);
				}			
			}
			String strTrHandler = csvInfo[ColShellScriptTemplate.TRHANDLER.getColumn()];
			if (strTrHandler != null && !strTrHandler.isEmpty()) {
				// Handlers split on every comma, with no quote handling or trimming: a,b gives [a,
				// b].
				String[] arrTrHandler = strTrHandler.split(",");
				res.setTrHandler(arrTrHandler);
			}
			
		}
		return res;
	}
	
	/**
	 * Prepare Launcher import
	 * @param csvInfo
	 * @return
	 * @throws UCMCsvImportException
	 */
	public static UcmCsvLauncher prepareUcmCsvLauncher(String[] csvInfo) 
			throws UCMCsvImportException {
		UcmCsvLauncher res = null;
		
		if(csvInfo.length != ColLauncher.values().length) {
			throw new UCMCsvImportException("Field length in csv: " + csvInfo.length +
					", expected: " + ColLauncher.values().length);
		} else {
			
			res = new UcmCsvLauncher(csvInfo[ColLauncher.ID.getColumn()], 
					csvInfo[ColLauncher.NAME.getColumn()], 
					csvInfo[ColLauncher.DESCRIPTION.getColumn()], 
					csvInfo[ColLauncher.TYPE.getColumn()]);
			
			String strAttributes = csvInfo[ColLauncher.ATTRIBUTES.getColumn()];
			
			// An empty attributes field leaves the DTO's attributes unset rather than setting an
			// empty map.
			if (strAttributes != null && !strAttributes.isEmpty()) {
				Map<String, String> attributes = new HashMap<String, String>();
				// The quote-aware split followed by quote stripping keeps commas inside quoted
				// pairs: for the field "a=1,2",b=3 the tokens become a=1,2 and b=3, giving the map
				// {a=1,2, b=3}.
				String[] token = splitComma(strAttributes);
				String[] tokenWithoutQuotes = removeDoubleQuotes(token);
				if (tokenWithoutQuotes != null && tokenWithoutQuotes.length > 0) {
					for (String attribute : tokenWithoutQuotes) {
						// Each token is split at its first '=', so k=x=y maps k to x=y and k= maps
						// k to an empty string; tokens without '=' are skipped, and a repeated key
						// keeps the last value.
						if (attribute != null && attribute.contains("=")) {
							attributes.put(
								attribute.substring(0, attribute.indexOf("=")),
								attribute.substring(attribute.indexOf("=") + 1));
						}
					}
				}
				res.setAttributes(attributes);
			}
		}
		return res;
	}
	
	/**
	 * Prepare Resource import
	 * @param csvInfo
	 * @return
	 * @throws UCMCsvImportException
	 */
	public static UcmCsvResource prepareUcmCsvResource(String[] csvInfo) 
			throws UCMCsvImportException {
		UcmCsvResource res = null;
		
		if(csvInfo.length != ColResource.values().length) {
			throw new UCMCsvImportException("Field length in csv: " + csvInfo.length +
					", expected: " + ColResource.values().length);
		} else {
			
			res = new UcmCsvResource(csvInfo[ColResource.ID.getColumn()], 
					csvInfo[ColResource.NAME.getColumn()], 
					csvInfo[ColResource.DESCRIPTION.getColumn()]);
			
			String connectorId = csvInfo[ColResource.CONNECTOR_ID.getColumn()];
			
			// An empty connector id leaves the DTO's connector unset instead of storing an empty
			// string.
			if (!TypeUtil.stringEmpty(connectorId, true))
				res.setConnectorId(connectorId);
			
			String launcherId = csvInfo[ColResource.LAUNCHER_ID.getColumn()];
			
			if (!TypeUtil.stringEmpty(launcherId, true)) {
				// Launcher ids and addresses use the same quote-aware split as launcher
				// attributes, so a quoted id that contains a comma stays one entry, with its
				// quotes removed.
				String[] launcherIds = splitComma(launcherId);
				// remove double quotes
				String[] launcherIdsWihoutQuotes = removeDoubleQuotes(launcherIds);
				res.setLauncherId(launcherIdsWihoutQuotes);
			}
			
			String address = csvInfo[ColResource.ADDRESS.getColumn()];
			
			if (!TypeUtil.stringEmpty(address, true)) {
				String[] addresses = splitComma(address);
				// remove double quotes
				String[] addressesWithoutQuotes = removeDoubleQuotes(addresses);
				res.setAddress(addressesWithoutQuotes);
			}
		}
		return res;
	}
	
	/**
	 * Remove null and empty entries
	 * @param v
	 * @return
	 */
	private static String[] clean(final String[] v) {
	    // Arrays.asList is fixed-size and would reject removeAll, so the entries are copied into
	    // an ArrayList first; each removeAll drops every null or every empty string, not just the
	    // first one.
	    List<String> list = new ArrayList<String>(Arrays.asList(v));
	    list.removeAll(Collections.singleton(null));
	    list.removeAll(Collections.singleton(""));
	    return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Strip one leading and one trailing double quote from each element
	 * @param arrString
	 * @return
	 */
	private static String[] removeDoubleQuotes(String[] arrString) {
		
		// Null or empty input is returned as given, not copied.
		if (arrString == null || arrString.length < 1) return arrString;
		
		List<String> res = new ArrayList<String>();
		
		for (String string : arrString) {
			// Only one quote is removed from each end, so a value wrapped in two quotes on each
			// side keeps one on each side. A value that is a single quote character becomes empty,
			// because the leading strip leaves nothing for the trailing check.
			if (string.startsWith("\"")) {
				string = string.substring(1);
			}
			if (string.endsWith("\"")) {
				string = string.substring(0, string.length() - 1);
			}
			res.add(string);
		}		
		
		return res.toArray(new String[0]);
	}
	
	/**
	 * Split string on commas that are not inside double quotes
	 * @param text
	 * @return
	 */
	private static String[] splitComma(String text) {
		// The lookahead splits only at a comma followed by an even number of double quotes up to
		// the end, that is, a comma outside any quoted section; the limit of -1 keeps trailing
		// empty fields, so a, gives [a, ""].
		return text.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
	}

}
