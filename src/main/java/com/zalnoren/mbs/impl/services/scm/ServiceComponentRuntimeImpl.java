/*
 * Answers Service Component Runtime queries by reading components from the manager of the shared
 * InstanceProcess.resolver and converting them into OSGi DTOs. Enable and disable requests are
 * forwarded to the same manager through Deferred promises. Configuration DTOs reuse a description
 * DTO and add state, properties and per-reference satisfaction, found by looking up services in
 * the component's bundle context. The query and enable/disable methods are synchronized and call
 * assertEnabled first, so after disable() they throw IllegalStateException. A separate volatile
 * flag, toggled without locking, records whether component resolving is switched on.
 */
package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ComponentReference;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponentProp;
import com.zalnoren.mbs.services.component.ServiceRuntimeAccess;
import com.zalnoren.util.propertiesfile.NLS;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.Component;
import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.dto.BundleDTO;
import org.osgi.framework.dto.ServiceReferenceDTO;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.component.runtime.dto.ReferenceDTO;
import org.osgi.service.component.runtime.dto.SatisfiedReferenceDTO;
import org.osgi.service.component.runtime.dto.UnsatisfiedReferenceDTO;
import org.osgi.util.promise.Deferred;
import org.osgi.util.promise.Promise;

/**
 * Implementation of the ServiceComponentRuntime service.
 */
final class ServiceComponentRuntimeImpl implements ServiceComponentRuntime, ServiceRuntimeAccess {
	/**
	 * Set only by disable(). After that, assertEnabled makes every runtime query and
	 * enable/disable request fail. The field is read and written only inside synchronized methods.
	 */
	private boolean isDisabled = false;
	
	/**
	 * Indicates if the Service Component Runtime process is enabled. <code>true</code> by default.
	 * The class provides a way to disable service component resolving and re-enabling it.
	 */
	private volatile boolean isResolvingEnabled = true;

	ServiceComponentRuntimeImpl() {
	}
	
	private void assertEnabled() {
		if (isDisabled) {
			throw new IllegalStateException("Service component runtime is disabled!");
		}
	}
	
	/**
	 * Accepts either a ComponentReference or a Reference wrapper and unwraps the latter to its
	 * ComponentReference. Method names come through the Felix interface; all other fields come
	 * from the parsed reference.
	 */
	private ReferenceDTO getRefDTO(org.apache.felix.scr.Reference reference) {
		ReferenceDTO result = new ReferenceDTO();
		ComponentReference cRef = reference instanceof ComponentReference ? (ComponentReference) reference
				: ((Reference) reference).reference;
		result.name = reference.getName();
		// Reports the declared target, not the current target that fillReference and the state
		// check use for lookups.
		result.target = cRef.declaredTarget;
		result.bind = reference.getBindMethodName();
		result.unbind = reference.getUnbindMethodName();
		result.updated = reference.getUpdatedMethodName();
		result.cardinality = cRef.cardStr;
		result.field = cRef.fieldName;
		result.interfaceName = cRef.interfaceName;
		result.fieldOption = cRef.fieldOptionS;
		result.policy = cRef.policyS;
		result.policyOption = cRef.policyOptionS;
		result.scope = cRef.scopeS;
		return result;
	}

	private ComponentDescriptionDTO getComponentDescDTO(Component component) {
		ComponentDescriptionDTO result = new ComponentDescriptionDTO();
		result.activate = component.getActivate();
		// The adapt call runs in a privileged block, so it is checked against this code's
		// permissions instead of those of every caller on the stack.
		result.bundle = AccessController.doPrivileged(new PrivilegedAction<BundleDTO>() {

			@Override
			public BundleDTO run() {
				return component.getBundle().adapt(BundleDTO.class);
			}
		});
		result.configurationPolicy = component.getConfigurationPolicy();
		result.deactivate = component.getDeactivate();
		result.defaultEnabled = component.isDefaultEnabled();
		result.factory = component.getFactory();
		result.immediate = component.isImmediate();
		result.modified = component.getModified();
		result.name = component.getName();
		result.serviceInterfaces = component.getServices();
		// DTO arrays are never left null: missing service interfaces or references become empty
		// arrays.
		if (result.serviceInterfaces == null) {
			result.serviceInterfaces = new String[0];
		}
		org.apache.felix.scr.Reference[] refs = component.getReferences();
		if (refs != null) {
			result.references = new ReferenceDTO[refs.length];
			for (int i = 0; i < refs.length; i++) {
				result.references[i] = getRefDTO(refs[i]);
			}
		} else {
			result.references = new ReferenceDTO[0];
		}
		// Expects either a ServiceComponent or one of its configurations. For a configuration, the
		// shared ServiceComponent supplies the pids, implementation class, scope and declared
		// properties.
		ServiceComponent sc = (component instanceof ServiceComponent) ? ((ServiceComponent) component)
				: ((ServiceComponentProp) component).serviceComponent;
		if (sc.configurationPids != null) {
			result.configurationPid = new String[sc.configurationPids.size()];
			sc.configurationPids.toArray(result.configurationPid);
		} else {
			// With no declared configuration pids, the component name is the single pid; a
			// component named a.b reports configurationPid [a.b].
			result.configurationPid = new String[1];
			result.configurationPid[0] = sc.name;
		}
		result.implementationClass = sc.implementation;
		result.scope = sc.scopeS;
		// Copies the properties into a new map, so the DTO does not share the component's declared
		// property map.
		result.properties = new HashMap<String, Object>(sc.declaredProperties);
		return result;
	}

