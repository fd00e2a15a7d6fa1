/*
 * Builds a component description from one component element of a bundle's XML and exposes it
 * through the Felix Component interface. The constructor reads each attribute and child element
 * into public fields, filling in a default wherever something is absent. getState and
 * getComponentInstance look first at the first configuration in componentProps and fall back to
 * the description's own state field when there is none. Each getter that reads componentProps
 * first takes the list's lock. enable and disable pass the component name and bundle to the
 * manager reached through InstanceProcess.resolver.mgr.
 */
package com.zalnoren.mbs.impl.services.scm.model;

import com.zalnoren.mbs.impl.services.scm.InstanceProcess;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.Component;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentInstance;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A component description, read from a component element of a bundle's Service-Component XML.
 */
public class ServiceComponent implements Component {

	/**
	 * The constructor never sets this, so it stays 0 until other code assigns it.
	 */
	public long id;
	public String name;
	public String implementation;
	public List<String> configurationPids;
	public String scopeS = "singleton";
	public Hashtable<String, Object> declaredProperties = new Hashtable<String, Object>();
	public List<ComponentReference> references;
	/**
	 * The configurations of the component, locked while changed. It is null while the component
	 * is enabled and waits to be satisfied, so that the description itself is reported as its
	 * unsatisfied configuration, and empty while the component is disabled or disposed.
	 */
	public List<ServiceComponentProp> componentProps = new ArrayList<ServiceComponentProp>();
	/**
	 * This may be null, as in RulesTest, and then getBundle, enable and disable throw.
	 */
	public BundleContext bc;
	/** DISABLED, UNSATISFIED while enabled, or DISPOSED */
	public int state = STATE_DISABLED;

	public boolean enabled;
	public boolean immediate;
	public String configurationPolicy;
	public String activate;
	public boolean activateDeclared;
	public String deactivate;
	public boolean deactivateDeclared;
	public String modified;
	public String factory;
	public String[] serviceInterfaces;

	public ServiceComponent(Element e, BundleContext bc) {
		this.bc = bc;
		name = e.getAttribute("name");
		// Only the exact value "false" disables the component; an absent attribute, "true" or any
		// other text leaves it enabled.
		enabled = !"false".equals(e.getAttribute("enabled"));
		configurationPolicy = attribute(e, "configuration-policy", "optional");
		activateDeclared = e.hasAttribute("activate");
		activate = attribute(e, "activate", "activate");
		deactivateDeclared = e.hasAttribute("deactivate");
		deactivate = attribute(e, "deactivate", "deactivate");
		modified = attribute(e, "modified", null);
		factory = attribute(e, "factory", null);
		if (e.hasAttribute("configuration-pid")) {
			configurationPids = new ArrayList<String>();
			// The value is trimmed and then split on runs of whitespace, so " a  b " gives the two
			// pids a and b.
			for (String pid : e.getAttribute("configuration-pid").trim().split("\\s+")) {
				configurationPids.add(pid);
			}
		}
		// If there are several implementation elements, the last one wins.
		for (Element child : children(e, "implementation")) {
			implementation = child.getAttribute("class");
		}
		for (Element child : children(e, "property")) {
			readProperty(child);
		}
		for (Element service : children(e, "service")) {
			// servicefactory="true" maps to "bundle" scope and overrides any scope attribute on
			// the same element; with several service elements, the last one wins.
			scopeS = "true".equals(service.getAttribute("servicefactory")) ? "bundle"
					: attribute(service, "scope", "singleton");
			List<Element> provides = children(service, "provide");
			serviceInterfaces = new String[provides.size()];
			for (int i = 0; i < serviceInterfaces.length; i++) {
				serviceInterfaces[i] = provides.get(i).getAttribute("interface");
			}
		}
		// This must run after the service loop because it reads serviceInterfaces. Without an
		// immediate attribute, the component is immediate only when it provides no service and is
		// not a factory.
		immediate = e.hasAttribute("immediate") ? "true".equals(e.getAttribute("immediate"))
				: serviceInterfaces == null && factory == null;
		// references stays null when there are no reference elements, and getReferences returns
		// null in that case.
		for (Element child : children(e, "reference")) {
			if (references == null) {
				references = new ArrayList<ComponentReference>();
			}
			references.add(new ComponentReference(this, child));
		}
	}

