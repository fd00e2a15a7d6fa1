/*
 * Stand-in for the platform's metatype bundle, which is not served here: converts a
 * configuration value to an enum constant.
 */
package com.zalnoren.mbs.services.metatype.annotations;

public class Configurable {

	/**
	 * @return the constant of enumClass that the value names, or defaultValue when the value is null
	 * @throws IllegalArgumentException when enumClass has no such constant
	 */
	public static Object getEnum(Class<?> enumClass, String key, Object value, Object defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		for (Object constant : enumClass.getEnumConstants()) {
			if (((Enum<?>) constant).name().equals(value.toString())) {
				return constant;
			}
		}
		throw new IllegalArgumentException("No constant " + value + " in " + enumClass.getName() + " for " + key);
	}
}