	private ServiceReferenceDTO getServiceReferenceDTO(ServiceReference<?> sRef) {
		ServiceReferenceDTO result = new ServiceReferenceDTO();
		Bundle bundle = sRef.getBundle();
		// A reference whose getBundle returns null, as for an unregistered service, gets bundle id
		// 0.
		result.bundle = bundle != null ? bundle.getBundleId() : 0;
		String[] keys = sRef.getPropertyKeys();
		if (keys == null) {
			result.properties = new HashMap<String, Object>();
		} else {
			result.properties = new HashMap<String, Object>(keys.length);
			for (String key : keys) {
				Object value = sRef.getProperty(key);
				result.properties.put(key, value);
				// The DTO id is filled from the service.id property during the copy and stays 0 if
				// that key is absent.
				if ("service.id".equals(key)) {
					result.id = (Long) value;
				}
			}
		}
		return result;
	}

	/**
	 * Puts each reference into exactly one list. Optional references and references with enough
	 * matching services go to sat; mandatory references that are short of services go to unsat.
	 */
	private void fillReference(ComponentReference reference, List<SatisfiedReferenceDTO> sat,
			List<UnsatisfiedReferenceDTO> unsat) {
		SatisfiedReferenceDTO s = null;
		UnsatisfiedReferenceDTO u = null;
		ServiceReference<?>[] serviceReferences = null;
		try {
			// Looks up services by interface and the reference's current target filter. An invalid
			// filter leaves the array null, which is treated the same as finding no services.
			serviceReferences = reference.component.bc.getServiceReferences(reference.interfaceName, reference.target);
		} catch (InvalidSyntaxException e) {
		}
		// Example: with cardinalityLow 1 and no matches, a mandatory reference is unsatisfied, but
		// an optional one is still reported satisfied with an empty bound list.
		if (serviceReferences == null || serviceReferences.length < reference.cardinalityLow) {
			if (reference.isOptional()) {
				s = new SatisfiedReferenceDTO();
				s.name = reference.name;
				s.target = reference.target;
				s.boundServices = new ServiceReferenceDTO[0];
			} else {
				u = new UnsatisfiedReferenceDTO();
				u.name = reference.name;
				u.target = reference.target;
				if (serviceReferences == null) {
					u.targetServices = new ServiceReferenceDTO[0];
				} else {
					u.targetServices = new ServiceReferenceDTO[serviceReferences.length];
					int i = 0;
					for (ServiceReference<?> sRef : serviceReferences) {
						u.targetServices[i++] = getServiceReferenceDTO(sRef);
					}
				}
				unsat.add(u);
			}
		} else {
			// boundServices lists every service that currently matches the interface and filter,
			// taken from a fresh lookup rather than from the component's actual bindings.
			s = new SatisfiedReferenceDTO();
			s.name = reference.name;
			s.target = reference.target;
			s.boundServices = new ServiceReferenceDTO[serviceReferences.length];
			int i = 0;
			for (ServiceReference<?> sRef : serviceReferences) {
				s.boundServices[i++] = getServiceReferenceDTO(sRef);
			}
		}

		if (s != null) {
			sat.add(s);
		}
	}

