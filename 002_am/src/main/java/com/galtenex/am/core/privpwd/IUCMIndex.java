package com.galtenex.am.core.privpwd;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Field;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Basic interface of each index controller of UCM
 */
public interface IUCMIndex<E>
{
	/**
	 * Lucene version shared by every UCM index; the analyzer below pins the same one.
	 */
	public static final Version VERSION = Version.LUCENE_47;

	public static final StandardAnalyzer defaultAnalyzer = new StandardAnalyzer(Version.LUCENE_47);

	/**
	 * Needs the ACMATRIX_HOME system property at class load, else this throws.
	 */
	public static final File DIR_INDEX = new File(System.getProperty("ACMATRIX_HOME"), "ucm/index_files");

	/**
	 * Dates are indexed to the day, so times within one day match alike.
	 */
	public static final DateTools.Resolution DEFAULT_TIME_RESOLUTION = DateTools.Resolution.DAY;


	/**
	 * Maps each field name to the Lucene field built from the target.
	 */
	public Map<String, Field> getFields(E target);
	/**
	 * Opens the named index directory.
	 */
	public Directory getDirectory(String dirName) throws IOException;

}
