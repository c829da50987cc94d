/*
 * Writes a matrix card to a stream as CSV: one line per grid row, then a localized serial-number
 * line and a localized sequence-number line. The writer is flushed but never closed, so the
 * caller's stream stays open.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.bean.MatrixCard;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CSVMatrixCardExporter implements MatrixCardExporter {
	public void export(MatrixCard matrixCard, OutputStream out) {
		List<String> list = new ArrayList();
		String[][] rowCols = matrixCard.getRowColumn();
		// Cells are joined with commas and no separator follows the last cell. Cells are not
		// quoted or escaped. For example, the row {"A","B","C"} becomes "A,B,C\n".
		for(int i=0; i<rowCols.length; i++) {
			StringBuffer sb = new StringBuffer();
			for(int n=0; n<rowCols[i].length; n++) {
				sb.append(rowCols[i][n]);
				if(n<rowCols[i].length-1) {
					sb.append(",");
				}
			}
			sb.append("\n");
			list.add(sb.toString());
		}
		BufferedWriter writer = null;
		try {
			 writer = new BufferedWriter(new OutputStreamWriter(out));
			for(String s:list) {
				writer.write(s);
			}
			// The serial number is wrapped in double quotes; the sequence number on the next line
			// is not.
			writer.write(ServerLabelManager.getProperty("Lbl_SerialNum")+":,\""+matrixCard.getSerialNumber()+"\"");
			writer.newLine();
			writer.write(ServerLabelManager.getProperty("Lbl_MatrixSequence")+":,"+matrixCard.getSequenceNumber());
			writer.newLine();
		} catch ( IOException e) {
			e.printStackTrace();
		}
		finally{
			// The flush runs on success and on failure, and any exception it throws is ignored.
			try{
				writer.flush();
			}catch(Exception e){

			}
		}
	}
}
