/*
 * Holds one reference parsed from a component element, with defaults filled in for absent
 * attributes, and looks up its matching services through the component's bundle context. It also
 * moves services into an instance's reference field: initField fills the field when an instance is
 * built, and bindField, unbindField and updateField follow later registry changes. For a multiple
 * reference, the instance keeps a list of service references parallel to the field's collection,
 * so an element is found by the position of its service in that list.
 */
package com.zalnoren.mbs.impl.services.scm.model;

import com.zalnoren.mbs.impl.services.scm.ComponentServiceObjectsImpl;
import com.zalnoren.mbs.impl.services.scm.InstanceProcess.Instance;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentServiceObjects;
import org.w3c.dom.Element;

/**
 * A reference of a component description. It also binds the services of the reference into the
 * field of a component instance.
 */
public class ComponentReference implements org.apache.felix.scr.Reference {

	public ServiceComponent component;
	public String name;
	public String interfaceName;
	public String cardStr;
	public int cardinalityLow;
	public boolean multiple;
	public String policyS;
	public String policyOptionS;
	public String declaredTarget;
	public String target;
	public String fieldName;
	public String fieldOptionS;
	public String scopeS;
	public String bind;
	public String unbind;
	public String updated;

	ComponentReference(ServiceComponent component, Element e) {
		this.component = component;
		interfaceName = e.getAttribute("interface");
		name = ServiceComponent.attribute(e, "name", interfaceName);
		cardStr = ServiceComponent.attribute(e, "cardinality", "1..1");
		// Only the first character is read: "0..1" and "0..n" give 0, while "1..1" and "1..n" give
		// 1.
		cardinalityLow = cardStr.charAt(0) - '0';
		multiple = cardStr.endsWith("n");
		policyS = ServiceComponent.attribute(e, "policy", "static");
		policyOptionS = ServiceComponent.attribute(e, "policy-option", "reluctant");
		declaredTarget = ServiceComponent.attribute(e, "target", null);
		Object property = component.declaredProperties.get(name + ".target");
		// A component property named after the reference plus ".target", such as "log.target" for
		// a reference named log, overrides the declared target filter.
		target = property != null ? property.toString() : declaredTarget;
		fieldName = ServiceComponent.attribute(e, "field", null);
		fieldOptionS = ServiceComponent.attribute(e, "field-option", "replace");
		scopeS = ServiceComponent.attribute(e, "scope", "bundle");
		bind = ServiceComponent.attribute(e, "bind", null);
		unbind = ServiceComponent.attribute(e, "unbind", null);
		updated = ServiceComponent.attribute(e, "updated", null);
	}

	public String getName() {
		return name;
	}

	public String getServiceName() {
		return interfaceName;
	}

	public ServiceReference[] getServiceReferences() {
		try {
			return component.bc.getServiceReferences(interfaceName, target);
		} catch (InvalidSyntaxException e) {
			// A malformed target filter gives null, so the reference has no matches and is
			// unsatisfied unless its lower cardinality is 0.
			return null;
		}
	}

	public boolean isSatisfied() {
		ServiceReference[] refs = getServiceReferences();
		return (refs == null ? 0 : refs.length) >= cardinalityLow;
	}

