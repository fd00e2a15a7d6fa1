package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.InstanceProcess.Instance;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponentProp;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentInstance;

/**
 * Registered under the services of a component configuration. Each getService gets an activated
 * instance: with singleton scope the one shared instance, built on first use by a delayed
 * component and disposed when its last user ungets it; else an instance of its own, disposed when
 * its user ungets it.
 */
class FactoryReg implements ServiceFactory<Object> {

	private final ServiceComponentProp component;
	private int users;

	FactoryReg(ServiceComponentProp component) {
		this.component = component;
	}

	private boolean isShared() {
		return "singleton".equals(component.serviceComponent.scopeS);
	}

	public Object getService(Bundle bundle, ServiceRegistration<Object> registration) {
		// Any scope but "singleton" gets a new instance per getService. Null means the instance
		// could not be built or activated.
		if (!isShared()) {
			Instance instance = InstanceProcess.newInstance(component);
			return instance != null ? instance.object : null;
		}
		// The lock keeps two first users from building two instances. An immediate component
		// already has its instance from buildComponent.
		synchronized (this) {
			ComponentInstance instance = component.getComponentInstance();
			if (instance == null) {
				instance = InstanceProcess.newInstance(component);
			}
			if (instance == null) {
				return null;
			}
			// Users are counted only when an instance is handed out, so each count matches one
			// ungetService.
			users++;
			return instance.getInstance();
		}
	}

	public void ungetService(Bundle bundle, ServiceRegistration<Object> registration, Object service) {
		if (component.disposed) {
			// the instances are disposed with the configuration
			return;
		} else if (!isShared()) {
			for (Instance instance : InstanceProcess.getInstances(component)) {
				// The instance is found by identity with the object that was handed out.
				if (instance.object == service) {
					InstanceProcess.disposeInstance(instance, ComponentConstants.DEACTIVATION_REASON_UNSPECIFIED);
				}
			}
			return;
		}
		synchronized (this) {
			// An immediate component keeps its instance after its last user leaves.
			if (--users == 0 && !component.serviceComponent.immediate) {
				ComponentInstance instance = component.getComponentInstance();
				if (instance != null) {
					InstanceProcess.disposeInstance((Instance) instance, ComponentConstants.DEACTIVATION_REASON_UNSPECIFIED);
				}
			}
		}
	}
}
