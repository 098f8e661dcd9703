// Stand-in for the host platform's logging category: hands on to java.util.logging.
// Verbose and debug output are off unless -Dstubs.verbose=true or -Dstubs.debug=true turns them on.
package com.yantra.yfc.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class YFCLogCategory {
	private final Logger logger;

	private YFCLogCategory(String name) {
		logger = Logger.getLogger(name);
	}

	public static YFCLogCategory instance(Class<?> clazz) {
		return new YFCLogCategory(clazz.getName());
	}

	public static YFCLogCategory instance(String name) {
		return new YFCLogCategory(name);
	}

	/**
	 * Reads the system property on every call, so verbose output can be switched on while running;
	 * the platform's category takes its levels from its logging configuration instead.
	 */
	public boolean isVerboseEnabled() {
		return Boolean.getBoolean("stubs.verbose");
	}

	public boolean isDebugEnabled() {
		return isVerboseEnabled() || Boolean.getBoolean("stubs.debug");
	}

	public void verbose(Object message) {
		if (isVerboseEnabled()) {
			logger.info("VERBOSE " + message);
		}
	}

	public void debug(Object message) {
		if (isDebugEnabled()) {
			logger.info("DEBUG " + message);
		}
	}

	public void sqldebug(Object message) {
		debug(message);
	}

	public void timer(Object message) {
		debug(message);
	}

	public void beginTimer(String name) {
		debug("begin " + name);
	}

	public void endTimer(String name) {
		debug("end " + name);
	}

	public void info(Object message) {
		logger.info(String.valueOf(message));
	}

	public void warn(Object message) {
		logger.warning(String.valueOf(message));
	}

	public void warn(Object message, Throwable t) {
		logger.log(Level.WARNING, String.valueOf(message), t);
	}

	public void error(Object message) {
		if (message instanceof Throwable) {
			logger.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
		} else {
			logger.severe(String.valueOf(message));
		}
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
