/*
 * Writes a PDF holding a credential's new password into the password safe's backup folder, then
 * later removes older timestamped copies of that file. initializeRecoveryFile must be called
 * before finalizeRecoveryFile, because it sets the folder and file-name fields that the cleanup
 * reads. An existing file with the same name is first renamed with a timestamp suffix. Each new
 * call to initializeRecoveryFile overwrites those fields, so one instance tracks one recovery file
 * at a time.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class CredentialRecoveryFunction {

	// ============================================================
	// INNER CLASS ( FileListFilter )
	// ============================================================
	class FileListFilter implements FilenameFilter {
		private String name;
		private String ext;

		public FileListFilter(String name, String ext) {
			this.name = name;
			this.ext = ext;
		}

		/**
		 * Requires a name starting with name and ending with "." plus ext. A null name or ext
		 * skips that test, so both null accept every file.
		 */
		@Override
		public boolean accept(File dir, String filename) {
			boolean fileOK = true;
			if (name != null) {
				fileOK &= filename.startsWith(name);
			}
			if (ext != null) {
				fileOK &= filename.endsWith('.' + ext);
			}
			return fileOK;
		}
	}

	private Logger logger = Logger
			.getLogger(CredentialRecoveryFunction.class);

	/**
	 * Set by createOutputStream and read later by backupRecoveryFile, getFullRecoveryFileName and
	 * the cleanup.
	 */
	private String fullRecoveryFilename;
	private String shortRecoveryFilename;
	private String backupDirectoryName;

	public void initializeRecoveryFile(ISession session, IUCMCredential credential,
			Password newPassword) throws IOException {

		IPasswordSafe safe = credential.getPasswordSafe();
		logger.info("Create recovery file for credential: " + credential.getId());
		createRecoveryFile(session, safe, credential, newPassword);
	}

	private void createRecoveryFile(ISession session, IPasswordSafe safe,
			IUCMCredential credential, Password newPassword) throws IOException {

		// The document is given the safe's credential backup password, wrapped in a Password.
		Password password = new Password(safe.getCredentialBackupPassword());
		UCMPdfDocument document = new UCMPdfDocument(session);
		document.setNewCredentialPassword(newPassword);
		document.setCredential(credential);
		document.setPassword(password);
		OutputStream stream = null;
		try {
			stream = createOutputStream(credential, safe);
			document.print(stream);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure while opening or printing surfaces as an IOException carrying only the
			// message; the original is logged with its stack trace.
			throw new IOException(e.getMessage());
		} finally {
			logger.info("Flush and closing stream: " + stream + ". "
					+ "Recovery file credential=" + credential.getId() + " successful");
			// stream is still null if createOutputStream threw, so there is nothing to flush or
			// close then.
			if (stream != null) {
				try {
					stream.flush();
					stream.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}
	}

	private OutputStream createOutputStream(IUCMCredential credential, IPasswordSafe safe)
			throws FileNotFoundException {

		 String separator = System.getProperty("file.separator");
		
		 // Prepares the safe's backup folder and keeps its path for the later cleanup.
		 backupDirectoryName = new UCMHelper().prepareBackupFolder(safe);
		 File file = new File(backupDirectoryName);

		 // Example: credential id 42 gives newPasswordPriorToUpdateTargetResource_42.pdf.
		 shortRecoveryFilename = "newPasswordPriorToUpdateTargetResource" + "_"
		 + credential.getId() + ".pdf";
		 fullRecoveryFilename = file.getAbsolutePath() + separator + shortRecoveryFilename;

		// Runs before the FileOutputStream below, which would otherwise overwrite an earlier
		// recovery file of the same name.
		backupRecoveryFile();
		OutputStream stream = new FileOutputStream(fullRecoveryFilename);
		logger.info("Stream created to " + fullRecoveryFilename);
		return stream;
	}

	private void backupRecoveryFile() {

		File file = new File(fullRecoveryFilename);
		if (file.exists()) {
			// The current time is inserted before .pdf, e.g. ..._42.pdf becomes
			// ..._42_yyyyMMdd_HHmmss.pdf.
			String tmpRecoveryFile = fullRecoveryFilename.replace(".pdf", "_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
					+ ".pdf");
			file.renameTo(new File(tmpRecoveryFile));
			logger.info("Backup recovery file " + fullRecoveryFilename
					+ " to " + tmpRecoveryFile);
		}

	}

    /**
     * Null until initializeRecoveryFile has run.
     */
    public String getFullRecoveryFileName() {
        return fullRecoveryFilename;
    }

	public void finalizeRecoveryFile() {
		// Deletes the timestamped backups of earlier recovery files
		deleteTemporaryRecoveryFiles();
	}

	private void deleteTemporaryRecoveryFiles() {

		try {
			// Waits two seconds before listing files; any exception during the pause is ignored
			// and cleanup continues.
			Thread.sleep(2000, 0);
		} catch (Exception ex) {
		}

		File folder = new File(backupDirectoryName);
		if (folder.exists()) {

			// Prefix is the short name without .pdf plus an underscore, so it matches timestamped
			// copies like ..._42_yyyyMMdd_HHmmss.pdf but not ..._42.pdf itself, nor ..._420.pdf.
			File[] files = folder.listFiles(new FileListFilter(
					shortRecoveryFilename.replace(".pdf", "") + "_", "pdf"));

			for (int i = 0; i < files.length; i++) {
				logger.info("Deleting temporary recovery file "
						+ files[i].getName());
				files[i].delete();
			}

		}
	}

}
