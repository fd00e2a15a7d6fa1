/*
 * Keeps, for each started bundle in load order, the component descriptions parsed from the XML
 * files that its Service-Component header names. Ids for both descriptions and configurations come
 * from one counter here. Bundle events drive load and unload: load marks enabled components
 * unsatisfied and asks the resolver for a pass, while unload and disable dispose configurations
 * through InstanceProcess. The ScrService queries work on copies of the map's lists and report a
 * component's configurations in its place where it has any.
 */
package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponentProp;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.scr.Component;
import org.apache.felix.scr.ScrService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.component.ComponentConstants;
import org.osgi.util.promise.Deferred;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the component descriptions of the started bundles: reads them when a bundle starts and
 * disposes them when it stops. It also answers as the ScrService.
 */
public class SCRManager implements ScrService, SynchronousBundleListener {

	/**
	 * Insertion-ordered, so queries list components in the order their bundles were loaded;
	 * guarded by this object's lock.
	 */
	private final Map<Bundle, List<ServiceComponent>> components = new LinkedHashMap<Bundle, List<ServiceComponent>>();
	private long lastId;

	synchronized long nextId() {
		// Shared by descriptions in read and by configurations in buildComponent, so no two of
		// them get the same id.
		return ++lastId;
	}

	/**
	 * @return a copy of the components of the bundle, or of all bundles for null
	 */
	synchronized List<ServiceComponent> getServiceComponents(Bundle bundle) {
		// A copy, so callers can iterate without the lock while bundles load and unload.
		List<ServiceComponent> result = new ArrayList<ServiceComponent>();
		for (Map.Entry<Bundle, List<ServiceComponent>> entry : components.entrySet()) {
			if (bundle == null || bundle.equals(entry.getKey())) {
				result.addAll(entry.getValue());
			}
		}
		return result;
	}

	/**
	 * @return for each component its configurations where it has them, else the component itself;
	 *         null where there are none
	 */
	private static Component[] toComponents(List<ServiceComponent> list) {
		List<Component> result = new ArrayList<Component>();
		for (ServiceComponent sc : list) {
			List<ServiceComponentProp> props = sc.componentProps;
			if (props != null && !props.isEmpty()) {
				// Locked on the list because disposeComponent removes configurations under the
				// same lock.
				synchronized (props) {
					result.addAll(props);
				}
			} else {
				result.add(sc);
			}
		}
		return result.isEmpty() ? null : result.toArray(new Component[result.size()]);
	}

	public Component[] getComponents() {
		return toComponents(getServiceComponents(null));
	}

	public Component[] getComponents(Bundle bundle) {
		return toComponents(getServiceComponents(bundle));
	}

	public Component[] getComponents(String name) {
		List<ServiceComponent> named = new ArrayList<ServiceComponent>();
		for (ServiceComponent sc : getServiceComponents(null)) {
			if (sc.name.equals(name)) {
				named.add(sc);
			}
		}
		return toComponents(named);
	}

	public Component getComponent(long id) {
		for (ServiceComponent sc : getServiceComponents(null)) {
			if (sc.id == id) {
				Component[] components = toComponents(Collections.singletonList(sc));
				// toComponents of a one-element list is never empty, so the first element is
				// either a configuration, which is wrapped, or the description itself.
				return components[0] instanceof ServiceComponentProp
						? new ComponentWrapper((ServiceComponentProp) components[0]) : sc;
			}
		}
		return null;
	}

	public void enableComponent(String name, Bundle bundle, Deferred<Void> deferred) {
		for (ServiceComponent sc : getServiceComponents(bundle)) {
			// Only disabled components change; the resolver then builds a configuration at once if
			// the component is satisfied.
			if (sc.name.equals(name) && sc.state == Component.STATE_DISABLED) {
				sc.state = Component.STATE_UNSATISFIED;
				InstanceProcess.resolver.resolve(sc);
			}
		}
		if (deferred != null) {
			deferred.resolve(null);
		}
	}

	public void disableComponent(String name, Bundle bundle, Deferred<Void> deferred) {
		for (ServiceComponent sc : getServiceComponents(bundle)) {
			// Only components in the unsatisfied state are disposed and marked disabled;
			// components in other states are left as they are.
			if (sc.name.equals(name) && sc.state == Component.STATE_UNSATISFIED) {
				dispose(sc, Component.STATE_DISABLED, ComponentConstants.DEACTIVATION_REASON_DISABLED);
			}
		}
		if (deferred != null) {
			deferred.resolve(null);
		}
	}

