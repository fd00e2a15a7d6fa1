/*
 * Wraps a ComponentReference for one configuration and adds the list of services bound there. The
 * description getters delegate to the wrapped reference, while the service array and satisfaction
 * come from the bound list. InstanceProcess and Resolver change that list under its own lock, and
 * a bind sorts it again.
 */
package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ComponentReference;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.ServiceReference;

/**
 * One reference of one component configuration, with the services bound there in
 * ServiceReference order.
 */
class Reference implements org.apache.felix.scr.Reference {

	ComponentReference reference;
	final List<ServiceReference<?>> bound = new ArrayList<ServiceReference<?>>();

	Reference(ComponentReference reference) {
		this.reference = reference;
	}

	public String getName() {
		return reference.getName();
	}

	public String getServiceName() {
		return reference.getServiceName();
	}

	public ServiceReference[] getServiceReferences() {
		synchronized (bound) {
			// An empty list gives null rather than an empty array; the copy is taken under the
			// same lock that bind and unbind hold.
			return bound.isEmpty() ? null : bound.toArray(new ServiceReference[bound.size()]);
		}
	}

	public boolean isSatisfied() {
		// Counts the bound services, not the registry: with cardinality "1..n" and nothing bound,
		// this is false.
		return bound.size() >= reference.cardinalityLow;
	}

	public boolean isOptional() {
		return reference.isOptional();
	}

	public boolean isMultiple() {
		return reference.isMultiple();
	}

	public boolean isStatic() {
		return reference.isStatic();
	}

	public String getTarget() {
		return reference.getTarget();
	}

	public String getBindMethodName() {
		return reference.getBindMethodName();
	}

	public String getUnbindMethodName() {
		return reference.getUnbindMethodName();
	}

	public String getUpdatedMethodName() {
		return reference.getUpdatedMethodName();
	}
}
