/*
 * Stand-in for the platform's property utilities bundle, which is not served here: reads a
 * framework property as a boolean.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {

	/**
	 * @return the framework property as a boolean; false when it is not set
	 */
	public static boolean getBoolean(BundleContext context, String key) {
		return Boolean.parseBoolean(context.getProperty(key));
	}
}
