/*
 * Wraps a framework ServiceObjects for one component and records every service object it hands
 * out, so that dispose can return them all at once. getService, ungetService and
 * getServiceReference first throw IllegalStateException if the component is disabled. After
 * dispose they return null or do nothing. All public methods are synchronized, so dispose cannot
 * run while an object is being fetched or released.
 */
package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.Component;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentServiceObjects;

/**
 * Implementation of {@link ComponentServiceObjects}
 *
 * @param <S> the type of the service
 */
public class ComponentServiceObjectsImpl<S> implements ComponentServiceObjects<S> {

	private ServiceObjects<S> so;
	private List<S> objects = new ArrayList<S>();
	private volatile boolean isDisposed = false;
	private ServiceComponent component;

	public ComponentServiceObjectsImpl(ServiceObjects<S> so, ServiceComponent component) {
		this.so = so;
		this.component = component;
	}

	public synchronized S getService() {
		assertNotDisabled();

		if (isDisposed) {
			return null;
		}

		S service = so.getService();
		objects.add(service);

		return service;
	}

	public synchronized void ungetService(S service) {
		assertNotDisabled();

		if (isDisposed) {
			return;
		}

		so.ungetService(service);
		// ArrayList.remove drops only one matching entry, so an object obtained twice stays
		// tracked until it is released twice.
		objects.remove(service);
	}

	public synchronized void dispose() {
		if (isDisposed) {
			return;
		}
		for (S service : objects) {
			so.ungetService(service);
		}
		objects.clear();

		isDisposed = true;
	}

	public synchronized ServiceReference<S> getServiceReference() {
		assertNotDisabled();

		return isDisposed ? null : so.getServiceReference();
	}

	private void assertNotDisabled() {
		if (component.getState() == Component.STATE_DISABLED) {
			throw new IllegalStateException("Component is disabled.");
		}
	}
}
