/*
 * Builds a proxy instance of a property interface from a configuration dictionary. getObject walks
 * every public method of the type, turns the method name into a property key, looks the key up,
 * falls back to the method's default value, and converts the result to the method's return type
 * through getValue. The converted values, keyed by Method, go to an InvHandlerImpl that answers
 * calls on the proxy. Conversion failures are not thrown here but stored as
 * IllegalArgumentException values, so the error surfaces only when that accessor is invoked. Class
 * names are resolved through the bundle given to the constructor.
 */
package com.zalnoren.mbs.impl.services.scm.annotations;

import com.zalnoren.mbs.impl.services.scm.Activator;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Holds the property type, its public methods looked up once in the constructor, and the bundle
 * used to load class names. One instance can build any number of proxies.
 */
public class ComponentPropertyType {
    private Class<?> propertyClass;
    private Method[] methods;
    private Bundle bundle;

    public ComponentPropertyType(final Class<?> propertyClass, final Bundle bundle) {
        this.propertyClass = propertyClass;
        this.bundle = bundle;
        this.methods = propertyClass.getMethods();
    }

    /**
     * Each call builds a fresh value map and a fresh proxy, so later changes to the dictionary do
     * not reach proxies that already exist.
     */
    public Object getObject(final Dictionary<String, Object> properties) {
        Map<Method, Object> returnMap = new HashMap<>();
        // Parentheses are used as temporary placeholders because they cannot occur in a Java
        // method name, which keeps the double sequences from being hit by the single-character
        // rules. For example, "my_prop__x$$y$z" becomes "my_prop)x(y$z", then "my.prop)x(y$z",
        // then "my.prop)x(yz", and finally "my.prop_x$yz".
        for (Method m : methods) {
            // method name to property key: "$$" -> "$", "__" -> "_", "_" -> ".", single "$" dropped
            Object value = properties.get(m.getName()
                    .replaceAll("\\$\\$", "(")
                    .replaceAll("__", ")")
                    .replace('_', '.')
                    .replaceAll("\\$", "")
                    .replace('(', '$')
                    .replace(')', '_'));
            // A missing key and a key mapped to null both fall back to the default. For a method
            // with no default, getDefaultValue gives null, and getValue then applies its own null
            // rules.
            if (value == null) {
                value = m.getDefaultValue();
            }
            // A failed conversion is stored here as an exception object rather than thrown, so
            // other accessors on the proxy still work.
            returnMap.put(m, getValue(m.getReturnType(), value));
        }
        // The proxy is defined in the property type's class loader and implements only that one
        // type.
        return Proxy.newProxyInstance(propertyClass.getClassLoader(), new Class[]{propertyClass}, new InvHandlerImpl(propertyClass, returnMap));
    }

    /**
     * Converts a raw property value to the given type, recursing for array elements. On a failure
     * it returns an IllegalArgumentException instead of throwing it, and every caller checks for
     * that with instanceof.
     */
    private Object getValue(final Class<?> returnType, final Object value) {
        if (returnType.isArray()) {
            Class<?> componentType = returnType.getComponentType();
            if (componentType.isAnnotation()) {
                return new IllegalArgumentException(NLS.fmt("Array component type {0} is an annotation.", componentType));
            } else if (value == null) {
                // With the Activator flag set, a missing array value becomes an empty array of the
                // right component type; otherwise the accessor returns null.
                return Activator.fixComponentPropertyTypeArrays ? Array.newInstance(componentType, 0) : null;
            }
            Object arr = null;
            // Three input shapes are handled. An array is converted element by element, a
            // collection is converted in iteration order, and a single value is wrapped in a
            // one-element array. For example, an int[] return type with the value "5" yields new
            // int[]{5}.
            if (value.getClass().isArray()) {
                int len = Array.getLength(value);
                arr = Array.newInstance(componentType, len);
                for (int i = 0; i < len; i++) {
                    Object element = getValue(componentType, Array.get(value, i));
                    // The first element that fails aborts the whole array, and the exception is
                    // returned in place of the array.
                    if (element instanceof IllegalArgumentException) {
                        return element;
                    }
                    Array.set(arr, i, element);
                }
            } else if (value instanceof Collection<?>) {
                Collection<?> coll = (Collection<?>) value;
                int len = coll.size();
                arr = Array.newInstance(componentType, len);
                Iterator<?> it = coll.iterator();
                // The loop runs size() times and takes one iterator element per pass.
                for (int i = 0; i < len; i++) {
                    Object element = getValue(componentType, it.next());
                    if (element instanceof IllegalArgumentException) {
                        return element;
                    }
                    Array.set(arr, i, element);
                }
            } else {
                arr = Array.newInstance(componentType, 1);
                Object element = getValue(componentType, value);
                if (element instanceof IllegalArgumentException) {
                    return element;
                }
                Array.set(arr, 0, element);
            }
            return arr;
        } else if (returnType.isAnnotation()) {
            return new IllegalArgumentException(NLS.fmt("Method return type {0} is an annotation.", returnType));
        }
        return getValueSimple(returnType, value);
    }

