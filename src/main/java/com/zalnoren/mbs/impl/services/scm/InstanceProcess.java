package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.annotations.ComponentPropertyType;
import com.zalnoren.mbs.impl.services.scm.model.ComponentReference;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponentProp;
import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentInstance;

/**
 * Builds and disposes component configurations and their instances, and calls into component
 * code: activate, deactivate, bind, unbind and updated.
 */
public class InstanceProcess {

	/**
	 * Set by Activator.start and cleared by Activator.stop.
	 */
	public static Resolver resolver;

	/**
	 * An activated instance of a component configuration, with what it got for its bound services.
	 */
	public static class Instance implements ComponentInstance {
		final ServiceComponentProp scp;
		public Object object;
		/**
		 * Service objects got with BundleContext.getService, at most one per service, given back
		 * by ComponentReference.release.
		 */
		public final Map<ServiceReference<?>, Object> services = new HashMap<ServiceReference<?>, Object>();
		public final Map<ServiceReference<?>, ComponentServiceObjectsImpl<?>> objects = new HashMap<ServiceReference<?>, ComponentServiceObjectsImpl<?>>();
		/** For each multiple field reference, the services in the order of the field's collection */
		public final Map<ComponentReference, List<ServiceReference<?>>> order = new HashMap<ComponentReference, List<ServiceReference<?>>>();

		Instance(ServiceComponentProp scp) {
			this.scp = scp;
		}

		public void dispose() {
			disposeInstance(this, ComponentConstants.DEACTIVATION_REASON_DISPOSED);
		}

		public Object getInstance() {
			return object;
		}
	}

	/**
	 * Builds a configuration of a satisfied component: its references with the services bound,
	 * its registration and, for an immediate component, its instance.
	 */
	static void buildComponent(ServiceComponent sc) {
		// The id comes from the same counter as component ids, so a configuration id never equals
		// a component id.
		ServiceComponentProp scp = new ServiceComponentProp(sc, resolver.mgr.nextId());
		if (sc.references != null) {
			for (ComponentReference cRef : sc.references) {
				Reference reference = new Reference(cRef);
				List<ServiceReference<?>> matching = resolver.getMatching(cRef);
				// A single reference binds the last match, which in ServiceReference order is the
				// highest-ranked. For example, rankings 0 and 5 bind the ranking-5 service. With
				// no match the subList is empty.
				reference.bound.addAll(cRef.multiple ? matching : matching.subList(Math.max(0, matching.size() - 1), matching.size()));
				scp.references.add(reference);
			}
		}
		List<ServiceComponentProp> props = new ArrayList<ServiceComponentProp>();
		props.add(scp);
		// A fresh list: a component has at most one configuration here.
		sc.componentProps = props;
		if (sc.serviceInterfaces != null) {
			scp.registration = sc.bc.registerService(sc.serviceInterfaces,
					"prototype".equals(sc.scopeS) ? new PrototypeReg(scp) : new FactoryReg(scp), scp.properties);
		}
		// Registration events are delivered synchronously, so a listener may already have built
		// the instance through getService.
		if (sc.immediate && scp.getComponentInstance() == null) {
			newInstance(scp);
		}
	}

	/**
	 * Disposes a configuration: its services are unregistered, then its instances are deactivated
	 * and unbound.
	 */
	static void disposeComponent(ServiceComponentProp scp, int reason) {
		// Marked first, so ungetService during unregistration returns early and newInstance builds
		// nothing new.
		scp.disposed = true;
		List<ServiceComponentProp> props = scp.serviceComponent.componentProps;
		if (props != null) {
			// Guarded because toComponents copies this list under the same lock.
			synchronized (props) {
				props.remove(scp);
			}
		}
		if (scp.registration != null) {
			try {
				scp.registration.unregister();
			} catch (IllegalStateException e) {
				// unregistered with its bundle already
			}
		}
		// Instances go after the registration, so no consumer gets a deactivated object.
		for (Instance instance : getInstances(scp)) {
			disposeInstance(instance, reason);
		}
	}

