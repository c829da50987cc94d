package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.i18n.ServerLabelManager;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Writes one credential backup to a PDF file, optionally encrypted with a password.
 */
public class UCMPdfDocument {

	/* Statics */
	public static final Font HEADING1_FONT = new Font(Font.BOLD, 18.0f, Font.BOLD);
	public static final Font HEADING2_FONT = new Font(Font.BOLD, 16.0f, Font.BOLD);
	/**
	 * Unicode font so the document can show non-Latin characters.
	 */
	public final Font TEXT_FONT_NORMAL = createUniFont();	
	public static final Font TEXT_FONT_BOLD = new Font(Font.BOLD, 12.0f, Font.BOLD);
	public static final Font Text_FONT_COURIER = new Font(Font.NORMAL, 12.0f, Font.NORMAL);
	
	/**
	 * The password bytes use UTF-8 so non-ASCII passwords give the same key each time.
	 */
	public static final String PDF_PASSWORD_ENCODING = "UTF-8";
	
	/* Members */
	private Logger logger = Logger.getLogger(UCMPdfDocument.class);	
	private Password password;
	private PageProperties pageProperties = PageProperties.A4_50;
	private DocumentMetadata documentMetadata = DocumentMetadata.DEFAULT;
	private IUCMCredential credential; // credential to print
	private final ISession session;
	/**
	 * If this property is set, the new password is used to generate the UCM Credential backup.
	 */
	private Password newCredentialPassword = null;
	
	public UCMPdfDocument(ISession session) {
		this.session = session;
	}		
	
	/**
	 * This implementation can only write to a {@link FileOutputStream}.
	 * Other {@link OutputStream} types are not supported.
	 * @param stream the pdf document will be printed to this stream.
	 */
	public void print(OutputStream stream) throws IOException, DocumentException, UnsupportedEncodingException {
		// Any stream that is not a FileOutputStream is refused before any document work starts.
		if (!(stream instanceof FileOutputStream)) {
			throw new UnsupportedOperationException("Output is not supported, only FileOutputStream file is");
		}
				
		float margin = pageProperties.getMargins();
		Rectangle pageSize = pageProperties.getPageSize();				
				
		Document document = new Document(pageSize, margin, margin, margin, margin);			
		// The PdfWriter must be obtained after creating the document, but before Document.open()
		PdfWriter pdfWriter = PdfWriter.getInstance(document, stream);
		// Encryption is applied only when a password with a clear value is set; otherwise the file
		// is written unprotected.
		if (this.password != null && password.getClearValue() != null) {	
			String clearPassword = password.getClearValue();						
			// The same bytes serve as user and owner password; readers may only print, under AES
			// 128.
			pdfWriter.setEncryption(clearPassword.getBytes(PDF_PASSWORD_ENCODING), clearPassword.getBytes(PDF_PASSWORD_ENCODING), 
					PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
		} else {
			logger.warn("Credential backup " + stream + " is not password protected!");			
		}
		
		/* fill metadata */
		document.addTitle(documentMetadata.getTitle());
		document.addAuthor(documentMetadata.getAuthor());
		
		// With no credential the document is never opened, so nothing is written to the stream.
		try {
			if (credential != null) {
				document.open();
				fillInDocument(document);
			}
		} finally {
			// Closing flushes the PDF; it runs even when filling fails, so a partial document may
			// be written.
			if (document.isOpen()) {
				document.close();
			}
		}
	}
	
	
	
	/**
	 * Password for the document to protect it from unauthorised access
	 * @param password the document password
	 */
	public void setPassword(Password password) {
		this.password = password;
	}

	/**
	 * Credential object to backup
	 * @param credential the credential to print
	 */
	public void setCredential(IUCMCredential credential) {
		this.credential = credential;
	}


	/**
	 * The new UCM Credential password used to generate the UCM Credential backup
	 * @param newCredentialPassword
	 */
	public void setNewCredentialPassword(Password newCredentialPassword) {
		this.newCredentialPassword = newCredentialPassword;
	}


	/**
	 * Fill in data to document
	 */
	private void fillInDocument(Document doc) throws DocumentException {		
		// When a new password is set, the backup shows it instead of the current one.
		BackupCredentialPassword backupCredPwd = new BackupCredentialPassword(session,credential);
		backupCredPwd.setNewPassword(newCredentialPassword);
		// Runs after the credential was already passed to BackupCredentialPassword above.
		Preconditions.checkNull(credential, "Credential cannot null");
		
		/* Title object */
		Paragraph paragraph = new Paragraph(credential.getId(), TEXT_FONT_BOLD);
		paragraph.setAlignment(Element.ALIGN_LEFT);
		doc.add(paragraph);
		// The empty paragraph adds a blank line between the title and the table.
		doc.add(new Paragraph(""));
		
		/* table view */				
		float[] colsWidth = {1f, 2f};
		// Two columns, label and value, with the value column twice as wide.
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100f);
		table.setSpacingAfter(10f); 
		table.setSpacingBefore(10f);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		
		/* Add key value components */
		table.addCell(genCell(ServerLabelManager.getProperty("Lbl_CreatedTime")));
		table.addCell(genCell(backupCredPwd.getBackupCreatedTime()));
		
		table.addCell(genCell(ServerLabelManager.getProperty("Lbl_UCMCredential")));
		table.addCell(genCell(backupCredPwd.getCredentialId()));
		
		table.addCell(genCell(ServerLabelManager.getProperty("Lbl_PasswordTargetResource")));
		table.addCell(genCell(backupCredPwd.getTargetResource()));
		
		table.addCell(genCell(ServerLabelManager.getProperty("Lbl_User")));
		// User id and password use the monospaced font so similar characters are easier to tell
		// apart.
		table.addCell(genCellForIdandPassw(backupCredPwd.getUserId()));
		
		table.addCell(genCell(ServerLabelManager.getProperty("Lbl_Password")));
		table.addCell(genCellForIdandPassw(backupCredPwd.getPassword()));
		
		table.addCell(genCell(ServerLabelManager.getProperty("Lbl_LastPwdUpdateTime")));
		table.addCell(genCell(backupCredPwd.getLastPasswordUpdateTime()));
				
		doc.add(table);			
	}
	