	public boolean isOptional() {
		return cardinalityLow == 0;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isStatic() {
		return !"dynamic".equals(policyS);
	}

	public String getTarget() {
		return target;
	}

	public String getBindMethodName() {
		return bind;
	}

	public String getUnbindMethodName() {
		return unbind;
	}

	public String getUpdatedMethodName() {
		return updated;
	}

	/**
	 * @return what a parameter or field of the given type gets for the service: its reference, a
	 *         ComponentServiceObjects, its properties or the service object
	 */
	public Object getValue(Class<?> type, ServiceReference<?> ref, Instance instance) {
		if (type == ServiceReference.class) {
			return ref;
		} else if (type == ComponentServiceObjects.class) {
			// One ComponentServiceObjects per instance and service, cached so that release can
			// dispose it.
			return instance.objects.computeIfAbsent(ref,
					r -> new ComponentServiceObjectsImpl<>(component.bc.getServiceObjects(r), component));
		} else if (type == Map.class) {
			// A fresh map is built on each call from the service's current properties; it is not
			// cached and needs no release.
			Map<String, Object> result = new HashMap<String, Object>();
			for (String key : ref.getPropertyKeys()) {
				result.put(key, ref.getProperty(key));
			}
			return result;
		}
		// Any other type takes the service object, got from the registry once per instance and
		// service and kept until release ungets it.
		return instance.services.computeIfAbsent(ref, r -> component.bc.getService(r));
	}

	/**
	 * Gives back what the instance got for the service.
	 */
	public void release(ServiceReference<?> ref, Instance instance) {
		// Ungets only what getValue actually got, so a service seen only as a reference or as a
		// map is not ungotten.
		if (instance.services.remove(ref) != null) {
			component.bc.ungetService(ref);
		}
		ComponentServiceObjectsImpl<?> objects = instance.objects.remove(ref);
		if (objects != null) {
			objects.dispose();
		}
	}

	private Field getField(Object object) {
		// Searches up the class hierarchy; with no field name the loop never runs and null means
		// no field injection.
		for (Class<?> c = object.getClass(); fieldName != null && c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * The kind of the field's value: its type, or for a multiple reference its generic argument.
	 */
	private Class<?> getElementType(Field field) {
		if (!multiple) {
			return field.getType();
		}
		Type type = Object.class;
		if (field.getGenericType() instanceof ParameterizedType) {
			// List<Foo> gives Foo and List<Map<String,Object>> gives Map; a raw field, a wildcard
			// or a type variable gives Object.
			type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
		}
		if (type instanceof ParameterizedType) {
			type = ((ParameterizedType) type).getRawType();
		}
		return type instanceof Class ? (Class<?>) type : Object.class;
	}

	/**
	 * Sets the field of a new instance from the services bound, in ServiceReference order.
	 */
	public void initField(Instance instance, List<ServiceReference<?>> bound) throws Exception {
		Field field = getField(instance.object);
		if (field == null) {
			return;
		}
		Class<?> type = getElementType(field);
		if (!multiple) {
			// A unary field gets the first bound service; with none bound, the field keeps
			// whatever value the instance gave it.
			if (!bound.isEmpty()) {
				field.set(instance.object, getValue(type, bound.get(0), instance));
			}
			return;
		}
		boolean replace = "replace".equals(fieldOptionS);
		// With "replace", the collection CollectionUtil gives for the field's type is filled and
		// then assigned; otherwise the elements go into the collection the field already holds.
		Collection<Object> coll = replace ? CollectionUtil.getCollection(field.getType()) : getCollection(field, instance);
		for (ServiceReference<?> ref : bound) {
			coll.add(getValue(type, ref, instance));
		}
		// Records the order of the elements just added; later binds, unbinds and updates find an
		// element by its service's index in this list.
		instance.order.put(this, new ArrayList<ServiceReference<?>>(bound));
		if (replace) {
			field.set(instance.object, coll);
		}
	}

	@SuppressWarnings("unchecked")
	private static Collection<Object> getCollection(Field field, Instance instance) throws IllegalAccessException {
		return (Collection<Object>) field.get(instance.object);
	}

	/**
	 * @return the collection to change: with field-option "replace" a copy, else the field's own
	 */
	private Collection<Object> getChangedCollection(Field field, Instance instance) throws Exception {
		Collection<Object> coll = getCollection(field, instance);
		return "replace".equals(fieldOptionS) ? CollectionUtil.getCopy(field.getType(), coll) : coll;
	}

	/**
	 * Adds an arriving service to the field of a live instance.
	 */
	public void bindField(Instance instance, ServiceReference<?> ref) throws Exception {
		Field field = getField(instance.object);
		if (field == null) {
			return;
		}
		Object value = getValue(getElementType(field), ref, instance);
		List<ServiceReference<?>> order = instance.order.get(this);
		if (!multiple) {
			field.set(instance.object, value);
		} else if ("update".equals(fieldOptionS)) {
			// With "update", the element is appended to the field's own collection and its service
			// to the order list, so both keep the same positions.
			getCollection(field, instance).add(value);
			order.add(ref);
		} else {
			// Otherwise CollectionUtil makes a collection from the current one plus the value,
			// given the order list and the reference, and the field is set to that result.
			field.set(instance.object, CollectionUtil.getCopyAndAdd(field.getType(), getCollection(field, instance), value, order, ref));
		}
	}

	/**
	 * Takes a leaving service out of the field of a live instance.
	 */
	public void unbindField(Instance instance, ServiceReference<?> ref) throws Exception {
		Field field = getField(instance.object);
		if (field == null) {
			return;
		}
		if (!multiple) {
			// A unary field is cleared; Resolver may bind a replacement right after the unbind.
			field.set(instance.object, null);
			return;
		}
		List<ServiceReference<?>> order = instance.order.get(this);
		Collection<Object> coll = getChangedCollection(field, instance);
		// The service's index in the order list is its element's index in the collection: with
		// order [A, B, C], removing B drops element 1.
		CollectionUtil.removeElementAt(coll, order.indexOf(ref));
		order.remove(ref);
		field.set(instance.object, coll);
	}

	/**
	 * Gives a Map field the new properties of a modified service.
	 */
	public void updateField(Instance instance, ServiceReference<?> ref) throws Exception {
		Field field = getField(instance.object);
		// Only fields that hold service properties change on a modification; a field of service
		// objects or references stays as it is.
		if (field == null || getElementType(field) != Map.class) {
			return;
		}
		Object value = getValue(Map.class, ref, instance);
		if (!multiple) {
			field.set(instance.object, value);
			return;
		}
		List<ServiceReference<?>> order = instance.order.get(this);
		Collection<Object> coll = getChangedCollection(field, instance);
		// the order list follows the new element to the tail
		if (!CollectionUtil.replaceElement(coll, value, order.indexOf(ref))) {
			order.remove(ref);
			order.add(ref);
		}
		// Assigned even with "update", where coll is the field's own collection, so the field is
		// set back to the same object.
		field.set(instance.object, coll);
	}
}
