package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.services.component.ServiceRuntimeAccess;
import com.zalnoren.util.common.PropertyUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.scr.ScrService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.runtime.ServiceComponentRuntime;

/**
 * Starts the Service Component Runtime: registers its services and runs the components of the
 * started bundles.
 */
public class Activator implements BundleActivator {

	/**
	 * The log of the runtime, over java.util.logging.
	 */
	static class Log {
		private final Logger logger = Logger.getLogger("com.zalnoren.mbs.impl.services.scm");

		void warning(String message, Throwable t) {
			logger.log(Level.WARNING, message, t);
		}
	}

	static final Log log = new Log();

	/**
	 * Whether a component property type gives a missing array property as an empty array rather
	 * than null; from the framework property scr.fixComponentPropertyTypeArrays.
	 */
	public static boolean fixComponentPropertyTypeArrays;

	private SCRManager mgr;
	private ServiceComponentRuntimeImpl runtime;
	private ServiceRegistration<?> runtimeReg;
	private ServiceRegistration<?> scrReg;

	/**
	 * The resolver is set before any bundle is loaded, because load resolves through
	 * InstanceProcess.resolver.
	 */
	public void start(BundleContext context) {
		BlacklistUtils.init(context);
		fixComponentPropertyTypeArrays = PropertyUtils.getBoolean(context, "scr.fixComponentPropertyTypeArrays");
		mgr = new SCRManager();
		runtime = new ServiceComponentRuntimeImpl();
		InstanceProcess.resolver = new Resolver(mgr, runtime);
		context.addServiceListener(InstanceProcess.resolver);
		runtimeReg = context.registerService(
				new String[] { ServiceComponentRuntime.class.getName(), ServiceRuntimeAccess.class.getName() }, runtime, null);
		scrReg = context.registerService(ScrService.class.getName(), mgr, null);
		// The listener is added before the scan of active bundles, so no start is missed. A bundle
		// seen by both is loaded once, since load ignores a bundle it already holds.
		context.addBundleListener(mgr);
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getState() == Bundle.ACTIVE) {
				mgr.load(bundle);
			}
		}
	}

	public void stop(BundleContext context) {
		// Bundle events stop first, so no bundle loads while components are disposed. The resolver
		// is cleared last because disposal still calls through it.
		context.removeBundleListener(mgr);
		mgr.dispose();
		context.removeServiceListener(InstanceProcess.resolver);
		runtimeReg.unregister();
		scrReg.unregister();
		runtime.disable();
		BlacklistUtils.dispose();
		InstanceProcess.resolver = null;
	}
}
