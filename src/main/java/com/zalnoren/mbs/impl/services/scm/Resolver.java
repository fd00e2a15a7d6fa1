/*
 * Decides, from what the service registry holds now, when a component gets a configuration and
 * when that configuration is disposed. It also keeps each configuration's bound services in step
 * with registry events. serviceChanged first adjusts the bindings of every live configuration,
 * then runs a resolve pass that builds configurations for components that became satisfied and
 * disposes those that no longer are. The event handler and both resolve methods are synchronized
 * on the resolver, so events and passes run one at a time.
 */
package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ComponentReference;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponentProp;
import com.zalnoren.mbs.services.component.ServiceRuntimeAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.Component;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentConstants;

/**
 * Gives each enabled component a configuration while it is satisfied, and follows the services
 * that the configurations are bound to.
 */
public class Resolver implements ServiceListener {

	public SCRManager mgr;
	private ServiceRuntimeAccess runtime;
	/** The service whose unregistration is being handled; it no longer counts as a match */
	private ServiceReference<?> leaving;

	Resolver(SCRManager mgr, ServiceRuntimeAccess runtime) {
		this.mgr = mgr;
		this.runtime = runtime;
	}

	/**
	 * @return the services that match the reference now, in ServiceReference order
	 */
	List<ServiceReference<?>> getMatching(ComponentReference reference) {
		List<ServiceReference<?>> result = new ArrayList<ServiceReference<?>>();
		ServiceReference<?>[] refs = reference.getServiceReferences();
		if (refs != null) {
			for (ServiceReference<?> ref : refs) {
				// During an UNREGISTERING event the service is still in the registry, so it is
				// dropped here and counts as already gone.
				if (!ref.equals(leaving)) {
					result.add(ref);
				}
			}
		}
		// ServiceReference order puts the highest ranking last, and on equal ranking the lowest
		// service id last, so the last element is the best match that a unary reference takes.
		Collections.sort(result);
		return result;
	}

	private boolean isSatisfied(ServiceComponent sc) {
		if (sc.references != null) {
			for (ComponentReference reference : sc.references) {
				// Checked against the registry rather than the bound lists, so a configuration is
				// built or kept only while every reference has at least its lower cardinality of
				// matches.
				if (getMatching(reference).size() < reference.cardinalityLow) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A resolve pass over all components.
	 */
	synchronized void resolve() {
		for (ServiceComponent sc : mgr.getServiceComponents(null)) {
			resolve(sc);
		}
	}

	synchronized void resolve(ServiceComponent sc) {
		if (sc.state != Component.STATE_UNSATISFIED) {
			return;
		}
		List<ServiceComponentProp> props = sc.componentProps;
		if (props == null || props.isEmpty()) {
			// with no ConfigurationAdmin here, a component that requires a configuration stays unsatisfied
			if (runtime.isComponentResolvingEnabled() && !"require".equals(sc.configurationPolicy) && isSatisfied(sc)) {
				InstanceProcess.buildComponent(sc);
			} else {
				// An empty list, as left by a disable or dispose, becomes null again when no
				// configuration is built.
				sc.componentProps = null;
			}
		} else if (!isSatisfied(sc)) {
			InstanceProcess.disposeComponents(sc, ComponentConstants.DEACTIVATION_REASON_REFERENCE);
			sc.componentProps = null;
		}
	}

	public synchronized void serviceChanged(ServiceEvent event) {
		ServiceReference<?> ref = event.getServiceReference();
		// Saved and restored because unregistering a service while an event is handled, as
		// disposeComponent does, delivers a nested event on this thread, and that event sets its
		// own leaving service.
		ServiceReference<?> outer = leaving;
		if (event.getType() == ServiceEvent.UNREGISTERING) {
			leaving = ref;
		}
		try {
			for (ServiceComponent sc : mgr.getServiceComponents(null)) {
				List<ServiceComponentProp> props = sc.componentProps;
				if (props == null) {
					continue;
				}
				// Iterates a copy, since disposing a configuration removes it from the component's
				// list.
				for (ServiceComponentProp scp : props.toArray(new ServiceComponentProp[0])) {
					serviceChanged(scp, ref, event.getType());
				}
			}
			// Runs after the bindings are adjusted, so a configuration disposed for a static
			// reference is rebuilt without the leaving service if its component is still
			// satisfied.
			resolve();
		} finally {
			leaving = outer;
		}
	}

	private void serviceChanged(ServiceComponentProp scp, ServiceReference<?> ref, int type) {
		List<String> classes = Arrays.asList((String[]) ref.getProperty(Constants.OBJECTCLASS));
		for (org.apache.felix.scr.Reference r : scp.references) {
			Reference reference = (Reference) r;
			ComponentReference cRef = reference.reference;
			if (!classes.contains(cRef.interfaceName)) {
				// neither bound nor matching: the registry need not be asked
				continue;
			}
			List<ServiceReference<?>> matching = getMatching(cRef);
			boolean matches = matching.contains(ref);
			if (reference.bound.contains(ref)) {
				if (matches) {
					if (type == ServiceEvent.MODIFIED) {
						InstanceProcess.updated(scp, reference, ref);
					}
				} else if (cRef.isStatic()) {
					// resolved again, without the leaving service
					InstanceProcess.disposeComponent(scp, ComponentConstants.DEACTIVATION_REASON_REFERENCE);
					return;
				} else {
					InstanceProcess.unbind(scp, reference, ref);
					// A unary reference moves to the best remaining match: if A was bound and B
					// and C still match in that order, C is bound.
					if (!cRef.multiple && !matching.isEmpty()) {
						InstanceProcess.bind(scp, reference, matching.get(matching.size() - 1));
					}
				}
			} else if (matches && !cRef.isStatic() && (cRef.multiple || reference.bound.isEmpty())) {
				InstanceProcess.bind(scp, reference, ref);
			}
		}
	}
}