	/**
	 * Generate pdf document cell, only add value
	 * @param content
	 * @return
	 */
	private PdfPCell genCell(String content) {
		PdfPCell cell = new PdfPCell();
		cell.addElement(new Paragraph(content, TEXT_FONT_NORMAL));
		cell.setPadding(5f);		 
		return cell;
	}
	
	/**
	 * Generate pdf document cell with monospaced font, only add value
	 * @param content Monospaced font
	 * @return
	 */	
	private PdfPCell genCellForIdandPassw(String content) {
		PdfPCell cell = new PdfPCell();
		cell.addElement(new Paragraph(content, Text_FONT_COURIER));
		cell.setPadding(5f);
		return cell;
	}
	
	/**
	 * Create font to support to two-bytes languages 
	 * @return Unicode font 
	 */
	private Font createUniFont() {
		try {
			// Embedded Identity-H encoding allows any glyph in the font to be used for non-Latin
			// text.
			BaseFont unicode = BaseFont.createFont("fonts/ARIALUNI.TTF", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			return new Font(unicode, 12.0f, Font.NORMAL);
		} catch (Exception e) {
			throw new UCMException(e.getLocalizedMessage(), e);
		} 
	}
		
	public enum PageProperties {
		
		/**
		 * A4 page with a 30 point margin on all four sides.
		 */
		A4_50(PageSize.A4, 30);
		
		private final Rectangle pageSize;
		private final float margins;
		
		PageProperties(Rectangle pageSize, int margins) {
			this.pageSize = pageSize;
			this.margins = margins;
		}

		public Rectangle getPageSize() {
			return pageSize;
		}
			
		public float getMargins() {
			return margins;
		}
	};
	
	public enum DocumentMetadata {
		DEFAULT("UCM Credential Backup", "Vendor Co");
		
		private final String title;
		private final String author;
		
		DocumentMetadata(String title, String author) {
			this.title = title;
			this.author = author;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getAuthor() {
			return author;
		}
	}
}
