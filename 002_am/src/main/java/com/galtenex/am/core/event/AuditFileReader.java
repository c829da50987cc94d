/*
 * Reads audit records from a CSV file line by line and turns each data row into an Audit with its
 * attributes. The constructor parses the header string into column names and opens the file.
 * readNext then pulls lines until one has a numeric serverId, checks the mandatory fields, decodes
 * the JSON array in the "attributes" column into AuditAttribute objects linked to that audit, and
 * prints a verification result before returning it. main builds a reader from command-line options
 * and calls readNext until it returns null.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.CSVStringReader;
import com.galtenex.am.util.Preconditions;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditFileReader {

	/**
	 * Column order used when no header option is given; readNext looks columns up by these names
	 * (serverId, attributes and the mandatory fields), so a custom header must use the same names.
	 */
	public static final String DEFAULT_HEADER = "serverId,id,reportedTime,moduleName,category,type,result,resultCode,extResultCode,"
			+ "message,txId,signature,actorClass,actorUUID,actorId,actorUserStore,actorSessionId,actorSegmentUUID,actorIPAddress,"
			+ "realActorId,realActorUserStore,realActorSessionId,realActorSegmentUUID,clientId,clientType,targetClass,targetUUID,targetId,targetUserStore,"
			+ "targetSegmentUUID,customDescription,attr1Char16,attr2Char16,attr3Char32,attr4Char32,attr5Char64,attr6Char64,attr7Char64,attr8Char128,"
			+ "flag1,flag2,flag3,flag4,number1,number2,number3,number4,time1,time2,time3,time4,attributes";

	private String[] header;
	private String filename;
	private CSVStringReader csv;
	private BufferedReader fileReader;

	/**
	 * Matches only a non-empty run of ASCII digits: "12" passes, while "serverId", "" or "-1" do
	 * not.
	 */
	private static final Pattern PATTERN_NUMERIC = Pattern.compile("^[0-9]+$");

	public AuditFileReader(String filename, String headerString) {
		Preconditions.checkEmptyString(filename, true, "Please specify the audit file");
		Preconditions.checkEmptyString(headerString, true, "Please specify the header");
		this.filename = filename;
		this.csv = new CSVStringReader();
		this.header = csv.read(headerString);

		try {
			// Opening the file here means a missing or unreadable file fails at construction,
			// wrapped in a runtime exception, before any row is read.
			this.fileReader = new BufferedReader(new FileReader(filename));
		} catch (Exception e) {
			throw new SystemException.JavaRuntimeException(
					"Exception occured when opening file, " + filename + ", msg=" + e.getMessage(), e);
		}

		csv.setHeader(header);
	}

	public IAudit readNext() {
		// Loops only past rows skipped as header lines; every other path returns an audit, returns
		// null at end of file, or throws.
		while (true) {
			String line = readNextLine();
			if (line == null) {
				return null;
			}

			Map<String, String> data = csv.readWithHeader(line);

			// Skip this line if serverId is not numeric (in case header should
			// be read)
			Matcher matcher = PATTERN_NUMERIC.matcher(data.get("serverId"));
			// A header row repeated inside the file has the text "serverId" in that column, fails
			// the digit pattern and is skipped instead of parsed as data.
			if (!matcher.matches()) {
				continue;
			}

			// Now, just check mandatory fields only
			for (String i : Audit.MANDATORY_FIELDS) {
				// The first empty mandatory field aborts the whole read with an exception rather
				// than skipping the row.
				if (TypeUtil.stringEmpty(data.get(i), true)) {
					throw new SystemException.JavaRuntimeException("Audit field " + i + " should not be empty");
				}
			}

			// Taken out of the map before the Audit is built, so the raw JSON text is handled
			// separately from the plain columns.
			String attributes = data.remove("attributes");
			Audit audit = new Audit(data);

			List<AuditAttribute> attrs = new ArrayList<AuditAttribute>();
			if (!TypeUtil.stringEmpty(attributes, true)) {
				try {
					JSONArray array = new JSONArray(attributes);
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						if (json != null) {
							AuditAttribute attr = new AuditAttribute(json);
							// Each attribute is given the owning audit's serverId and id so it
							// stays linked to that audit.
							attr.setServerId(audit.getServerId());
							attr.setAuditId(audit.getId());
							attrs.add(attr);
						}
					}
				} catch (JSONException e) {
					throw new SystemException.JavaRuntimeException(
							"Failed to load audit attributes as JSON, msg=" + e.getMessage(), e);
				}
			}
			// Runs even when the attributes column is blank, with an empty list.
			audit.makeCompleteAuditFieldsByAuditAttributes(attrs);
			System.out.println(String.format("Audit %1$5d : ", audit.getId()) + audit.verify());
			return audit;
		}
	}

	public void close() {
		if (this.fileReader != null) {
			try {
				this.fileReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Setting the reader to null makes a second close call do nothing.
			this.fileReader = null;
		}
	}

	private String readNextLine() {
		try {
			return this.fileReader.readLine();
		} catch (IOException e) {
			throw new SystemException.JavaRuntimeException("Failed to read next line, msg=" + e.getMessage(), e);
		}
	}

	@SuppressWarnings("static-access")
	public static void main(String[] args) throws Exception {
		List<String> orderedOpts = new LinkedList<String>();
		orderedOpts.addAll(Arrays.asList("h", "?", "f"));

		Options opts = new Options();
		OptionBuilder.withLongOpt("file");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("audit file");
		OptionBuilder.withDescription("audit file to read. default: audit.csv");
		// Because -f is required, parsing fails and the program exits with status 1 whenever -f is
		// absent, even if only -h is given.
		OptionBuilder.isRequired(true);
		opts.addOption(OptionBuilder.create('f'));

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("header string");
		OptionBuilder.withDescription("header of the audit csv. default: " + DEFAULT_HEADER);
		opts.addOption(OptionBuilder.create("header"));

		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("print this information");
		opts.addOption(OptionBuilder.create('h'));
		OptionBuilder.withDescription("print this information");
		opts.addOption(OptionBuilder.create('?'));

		CommandLineParser parser = new PosixParser();
		CommandLine cmd;
		try {
			// The third argument makes parsing stop at the first argument that is not an option
			// instead of rejecting it.
			cmd = parser.parse(opts, args, true);
		} catch (ParseException e) {
			System.out.println("Failed to parse the arguments: " + e.getMessage());
			System.exit(1);
			return;
		}

		if (cmd.hasOption('h') || cmd.hasOption('?')) {
			HelpFormatter help = new HelpFormatter();
			help.setOptionComparator(new Comparator<Option>() {
				@Override
				public int compare(Option o1, Option o2) {
					String s1 = o1.getOpt();
					String s2 = o2.getOpt();

					// Options missing from orderedOpts, such as "header", get index -1 and so sort
					// before h (0), ? (1) and f (2).
					int index1 = orderedOpts.indexOf(s1);
					int index2 = orderedOpts.indexOf(s2);

					if (index1 < index2) {
						return -1;
					} else if (index1 == index2) {
						return 0;
					} else {
						return 1;
					}
				}
			});
			help.printHelp("AuditFileReader [options]", opts);
		} else {
			String auditFile = cmd.getOptionValue("f");
			String header = cmd.getOptionValue("header", DEFAULT_HEADER);
			AuditFileReader afr = new AuditFileReader(auditFile, header);
			IAudit a = afr.readNext();
			while (a != null) {
				// readNext prints the verification result of each audit
				a = afr.readNext();
			}
		}
	}
}
