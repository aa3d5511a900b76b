package com.dalmeto.base.logging;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers over java.util.logging and applies logging overrides at run time.
 */
public class DWLLoggerManager {

	/**
	 * Loggers whose level an override set. java.util.logging holds loggers weakly, so they are
	 * kept here to keep their levels.
	 */
	private static final Set<Logger> overridden = new HashSet<Logger>();

	private DWLLoggerManager() {
	}

	public static IDWLLogger getLogger(Class aClass) {
		return new JdkLogger(Logger.getLogger(aClass.getName()));
	}

	/**
	 * Applies a logging override made of java.util.logging entries name.level=LEVEL separated by
	 * ';', e.g. "com.dalmeto.level=FINE;.level=INFO". A null or empty setting changes nothing.
	 */
	public static void overwriteLogging(String setting) {
		if (setting == null) {
			return;
		}
		for (String entry : setting.split(";")) {
			int separator = entry.indexOf('=');
			String key = separator < 0 ? "" : entry.substring(0, separator).trim();
			if (!key.endsWith(".level")) {
				continue;
			}
			Logger target = Logger.getLogger(key.substring(0, key.length() - ".level".length()));
			target.setLevel(Level.parse(entry.substring(separator + 1).trim()));
			synchronized (overridden) {
				overridden.add(target);
			}
		}
	}

	private static class JdkLogger implements IDWLLogger {

		private final Logger logger;

		JdkLogger(Logger logger) {
			this.logger = logger;
		}

		public boolean isErrorEnabled() {
			return logger.isLoggable(Level.SEVERE);
		}

		public boolean isWarnEnabled() {
			return logger.isLoggable(Level.WARNING);
		}

		public boolean isInfoEnabled() {
			return logger.isLoggable(Level.INFO);
		}

		public boolean isFineEnabled() {
			return logger.isLoggable(Level.FINE);
		}

		public boolean isFinerEnabled() {
			return logger.isLoggable(Level.FINER);
		}

		public boolean isLoggable(int level) {
			return logger.isLoggable(Level.parse(String.valueOf(level)));
		}

		public void fatal(Object message) {
			log(Level.SEVERE, message);
		}

		public void error(Object message) {
			log(Level.SEVERE, message);
		}

		public void warn(Object message) {
			log(Level.WARNING, message);
		}

		public void info(Object message) {
			log(Level.INFO, message);
		}

		public void fine(Object message) {
			log(Level.FINE, message);
		}

		public void finer(Object message) {
			log(Level.FINER, message);
		}

		private void log(Level level, Object message) {
			if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				logger.log(level, String.valueOf(t.getMessage()), t);
			} else {
				logger.log(level, String.valueOf(message));
			}
		}
	}
}
