/*
 * Drives a pluggable CSV pipeline: Engine.init reads the source up to the first line not starting
 * with "#", which becomes the header. Before that it collects "#!" directive lines and "#!" input
 * parameters into the context, runs the factory's directive preprocessors, and resolves a row
 * processor plus one field processor per header column. Engine.process then reads the remaining
 * data rows and wraps the field processors, called in column order, between the row processor's
 * start and end calls. Each field receives the values of the "." argument columns that directly
 * follow it. init must run before process, since both use the Engine's header and processor
 * arrays; sources wrap a string array or a UTF-8 file, and sinks collect written lines into arrays
 * or a CSV writer.
 */
package com.galtenex.am.util.uix;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.exception.UpdateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/*
 * Engine and interface of CSV processing
 * See extensions in import processor
 */
public class CsvLineProcessor {
	
	private static Logger logger = Logger.getLogger(CsvLineProcessor.class);
	
	//-------------------------------------------------------------------------
	// EXTERNAL SPI
	//-------------------------------------------------------------------------
	
	/** separate getting row (get field content as is) and processing row (skip, add error info etc) */
	public interface ProcessorFactory {
		
		public void init(CsvSource src, CsvSink sin);

		/** separate parsing row and functional processing of row actions */
		public RowProcessor getRowProcessor(Context c, String[] flds);
		
		/** processor for the column with the given header name */
		public FieldProcessor getFieldProcessor(Context c, String fldName);
		
		/** scan directives in headers, preprocess & validate, read file contents if needed, etc */
		public DirectivePreprocessor[] getDirectivePreprocessors(Context c);
		
		/** setup things before processing all rows */
		public void beforeProcessing(Context c) throws ProcessingException;
		
		/** cleanup */
		public void afterProcessing(Context c) throws ProcessingException;
	}
	
	/**
	 * Run by Engine.init in array order, after all directives are collected and before the row and
	 * field processors are requested, so each may read or add to Context.directives.
	 */
	public interface DirectivePreprocessor {
	
		void preProcessDirectives(Context c) throws ProcessingException;
	}
	
	public interface FieldProcessor {
		
		/**
		 * Called once per non-argument column per data row with that cell's value; the values of
		 * the argument columns after it are already in Context.followingFieldArgs.
		 */
		public void process(Context c, String fld) throws ProcessingException;
	}
	
	public interface RowProcessor {
		
		/**
		 * Called before any field of the row, after the context stack has been cleared;
		 * processEndRow follows the last field unless a field throws.
		 */
		public void processStartRow(Context c, String[] flds) throws ProcessingException;
		
		public void processEndRow(Context c, String[] flds) throws ProcessingException;		
	}
	
	
	// Exception wrapping an UpdateException for row error/skip
	public static class ProcessingException extends Exception {
		
		private static final long serialVersionUID = 1L;
		/**
		 * Engine.process rethrows ACTION_TERMINATE, which ends processing; ACTION_SKIP_ROW records
		 * a row error and goes on; any other code just abandons the rest of the row.
		 */
		public static final int ACTION_TERMINATE = 1;
		public static final int ACTION_SKIP_ROW = 2;
		// TODO define when appropriate
		public static final int ACTION_SKIP_FIELD = 3;
		
		public ProcessingException(int action, String message,	Throwable cause) {
			super(message, cause);
			this.action = action;
		}

		/**
		 * Read directly by Engine.process to choose between stopping and skipping the row.
		 */
		private int action;
	}
		
	public static interface RowListener {
		
		/**
		 * Receives the 1-based data row number before the row is processed; rowProcessed is called
		 * only when the whole row completed without a ProcessingException.
		 */
		public void rowRead(int row, String[] flds);
		
		public void rowException(int row, String[] flds, ProcessingException e);
		
		public void rowProcessed(int row, String[] flds);
	}
	
	public static interface CsvSink {
		
		public void writeField(String fld);
		
		public void startLine();
		
		public void endLine();
	}
	
	/** represents source of CSV data, means "file" with lines as numbered "area" */
	public interface CsvSource {
		
		/** read next line or null at EOF */
		public String[] readLine() throws IOException;
		
		/** cleanup after all lines are processed, in particular in case of error */
		public void close() throws IOException;
		
		/**
		 * For file sources this counts text lines before any reading, header and comment lines
		 * included.
		 */
		public int getRowCount();
	}

	
	//-------------------------------------------------------------------------
	// process contexts
	//-------------------------------------------------------------------------
	