	private static void dispose(ServiceComponent sc, int state, int reason) {
		sc.state = state;
		InstanceProcess.disposeComponents(sc, reason);
		// Leaves an empty list rather than null; resolve treats both as having no configuration.
		sc.componentProps = new ArrayList<ServiceComponentProp>();
	}

	public void bundleChanged(BundleEvent event) {
		// Delivered synchronously, so the STOPPING handler disposes the bundle's components before
		// the bundle finishes stopping.
		if (event.getType() == BundleEvent.STARTED) {
			load(event.getBundle());
		} else if (event.getType() == BundleEvent.STOPPING) {
			unload(event.getBundle(), ComponentConstants.DEACTIVATION_REASON_BUNDLE_STOPPED);
		}
	}

	/**
	 * Reads the components of each path of the bundle's Service-Component header, then resolves
	 * them.
	 */
	void load(Bundle bundle) {
		String header = bundle.getHeaders("").get(ComponentConstants.SERVICE_COMPONENT);
		if (header == null) {
			return;
		}
		List<ServiceComponent> list = new ArrayList<ServiceComponent>();
		for (String path : header.split(",")) {
			path = path.split(";")[0].trim();
			int slash = path.lastIndexOf('/');
			if (path.indexOf('*', slash) < 0) {
				// A path with no '*' after its last '/' names one entry; if the entry is absent,
				// the failure in read is logged.
				read(bundle.getEntry(path), bundle, list);
				continue;
			}
			Enumeration<URL> urls = bundle.findEntries(slash < 0 ? "/" : path.substring(0, slash), path.substring(slash + 1), false);
			while (urls != null && urls.hasMoreElements()) {
				read(urls.nextElement(), bundle, list);
			}
		}
		synchronized (this) {
			// A bundle seen twice, by the scan in Activator.start and by a STARTED event, keeps
			// its first list, and the second read is dropped.
			if (components.containsKey(bundle)) {
				return;
			}
			components.put(bundle, list);
		}
		for (ServiceComponent sc : list) {
			if (sc.enabled) {
				// Only enabled descriptions become candidates, since resolve acts only on the
				// unsatisfied state.
				sc.state = Component.STATE_UNSATISFIED;
			}
		}
		// Resolves every loaded component, not just this bundle's, with the resolver's lock taken
		// once for the pass.
		InstanceProcess.resolver.resolve();
	}

	private void read(URL url, Bundle bundle, List<ServiceComponent> list) {
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Finds component elements of any namespace and at any depth; the check below keeps
			// those with no namespace or an SCR namespace.
			NodeList nodes = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "component");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				String ns = e.getNamespaceURI();
				if (ns == null || ns.startsWith("http://www.osgi.org/xmlns/scr/")) {
					ServiceComponent sc = new ServiceComponent(e, bundle.getBundleContext());
					sc.id = nextId();
					list.add(sc);
				}
			}
		} catch (Exception e) {
			// A failure is logged and the other paths go on; components added from this file
			// before the failure stay in the list.
			Activator.log.warning(NLS.fmt("Cannot read the components of {0}", url), e);
		}
	}

	/**
	 * Disposes the components of the bundle and drops them.
	 */
	void unload(Bundle bundle, int reason) {
		// Configurations are disposed before the bundle's entry is removed, so queries still see
		// the components while they deactivate.
		for (ServiceComponent sc : getServiceComponents(bundle)) {
			dispose(sc, Component.STATE_DISPOSED, reason);
			BlacklistUtils.removeComponent(sc);
		}
		synchronized (this) {
			components.remove(bundle);
		}
	}

	/**
	 * Disposes the components of all bundles.
	 */
	void dispose() {
		List<Bundle> bundles;
		synchronized (this) {
			// Copies the keys under the lock, since unload removes entries from the map as it
			// goes.
			bundles = new ArrayList<Bundle>(components.keySet());
		}
		for (Bundle bundle : bundles) {
			unload(bundle, ComponentConstants.DEACTIVATION_REASON_DISPOSED);
		}
	}
}
