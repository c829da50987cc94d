/*
 * Renders a credential into a password-protected PDF, writes it under its safe's backup folder,
 * and then prunes that credential's older backups. createBackup builds the document with the
 * safe's backup password, asks createOutputStream for a new timestamped file, prints into it and
 * closes the stream. The chosen path is kept for getFullBackupFileName. Pruning runs inside
 * createOutputStream, after the new file has been opened.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.privpwd.IPasswordSafe;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.UCMHelper;
import com.galtenex.am.core.privpwd.UCMPdfDocument;
import com.galtenex.am.dto.Password;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Writes a backup of a credential as a password-protected PDF file into the backup folder of its safe.
 *
 */
public class BackupCredentialFunction {

	private Logger logger = Logger.getLogger(BackupCredentialFunction.class);
	/**
	 * Absolute path of the latest backup file. It is overwritten on each createOutputStream call,
	 * so one instance shares it across calls.
	 */
	private String fullBackupFileName;
	

	/**
	 * Looks up the credential's own safe and delegates to the three-argument overload.
	 */
	public void createBackup(ISession session, IUCMCredential credential) throws IOException {

		IPasswordSafe safe = credential.getPasswordSafe();
		logger.info("Create backup for credential: "+credential.getId());
		createBackup(session, safe, credential);
	}

	public void createBackup(ISession session, IPasswordSafe safe,
	        IUCMCredential credential) throws IOException {

		Password password = new Password(safe.getCredentialBackupPassword());
		UCMPdfDocument document = new UCMPdfDocument(session);
		document.setCredential(credential);
		document.setPassword(password);
		OutputStream stream = null;
		try {
			stream = createOutputStream(credential, safe);
			document.print(stream);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}finally{
			logger.info("Flush and closing stream: "+stream+". Backup credential="+credential.getId()+" successful");
			// The stream is null when opening the file failed, leaving nothing to flush or close.
			if(stream != null){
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
		String folderName = new UCMHelper().prepareBackupFolder(safe);
		File file = new File(folderName);
		// Names follow <id>_<yyyy_MM_dd_HH_mm_ss>.pdf, so a plain name sort orders one
		// credential's backups by time.
		String fileName = (credential.getId() + "_" + (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()))) + ".pdf";
		fullBackupFileName = file.getAbsolutePath() + separator + fileName;
		OutputStream stream = new FileOutputStream(fullBackupFileName);
		logger.info("Stream created to "+fullBackupFileName);
		// The new file already exists at this point, so it counts among the maintained backups.
		deleteOldBackupFiles(folderName, credential.getId(), safe.getNumOfMaintainedBackupFiles());
		return stream;
	}
	
	public String getFullBackupFileName(){
		return fullBackupFileName;
	}

	/*
	 * Keeps only the newest maintainedBackupFile backups of the credential; a non-positive limit keeps all.
	 */
	private void deleteOldBackupFiles(String backupFolder, String credId, int maintainedBackupFile) {
		File folder = new File(backupFolder);
		if (folder.exists()) {
			File[] files = folder.listFiles(new FileListFilter(credId + "_", "pdf"));
			// Descending name order puts the newest timestamp first, so the files from index
			// maintainedBackupFile onward are the older ones. For example, with a limit of 3 and 5
			// files, indices 3 and 4 are deleted.
			Arrays.sort(files, new SortFileDescByName());
			if (maintainedBackupFile > 0 && files.length > maintainedBackupFile) {
				for (int i = maintainedBackupFile; i < files.length; i++) {
					logger.info("Deleting backup file " + files[i].getName());
					files[i].delete();
				}
			}
		}
	}

	class SortFileDescByName implements java.util.Comparator<File> {

		public int compare(File arg0, File arg1) {
			// Negating the case-insensitive comparison reverses it into descending order.
			return arg0.getName().compareToIgnoreCase(arg1.getName()) * -1;
		}

	}

	/**
	 * Accepts names that start with name and end with '.' plus ext; a null part is not checked.
	 */
	class FileListFilter implements FilenameFilter {

		private String name;
		private String ext;

		public FileListFilter(String name, String ext) {
			this.name = name;
			this.ext = ext;
		}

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
}