	static String attribute(Element e, String name, String defaultValue) {
		return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
	}

	/**
	 * Looks only at direct children, in document order, and compares local names, so namespace
	 * prefixes are ignored. A parser that is not namespace aware gives a null local name, and
	 * nothing matches.
	 */
	static List<Element> children(Element e, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private void readProperty(Element e) {
		String type = attribute(e, "type", "String");
		// A value attribute takes precedence over the element text and always gives a single
		// value.
		if (e.hasAttribute("value")) {
			declaredProperties.put(e.getAttribute("name"), value(type, e.getAttribute("value")));
			return;
		}
		List<String> lines = new ArrayList<String>();
		// Each non-blank line of the text, trimmed, becomes one element, so a trailing "\r" on a
		// line is dropped as well.
		for (String line : e.getTextContent().split("\n")) {
			if (line.trim().length() > 0) {
				lines.add(line.trim());
			}
		}
		// The array's element type is taken from a sample value, so type "Integer" with text "1\n
		// 2\n\n3" gives Integer[]{1, 2, 3}. Unknown types give String[], and text with no lines
		// gives an empty array.
		Object array = Array.newInstance(value(type, "0").getClass(), lines.size());
		for (int i = 0; i < lines.size(); i++) {
			Array.set(array, i, value(type, lines.get(i)));
		}
		declaredProperties.put(e.getAttribute("name"), array);
	}

	/**
	 * Any type not listed here, including "String", keeps the text as it is. A malformed number
	 * throws NumberFormatException, which escapes the constructor.
	 */
	private static Object value(String type, String s) {
		switch (type) {
		case "Long": return Long.valueOf(s);
		case "Double": return Double.valueOf(s);
		case "Float": return Float.valueOf(s);
		case "Integer": return Integer.valueOf(s);
		case "Byte": return Byte.valueOf(s);
		// The text is read as a character code, so "65" gives 'A'.
		case "Character": return Character.valueOf((char) Integer.parseInt(s));
		case "Boolean": return Boolean.valueOf(s);
		case "Short": return Short.valueOf(s);
		default: return s;
		}
	}

	private ServiceComponentProp getProp() {
		// The field is read once, so the null check and the lock both apply to the same list even
		// if the field is replaced meanwhile.
		List<ServiceComponentProp> props = componentProps;
		if (props != null) {
			// isEmpty and get run under one lock so that a change made between them cannot break
			// this read.
			synchronized (props) {
				return props.isEmpty() ? null : props.get(0);
			}
		}
		return null;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		ServiceComponentProp scp = getProp();
		return scp != null ? scp.getState() : state;
	}

	public Bundle getBundle() {
		return bc.getBundle();
	}

	public String getFactory() {
		return factory;
	}

	public boolean isServiceFactory() {
		return "bundle".equals(scopeS);
	}

	public String getClassName() {
		return implementation;
	}

	public boolean isDefaultEnabled() {
		return enabled;
	}

	public boolean isImmediate() {
		return immediate;
	}

	public String[] getServices() {
		return serviceInterfaces;
	}

	public Dictionary getProperties() {
		return declaredProperties;
	}

	public org.apache.felix.scr.Reference[] getReferences() {
		// Builds a new array on each call.
		return references == null ? null : references.toArray(new org.apache.felix.scr.Reference[references.size()]);
	}

	public ComponentInstance getComponentInstance() {
		ServiceComponentProp scp = getProp();
		return scp != null ? scp.getComponentInstance() : null;
	}

	public String getActivate() {
		return activate;
	}

	public boolean isActivateDeclared() {
		return activateDeclared;
	}

	public String getDeactivate() {
		return deactivate;
	}

	public boolean isDeactivateDeclared() {
		return deactivateDeclared;
	}

	public String getModified() {
		return modified;
	}

	public String getConfigurationPolicy() {
		return configurationPolicy;
	}

	public void enable() {
		// Passes the description's own name and bundle with a null third argument.
		InstanceProcess.resolver.mgr.enableComponent(name, getBundle(), null);
	}

	public void disable() {
		InstanceProcess.resolver.mgr.disableComponent(name, getBundle(), null);
	}

	public String toString() {
		return name;
	}
}
