/*
 * Presents one configuration of a service component through the Felix Component interface.
 * Identity, metadata, state, enable and disable go to the shared ServiceComponent taken from the
 * configuration at construction. Properties, references and the component instance come from the
 * configuration itself. Two wrappers over configurations of the same component therefore report
 * the same id and state but may differ in properties.
 */
package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponentProp;

import java.util.Dictionary;

import org.apache.felix.scr.Component;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentInstance;

class ComponentWrapper implements Component {
	
	private ServiceComponent serviceComponent;
	private ServiceComponentProp scp;
	
	ComponentWrapper(ServiceComponentProp scp) {
		this.serviceComponent = scp.serviceComponent;
		this.scp = scp;
	}

	public long getId() {
		return serviceComponent.getId();
	}

	public String getName() {
		return serviceComponent.getName();
	}

	public int getState() {
		return serviceComponent.getState();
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

	/**
	 * These are the configuration's own properties, which can differ from the declared properties
	 * of the shared component.
	 */
	public Dictionary getProperties() {
		return scp.getProperties();
	}

	public org.apache.felix.scr.Reference[] getReferences() {
		return scp.getReferences();
	}

	public ComponentInstance getComponentInstance() {
		return scp.getComponentInstance();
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

	/**
	 * Enabling and disabling act on the shared ServiceComponent, not on this configuration alone.
	 */
	public void enable() {
		serviceComponent.enable();
	}

	public void disable() {
		serviceComponent.disable();
	}
}