	/**
	 * Disposes every configuration of the component.
	 */
	static void disposeComponents(ServiceComponent sc, int reason) {
		List<ServiceComponentProp> props = sc.componentProps;
		if (props != null) {
			// A copy, since disposeComponent removes each configuration from the list.
			for (ServiceComponentProp scp : props.toArray(new ServiceComponentProp[0])) {
				disposeComponent(scp, reason);
			}
		}
	}

	/**
	 * @return a new activated instance of the configuration; null where it could not be built or
	 *         activated
	 */
	static Instance newInstance(ServiceComponentProp scp) {
		ServiceComponent sc = scp.serviceComponent;
		if (scp.disposed) {
			return null;
		}
		Instance instance = new Instance(scp);
		try {
			// Class.newInstance needs an accessible no-argument constructor. Any failure is logged
			// and gives null.
			instance.object = sc.getBundle().loadClass(sc.implementation).newInstance();
		} catch (Exception e) {
			Activator.log.warning(NLS.fmt("Cannot create an instance of component {0}", sc.name), e);
			return null;
		}
		for (org.apache.felix.scr.Reference ref : scp.references) {
			Reference reference = (Reference) ref;
			// A copy, because bind and unbind change the list on service events.
			List<ServiceReference<?>> bound = copy(reference.bound);
			try {
				// A field that cannot be set is logged. The bind methods are still called and
				// activation goes on.
				reference.reference.initField(instance, bound);
			} catch (Exception e) {
				Activator.log.warning(NLS.fmt("Cannot set field {0} of component {1}", reference.reference.fieldName, sc.name), e);
			}
			for (ServiceReference<?> serviceRef : bound) {
				invoke(instance, reference, reference.reference.bind, serviceRef, BlacklistUtils.BIND);
			}
		}
		// Activation gets reason 0. If it fails, the services bound so far are unbound and the
		// instance never joins the configuration.
		if (!lifecycle(instance, sc.activate, 0, BlacklistUtils.ACTIVATE)) {
			unbindAll(instance);
			return null;
		}
		// Added only once activated, so service events and ungetService reach only activated
		// instances.
		scp.instances.add(instance);
		return instance;
	}

	/**
	 * Deactivates an instance and unbinds its services, once.
	 */
	static void disposeInstance(Instance instance, int reason) {
		// remove is true only the first time, so a second dispose does nothing.
		if (instance.scp.instances.remove(instance)) {
			lifecycle(instance, instance.scp.serviceComponent.deactivate, reason, BlacklistUtils.DEACTIVATE);
			unbindAll(instance);
		}
	}

	private static void unbindAll(Instance instance) {
		for (org.apache.felix.scr.Reference ref : instance.scp.references) {
			Reference reference = (Reference) ref;
			for (ServiceReference<?> serviceRef : copy(reference.bound)) {
				invoke(instance, reference, reference.reference.unbind, serviceRef, BlacklistUtils.UNBIND);
				// Released after the unbind method, so the service object is still held while that
				// method runs.
				reference.reference.release(serviceRef, instance);
			}
		}
	}

	private static List<ServiceReference<?>> copy(List<ServiceReference<?>> bound) {
		synchronized (bound) {
			return new ArrayList<ServiceReference<?>>(bound);
		}
	}

	/**
	 * Binds an arriving service into each instance of a dynamic reference.
	 */
	static void bind(ServiceComponentProp scp, Reference reference, ServiceReference<?> ref) {
		for (Instance instance : getInstances(scp)) {
			// The field is set before the bind method, so the method already sees the service
			// there.
			setField(instance, reference, ref, 0);
			invoke(instance, reference, reference.reference.bind, ref, BlacklistUtils.BIND);
		}
		// Added after the instances have it, and sorted to keep ServiceReference order for the
		// next instance.
		synchronized (reference.bound) {
			reference.bound.add(ref);
			Collections.sort(reference.bound);
		}
	}

	/**
	 * Unbinds a leaving service from each instance of a dynamic reference.
	 */
	static void unbind(ServiceComponentProp scp, Reference reference, ServiceReference<?> ref) {
		for (Instance instance : getInstances(scp)) {
			// The unbind method runs while the field still holds the service. The service is
			// released last.
			invoke(instance, reference, reference.reference.unbind, ref, BlacklistUtils.UNBIND);
			setField(instance, reference, ref, 1);
			reference.reference.release(ref, instance);
		}
		synchronized (reference.bound) {
			reference.bound.remove(ref);
		}
	}

