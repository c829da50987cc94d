/*
 * Helps with backups of password safes and with file handling. It expands a safe's backup folder
 * template into a path and creates that folder when it is missing. It also deletes listed files
 * and reads a java.sql.Blob into a byte array.
 */
package com.galtenex.am.core.privpwd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Blob;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UCMHelper {

	private Logger logger = Logger.getLogger(UCMHelper.class);
	
	public String genBackupFolder(IPasswordSafe safe) {
		return genBackupFolder(safe.getBackupFilesLocation(), safe.getId());
	}
	
	public String genBackupFolder(String backupFolder, String safeId) {
		// Expands the placeholders in the template; for example, "${ACMATRIX_HOME}/bk/${SAFE_ID}"
		// with the property set to "/opt/am" and safe id "S1" becomes "/opt/am/bk/S1".
		backupFolder = backupFolder.replace("${ACMATRIX_HOME}", System.getProperty("ACMATRIX_HOME"));
		backupFolder = backupFolder.replace("${SAFE_ID}", safeId);
		return backupFolder;
	}
	
	public String prepareBackupFolder(IPasswordSafe safe) {
		String backupFolder = genBackupFolder(safe);
		File file = new File(backupFolder);
		if (!file.exists()) {
			// If mkdirs fails, nothing is logged, and the path is returned either way.
			if (file.mkdirs()) {
				logger.info("New directory created: " + file.getAbsolutePath());
			}
		}
		return backupFolder;
	}

	public void deleteFiles(ArrayList<String> fileNames) {
		if (fileNames != null) {
			for (String fileName : fileNames) {
				File file = new File(fileName);
				if (file.exists()) {
					logger.info("Deleting file " + file.getName());
					try {
						// Waits two seconds before deleting each existing file, so a list of n
						// existing files takes at least 2n seconds; a failed delete is not
						// reported.
						Thread.sleep(2000, 0);
					} catch(Exception e) {}
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Reads the whole Blob into memory with a buffer of at least one byte, and returns null if any
	 * read fails.
	 */
	public static byte[] blobToByteArray(Blob fromImageBlob) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;

		try {
			byte[] buf = new byte[Math.max((int) fromImageBlob.length(), 1)];

			is = fromImageBlob.getBinaryStream();

			int dataSize;
			while ((dataSize = is.read(buf)) != -1) {
				baos.write(buf, 0, dataSize);
			}

		} catch (Exception e) { // do nothing; just return null.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return baos.toByteArray();

	}

}
