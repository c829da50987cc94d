/*
 * Console entry point for gateway session record verification. main starts the server context,
 * shows a banner, then runs a menu. Choices 1 to 3 create the matching verification mode, collect
 * its criteria and, after confirmation, query and display the results; 9 stops the server; any
 * other number shows the menu again. The menu and the confirmation prompt repeat by calling
 * themselves recursively rather than looping, so each further action deepens the call stack.
 */
package com.galtenex.am.core.privpwd.report;

import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ConsoleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Gateway Session Verification Utility class.
 * 
 */
public class UCMGwSessionRecordVerificationUtil {

	/**
	 * Set by initializeServer and read by stop.
	 */
	private static BaseServerContext server;
	
	public static void main(String[] args) {
		UCMGwSessionRecordVerificationUtil.initialize();
	}

	/**
	 * initialize
	 */
	private static void initialize() {
		
		UCMGwSessionRecordVerificationUtil.initializeServer();
		UCMGwSessionRecordVerificationUtil.displayBannerInfo();
		UCMGwSessionRecordVerificationUtil.displayAndGetSelection();
	}
	
	/**
	 * Initialize the server.
	 */
	private static void initializeServer(){
		UCMGwSessionRecordVerificationUtil.server = J2seServerContext.getInstance();
		StringBuffer initialization = new StringBuffer();
		initialization.append("Initializing server...");
		
		System.out.print(initialization.toString());
		System.out.println();
		Map startupParams = new HashMap<>();
		// Started with an empty parameter map.
		UCMGwSessionRecordVerificationUtil.server.start(startupParams);
		if (UCMGwSessionRecordVerificationUtil.server == null) {
			System.out.print("Failed to start server...");
			return;
		}
	}
	
	/**
	 * Display banner info.
	 */
	private static void displayBannerInfo(){
		ConsoleUtil.writeBanner("AccessMatrix UCM Gateway Session Record Verification Utility ", "1.0");
		System.out.println();
	}
	
	/**
	 * display And Get Selection
	 */
	private static void displayAndGetSelection() {
		
		System.out.print("Please choose one of the following :");
		System.out.println();
		System.out.print("1) Verify All Gateway Session Records ");
		System.out.println();
		System.out.print("2) Verify Gateway Session Record by Short Session Id ");
		System.out.println();
		System.out.print("3) Verify Gateway Session Records by Range of Start Date ");
		System.out.println();
		System.out.print("9) Exit. ");
		System.out.println();

		int selection = ConsoleUtil
				.inputInteger("Enter your Choice ", 1);

		// Choices other than 1, 2, 3 and 9 fall through to the final branch and redisplay the
		// menu.
		if (selection == 1 || selection == 2 || selection == 3) {
			
			// initialize the gateway session record verification
			AbstractGwSessionRecordVerification gwTask = null;
			
			if(selection == 1){
				gwTask = new GwSessionRecordVerificationForAllRecords();
			}
			else if(selection == 2){
				gwTask = new GwSessionRecordVerificationBySesId();
			}
			else if(selection == 3){
				gwTask = new GwSessionRecordVerificationByStartDateRange();
			}
			
			// Criteria are collected before the confirmation because queryGwSessionRecords reads
			// them.
			gwTask.promptingMoreCriteria();
			promptConfirmation(gwTask);

		} else if (selection == 9) {

			System.out.print("Exiting Application. ");
			System.out.println();
			System.out.print("---------------------------------------------------------- ");

			// After stopping, control returns back up the chain of recursive menu calls.
			UCMGwSessionRecordVerificationUtil.stop();

		} else {
			
			displayAndGetSelection();
		}

	}

	private static void promptConfirmation(AbstractGwSessionRecordVerification gwTask) {
		
		String proceed = ConsoleUtil
				.inputString("Proceed  Verification (Y)es or (N)o : ", "Y");

		// The answer is compared in upper case, so "n" and "y" are accepted too.
		if (proceed.toUpperCase().equals("N")) {

			displayAndGetSelection();

		}
		// only continue if Y was selected
		else if (proceed.toUpperCase().equals("Y")) {
			gwTask.queryGwSessionRecords();
			gwTask.displayRecordsVerificationSts();
			// A new menu is shown after each run, and a later choice builds a fresh task with
			// empty counters and map.
			displayAndGetSelection();

		} else {
			
			System.out
					.println("Invalid input: " + proceed);
			// Any other answer asks again with the same task, keeping the criteria already
			// entered.
			promptConfirmation(gwTask);

		}
	}

	/**
	 * stop the app
	 */
	private static void stop() {
		@SuppressWarnings("unused")
		Map<String,String> start = new HashMap<String,String>();
		// clean up resources and close down the application
		if(UCMGwSessionRecordVerificationUtil.server.isStarted()){
			UCMGwSessionRecordVerificationUtil.server.stop();
		}
	}
	
}
