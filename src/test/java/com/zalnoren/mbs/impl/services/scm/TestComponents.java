package com.zalnoren.mbs.impl.services.scm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentServiceObjects;

/**
 * Component classes that the tests put into a bundle. They record what the runtime calls in the
 * list of events that the tests read.
 */
public class TestComponents {

	/**
	 * The system property "scr.test.events" must hold a List before any component logs, or this
	 * cast or add fails.
	 */
	@SuppressWarnings("unchecked")
	static void log(String event) {
		((List<String>) System.getProperties().get("scr.test.events")).add(event);
	}

	public @interface Config {
		String text();

		/**
		 * Used when the configuration has no count.
		 */
		int count() default 5;
	}

	public static class Typed {
		void activate(Config config) {
			log("typed " + config.text() + " " + config.count());
		}
	}

	/**
	 * Gets two services from the ComponentServiceObjects that it is bound to.
	 */
	public static class ObjectsUser {
		void bind(ComponentServiceObjects<Supplier<?>> objects) {
			// Logs true only when two calls give different instances, as prototype scope does.
			log("objects " + (objects.getService() != objects.getService()));
		}
	}

	/**
	 * Supplies the texts of the services bound in its fields.
	 */
	public static class Fields implements Supplier<Object> {
		volatile List<Supplier<?>> replaced;
		/**
		 * Final, so the runtime must change this list in place, as field-option 'update' asks. The
		 * volatile fields are replaced whole.
		 */
		final List<Supplier<?>> updated = new ArrayList<Supplier<?>>();
		volatile Set<Map<String, Object>> properties;

		public Object get() {
			List<Object> texts = new ArrayList<Object>();
			for (Supplier<?> supplier : replaced) {
				texts.add(supplier.get());
			}
			for (Supplier<?> supplier : updated) {
				texts.add(supplier.get());
			}
			for (Map<String, Object> map : properties) {
				texts.add(map.get("text"));
			}
			return texts.toString();
		}
	}

	/**
	 * Supplies its property "text"; binds Suppliers by method.
	 */
	public static class Recorder implements Supplier<Object> {
		Map<String, Object> properties;

		void activate(BundleContext bc, Map<String, Object> properties) {
			this.properties = properties;
			// A "fail" property makes activation throw before the activate event is logged.
			if (properties.containsKey("fail")) {
				throw new IllegalStateException("activate fails");
			}
			log(properties.get("component.name") + " activate " + (bc != null));
		}

		void deactivate(int reason) {
			log(properties.get("component.name") + " deactivate " + reason);
		}

		void bind(Supplier<?> service, Map<String, Object> serviceProperties) {
			log("bind " + service.get());
		}

		void unbind(Supplier<?> service) {
			log("unbind " + service.get());
		}

		void updated(Map<String, Object> serviceProperties) {
			log("updated " + serviceProperties.get("text"));
		}

		public Object get() {
			return properties.get("text");
		}
	}
}