	public static class Context {
		public ISession session;
		
		/**
		 * 1-based number of the current data row; comment lines are not counted, so it can differ
		 * from the row's position in the source.
		 */
		public int row;	
		// values of the argument columns (header starting with ".") following the current field
		public final HashMap<String,List<String>> followingFieldArgs = new HashMap<String,List<String>>();
		// connect between the directive processor and its enforcer
		public final HashMap<String,List<String>> directives = new HashMap<String,List<String>>();
		
		// collected data
		public final HashMap<String,Object> params = new HashMap<String,Object>();
				
		// used by some processors to accumulate the contents
		public final Stack<Object> stack = new Stack<Object>();
		
		// row action result, to be read by the processor subsequently
		public ITransferObject result = null;
		
		/**
		 * Appends val to the list under name, creating the list on first use, and returns that
		 * list; repeated values are kept in insertion order.
		 */
		static List<String> addString(HashMap<String,List<String>> map, String name, String val) {
			// multiple values may be collected under the same name
			List<String> ss = map.get(name);
			if (ss == null) {
				ss = new ArrayList<String>();
				map.put(name, ss);
			}
			ss.add(val);
			return ss;
		}
		
		public final List<String> addFollowingFieldArg(String name, String val) {
			return addString(followingFieldArgs, name, val);
		}

		public final List<String> addDirective(String name, String val) {
			return addString(directives, name, val);
		}
	}
	
	
	//-------------------------------------------------------------------------
	// Engine level API
	//-------------------------------------------------------------------------

	/** 
	 * Engine processing
	 */
	public static class Engine {
		// for init & processing 
		private ProcessorFactory factory;
		private RowProcessor rowProcessor;
		private FieldProcessor[] fieldProcessors;
		private CsvSource src;
		private RowListener listener;

		public void setRowListener(RowListener l) {
			listener = l;
		}
		
		private String[] headerRow;

		// Placeholder processor for argument columns (header starting with "."), does nothing itself
		private class FPArg implements FieldProcessor {
			
			public void process(Context c, String fld) throws ProcessingException {
				// do nothing
			}
		}
		
		private final FPArg FP_ARG = new FPArg();

		/**
		 * When true, processRow only logs the row start, each field with its arguments, and the
		 * row end, and calls no processor.
		 */
		private boolean simulation = false;
		
		// read & normalize headers, prepare actual processors 
		public void init(ProcessorFactory f, Context iniCtx, CsvSource src, Map<String,String> inputParams)
		throws IOException, ProcessingException {
			this.factory = f;
			this.src = src;
			
			headerRow = null;
			// A "#!" line is a directive named by its first cell, e.g. "#!opt,a,b" adds a and b
			// under "#!opt"; other "#" lines are skipped, and the first remaining line is kept as
			// the header.
			while ((headerRow = src.readLine()) != null) {
				if (headerRow[0].startsWith("#!")) {
					for (int i = 1; i < headerRow.length; i++)
						iniCtx.addDirective(headerRow[0], headerRow[i]);
					continue;
				}
				// other lines starting with "#" are comments and skipped
				if (!headerRow[0].startsWith("#"))
					break;
			}
			
			// process immediate options in input parameters
			if (inputParams != null) {
				// Each "#!" parameter value is parsed as one CSV line, e.g. "x,y" adds x and y
				// under its key; if the value yields no line, nothing is added.
				for (String key: inputParams.keySet())
					if (key.startsWith("#!")) {	
						CSVReader rd = new CSVReader(new StringReader(inputParams.get(key)));
						String[] flds = rd.readNext();
						rd.close();
						
						for (int i = 0; (flds != null && i < flds.length); i++)
							iniCtx.addDirective(key, flds[i]);
					}
			}
			
			// Passes through dumpDirectives so values of password keys are logged only as their
			// length.
			logger.info("-> #directives: " + dumpDirectives(iniCtx.directives));			
			DirectivePreprocessor[] preprocs = f.getDirectivePreprocessors(iniCtx);
			
			for (int i = 0; preprocs != null && i < preprocs.length; i++)
				preprocs[i].preProcessDirectives(iniCtx);
				
			// An UpdateException from the factory is rethrown as a terminating
			// ProcessingException, so callers of init handle a single exception type.
			UpdateException ue = null;
			try {
				rowProcessor = f.getRowProcessor(iniCtx, headerRow);
			}
			catch (UpdateException e) {
				ue = e;
			}
			
			if (ue != null)
				throw new ProcessingException(ProcessingException.ACTION_TERMINATE,
						ue.getMessage(), ue);

			// Without a row processor no row can be started or ended, so init stops here.
			if (rowProcessor == null) {
				ue = new UpdateException.InvalidCsvProvisioningRow("No processor for row action=" + headerRow[0]);
				throw new ProcessingException(ProcessingException.ACTION_TERMINATE,
						ue.getMessage(), ue);
			}		
				
			// One slot per header column; column 0 may stay null, as the check below exempts it,
			// and processRow skips null slots.
			fieldProcessors = new FieldProcessor[headerRow.length];
			
			for (int i = 0; i < headerRow.length; i++) {
				fieldProcessors[i] = f.getFieldProcessor(iniCtx, headerRow[i]);
			
				// never select field (row[0] may be FP_ARG)
				if (headerRow[i].startsWith("."))
					fieldProcessors[i] = FP_ARG;	
				else if (i > 0 && fieldProcessors[i] == null) {
					UpdateException.InvalidCsvProvisioningColumn e =
						new UpdateException.InvalidCsvProvisioningColumn("No processor for column#" + i + " action=" + headerRow[i]);
					throw new ProcessingException(ProcessingException.ACTION_TERMINATE,
							e.getMessage(), e);						
				}
			}
		}
			
