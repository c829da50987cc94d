// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): a log the server and
// its hooks write to; the application supplies the implementation through a LogImplFactory.
package com.theorem.radserver3;

public abstract class LogImpl {

	public abstract void open();

	public abstract void close();

	public abstract void write(String logMsg);

	public abstract void write(String name, String logMsg);
}
