/*
 * Adds the PrototypeServiceFactory type to FactoryReg and passes the component configuration
 * straight to its constructor.
 */
package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ServiceComponentProp;

import org.osgi.framework.PrototypeServiceFactory;

class PrototypeReg extends FactoryReg implements PrototypeServiceFactory<Object> {
	
	PrototypeReg(ServiceComponentProp component) {
		super(component);
	}
}
