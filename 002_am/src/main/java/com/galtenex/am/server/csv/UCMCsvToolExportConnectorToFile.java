/*
 * Console tool that exports password target resources to CSV files. promptingCriteria has to run
 * before execute, because it sets the connector types and the target folder that execute reads.
 * execute writes one file per requested handler class, or a single All file with every resource;
 * each file gets a header from ColConnector and then one row per resource. The row values are
 * loaded through the query service and flattened into a UcmCsvTargetResource.
 */
package com.galtenex.am.server.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.privpwd.PasswordTargetResource;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.csv.dto.UcmCsvTargetResource;
import com.galtenex.am.util.ConsoleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UCMCsvToolExportConnectorToFile implements IUCMCsvTool{

	/**
	 * The trailing space lets the where clause be appended directly.
	 */
	private static final String QUERY_ALL_CONNECTOR_UUID ="SELECT UUID FROM PasswordTargetResource ";
	/**
	 * Stays null when the user picks ALL, which exports every connector into one file.
	 */
	private List<String> listHandler;
	private File fTargetDir;
	@Override
	public void promptingCriteria() {
		promptEnterConnectorType();
		promptEnterTargetDir();
	}
	
	/**
	 * "ALL" in any letter case leaves listHandler null; other input is split on commas. On an
	 * exception the method calls itself to prompt again.
	 */
	private void promptEnterConnectorType(){
		String handlers = null;
		try{
			handlers = ConsoleUtil.inputString("Enter connector type ", "ALL");
			if(handlers != null){
				if(!"ALL".equalsIgnoreCase(handlers)){
					String[] arrHandlers = split(handlers,",");
					listHandler = Arrays.asList(arrHandlers);
				}
			}
		}catch (Exception e) {
			System.out.println();
			System.out.print("Invalid type \""+handlers+"\"");
			promptEnterConnectorType();
		}
	}
	
	private void promptEnterTargetDir(){
		try {
			String defaultPath = IUCMCsvImport.rootFolder.replace("/", "\\")+"\\ucm\\csvImport\\"+IUCMCsvImport.SourceToImport.TargetResource.getDirectory();
			String path = ConsoleUtil.inputString("Enter directory to store csv file", defaultPath);
			File fBuffer = new File(path);
			// Only an existing path is accepted; otherwise the message is shown and the prompt
			// repeats.
			if(!fBuffer.exists())throw new Exception("Folder '"+path+"' doesn't exist");
			fTargetDir = fBuffer;
		} catch (Exception e) {
			System.out.println();
			System.out.print("Invalid path '"+e.getMessage()+"'");
			promptEnterTargetDir();
		}
	}
	/**
	 * Splits only on delimiters followed by an even number of quotes, that is outside quoted text,
	 * and -1 keeps trailing empty tokens. "A,\"B,C\"" gives [A, "B,C"]; tokens are not trimmed, so
	 * "A, B" yields " B" as a handler class.
	 */
	private static String[] split(String text, String delimiter) {
		return text.split(delimiter + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void execute(IServerContext context) {
		if(listHandler != null && !listHandler.isEmpty()){
			for(String handler : listHandler){
				prepareCsvConnectorByType(context, handler);
			}
		}else{
			prepareCsvConnectorByType(context, null);
		}
	}

	@SuppressWarnings("unchecked")
	private void prepareCsvConnectorByType(IServerContext context, String handler) {
		// For example, handler X is written to <TargetResource dir>_X.csv inside fTargetDir, and
		// no handler is written to <dir>_All.csv.
		String filename = handler == null ? "All.csv" : handler+".csv";
		File fCsv = new File(fTargetDir,IUCMCsvImport.SourceToImport.TargetResource.getDirectory()+"_"+filename);
		CSVWriter writer = null;
		try{
			Map<String, String> params = new HashMap<String, String>();
			writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(fCsv)));
			List<Object> queryParams = new ArrayList<Object>();
			StringBuilder queryString = new StringBuilder(QUERY_ALL_CONNECTOR_UUID);
			if(handler != null){
				// The handler class is bound as a query parameter instead of being concatenated
				// into the query.
				queryString.append("where handlerClass = ?");
				queryParams.add(handler);
			}
			List<String> listUUID = context.getQueryService().findByQuery(context.getServerSession(), queryString.toString(), queryParams, params);
			// The header is written only when at least one UUID is found; otherwise the file is
			// created empty.
			if(listUUID != null && !listUUID.isEmpty()){
				printCsvHeaderConnector(writer);
				for (String uuid : listUUID) {
					PasswordTargetResource connector = (PasswordTargetResource)context.getQueryService().findObjectByUUID(context.getServerSession(), uuid, params);
					// The object found by UUID is passed to getCompleteObject, and the returned
					// object replaces it before its attributes are read.
					connector = (PasswordTargetResource)context.getQueryService().getCompleteObject(context.getServerSession(), connector, null, params);
					UcmCsvTargetResource csv = prepareCsvFromConnectorObject(context, connector);
					exportCsvToFile(writer, csv);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(writer != null) try {writer.close();} catch (IOException e) {}
		}
	}
	private void exportCsvToFile(CSVWriter writer, UcmCsvTargetResource csv) {
		// Rows match the header by position only, so this order has to follow the ColConnector
		// order. Null values become "" and a port below 1 becomes "".
		String[] strCsv = new String[]{
				
				csv.getId(),
				csv.getName() == null ? "" : csv.getName(),
				csv.getDescription() == null ? "" : csv.getDescription(),
				csv.getTarget_type() == null ? "" : csv.getTarget_type(),
				csv.getTarget_subtype() == null ? "" : csv.getTarget_subtype(),
				csv.getHost() == null ? "" : csv.getHost(),
				csv.getPort() < 1 ? "" : String.valueOf(csv.getPort()),
				csv.getDevice_id() == null ? "" : csv.getDevice_id(),
				csv.getShellscript_template_id() == null ? "" : csv.getShellscript_template_id(),
				csv.getSegment_id() == null ? "" : csv.getSegment_id(),
				csv.getPassword_update_connector() == null ? "" : csv.getPassword_update_connector()
				
		};
		writer.writeNext(strCsv);
	}

	/**
	 * Header cells are the ColConnector constant names in declaration order, lowercased.
	 */
	private void printCsvHeaderConnector(CSVWriter writer) {
		List<String> csvTitle = new ArrayList<String>();
		for (IUCMCsvImport.ColConnector columnTitle : IUCMCsvImport.ColConnector
				.values()) {
			csvTitle.add(columnTitle.toString().toLowerCase());
		}
		
		if (!csvTitle.isEmpty()) {
			
			writer.writeNext(csvTitle.toArray(new String[]{}));
		}
	}

	private UcmCsvTargetResource prepareCsvFromConnectorObject(
			IServerContext context, PasswordTargetResource connector) {
		String target_subtype = connector	.getAttributeStringValueWithDefault("type");
		String host = null;
		// The host comes from serverName for Windows handlers, JdbcUrl for JDBC handlers and host
		// for all others.
		if (IUCMConstant.TargetResource.isWindows(connector.getHandlerClass()))
			host = connector.getAttributeStringValueWithDefault("serverName");
		else if (IUCMConstant.TargetResource.isJdbc(connector.getHandlerClass()))
			host = connector.getAttributeStringValueWithDefault("JdbcUrl");
		else
			host = connector.getAttributeStringValueWithDefault("host");
		int port = connector.getAttributeIntegerValueWithDefault("port");
		String segment_id = null;
		// A segment id is set only when the parent UUID is non-empty and a segment is found for
		// it.
		if (!TypeUtil.stringEmpty(connector.getParentUUID(), true)) {
			ISegment segment = context.getSegmentService().findByUUID(context.getServerSession(), connector.getParentUUID(), false, new HashMap<String, String>());
			if(segment != null)segment_id = segment.getId();
		}
		UcmCsvTargetResource csv = new UcmCsvTargetResource(connector.getId(), connector.getName(), connector.getDescription(), connector.getHandlerClass(), target_subtype, host, segment_id, port);
		// Device and shell script template ids are filled only for network-device handlers, and
		// the password update connector only for FTP or HTTP handlers.
		if(IUCMConstant.TargetResource.isNetworkDevice(connector.getHandlerClass())){
			IBaseObject device = connector.getAttributeBaseObjectValueWithDefault("device");
			if(device != null)csv.setDevice_id(device.getId());
			IBaseObject shellScriptTemplate = connector.getAttributeBaseObjectValueWithDefault("shell.script.template");
			if(shellScriptTemplate != null)csv.setShellscript_template_id(shellScriptTemplate.getId());
		}
		if(IUCMConstant.TargetResource.isFtp(connector.getHandlerClass()) || IUCMConstant.TargetResource.isHttp(connector.getHandlerClass())){
			IBaseObject connectorUpdatePwd = connector.getAttributeBaseObjectValueWithDefault("password.update.connector");
			if(connectorUpdatePwd != null)csv.setPassword_update_connector(connectorUpdatePwd.getId());
		}
		return csv;
		
	}
	
	

}
