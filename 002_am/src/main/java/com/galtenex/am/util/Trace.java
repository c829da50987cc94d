package com.galtenex.am.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Trace {

	/**
	 * The writer and the timestamp are per thread. Output goes nowhere until setPrintWriter is
	 * called on that same thread.
	 */
	private static ThreadLocal<PrintWriter> out = new ThreadLocal<PrintWriter>();
	private static ThreadLocal<long[]> time = new ThreadLocal<long[]>();

	/**
	 * Returns milliseconds since the previous stamp on this thread, and 0 on the first call.
	 */
	private static long stamp() {
		if (time.get() == null)
			time.set(new long[] { System.currentTimeMillis() }); // Init timestamp
		
		// Record current time
		long t0 = time.get()[0];
		time.get()[0] = System.currentTimeMillis();
		return (time.get()[0] - t0);
	}
	
	/**
	 * This should be called at the beginning of a multi-line log section, e.g. a method call.
	 * 
	 * @param c  The class.
	 * @param msg  The message.
	 */
	public static void start(Class c, String msg) {
		if (out.get() != null)
			out.get().println("< Start ---------------------- lapse ms=" + stamp() + " " + c + ": " + msg);
	}
	
	/**
	 * This should be called at the end of a multi-line log section, e.g. a method call.
	 * 
	 * @param c  The class.
	 * @param msg  The message.
	 */
	public static void end(Class c, String msg) {
		if (out.get() != null)
			out.get().println("< End ---------------------- lapse ms=" + stamp() + ' ' + c + ": " + msg);
	}
	
	public static void log(String msg) {
		if (out.get() != null)
			out.get().println(msg);
	}

	public static void logAndStamp(String msg) {
		if (out.get() != null)
			out.get().println("< lapse ms=" + stamp() + ' ' + msg);
	}

	public static void log(String msg, Throwable t) {
		if (out.get() != null) {
			out.get().println(msg);
			if (t != null)
				t.printStackTrace(out.get());
		}
	}

	public static void logAndStamp(String msg, Throwable t) {
		if (out.get() != null) {
			out.get().println("< lapse ms=" + stamp() + ' ' + msg);
			if (t != null)
				t.printStackTrace(out.get());
		}
	}

	public static void setPrintWriter(PrintWriter w) {
		out.set(w);
	}
	
	public static void setPrintWriter(StringWriter w) {
		// These wrappers are created without auto-flush, so output may stay buffered until the
		// caller flushes the writer from getPrintWriter.
		out.set(new PrintWriter(w));
	}
	
	public static void setPrintWriter(PrintStream p) {
		out.set(new PrintWriter(p));
	}
	
	public static PrintWriter getPrintWriter() {
		return out.get();
	}
}
