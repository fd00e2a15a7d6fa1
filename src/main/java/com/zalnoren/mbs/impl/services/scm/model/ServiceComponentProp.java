/*
 * Holds one configuration of a component description. On creation it copies the description's
 * declared properties and adds component.name and this configuration's id. Every getter other than
 * getId, getState, getProperties, getReferences and getComponentInstance delegates to
 * serviceComponent, and so do enable and disable. The state is derived only from whether any
 * instance is held.
 */
package com.zalnoren.mbs.impl.services.scm.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.Component;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentInstance;

/**
 * One configuration of a component description: its properties, its references with the services
 * bound there, its service registration and its instances.
 */
public class ServiceComponentProp implements Component {

	public ServiceComponent serviceComponent;
	public long id;
	public Hashtable<String, Object> properties;
	public List<org.apache.felix.scr.Reference> references = new ArrayList<org.apache.felix.scr.Reference>();
	public ServiceRegistration<?> registration;
	/** The activated instances: one for singleton scope, one for each user otherwise */
	public List<ComponentInstance> instances = Collections.synchronizedList(new ArrayList<ComponentInstance>());
	/**
	 * Volatile, so a change made on one thread is seen by readers on other threads without
	 * locking.
	 */
	public volatile boolean disposed;

	public ServiceComponentProp(ServiceComponent serviceComponent, long id) {
		this.serviceComponent = serviceComponent;
		this.id = id;
		// The Hashtable copy keeps changes to this configuration's properties out of the
		// description's declaredProperties, but array values stay shared between the two.
		properties = new Hashtable<String, Object>(serviceComponent.declaredProperties);
		properties.put(ComponentConstants.COMPONENT_NAME, serviceComponent.name);
		// These two puts come after the copy, so they replace any declared property with the same
		// key. The long id is stored as a Long.
		properties.put(ComponentConstants.COMPONENT_ID, id);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return serviceComponent.getName();
	}

	public int getState() {
		// Ignores disposed: the state is STATE_ACTIVE whenever any instance is held, and
		// STATE_REGISTERED otherwise.
		return instances.isEmpty() ? STATE_REGISTERED : STATE_ACTIVE;
	}

	public Bundle getBundle() {
		return serviceComponent.getBundle();
	}

	public String getFactory() {
		return serviceComponent.getFactory();
	}

	public boolean isServiceFactory() {
		return serviceComponent.isServiceFactory();
	}

	public String getClassName() {
		return serviceComponent.getClassName();
	}

	public boolean isDefaultEnabled() {
		return serviceComponent.isDefaultEnabled();
	}

	public boolean isImmediate() {
		return serviceComponent.isImmediate();
	}

	public String[] getServices() {
		return serviceComponent.getServices();
	}

	public Dictionary getProperties() {
		return properties;
	}

	public org.apache.felix.scr.Reference[] getReferences() {
		// Returns null rather than an empty array when there are no references, matching
		// ServiceComponent.
		return references.isEmpty() ? null : references.toArray(new org.apache.felix.scr.Reference[references.size()]);
	}

	public ComponentInstance getComponentInstance() {
		// A synchronized list uses itself as its lock, so holding that lock keeps isEmpty and
		// get(0) together as one step.
		synchronized (instances) {
			return instances.isEmpty() ? null : instances.get(0);
		}
	}

	public String getActivate() {
		return serviceComponent.getActivate();
	}

	public boolean isActivateDeclared() {
		return serviceComponent.isActivateDeclared();
	}

	public String getDeactivate() {
		return serviceComponent.getDeactivate();
	}

	public boolean isDeactivateDeclared() {
		return serviceComponent.isDeactivateDeclared();
	}

	public String getModified() {
		return serviceComponent.getModified();
	}

	public String getConfigurationPolicy() {
		return serviceComponent.getConfigurationPolicy();
	}

	public void enable() {
		serviceComponent.enable();
	}

	public void disable() {
		serviceComponent.disable();
	}
}
