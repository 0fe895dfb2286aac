/*
 * Sends info messages to the logger named by the caller's class name, and stack traces as warnings
 * to one logger named after this class.
 */
package com.zenlafen.core.common.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *	Logs the library's messages through java.util.logging
 */
public class LOGGER {

	private final static Logger LOG = Logger.getLogger(LOGGER.class.getName());

	public static void info(String className, String message) {

		Logger.getLogger(className).info(message);
	}

	public static void logStackTrace(Throwable throwable) {

		LOG.log(Level.WARNING, throwable.toString(), throwable);
	}
}
