/*
 * Stand-in for the platform's message formatting bundle, which is not served here: formats a
 * message pattern with its arguments.
 */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS {

	public static String fmt(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
