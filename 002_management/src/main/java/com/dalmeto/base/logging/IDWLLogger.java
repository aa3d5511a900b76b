package com.dalmeto.base.logging;

/**
 * Logger used throughout the library. A message may be any object; a Throwable is logged with its
 * stack trace.
 */
public interface IDWLLogger {

	boolean isErrorEnabled();

	boolean isWarnEnabled();

	boolean isInfoEnabled();

	boolean isFineEnabled();

	boolean isFinerEnabled();

	/**
	 * @param level a java.util.logging level value, such as 700 for CONFIG
	 */
	boolean isLoggable(int level);

	void fatal(Object message);

	void error(Object message);

	void warn(Object message);

	void info(Object message);

	void fine(Object message);

	void finer(Object message);
}