	/**
	 * Combines the given description with the configuration's own id, state, properties and
	 * reference status. The component may be a ServiceComponent or a ServiceComponentProp.
	 */
	private ComponentConfigurationDTO getComponentConfigurationDTO(Component component, ComponentDescriptionDTO desc) {
		ComponentConfigurationDTO result = new ComponentConfigurationDTO();
		ServiceComponent sc = (component instanceof ServiceComponent) ? ((ServiceComponent) component)
				: ((ServiceComponentProp) component).serviceComponent;
		result.description = desc;
		result.id = component.getId();
		int state = component.getState();
		// Any state other than active or unsatisfied is reported as SATISFIED.
		if (state == Component.STATE_ACTIVE) {
			result.state = ComponentConfigurationDTO.ACTIVE;
		} else if (state == Component.STATE_UNSATISFIED) {
			// UNSATISFIED_CONFIGURATION, unless a mandatory reference has too few services.
			result.state = ComponentConfigurationDTO.UNSATISFIED_CONFIGURATION;
			// Repeats the lookup test used by fillReference. The first mandatory reference with
			// fewer matches than cardinalityLow switches the state and ends the loop.
			if (sc.references != null) {
				for (ComponentReference reference : sc.references) {
					ServiceReference<?>[] serviceReferences = null;
					try {
						serviceReferences = reference.component.bc.getServiceReferences(reference.interfaceName,
								reference.target);
					} catch (InvalidSyntaxException e) {
					}
					if (serviceReferences == null || serviceReferences.length < reference.cardinalityLow) {
						if (!reference.isOptional()) {
							result.state = ComponentConfigurationDTO.UNSATISFIED_REFERENCE;
							break;
						}
					}
				}
			}
		} else {
			result.state = ComponentConfigurationDTO.SATISFIED;
		}
		// Copies the Dictionary into a HashMap key by key, sized to the dictionary.
		Dictionary<String, Object> props = component.getProperties();
		result.properties = new HashMap<String, Object>(props.size());
		Enumeration<String> en = props.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			result.properties.put(key, props.get(key));
		}
		// With no references, both arrays are empty rather than null.
		if (sc.references == null) {
			result.satisfiedReferences = new SatisfiedReferenceDTO[0];
			result.unsatisfiedReferences = new UnsatisfiedReferenceDTO[0];
		} else {
			List<SatisfiedReferenceDTO> sat = new ArrayList<SatisfiedReferenceDTO>(sc.references.size());
			List<UnsatisfiedReferenceDTO> unsat = new ArrayList<UnsatisfiedReferenceDTO>(sc.references.size());
			for (ComponentReference cRef : sc.references) {
				fillReference(cRef, sat, unsat);
			}
			result.satisfiedReferences = new SatisfiedReferenceDTO[sat.size()];
			result.unsatisfiedReferences = new UnsatisfiedReferenceDTO[unsat.size()];
			sat.toArray(result.satisfiedReferences);
			unsat.toArray(result.unsatisfiedReferences);
		}
		return result;
	}

	/**
	 * A null or empty bundle list selects every component the manager knows. Otherwise null
	 * bundles are skipped, and the marked map stops a bundle passed twice from adding duplicate
	 * DTOs. Without a resolver the result is an empty list.
	 */
	public synchronized Collection<ComponentDescriptionDTO> getComponentDescriptionDTOs(Bundle... bundles) {
		assertEnabled();
		List<ComponentDescriptionDTO> result = new ArrayList<ComponentDescriptionDTO>();
		Resolver resolver = InstanceProcess.resolver;
		if (resolver == null)
			return result;
		if (bundles == null || bundles.length == 0) {
			Component[] components = resolver.mgr.getComponents();
			if (components != null) {
				for (Component component : components) {
					result.add(getComponentDescDTO(component));
				}
			}
		} else {
			Map<Bundle, Object> marked = new HashMap<Bundle, Object>();
			Component[] components;
			for (Bundle bundle : bundles) {
				if (bundle != null && !marked.containsKey(bundle)) {
					marked.put(bundle, Boolean.TRUE);
					components = resolver.mgr.getComponents(bundle);
					if (components != null) {
						for (Component component : components) {
							result.add(getComponentDescDTO(component));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null arguments are rejected with IllegalArgumentException. A missing resolver, or no
	 * component with that name in the bundle, gives null.
	 */
	public synchronized ComponentDescriptionDTO getComponentDescriptionDTO(Bundle bundle, String name) {
		assertEnabled();
		if (bundle == null) {
			throw new IllegalArgumentException("Null bundle");
		}
		if (name == null) {
			throw new IllegalArgumentException("Null name");
		}
		Resolver resolver = InstanceProcess.resolver;
		if (resolver == null)
			return null;
		Component[] components = resolver.mgr.getComponents(bundle);
		if (components != null) {
			for (Component component : components) {
				if (name.equals(component.getName())) {
					return getComponentDescDTO(component);
				}
			}
		}
		return null;
	}

	public synchronized Collection<ComponentConfigurationDTO> getComponentConfigurationDTOs(
			ComponentDescriptionDTO description) {
		assertEnabled();
		List<ComponentConfigurationDTO> result = new ArrayList<ComponentConfigurationDTO>();
		Component component = findComponent(description);
		if (component != null) {
			// findComponent may return a configuration, so it is mapped back to the shared
			// ServiceComponent before its configurations are listed.
			ServiceComponent sc = component instanceof ServiceComponentProp ? ((ServiceComponentProp) component).serviceComponent : (ServiceComponent) component;
			if (sc.componentProps != null) {
				// Holds the list's monitor during iteration, which shuts out any other code that
				// locks the same list while the DTOs are built.
				synchronized (sc.componentProps) {
					for (ServiceComponentProp scp : sc.componentProps) {
						result.add(getComponentConfigurationDTO(scp, description));
					}
				}
			} else {
				// With no configuration list, the component itself yields the single configuration
				// DTO.
				result.add(getComponentConfigurationDTO(sc, description));
			}
		}
		return result;
	}

	/**
	 * Finds components by the description's name and returns the first one whose bundle id equals
	 * the description's bundle id. Returns null when there is no resolver or no match.
	 */
	private Component findComponent(ComponentDescriptionDTO description) {
		Resolver resolver = InstanceProcess.resolver;
		if (resolver == null) {
			return null;
		}
		Component[] components = resolver.mgr.getComponents(description.name);
		if (components == null)
			return null;
		for (Component component : components) {
			if (component.getBundle().getBundleId() == description.bundle.id)
				return component;
		}
		return null;
	}

	public synchronized boolean isComponentEnabled(ComponentDescriptionDTO description) {
		assertEnabled();
		Component component = findComponent(description);
		if (component != null) {
			int state = component.getState();
			// States from UNSATISFIED up to FACTORY count as enabled, and the bit values of the state
			// constants decide which states fall in this range.
			return state >= Component.STATE_UNSATISFIED && state <= Component.STATE_FACTORY;
		}
		return false;
	}

	public synchronized Promise<Void> enableComponent(ComponentDescriptionDTO description) {
		assertEnabled();
		Component component = findComponent(description);
		Deferred<Void> deferred = new Deferred<Void>();
		if (component == null) {
			deferred.fail(new IllegalArgumentException(NLS.fmt("component {0} not found in bundle {1}",
					description.name, (description.bundle != null ? description.bundle.symbolicName : "null"))));
			return deferred.getPromise();
		}
		int state = component.getState();
		if (state == Component.STATE_DISPOSED) {
			deferred.fail(new IllegalStateException("The component is disposed"));
		} else if (state > Component.STATE_UNSATISFIED && state <= Component.STATE_FACTORY) {
			deferred.resolve(null);
		} else {
			// Passes the Deferred on, so the returned promise settles only when the manager
			// settles it.
			InstanceProcess.resolver.mgr.enableComponent(component.getName(), 
					component.getBundle(), deferred);
		}
		return deferred.getPromise();
	}

	public synchronized Promise<Void> disableComponent(ComponentDescriptionDTO description) {
		assertEnabled();
		Component component = findComponent(description);
		Deferred<Void> deferred = new Deferred<Void>();
		if (component == null) {
			deferred.fail(new IllegalArgumentException(NLS.fmt("component {0} not found in bundle {1}",
					description.name, (description.bundle != null ? description.bundle.symbolicName : "null"))));
			return deferred.getPromise();
		}
		int state = component.getState();
		if (state == Component.STATE_DISPOSED) {
			deferred.fail(new IllegalStateException("The component is disposed"));
		} else if (state == Component.STATE_DISABLED) {
			deferred.resolve(null);
		} else {
			InstanceProcess.resolver.mgr.disableComponent(component.getName(), 
					component.getBundle(), deferred);
		}
		return deferred.getPromise();
	}

	// not in API
	synchronized void disable() {
		// Synchronized, so it waits for any query or request in progress. Nothing in this class
		// resets the flag.
		isDisabled = true;
	}

	/**
	 * Sets the flag and immediately asks the shared resolver for a resolve pass, whereas disabling
	 * only clears the flag. These resolving methods skip assertEnabled and locking and rely on the
	 * volatile field for visibility.
	 */
	public void enableComponentResolving() {
		isResolvingEnabled = true;
		InstanceProcess.resolver.resolve();
	}

	public void disableComponentResolving() {
		isResolvingEnabled = false;
	}
	
	@Override
	public boolean isComponentResolvingEnabled() {
		return isResolvingEnabled;
	}
}
