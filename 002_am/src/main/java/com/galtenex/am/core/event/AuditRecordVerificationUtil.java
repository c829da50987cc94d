/*
 * Console entry point that starts the server context, shows a banner and then loops through a
 * numbered menu. Choices 1 to 3 create a verification task, collect its criteria and, after a Y/N
 * confirmation, run query, attribute retrieval and status display in that order. The menu repeats
 * by recursive calls to displayAndGetSelection rather than by a loop. Choice 9 stops the shared
 * server context and returns.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ConsoleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Console utility for verifying all or a range of audit records.
 */
public class AuditRecordVerificationUtil {

	/**
	 * Set in initializeServer and read by stop at exit.
	 */
	private static BaseServerContext server;
	
	public static void main(String[] args) {
		AuditRecordVerificationUtil.initialize();
	}
	
	private static void initialize() {
		AuditRecordVerificationUtil.initializeServer();
		AuditRecordVerificationUtil.displayBannerInfo();
		AuditRecordVerificationUtil.displayAndGetSelection();
	}
	
	private static void initializeServer(){
		server = J2seServerContext.getInstance();
		StringBuffer initialization = new StringBuffer();
		initialization.append("Initializing server...");
		System.out.print(initialization.toString());
		System.out.println();
		Map startupParams = new HashMap();
		// The server is started with an empty parameter map.
		server.start(startupParams);
		if (server == null) {
			System.out.print("Failed to start server...");
			return;
		}
	}
	
	private static void displayBannerInfo(){
		ConsoleUtil.writeBanner("AccessMatrix Audit Record Verification Utility ", "1.0");
		System.out.println();
	}
	
	private static void displayAndGetSelection(){
		System.out.print("Please choose one of the following :");
		System.out.println();
		System.out.print("1) Verify All Audit Records ");
		System.out.println();
		System.out.print("2) Verify Audit Records by Range of Audit Id ");
		System.out.println();
		System.out.print("3) Verify Audit Records by Range of Date ");
		System.out.println();
		System.out.print("9) Exit. ");
		System.out.println();
		// The value 1 is passed to inputInteger as its default.
		int selection = ConsoleUtil.inputInteger("Enter your Choice ", 1);
		
		// Any other number falls to the else branch, which shows the menu again.
		if(selection == 1 || selection == 2 || selection == 3|| selection == 9){
			
			AbstractAuditVerificationTask avTask = null;
			
			// Returning here unwinds every earlier recursive menu call, which ends main.
			if(selection == 9){
				System.out.print("Exiting Application. ");
				System.out.println();
				System.out.print("---------------------------------------------------------- ");
				AuditRecordVerificationUtil.stop();
				return;
				
			} 
			
			// Each choice maps to an AbstractAuditVerificationTask subclass that supplies its own
			// criteria and queries.
			if(selection == 1){			
				avTask = new AuditVerificationForAllRecords();							
			} else if(selection == 2){
				avTask = new AuditRecordVerificationByIdRange();							
			} else if(selection == 3){
				avTask = new AuditRecordVerificationByDateRange();
			}
			// This order is needed: criteria first, then queryAuditRecords before
			// retrieveAllAuditAttrByQuery, because the date-range task fills shared parameters in
			// its query step.
			avTask.promptingMoreCriteria();
			String proceed = ConsoleUtil.inputString("Proceed  Verification (Y)es or (N)o : ","Y");
			// The answer is compared in upper case, so "n" and "y" also work. Any other answer
			// reaches the final return without showing the menu again.
			if(proceed.toUpperCase().equals("N")){
				AuditRecordVerificationUtil.displayAndGetSelection();
				return;
			}else if(proceed.toUpperCase().equals("Y")){
				avTask.queryAuditRecords();
				avTask.retrieveAllAuditAttrByQuery();
				avTask.displayRecordsVerificationSts();
				AuditRecordVerificationUtil.displayAndGetSelection();
			}
		}else {
			AuditRecordVerificationUtil.displayAndGetSelection();
		}
	
		return;
		
	}
	
	private static void stop() {
		Map stopParams = new HashMap();
		// stop is called only when the context reports it is started.
		if (server.isStarted())
			server.stop();
	}
}
