/*
 * Answers method calls on proxies built by ComponentPropertyType. The results for annotationType,
 * hashCode and toString are computed once and served from baseMethodMap. equals compares the
 * stored values of two such proxies in depth. Any other method returns its stored converted value,
 * or throws a ComponentException wrapping a stored conversion failure.
 */
package com.zalnoren.mbs.impl.services.scm.annotations;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentException;

class InvHandlerImpl implements InvocationHandler {
    private static final String PREF = "ProxyGenerated#";
    private static final String TO_STRING = "toString";
    private static final String HASH_CODE = "hashCode";
    private static final String EQUALS = "equals";
    private static final String ANNOTATION_TYPE = "annotationType";
    private static final int MAX_COMPARE_DEPTH = 30;

    /**
     * Keyed by method name only, so any method called toString, hashCode or annotationType gets
     * these answers whatever its parameters are.
     */
    private final Map<String, Object> baseMethodMap;
    private Map<Method, Object> returnMap;

    InvHandlerImpl(final Class<?> propertyClass, final Map<Method, Object> returnMap) {
        this.baseMethodMap = new HashMap<>(3);
        this.baseMethodMap.put(ANNOTATION_TYPE, propertyClass);
        // The hash code is fixed at construction, taken from the value map as it is at that
        // moment.
        this.baseMethodMap.put(HASH_CODE, returnMap.hashCode());
        this.returnMap = returnMap;
        // This must come after returnMap is assigned, because getRepresentation reads it.
        this.baseMethodMap.put(TO_STRING, getRepresentation(PREF.concat(propertyClass.getName())));
    }

    /**
     * Writes the prefix, then a "name: value" line for each value that is neither null nor a
     * stored exception. Lines follow HashMap iteration order.
     */
    private String getRepresentation(final String pref) {
        StringBuffer sb = new StringBuffer(pref);
        sb.append(' ').append('{');
        for (Map.Entry<Method, Object> entry : this.returnMap.entrySet()) {
            Method key = entry.getKey();
            Object value = entry.getValue();
            if (!(value instanceof Exception) && value != null) {
                sb.append('\n')
                        .append(key.getName()).append(':').append(' ').append(value);
            }
        }
        sb.append('\n').append('}');
        return sb.toString();
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        Object baseResult = baseMethodMap.get(method.getName());
        if (baseResult != null) {
            return baseResult;
        } else if (EQUALS.equals(method.getName())) {
            // A quick text check comes first: the other object's toString must match this proxy's
            // text exactly. The cast then fails, and is caught, both for a non-proxy object
            // (getInvocationHandler throws) and for a proxy with another handler type, giving
            // false.
            if (args[0] != null && this.baseMethodMap.get(TO_STRING).equals(args[0].toString())) {
                InvHandlerImpl handler = null;
                try {
                    handler = (InvHandlerImpl) Proxy.getInvocationHandler(args[0]);
                } catch (Exception e) {
                    return false;
                }
                return compare(this.returnMap, handler.returnMap, 0);
            }
            return false;
        }
        // Stored values are looked up by the Method object the proxy passes in.
        Object value = this.returnMap.get(method);
        if (value instanceof Exception) {
            throw new ComponentException((Exception) value);
        }
        return value;
    }

    /**
     * Compares arrays element by element and maps entry by entry, recursing into nested values,
     * and uses equals for anything else. Nesting deeper than MAX_COMPARE_DEPTH counts as unequal.
     */
    private boolean compare(Object o1, Object o2, final int depth) {
        if (o1 == o2) {
            return true;
        } else if (depth > MAX_COMPARE_DEPTH) {
            // depth limit guards against cyclic structures
            return false;
        }
        if (o1 == null) {
            return o2 == null;
        } else if (o2 == null) {
            return false;
        }
        if (o1.getClass().isArray()) {
            if (!o2.getClass().isArray()) {
                return false;
            }
            int size = Array.getLength(o1);
            if (Array.getLength(o2) != size) {
                return false;
            }
            for (int i = 0; i < size; i++) {
                if (!compare(Array.get(o1, i), Array.get(o2, i), depth + 1)) {
                    return false;
                }
            }
            return true;
        } else if (o1 instanceof Map) {
            Map<?, ?> m1 = (Map<?, ?>) o1;
            Map<?, ?> m2 = (Map<?, ?>) o2;
            if (m1.size() != m2.size()) {
                return false;
            }
            for (Map.Entry<?, ?> entry : m1.entrySet()) {
                // Entries are paired by key lookup in the second map, so iteration order does not
                // matter.
                Object otherValue = m2.get(entry.getKey());
                if (entry.getValue() == null) {
                    if (otherValue != null) {
                        return false;
                    }
                } else if (!compare(entry.getValue(), otherValue, depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        return o1.equals(o2);
    }
}