	/**
	 * Tells each instance of the configuration that a bound service was modified.
	 */
	static void updated(ServiceComponentProp scp, Reference reference, ServiceReference<?> ref) {
		for (Instance instance : getInstances(scp)) {
			setField(instance, reference, ref, 2);
			invoke(instance, reference, reference.reference.updated, ref, BlacklistUtils.UPDATED);
		}
	}

	static Instance[] getInstances(ServiceComponentProp scp) {
		return scp.instances.toArray(new Instance[0]);
	}

	/**
	 * Binds (0), unbinds (1) or updates (2) the service in the field of the reference.
	 */
	private static void setField(Instance instance, Reference reference, ServiceReference<?> ref, int change) {
		try {
			if (change == 0) {
				reference.reference.bindField(instance, ref);
			} else if (change == 1) {
				reference.reference.unbindField(instance, ref);
			} else {
				reference.reference.updateField(instance, ref);
			}
		} catch (Exception e) {
			Activator.log.warning(NLS.fmt("Cannot set field {0} of component {1}", reference.reference.fieldName,
					instance.scp.getName()), e);
		}
	}

	private static Method findMethod(Class<?> c, String name) {
		// The first method of that name wins, searching from the class upward. getDeclaredMethods
		// fixes no order among overloads of one class. A null name finds nothing.
		for (; name != null && c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					// Lets private and package-private methods be called.
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	private static void invoke(Instance instance, Reference reference, String name, ServiceReference<?> ref, String operation) {
		Method m = findMethod(instance.object.getClass(), name);
		if (m != null) {
			// Each parameter gets the value ComponentReference.getValue gives for its type.
			call(instance, m, type -> reference.reference.getValue(type, ref, instance), operation);
		}
	}

	/**
	 * Calls activate or deactivate with the parameters it declares: BundleContext, Map of the
	 * properties, int or Integer reason, or a component property type.
	 */
	private static boolean lifecycle(Instance instance, String name, int reason, String operation) {
		Method m = findMethod(instance.object.getClass(), name);
		if (m == null) {
			// A missing activate or deactivate method counts as success.
			return true;
		}
		ServiceComponent sc = instance.scp.serviceComponent;
		return call(instance, m, type -> {
			if (type == BundleContext.class) {
				return sc.bc;
			} else if (type == Map.class) {
				return instance.scp.properties;
			} else if (type == int.class || type == Integer.class) {
				return reason;
			} else if (type.isInterface()) {
				return new ComponentPropertyType(type, sc.getBundle()).getObject(instance.scp.properties);
			}
			return null;
		}, operation);
	}

	/**
	 * Calls component code with the permissions of its bundle. A failing call is logged and
	 * counted for blacklisting; the component is disabled at its limit.
	 * 
	 * @return whether the call succeeded
	 */
	private static boolean call(Instance instance, Method m, Function<Class<?>, Object> argument, String operation) {
		ServiceComponent sc = instance.scp.serviceComponent;
		try {
			// The call runs with its bundle's permissions as the limit.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

				@Override
				public Object run() throws Exception {
					Class<?>[] types = m.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						args[i] = argument.apply(types[i]);
					}
					return m.invoke(instance.object, args);
				}
			}, new AccessControlContext(new ProtectionDomain[] {
					new ProtectionDomain(null, new BundlePermissionCollection(sc.getBundle())) }));
			return true;
		} catch (Exception e) {
			// Unwrapped twice, so the log shows the exception thrown by the component's own code.
			// Errors are not caught and reach the caller.
			Throwable cause = e instanceof PrivilegedActionException ? e.getCause() : e;
			if (cause instanceof InvocationTargetException) {
				cause = cause.getCause();
			}
			Activator.log.warning(NLS.fmt("Calling {0} of component {1} failed", m.getName(), sc.name), cause);
			// The component is disabled when this failure brings it to its blacklist limit.
			if (BlacklistUtils.blacklistComponent(sc, operation)) {
				resolver.mgr.disableComponent(sc.name, sc.getBundle(), null);
			}
			return false;
		}
	}
}
