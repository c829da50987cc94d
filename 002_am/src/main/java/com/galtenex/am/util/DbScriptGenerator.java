/*
 * Command-line tool that writes one Hibernate schema-creation SQL script per database type into an
 * output directory, then appends a Quartz section to each script. main reads --type and
 * --output-directory and picks either one dialect or, for all, every entry in DIALECTS. For each
 * type it builds a Hibernate Configuration from hibernate/hibernate.cfg.xml with the dialect
 * overridden, adds extra mappings through loadAdditionalMappings and runs SchemaExport into the
 * file. append then adds the Quartz script for the same type, and printOptions shows usage before
 * any exit on bad arguments.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.util.TypeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.DerbyDialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * Generate database script for creating schema.
 */
public class DbScriptGenerator {

	/**
	 * Values accepted by --type. all only selects every other type and has no entry in DIALECTS;
	 * each other name also forms the output file name and the Quartz resource name.
	 */
	public enum DbType {
		all,
		db2,
		derby,
		mysql,
		oracle,
		sqlserver;
	}
	
	/**
	 * Read-only map from each concrete DbType to its dialect; its key set is what the all case
	 * iterates.
	 */
	public static final Map<DbType, Dialect> DIALECTS;
	static {
		Map<DbType, Dialect> map = new HashMap<DbType, Dialect>();
		map.put(DbType.db2, new DB2Dialect());
		map.put(DbType.derby, new DerbyDialect());
		map.put(DbType.mysql, new MySQL5InnoDBDialect());// use InnoDB instead of MySQL5Dialect
		map.put(DbType.oracle, new Oracle10gDialect());
		map.put(DbType.sqlserver, new SQLServerDialect());
		DIALECTS = Collections.unmodifiableMap(map);
	}
	
	public static void main(String[] args) throws Exception {
		@SuppressWarnings("unused")
		String buildVersion = SystemProperties.getBuildVersion(); // called for its side effect
		// parse command line args
		Map<String, String> argMap = MapUtil.parseToMap(args, "=", false, false, false);
		// Stays null if --type is absent or names no constant. The input is lower-cased before
		// valueOf, so --type=MySQL selects mysql.
		DbType type = null;
		String typeString = argMap.get("--type");
		if(typeString != null) {
			try {
				type = DbType.valueOf(typeString.toLowerCase());
			} catch (IllegalArgumentException e) {
				// ok. follow below
			}
		} else {
			printOptions();
			System.exit(1);
		}
		// Reached with null for an unknown name, so both failure paths exit with status 1.
		if(type == null) {
			System.err.println("DBType is not supported");
			printOptions();
			System.exit(1);
		}
		// Defaults to the working directory.
		String outputDirectory = MapUtil.getProperty(argMap, "--output-directory", ".");
		// generate
		DbType[] chosen = DbType.all == type ? DIALECTS.keySet().toArray(new DbType[DIALECTS.size()]) : new DbType[] { type };
		// For all, the order follows the HashMap key set, not the enum order.
		for(DbType dbType : chosen) {
			Dialect dialect = DIALECTS.get(dbType);
			// Example: --output-directory=out with mysql gives out/mysql-create.sql.
			String filename = outputDirectory + "/" + dbType + "-create.sql";
			System.out.println("Generating SQL script " + filename + " using dialect " + dialect);
			// A new Configuration for each type keeps one pass's dialect override and extra
			// mappings out of the next pass.
			Configuration cfg = new Configuration().configure("hibernate/hibernate.cfg.xml");
			cfg.setProperty("hibernate.dialect", dialect.getClass().getName());// override
			cfg = loadAdditionalMappings(cfg);
			SchemaExport export = new SchemaExport(cfg).setDelimiter(";").setOutputFile(filename).setFormat(true);
			// With these flags nothing is printed to the console, no database is touched, and only
			// create statements, no drop statements, go to the output file.
			export.execute(false, false, false, true);
			// Export errors are collected rather than thrown. They are only printed, and the loop
			// still appends Quartz and moves on to the next type.
			Iterator<Exception> e = export.getExceptions().iterator();
			while(e.hasNext()) {
				System.err.println(e.next().getMessage());
			}
			// append additional resource to the end of generated SQL script
			String quartzName = "quartz-" + dbType.name() + ".sql";
			// Example: for oracle, quartz/quartz-oracle.sql is appended to oracle-create.sql.
			append("Quartz", filename, "quartz/" + quartzName);
		}
	}

	
	/**
	 * Adds the resource at additionalFilename to the end of filename, between START OF and END OF
	 * comment lines naming sectionName. If the resource is not found, an error is printed and no
	 * text is added.
	 */
	private static void append(String sectionName, String filename, String additionalFilename) throws Exception {
		InputStream sectionStreamStart = new ByteArrayInputStream(("\n-- START OF " + sectionName + "\n\n").getBytes("UTF-8"));
		InputStream sectionStreamEnd   = new ByteArrayInputStream(("\n-- END OF " + sectionName + "\n").getBytes("UTF-8"));
		File file = new File(filename);
		if(!file.canWrite()) {
			System.err.println("File, " + filename + ", cannot be written");
		}
		// Opened in append mode so the schema already written by SchemaExport is kept.
		FileOutputStream fileOut = new FileOutputStream(file, true);
		FileUtil.LoadedFile additionalFile = FileUtil.getFileInputStream(additionalFilename, null);
		if(additionalFile != null) {
			System.out.println("  + " + additionalFilename);
			FileUtil.copyStream(sectionStreamStart, fileOut, 1024);
			FileUtil.copyStream(additionalFile.stream, fileOut, 1024);
			FileUtil.copyStream(sectionStreamEnd, fileOut, 1024);
			additionalFile.stream.close();
		} else {
			System.err.println("File, " + additionalFilename + ", cannot be found");
		}
	}
	