    /**
     * Dispatches on String, the primitives and their wrappers, Class, and enum types. Any other
     * return type yields null. Byte, short and int are all read as a long and then narrowed, so
     * 300 returned as a byte becomes 44.
     */
    private Object getValueSimple(final Class<?> returnType, final Object value) {
        if (returnType == String.class) {
            return getString(value);
        } else if (returnType == Boolean.class || returnType == Boolean.TYPE) {
            return getBoolean(value);
        } else if (returnType == Character.class || returnType == Character.TYPE) {
            return getChar(value);
        } else if (returnType == Short.class || returnType == Short.TYPE) {
            return getByteShortIntLong(value).shortValue();
        } else if (returnType == Byte.class || returnType == Byte.TYPE) {
            return getByteShortIntLong(value).byteValue();
        } else if (returnType == Double.class || returnType == Double.TYPE) {
            return getFloatDouble(value);
        } else if (returnType == Float.class || returnType == Float.TYPE) {
            return getFloatDouble(value).floatValue();
        } else if (returnType == Integer.class || returnType == Integer.TYPE) {
            return getByteShortIntLong(value).intValue();
        } else if (returnType == Long.class || returnType == Long.TYPE) {
            return getByteShortIntLong(value);
        } else if (returnType == Class.class) {
            return getClazz(value);
        } else if (returnType.isEnum()) {
            return getEnum(returnType, value);
        }
        return null;
    }

    /**
     * This converter and the ones after it follow the same pattern. A collection or array is
     * reduced to its first element, and an empty one is treated like null.
     */
    private String getString(final Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) value;
            return coll.isEmpty() ? null : getString(coll.iterator().next());
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? getString(Array.get(value, 0)) : null;
        } else {
            return value.toString();
        }
    }

    private boolean getBoolean(final Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) value;
            return coll.isEmpty() ? false : getBoolean(coll.iterator().next());
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? getBoolean(Array.get(value, 0)) : false;
        } else if (value instanceof Double || value instanceof Float) {
            // Floating values count as true only above 1e-9, so negative values and tiny positive
            // ones are false. Integer numbers, by contrast, are true for any nonzero value,
            // including negative ones.
            return ((Number) value).doubleValue() > 0.000000001d;
        } else if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        } else if (value instanceof Character) {
            return ((Character) value).charValue() != 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Every other
            // string, such as "yes" or "1", gives false.
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    private char getChar(final Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) value;
            return coll.isEmpty() ? 0 : getChar(coll.iterator().next());
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? getChar(Array.get(value, 0)) : 0;
        } else if (value instanceof Number) {
            // The number is cut to int and then to char, which keeps the low 16 bits, so 65601
            // becomes 'A' (65601 - 65536 = 65).
            return (char) ((Number) value).intValue();
        } else if (value instanceof Character) {
            return ((Character) value).charValue();
        } else if (value instanceof Boolean) {
            return (char) (((Boolean) value) ? 1 : 0);
        } else if (value instanceof String) {
            // Only the first character of a string is used, and an empty string gives 0.
            return ((String) value).length() > 0 ? ((String) value).charAt(0) : 0;
        }
        return 0;
    }

    private Long getByteShortIntLong(final Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) value;
            return coll.isEmpty() ? 0L : getByteShortIntLong(coll.iterator().next());
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? getByteShortIntLong(Array.get(value, 0)) : 0L;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Character) {
            return (long) (((Character) value).charValue());
        } else if (value instanceof Boolean) {
            return (long) (((Boolean) value) ? 1 : 0);
        } else if (value instanceof String) {
            // Long.parseLong accepts only integer text such as "42" or "-7". Text such as "4.2"
            // makes it throw NumberFormatException.
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    private Double getFloatDouble(final Object value) {
        if (value == null) {
            return 0.0d;
        } else if (value instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) value;
            return coll.isEmpty() ? 0.0d : getFloatDouble(coll.iterator().next());
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? getFloatDouble(Array.get(value, 0)) : 0.0d;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Character) {
            return (double) (((Character) value).charValue());
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0d : 0.0d;
        } else if (value instanceof String) {
            // Double.parseDouble accepts decimal and exponent forms such as "4.2" or "1e3".
            return Double.parseDouble((String) value);
        }
        return 0.0d;
    }

    /**
     * Strings are resolved through Configurable.getEnum, and any exception from that call becomes
     * a stored IllegalArgumentException. A value that is already a constant of the enum passes
     * through, and any other type is rejected the same way.
     */
    private Object getEnum(final Class<?> enumClass, final Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) value;
            return coll.isEmpty() ? null : getEnum(enumClass, coll.iterator().next());
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? getEnum(enumClass, Array.get(value, 0)) : null;
        } else if (value instanceof String) {
            try {
                return Configurable.getEnum(enumClass, "", value, null);
            } catch (Exception e) {
                return new IllegalArgumentException(NLS.fmt("Enum value {0}.{1} not found.", enumClass, value));
            }
        } else if (enumClass.isInstance(value)) {
            return value;
        }
        return new IllegalArgumentException(NLS.fmt("Enum value {0}.{1} not found.", enumClass, value));
    }

    /**
     * Strings are loaded as class names through the bundle, and a load failure is stored as an
     * exception. A Class object passes through unchanged, and any other type is rejected.
     */
    private Object getClazz(final Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) value;
            return coll.isEmpty() ? null : getClazz(coll.iterator().next());
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? getClazz(Array.get(value, 0)) : null;
        } else if (value instanceof String) {
            try {
                return bundle.loadClass((String) value);
            } catch (Exception e) {
                return new IllegalArgumentException(NLS.fmt("Class {0} cannot be loaded.", value));
            }
        } else if (value instanceof Class<?>) {
            return value;
        }
        return new IllegalArgumentException(NLS.fmt("Non-string class value - {0}.", value));
    }
}
