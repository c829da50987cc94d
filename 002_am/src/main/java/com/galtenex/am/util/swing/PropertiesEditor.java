/*
 * Reads the four fixed properties entries out of am5.war in the working directory and lets them be
 * edited and written back into the archive. main parses each entry into a Properties object, keys
 * them by short name and passes the map to Menu. An edit goes through two steps that must run in
 * order: replaceTextFromJar copies an entry to the same relative path on disk with chosen keys
 * rewritten, then save/editJar rebuilds the archive around that extracted file. Once the archive
 * has been replaced, editJar deletes the extracted file and its folders.
 */
package com.galtenex.am.util.swing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class PropertiesEditor {
	/**
	 * Each path serves both as the entry name inside the archive and as the relative disk path
	 * that replaceTextFromJar writes and editJar reads back.
	 */
	private static String amsystem = "WEB-INF/classes/amsystem.properties";
	private static String amlog4j = "WEB-INF/classes/amlog4j.properties";
	private static String usoclient = "WEB-INF/classes/usoclient.properties";
	private static String usoserver = "WEB-INF/classes/usoserver.properties";
	private JarFile jarFile;
	/**
	 * Only the constructors use this field; the static methods open "am5.war" by literal name.
	 */
	private String am5_war="am5.war";
	
	public static void main(String[] args) throws IOException {
		JarFile war = new JarFile("am5.war");
		Properties propValueAmsystem;
		Properties propValueAmlog4j;
		Properties propValueUsoclient;
		Properties propValueUsoserver;
		// All four entries are read before the finally block closes the archive, so an entry that
		// fails to load still lets the archive close.
		try {
			propValueAmsystem = readJarEntryFile(war, amsystem);
			propValueAmlog4j = readJarEntryFile(war, amlog4j);
			propValueUsoclient = readJarEntryFile(war, usoclient);
			propValueUsoserver = readJarEntryFile(war, usoserver);
		} finally {
			war.close();
		}
		// The keys match the names getFullPath accepts, so a map key can be turned back into its
		// entry path.
		Map props = new HashMap();
		props.put("amsystem", propValueAmsystem);
		props.put("amlog4j", propValueAmlog4j);
		props.put("usoclient", propValueUsoclient);
		props.put("usoserver", propValueUsoserver);
		new Menu(props);
	}
	
	public PropertiesEditor() throws IOException {
		jarFile = new JarFile(am5_war);
	}
	
	public PropertiesEditor(String path_propertiesFile) throws IOException {
		jarFile = new JarFile(am5_war);	
	}
	
	/**
	 * Maps a short name to its entry path, e.g. "amlog4j" gives
	 * "WEB-INF/classes/amlog4j.properties"; an unknown name gives null, and obj must be non-null
	 * because equals is called on it.
	 */
	static String getFullPath(String obj){
		if(obj.equals("amsystem"))
			return amsystem;
		else if(obj.equals("amlog4j"))
			return amlog4j;
		else if(obj.equals("usoclient"))
			return usoclient;
		else if(obj.equals("usoserver"))
			return usoserver;
		else
			return null;
	}
	
	static void generateui(Properties properties) throws IOException {

	}
	
	static void save(String editedFile) throws IOException {
		editJar("am5.war",editedFile);
	}

	static void editJar(String jarFile, String editedFile) throws IOException {
		// A temporary file is needed
		File tempJar = null;
		try {
			// The temp file is created in the archive's own directory, so the final move only
			// replaces a file within that directory.
			tempJar = File.createTempFile(new File(jarFile).getName(), null, new File(jarFile).getAbsoluteFile().getParentFile());
		} catch (IOException e) {
			System.err.println("Unable to create intermediate file. "
					+ e.getMessage());
			// Exits the whole JVM with -2 rather than returning to the caller; -3 below does the
			// same when the archive cannot be opened.
			System.exit(-2);
		}

		JarFile jar = null;
		try {
			jar = new JarFile(new File(jarFile));
		} catch (IOException e) {
			System.err.println("Unable to access original file. "
					+ e.getMessage());
			e.printStackTrace();
			System.exit(-3);
		}

		// Becomes true only after every entry and the edited file have been written, and goes back
		// to false if closing the output fails; it decides whether the temp file is discarded or
		// moved over the archive.
		boolean delFlag = false;

		try {
			JarOutputStream newJar = new JarOutputStream(new FileOutputStream(
					tempJar));
			byte[] buffer = new byte[1024];
			try {
				// editedFile is both a disk path and an entry name, so it must be relative to the
				// working directory, such as "WEB-INF/classes/usoserver.properties".
				FileInputStream fis = new FileInputStream(editedFile);
				Enumeration entries = jar.entries();
			    while (entries.hasMoreElements()) {
			  	  JarEntry entry = (JarEntry) entries.nextElement();
			  	  String name = entry.getName();
			  	  // Every other entry is copied with its original JarEntry; the matching one is
			  	  // skipped here and appended once after the loop, so the new archive holds the
			  	  // edited entry last.
			  	  if(!name.equals(editedFile)){
			  	  // Add entry to output stream.
			  	  InputStream is = jar.getInputStream(entry);
			  	  newJar.putNextEntry(entry);
			  	  // Transfer bytes from the file to the JAR file
			  	  int bytesRead;
			  	  while ((bytesRead = is.read(buffer)) != -1) {
			  	    newJar.write(buffer, 0, bytesRead);
			  	  }
			  	}else{
			  		System.out.println("update "+name);
			  	}
			    }
			    try {
			      // Add the JAR entry
			      JarEntry entry  = new JarEntry(editedFile);
			      newJar.putNextEntry(entry);
			      // Transfer bytes from the edited file to the JAR file
			      int bytesRead;
			      while ((bytesRead = fis.read(buffer)) != -1) {
			        newJar.write(buffer, 0, bytesRead);
			      }
			    } finally {
			      fis.close();
			    }

			    // Everything is OK, set the delete-old-file flag
			    delFlag = true;

			} catch (IOException ex) {
				System.err.println("Operation aborted due to : "
						+ ex.getMessage());
			} finally {
				try {
					newJar.close();
				} catch (IOException ex) {
					delFlag = false;
					System.err.println("Operation aborted due to : "
							+ ex.getMessage());
				}
			}
		} catch (IOException ex) {
			System.err.println("Can't access new file, " + ex.getMessage());
		} finally {
			try {
				jar.close();
			} catch (IOException ex) {
			}
			// On failure the original archive is left as it was and only the temp file is removed.
			if (!delFlag) {
				tempJar.delete();
			}
		}

		// Delete/rename files if it's verified
		if (delFlag) {
			Files.move(tempJar.toPath(), new File(jarFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			new File(editedFile).delete();
			// File.delete removes a directory only when it is empty, so these two calls succeed
			// only if nothing else remains inside.
			new File("WEB-INF/classes").delete();
			new File("WEB-INF").delete();
		}

	}

	static Properties readJarEntryFile(String propertiesFileName) throws IOException {
		try (JarFile war = new JarFile("am5.war")) {
			return readJarEntryFile(war, propertiesFileName);
		}
	}

	/**
	 * Parses the entry by hand rather than with Properties.load, decoding with the platform
	 * default charset. Blank lines and lines starting with '#' are skipped, and each line splits
	 * at its first '=', so "a=b=c" gives key "a" and value "b=c". A line with no '=' is dropped,
	 * and nothing is trimmed, so "k = v" gives key "k " and value " v". The entry must exist in
	 * the archive.
	 */
	static Properties readJarEntryFile(JarFile jarFile,
			String propertiesFileName) throws IOException {
		JarEntry entry = jarFile.getJarEntry(propertiesFileName);
		InputStream input = jarFile.getInputStream(entry);
		InputStreamReader isr = new InputStreamReader(input);
		BufferedReader reader = new BufferedReader(isr);
		Properties pro = new Properties();
		String line = "";

		while ((line = reader.readLine()) != null) {
			if (line.indexOf("#", 0) != 0 && line.length() != 0) {
				String[] sp = line.split("=", 2);
				if (sp.length == 2) {
					pro.setProperty(sp[0], sp[1]);
				}
			}
		}
		reader.close();
		return pro;
	}

	/**
	 * Collects entry names that contain "properties" and "WEB-INF/classes/" anywhere in them, by
	 * plain substring match.
	 */
	static List<String> readJarFile(JarFile jarFile) {
		Enumeration<JarEntry> entries = jarFile.entries();
		List<String> propertiesFiles = new ArrayList<String>(jarFile.size());
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			String name = entry.getName();
			if (name.indexOf("properties") >= 0
					&& name.indexOf("WEB-INF/classes/") >= 0) {
				propertiesFiles.add(name);
			}
		}
		return propertiesFiles;
	}

	void chooseFile(JFrame parent) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				String ext = null;
				String s = f.getName();
				int i = s.lastIndexOf('.');

				// The dot must be neither the first nor the last character, so ".war" and "name."
				// have no extension and are rejected; the match ignores case.
				if (i > 0 && i < s.length() - 1) {
					ext = s.substring(i + 1).toLowerCase();
				}
				if (ext != null) {
					if (ext.equals("war")) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}

			// The description of this filter
			public String getDescription() {
				return "WebArchive File";
			}
		});

		int returnVal = chooser.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			System.out.println("You chose to open this file: "
					+ chooser.getSelectedFile().getName());

		}
	}

	static void replaceTextFromJar(String propertiesFileName, String key, String value)
			throws IOException {
		try (JarFile war = new JarFile("am5.war")) {
			replaceTextFromJar(war, propertiesFileName, key, value);
		}
	}

	static void replaceTextFromJar(String propertiesFileName, Map changes)
	throws IOException {
		try (JarFile war = new JarFile("am5.war")) {
			replaceTextFromJar(war, propertiesFileName, changes);
		}
	}
	
	/**
	 * Copies every line and swaps any line whose text before its first '=' equals key, e.g.
	 * "log.level=INFO" with value "DEBUG" becomes "log.level=DEBUG". Comments and blank lines are
	 * copied verbatim, and line endings become "\n". If no line has the key, the file is written
	 * unchanged and no line is added. The result goes to propertiesFileName on disk, ready for
	 * save.
	 */
	static void replaceTextFromJar(JarFile jarFile, String propertiesFileName, String key,
			String value) throws IOException {
		JarEntry entry = jarFile.getJarEntry(propertiesFileName);
		InputStream in = jarFile.getInputStream(entry);
		File dirs = new File("WEB-INF/classes");
		// FileWriter does not create parent folders, so WEB-INF/classes is made first, which means
		// propertiesFileName must lie under it.
		dirs.mkdirs();
		File file = new File(propertiesFileName);
		file.createNewFile();
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer sb = new StringBuffer();
		String line;

		while ((line = reader.readLine()) != null) {
			if (line.indexOf("#", 0) != 0 && line.length() != 0) {
				if (line.split("=", 2)[0].equals(key)) {
					line = key + "=" + value;
				}
			}
			sb.append(line + "\n");
		}
		reader.close();
		BufferedWriter writer = new BufferedWriter(new FileWriter(
				propertiesFileName));
		writer.write(sb.toString());
		writer.close();
		System.out.println("output=" + dirs.getPath() + "\\" + file.getName());

	}

	/**
	 * Same rewrite as the single-key version, but each non-comment line is checked against every
	 * key in changes. Keys must be Strings because of the cast, and values are written through
	 * string concatenation.
	 */
	static void replaceTextFromJar(JarFile jarFile, String propertiesFileName, Map changes)
	throws IOException {
		JarEntry entry = jarFile.getJarEntry(propertiesFileName);
		InputStream in = jarFile.getInputStream(entry);
		File dirs = new File("WEB-INF/classes");
		dirs.mkdirs();
		File file = new File(propertiesFileName);
		file.createNewFile();
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer sb = new StringBuffer();
		String line;

		while ((line = reader.readLine()) != null) {
			if (line.indexOf("#", 0) != 0 && line.length() != 0) {
				Iterator iter=changes.keySet().iterator();
				while(iter.hasNext()){
					String key=(String)iter.next();
					if (line.split("=", 2)[0].equals(key)) {
						line = key + "=" + changes.get(key);
					}
				}
			}
			sb.append(line + "\n");
		}
		reader.close();
		BufferedWriter writer = new BufferedWriter(new FileWriter(
				propertiesFileName));
		writer.write(sb.toString());
		writer.close();
		System.out.println("output=" + dirs.getPath() + "\\" + file.getName());

	}

}
