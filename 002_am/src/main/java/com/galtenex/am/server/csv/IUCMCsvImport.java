/*
 * Shared constants for the CSV import: file and folder names, reader settings, and one enum per
 * import type. Each enum constant maps a field name to its zero-based column in a CSV row.
 * UCMCsvFactory checks each row's field count against the number of constants in the matching
 * enum, then reads fields through getColumn(), so the column order here defines the expected file
 * layout. ColumnSummary and the SUMMARY_* indices describe the summary file's columns, and
 * SourceToImport ties each import type to its source directory.
 */
package com.galtenex.am.server.csv;

/**
 * contain enum, column csv etc.
 */
public interface IUCMCsvImport {

	String TARGET_RESOURCE = "TargetResource";
	
	String SUMMARY_FILE = "summary.csv";
	
	String SUMMARY_DETAILS = "details";
	
	String PROCESSED = "processed";
	
	String OBJECT_MACRO = "obj";
	
	/**
	 * Interface fields are static and final, so both system properties are read once, when the
	 * interface is first initialized; rootFolder is null if ACMATRIX_HOME is not set.
	 */
	String fileSeparator = System.getProperty("file.separator");
	
	String rootFolder = System.getProperty("ACMATRIX_HOME");
	
	int csvReaderSkipline = 1; //if has header, set 1
	
	/**
	 * These indices equal the colNum of ObjectId, ErrorCode and ErrorMessage in ColumnSummary, and
	 * SUMMARY_COL_COUNT equals its constant count, so a change on one side must be made on the
	 * other.
	 */
	int SUMMARY_LIST_CRED_FAIL = 4;
	
	int SUMMARY_LIST_ERR_CODE = 5;
	
	int SUMMARY_LIST_ERR_MSG = 6;
	
	int SUMMARY_COL_COUNT = 7;
	
	char csvReaderSeparator = ',';//set the column separator character
	
	char csvReaderQuotechar = '"';//set the quote character
	
	
	/**
	 * Column numbers in every Col* enum run from 0 in declaration order, and the factory requires
	 * a row to have exactly as many fields as the enum has constants; inserting a constant shifts
	 * later columns and raises the expected count, which is 15 fields for credentials.
	 */
	enum ColCredential {
		TYPE(0), 
		ID(1), 
		DESCRIPTION(2), 
		WORKFLOW_STATE(3), 
		APPROVAL_LEVEL(4), 
		IS_FORCE_CHECKIN(5), 
		IS_AUTO_PWD_UPDATE(6), 
		TARGET_RESOURCE_ID(7), 
		TARGET_RESOURCE_STORE_ID(8), 
		SAFE_ID(9), 
		USER_ID(10),//accountName
		CLEAR_PASSWORD(11), 
		REQUESTER(12), 
		APPROVER(13), 
		TAG(14);

		private int column;

		private ColCredential(int column) {
			this.column = column;
		}

		public int getColumn() {
			return column;
		}
	}
	
	enum ColConnector{
		ID(0), 
		NAME(1), 
		DESCRIPTION(2), 
		TARGET_TYPE(3), 
		TARGET_SUBTYPE(4), 
		HOST(5), 
		PORT(6), 
		DEVICE_ID(7), 
		SHELLSCRIPT_TEMPLATE_ID(8), 
		SEGMENT_ID(9), 
		CONNECTOR_UPDATE_PASSWORD(10);

		private int column;

		private ColConnector(int column) {
			this.column = column;
		}

		public int getColumn() {
			return column;
		}
	}
	
	enum ColDevice {
		ID(0), 
		NAME(1), 
		DESCRIPTION(2), 
		VENDOR(3), 
		TYPE(4), 
		MODEL(5);

		private int col;

		private ColDevice(int col) {
			this.col = col;
		}

		public int getColumn() {
			return col;
		}
	}
	
	enum ColShellScriptTemplate {
		ID(0), 
		NAME(1), 
		DESCRIPTION(2), 
		PROTOCOL(3), 
		DEVICE_ID(4), 
		TIMEOUT(5),
		TRHANDLER(6),		
		PROMPT_LOGIN_USERNAME(7),
		PROMPT_LOGIN_PASSWORD(8),
		SHELL_PROMPT(9),
		COMMAND_SWITCH_USER(10),
		PROMPT_SUPERUSER_PASSWORD(11),
		SHELL_PROMPT_SUPERUSER(12),
		SCRIPT_CHANGE_PASSWORD(13),
		SCRIPT_RESET_PASSWORD(14);

		private int col;

		private ColShellScriptTemplate(int col) {
			this.col = col;
		}

		public int getColumn() {
			return col;
		}
	}
	
	enum ColLauncher {
		ID(0), 
		NAME(1), 
		DESCRIPTION(2), 
		TYPE(3), 
		ATTRIBUTES(4);

		private int col;

		private ColLauncher(int col) {
			this.col = col;
		}

		public int getColumn() {
			return col;
		}
	}
	
	enum ColResource {
		ID(0), 
		NAME(1), 
		DESCRIPTION(2), 
		CONNECTOR_ID(3), 
		LAUNCHER_ID(4), 
		ADDRESS(5);

		private int col;

		private ColResource(int col) {
			this.col = col;
		}

		public int getColumn() {
			return col;
		}
	}
	
	//columns of summary.csv
	enum ColumnSummary {
		Date(0, "Date"), FileName(1, "File Name"), TotalFailed(2,
				"Total obj Import Failed"), TotalSuccess(3,
				"Total obj Import Success"), ObjectId(4,
				"List obj Failed to Import"), ErrorCode(5, "Error Code"), ErrorMessage(
				6, "Error Message");

		private int colNum;

		private String colTitle;

		private ColumnSummary(int colNum, String colTitle) {
			this.colNum = colNum;
			this.colTitle = colTitle;
		}

		public int getColNum() {
			return colNum;
		}

		public String getColTitle() {
			return colTitle;
		}
	}
	
	
	/**
	 * Source selection to be imported to the system
	 */
	enum SourceToImport {
		/**
		 * All has no directory, so getDirectory() returns null for it; Credential's directory name
		 * differs from its constant name.
		 */
		All(null),
		Credential("credentials"),
		TargetResource(TARGET_RESOURCE),
		Device("Device"),
		ShellScriptTemplate("ShellScriptTemplate"),
		Launcher("Launcher"),
		Resource("Resource");
		
		private String directory;
		
		private SourceToImport(String directory) {
			this.directory = directory;
		}
		
		/**
		 * Get all enum name
		 */
		public static String[] getNames() {
			// Names come back in declaration order, starting with All.
			String[] str = new String[values().length];
			for (int i = 0; i < values().length; i++) {
				str[i] = values()[i].name();
			}
			return str;
		}

		/**
		 * @return the directory of the source
		 */
		public String getDirectory() {
			return directory;
		}
	}
}
