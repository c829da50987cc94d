/*
 * Exports a matrix card to an output stream, and picks an exporter class by file type from a fixed
 * lookup table.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.bean.MatrixCard;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface MatrixCardExporter {


	/**
	 * Exports a card to OutputStream
	 *
	 * @param mxCard
	 * @param output
	 */
	public void export( MatrixCard mxCard, OutputStream output );

	public static class ExporterCollection {
		private static Map<String, String> exporterMap = new HashMap<String, String>();
			static {
				exporterMap.put("csv", CSVMatrixCardExporter.class.getName());
				// The table is wrapped as unmodifiable once filled, so any later put would throw.
				exporterMap = Collections.unmodifiableMap(exporterMap);
			}
			
			/**
			 * Any lookup or reflection failure, including an unregistered type, is printed and
			 * answered with a CSV exporter, so this method never returns null.
			 */
			public static MatrixCardExporter newInstance(String filetype) {
				try {
					Object object = Class.forName(exporterMap.get(filetype)).newInstance();
					if( object instanceof MatrixCardExporter ) {
						return (MatrixCardExporter) object;
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}
				return new CSVMatrixCardExporter();
			}
	}
}