		// process fields, accumulate arguments from following columns starting with "."
		private void processRow(Context c, String[] row) throws ProcessingException {
			// Cleared so processors that accumulate values on the stack start each row empty.
			c.stack.clear();
			
			if (simulation) 
				logger.info("-> start row");
			else
				rowProcessor.processStartRow(c, row);
			
			// E.g. headers [add, name, .lang, mail] give the "name" processor {".lang"=[cell 2]}
			// and "mail" an empty map; FP_ARG and null columns are never called.
			for (int i = 0; i < row.length; i++) {
				if (fieldProcessors[i] != FP_ARG && fieldProcessors[i] != null) {
					// Cleared per field so arguments of an earlier field never reach a later one.
					c.followingFieldArgs.clear();
					// collect the argument columns directly following this field
					for (int j = i + 1; j < row.length && fieldProcessors[j] == FP_ARG; j++)
						c.addFollowingFieldArg(headerRow[j], row[j]);
					
					if (simulation) 
						logger.info("-> fieldProcessor#" + i 
								+ ' ' + headerRow[i] 
								+ ", args " + c.followingFieldArgs);
					else
						fieldProcessors[i].process(c, row[i]);
				}
			}
			if (simulation) 
				logger.info("-> end row");
			else
				rowProcessor.processEndRow(c, row);
		}

		public void process(Context c) throws IOException, ProcessingException, InterruptedException {
			try {
				// afterProcessing sits in the finally block, so it runs even when a row terminates
				// processing or the thread is interrupted.
				factory.beforeProcessing(c);
		
				c.row = 0;
				
				String[] row = null;
				while ((row = src.readLine()) != null) {					
					// Any row whose first cell starts with "#" is skipped here, including "#!"
					// lines, which only init treats as directives.
					if (row[0].startsWith("#")) // comments
						continue;
					
					c.row++;
					
					if (listener != null)
						listener.rowRead(c.row, row);
					
					try {
						processRow(c, row);
					}
					catch (ProcessingException e) {
						// Only a terminating error leaves the loop; a skipped row is neither
						// reported to rowProcessed nor retried.
						if (e.action == ProcessingException.ACTION_TERMINATE)
							throw e;
						
						if (e.action == ProcessingException.ACTION_SKIP_ROW)
							// TODO put row in file
							ImportProcessorFactoryInfraEdition.ImportContext.getInstance(c)
								.addRowError("Skip: " + e.getMessage());
						// TODO separate ACTION_SKIP_FIELD
						
						continue;
					}
						
					if (listener != null)
						listener.rowProcessed(c.row, row);
										
					// Pauses 5 ms after each processed row, so an interrupt of this thread
					// surfaces here as InterruptedException.
					Thread.sleep(5);
				}
			}
			finally {
				factory.afterProcessing(c);
			}
		}

		public boolean isSimulation() {
			return simulation;
		}

		public void setSimulation(boolean simulation) {
			this.simulation = simulation;
		}
	} // Engine	
	
