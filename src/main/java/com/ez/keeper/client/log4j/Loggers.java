package com.ez.keeper.client.log4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers of the library; they write through log4j, whose MDC holds the session tag.
 */
public class Loggers {
	
	public static Logger getLogger(Class<?> c) {
		return LoggerFactory.getLogger(c);
	}
}
