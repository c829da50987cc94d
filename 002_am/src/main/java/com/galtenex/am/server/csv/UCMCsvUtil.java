/*
 * Console entry point that starts the J2SE server context, shows a banner and runs a numbered
 * menu. Choices 1 and 2 build a tool, let it prompt for its own criteria, ask for confirmation and
 * run it against the started server, while choice 9 stops the server. The menu is shown again by
 * recursive calls after each task, after an 'N' answer or after an unknown choice.
 */
package com.galtenex.am.server.csv;

import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ConsoleUtil;

import java.util.HashMap;
import java.util.Map;

public class UCMCsvUtil {
	
	/**
	 * Assigned once by initializeServer and then shared by every tool execution and by stop.
	 */
	private static BaseServerContext server;
	
	public static void main(String[] args) {
		
		initialize();
	
	}
	
	private static void initialize(){
		
		initializeServer();
		displayBannerInfo();
		displayAndGetSelection();
		
	}
	
	private static void initializeServer(){
		
		//start server
		server = J2seServerContext.getInstance();
		StringBuffer initialization = new StringBuffer();
		initialization.append("Initializing server...");
		System.out.print(initialization.toString());
		System.out.println();
		Map<String, String> startupParams = new HashMap<String, String>();
		server.start(startupParams);
		
		if(server==null){
			System.out.print("Failed to start server...");
			return;
		}

	}
	
	private static void displayBannerInfo(){
		ConsoleUtil.writeBanner("AccessMatrix UCM CSV Utility ", "1.0");
		System.out.println();
	}
	
	private static void displayAndGetSelection(){
		
		System.out.print("Please choose one of the following :");
		System.out.println();
		System.out.print("1) Export Connector to File ");
		System.out.println();
		System.out.print("2) Update Connector from File ");
		System.out.println();
		System.out.print("9) Exit. ");
		System.out.println();
		
		int selection = ConsoleUtil.inputInteger("Enter your Choice ", 1);
		if(selection==1 || selection==2){
			
			IUCMCsvTool avTask=null;
			if(selection==1){
				avTask = new UCMCsvToolExportConnectorToFile();
			}else if(selection==2){
				avTask = new UCMCsvToolUpdateConnectorFromFile();
			}
			
			//prompting additional criteria
			avTask.promptingCriteria();
			
			//execution
			String proceed = ConsoleUtil.inputString("Continue to proceed your choice (Y)es or (N)o : ", "Y");
			// The answer is compared case-insensitively; an answer other than Y or N matches
			// neither branch, so this call returns without showing the menu again.
			if (proceed.toUpperCase().equals("N")){
				displayAndGetSelection();
			}else if(proceed.toUpperCase().equals("Y")){
				avTask.execute(server);
				displayAndGetSelection();
			}
			
		}else if(selection==9){
			System.out.print("Exiting Application. ");
			System.out.println();
			System.out.print("---------------------------------------------------------- ");
			stop();	
		}else{
			displayAndGetSelection();
		}
	}
	
	/**
	 * Reached only from menu choice 9; the server is stopped only when it reports itself started.
	 */
	private static void stop(){
		//stop server
		if (server.isStarted()) {
			server.stop();
		}
	}

}