	static String mask(String v) {
		if (v == null)
			return "*(null)*";
		// E.g. "secret" becomes "*(6)*" and null becomes "*(null)*", so only the length is
		// revealed.
		return "*(" + v.length() + ")*";
	}
	
	static String dumpDirectives(Map<String,List<String>> dir) {
		StringBuffer b = new StringBuffer();		
		for (String k: dir.keySet()) {
			// Matches any key containing the substring, so each of its values is masked before
			// logging.
			if (k.indexOf("encryption.password") > -1) {
				b.append(k + "=[");
				for (String v: dir.get(k))
					b.append(mask(v) + ", ");
				b.append("], ");
			}
			else
				b.append(k + "=" + dir.get(k) + ", ");
		}
		return b.toString();
	}
	
	//-----------------------------------------------------------------------------------------------
	// Helpers
	//-----------------------------------------------------------------------------------------------
	
	public static CsvSource getCsvSource(String[][] data) {
		return new StrArraySrc(data);
	}
	
	public static CsvSource getCsvSourceFromFile(String file) throws IOException {
		return new CsvFileSrc(file);
	}

	private static class StrArraySrc implements CsvSource {
		
		private String[][] data;
		private int index = 0; 
		
		StrArraySrc(String[][] data) {
			this.data = data;
		}

		/**
		 * Hands out the stored row arrays in order and returns null once all are used.
		 */
		public String[] readLine() {
			if (index >= data.length)
				return null;
			return data[index++];
		}

		public void close() {			
		}

		public int getRowCount() {
			return data.length;
		}
		
	}
	
	public static class CsvFileSrc implements CsvSource {
		
		private int rowCount;
		
		CSVReader reader;	
		
		private boolean deleteOnClose;
		private File file;
		
		private static Reader openUtf8FileReader(File f) throws IOException {
			return new InputStreamReader(new FileInputStream(f), "UTF-8");
		}
		
		public CsvFileSrc(String file) throws IOException {
			this(file, false);
		}
		
		public CsvFileSrc(String file, boolean deleteOnClose) throws IOException {
			this.file = new File(file);
			this.deleteOnClose = deleteOnClose;
			// The first pass counts text lines, so a quoted field spanning lines counts more than
			// once; the file is then reopened so parsing starts at the top.
			BufferedReader in = new BufferedReader(openUtf8FileReader(this.file));
		    while (in.readLine() != null)
		    	rowCount++;
		    in.close();

		    reader = new CSVReader(openUtf8FileReader(this.file));		    
		}
		
		@Override
		public String[] readLine() throws IOException {
			return reader.readNext();
		}

		@Override
		public void close() throws IOException {
			reader.close();
			// The file is removed only after the reader is closed.
			if (deleteOnClose)
				file.delete();
		}

		@Override
		public int getRowCount() {
			return rowCount;
		}	
	}
	
	public static class CsvArraySink implements CsvSink {
		
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		
		public void startLine() {
			data.add(new ArrayList<String>());
		}

		public void endLine() {
		}

		public void writeField(String fld) {
			// Appends to the last line, so startLine must be called before the first field.
			data.get(data.size() - 1).add(fld);
		}
		
		public String[][] toArray() {
			String[][] ss = new String[data.size()][];
			
			// Copies each collected line into a fixed array, turning null fields into empty
			// strings.
			for (int i = 0; i < ss.length; i++) {
				ss[i] = new String[data.get(i).size()];
				logger.debug("data#" + i + ": " + data.get(i));
				
				for (int j = 0; j < ss[i].length; j++) {
					ss[i][j] = data.get(i).get(j);
					// null fields become empty strings
					if (ss[i][j] == null)
						ss[i][j] = "";
				}
			}			
			return ss;
		}
	}
	
	public static class CsvWriterSink implements CsvSink {
		
		private CSVWriter writer;
		private ArrayList<String> fields = new ArrayList<String>();

		public CsvWriterSink(Writer out) {
			writer = new CSVWriter(out);
		}

		public void writeField(String fld) {
			// Fields are buffered until endLine and are written as one CSV record.
			fields.add(fld);
		}

		public void startLine() {
			fields.clear();
		}

		public void endLine() {
			// Writes exactly the fields added since the last startLine.
			String[] line = fields.toArray(new String[fields.size()]);
			writer.writeNext(line);
		}	
	}

}