	private static void printOptions() {
		System.out.println("Syntax: DbScriptGenerator --type=db-type [option]...");
		System.out.println("Available DB Type:");
		for(DbType dbType : DbType.values()) {
			System.out.println("    " + dbType);
		}
		System.out.println("Available options:");
		System.out.println(String.format("    %1$-30s %2$s", "--output-directory", "to which directory should the scripts be generated"));
	}

	/**
	 * Adds mapping files named by the system properties am.domain.store.extra_mapping.0 through
	 * .99. An empty index 0 is skipped, but from index 1 on the first empty value ends the scan.
	 * Example: .0 unset, .1=a.hbm.xml, .2 unset, .3=b.hbm.xml adds only a.hbm.xml.
	 */
	private static Configuration loadAdditionalMappings(Configuration config) {
		for(int i=0; i<100; i++) {
			String additional = System.getProperty("am.domain.store.extra_mapping." + i);
			if(i >= 1 && TypeUtil.stringEmpty(additional, true)) break; // assume properties are continuous
			if(TypeUtil.stringEmpty(additional, true)) {
				continue;
			}
			System.out.println("  + " + additional);
			// A file that cannot be opened is reported and skipped, so later entries are still
			// tried.
			FileUtil.LoadedFile file = FileUtil.getFileInputStream(additional, null);
			if(file == null) {
				System.err.println("Failed to open extra mapping file " + additional);
				continue;
			}
			try {
				System.out.println("  + " + additional
						+ " ==> " + file.fullPath
						+ (file.isLoadedFromClassPath ? " (found in classpath)" : "")
				);
				// The finally block closes the stream whether or not Hibernate accepts the
				// mapping. A close failure is only printed, so it does not replace the outcome of
				// addInputStream.
				config.addInputStream(file.stream);
			} finally {
				// close stream
				try {
					file.stream.close();
				} catch (Throwable t) {
					System.err.println("Failed to close stream: " + file.fullPath);
					t.printStackTrace();
				}
			}
		}// end for
		return config;
	}
	
}
