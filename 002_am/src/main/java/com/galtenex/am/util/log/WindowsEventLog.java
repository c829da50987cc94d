/*
 * Writes entries to the Windows Event Log through a native library that is loaded when the class
 * is first used. A caller first registers a source name. The native handle for that name is kept
 * in a static map, and report looks the handle up again by name. Every native call returns an int
 * status: 0 means success, and any other value is thrown as the nested Exception carrying that
 * code. The no-argument overloads all act on DEFAULT_SRC.
 */
package com.galtenex.am.util.log;

import java.util.HashMap;

public class WindowsEventLog {
	
	/**
	 * Maps each registered source name to the native handle that RegisterEventSource wrote. Only
	 * register adds entries, and deregister reads the handle without removing it.
	 */
	private static HashMap<String,Long> handles = new HashMap<String,Long>();

	/**
	 * Writes the new handle into handle[0] and returns 0 on success or a nonzero error code.
	 */
	private static synchronized native int RegisterEventSource(String sourceName, long[] handle);
	
	/**
	 * Source name used by the overloads that take no name. It is package-visible and not final, so
	 * other code in the package can change it.
	 */
	static String DEFAULT_SRC = "AccessMatrix";
	
	/**
	 * Event types passed to the Event Log 
	 */
	public static final int
		EVENTLOG_SUCCESS = 0x0000,
		EVENTLOG_AUDIT_FAILURE = 0x0010,
		EVENTLOG_AUDIT_SUCCESS = 0x0008,
		EVENTLOG_ERROR_TYPE = 0x0001,
		EVENTLOG_INFORMATION_TYPE = 0x0004,
		EVENTLOG_WARNING_TYPE = 0x0002;
	
	/**
	 * Category Name are defined in the corresponding message resource registered with Event Log 
	 */
	public static final int
		CATEGORY_ID_NONE = 1,
		CATEGORY_ID_CORE = 2,
		CATEGORY_ID_UAS = 3,
		CATEGORY_ID_UAM = 4,
		CATEGORY_ID_USO = 5,
		CATEGORY_ID_UCM = 6;

	/**
	 *  Message ID defined in the corresponding message resource registered with Event Log 
	 */
	public static final int 
		EVENT_ID_CreateRequest     =6001, 
		EVENT_ID_DeleteRequest     =6002, 
		EVENT_ID_WithdrawRequest   =6003,
		EVENT_ID_ApproveRequest    =6004,
		EVENT_ID_RejectRequest     =6005,
		EVENT_ID_CheckOutCredentialRequest  =6006,
		EVENT_ID_CheckInCredentialRequest   =6007,
		EVENT_ID_SelfServiceApproveRequest  =6008,
		EVENT_ID_CheckOutCredential     =6009,
		EVENT_ID_CheckInCredential      =6010,
		EVENT_ID_CredPasswordExpired    =6011,
		EVENT_ID_ManualResetPassword    =6012,
		EVENT_ID_PendingManualResetPassword=6013,
		EVENT_ID_ConfirmResetPasswordCredentialOk=6014,
		EVENT_ID_ForceCheckinCredential    =6015,
		EVENT_ID_DisplayPasswordCredential =6016,
		EVENT_ID_Acknowledge               =6017,
		EVENT_ID_OtherWorkflowAction       =6018,
		EVENT_ID_CredBackupPasswordChange  =6019,
		EVENT_ID_CheckinOverdue         =6020, 
		EVENT_ID_CheckinOverdueRequest  =6021, 
		EVENT_ID_CheckInAfterOverdue    =6022,
		EVENT_ID_CheckoutOverdueTaskStarted    =6023,
		EVENT_ID_CheckoutOverdueTaskCompleted  =6024,
		EVENT_ID_CheckinOverdueTaskStarted     =6025,
    	EVENT_ID_CheckinOverdueTaskCompleted   =6026,
		EVENT_ID_CredUpdaterStarted            =6027,
    	EVENT_ID_CredUpdaterCompleted          =6028,
		EVENT_ID_CredVerifierStarted           =6029,
    	EVENT_ID_CredVerifierCompleted         =6030,
		EVENT_ID_CredUpdaterPaswdExpStarted    =6031,
    	EVENT_ID_CredUpdaterPaswdExpCompleted  =6032,
    	EVENT_ID_CustodianApproveRequest       =6033,
		EVENT_ID_CreateCredential              = 6034,
		EVENT_ID_EditCredential                = 6035,
		EVENT_ID_DeleteCredential              = 6036;
	
    static {
    	// This runs before any native method can be called; if the library cannot be found,
    	// loading the class fails with an UnsatisfiedLinkError.
    	System.loadLibrary("WindowsEventLogJNI");
    }
    
    /**
     * Inside this class the simple name Exception refers to this nested type, so every throws
     * clause here declares it and not java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Holds the nonzero native status, or 255 when report is given a name that was never
		 * registered.
		 */
		private int error;
        
        public int getErrorCode(){
            return error;
        }
        
        Exception(int code, String msg){
            super(msg);
            error = code;
        }
    }
    
    /**
     * A one-element array works as an out-parameter, so the native call can hand back a handle
     * alongside its status. Registering the same name again replaces the stored handle.
     */
    public static synchronized void register(String name) throws Exception{
        int rv = 0;
        long[] outHandle = new long[1];
        rv = RegisterEventSource(name, outHandle);  // ==0 OK
        if(rv == 0){
            handles.put(name, outHandle[0]);
        } else {
            throw new Exception(rv, "Failed to register " + name);
        }
    }
    
    public static synchronized void register() throws Exception{
    	register(DEFAULT_SRC);
    }
	
	/**
	 * Passes the type, category and event id values straight through to the native layer; they
	 * should match the constants above and the registered message resource.
	 */
	private static native int ReportEvent(
            long eventLogHandle,
    	    int eventLogType,
    	    int eventCategory,
    	    int eventId,
    	    String msg
	);
	
	/**
	 * Not synchronized. It only reads the handle map, then reports through the handle stored for
	 * name.
	 */
	public static void report(
            String name,
    		int eventLogType,
    		int eventCategory,
    		int eventId,
    		String msg
	) throws Exception{
		int rv = 0;
        Long handle = handles.get(name);
        if(handle == null){
            // Uses the fixed code 255 so callers can tell an unregistered source from a native
            // failure.
            throw new Exception(255, "Source not registered: " + name);
        }
        rv = ReportEvent(handle, eventLogType, eventCategory, eventId, msg);
        if(rv != 0) {
        	throw new Exception(rv, "Failed to report: " + name + ": " + msg);
        }
	}
	
	 public static void report(
    		int eventLogType,
    		int eventCategory,
    		int eventId,
    		String msg
	) throws Exception{
		report(DEFAULT_SRC, eventLogType, eventCategory, eventId, msg);
	}
	
	private static synchronized native int DeregisterEventSource(long eventLogHandle);
    
    public static synchronized void deregister(String name) throws Exception{
        Long handle;
        int rv = 0;
        handle = handles.get(name);
        // If the name has no handle, rv stays 0, so deregistering an unknown name returns without
        // an error.
        if(handle != null){
            rv =  DeregisterEventSource(handle);
        }
        if(rv != 0) {
            throw new Exception(rv, "Failed to deregister " + name);
        }
    }
    
    public static synchronized void deregister() throws Exception{
    	deregister(DEFAULT_SRC);
    }
}
