package com.zalnoren.mbs.impl.services.scm;

import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.osgi.framework.BundleContext;

/**
 * Helper class for managing blacklist policy. A service component is 
 * blacklisted after its life cycle methods fail for a configured max
 * number of times.   
 *  
 */
@SuppressWarnings("unused")
public class BlacklistUtils {

	/**
	 * The Map containing mapping of Service component's name ->
	 * (life cycle method name -> max allowed fails to blacklist)
	 */
	private static Map<String, Map<String, Integer>> maxAllowedFailsPolicy;
	/**
	 * Map of Service component -> number of fails in its life cycle methods
	 */
	private static Map<ServiceComponent, Integer> failsCount;  
	/**
	 * Default max number of fails to blacklist
	 */
	private static final int MAX_ALLOWED_FAILS_DEFAULT = 3;
	/**
	 * The blacklisting enabled property. If <code>true</code> the 
     * blacklisting policy is enabled  
	 */
	private static final String SCR_BLACKLISTING_PROP = "scr.blacklisting.enabled";
	/**
	 * The name of the property that specifies the blacklist policy file
	 */
	private static final String SCR_BLACKLIST_FILE_PROP = "mbs.scr.blacklist.policy";
	/**
	 * The name of the default blacklist policy file
	 */
	private static final String SCR_BLACKLIST_FILE_DEFAULT = "../scr_blacklist.prs";
	/**
	 * The default key in the blacklist policy map
	 */
	private static final String DEFAULT_KEY = "default";
	
	
	/**
	 * Name of the 'bind' method of a service component
	 */
	public static final String BIND = "bind";
	/**
	 * Name of the 'activate' method of a service component
	 */
	public static final String ACTIVATE = "activate";
	/**
	 * Name of the 'modified' method of a service component
	 */
	public static final String MODIFIED = "modified";
	/**
	 * Name of the 'updated' method of a service component
	 */
	public static final String UPDATED = "updated";
	/**
	 * Name of the 'deactivate' method of a service component
	 */
	public static final String DEACTIVATE = "deactivate";
	/**
	 * Name of the 'unbind' method of a service component
	 */
	public static final String UNBIND = "unbind";
	/**
	 * Flag denoting whether blacklisting of service components is enabled
	 */
	private static boolean enabled = false;
	
	/**
	 * Initializes blacklist policy. 
	 * @param context
	 */
	static void init(BundleContext context) {
		// Both maps are cleared first so that calling init again with blacklisting off leaves no
		// state from an earlier run.
		maxAllowedFailsPolicy = null;
		failsCount = null;
		enabled = PropertyUtils.getBoolean(context, SCR_BLACKLISTING_PROP);
		
		if (!enabled) {
			return;
		}
		
		// A weak map lets a component that is no longer referenced elsewhere drop out of the count
		// without calling removeComponent.
		failsCount = new WeakHashMap<ServiceComponent, Integer>();
		
		String fvalue = context.getProperty(SCR_BLACKLIST_FILE_PROP);
		// An unset or empty property falls back to the default file, which is resolved against the
		// working directory.
		File blacklistPolicy = (fvalue != null && fvalue.length() > 0) 
			? new File(fvalue)
			: new File(SCR_BLACKLIST_FILE_DEFAULT);
		
		// With no policy file, maxAllowedFailsPolicy stays null and every operation uses the
		// default limit of 3.
		if (!blacklistPolicy.isFile()) {
			return;
		}
		
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(blacklistPolicy);
			properties.load(is);
		} catch (IOException ioe) {
			Activator.log.warning("Error loading blacklist policy file.", ioe);
			// On a read error the policy map stays null, so the defaults apply even though part of
			// the file may have loaded.
			return;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
		
		maxAllowedFailsPolicy = new HashMap<String, Map<String, Integer>>();
		
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			Integer value = null;
			try {
				// Values that are not integers are skipped, and a zero or negative value is kept
				// as it stands.
				value = new Integer((String)entry.getValue());
			} catch (Exception exc) {
				// skip this entry
				continue;
			}
			
			String key = (String)entry.getKey();
			
			// Keys have the form "<component>.<operation>", split at the last dot; for example
			// "my.comp.Activate=5" gives component "my.comp", operation "activate" and limit 5.
			int ind = key.lastIndexOf('.');
			// A key that starts or ends with the dot, or has none, has no component or operation
			// part and is dropped.
			if (ind <= 0 || ind == key.length() - 1) {
				continue;
			}
			
			// Operation names are matched without regard to case, but component names are matched
			// exactly.
			String opName = key.substring(ind + 1).toLowerCase();
			if (!isValidOperationName(opName)) {
				continue;
			}
			
			// A component named "default" becomes the fallback policy for components that have no
			// entry of their own.
			String compName = key.substring(0, ind);
			Map<String, Integer> compPolicy = maxAllowedFailsPolicy.get(compName);
			
			if (compPolicy == null) {
				compPolicy = new HashMap<String, Integer>();
				compPolicy.put(opName, value);
				maxAllowedFailsPolicy.put(compName, compPolicy);
			} else {
				compPolicy.put(opName, value);
			}
		}
	}
	
	
	private static boolean isValidOperationName(String name) {
		return BIND.equals(name) || ACTIVATE.equals(name) || MODIFIED.equals(name) ||
			UPDATED.equals(name) || DEACTIVATE.equals(name) || UNBIND.equals(name);
	}
	
	/**
	 * Returns the max allowed fails for the given component and life cycle operation by 
	 * looking up the blacklist policy map. 
	 * @param componentName
	 * @param operation
	 * @return max number of fails for the component life cycle operation
	 */
	private static int getMaxAllowedFails(String componentName, String operation) {
		// -1 marks blacklisting as off, and blacklistComponent then never blacklists.
		if (!enabled) {
			return -1;
		}
		
		if (maxAllowedFailsPolicy == null) {
			return MAX_ALLOWED_FAILS_DEFAULT;
		}
		
		Map<String, Integer> compPolicy = maxAllowedFailsPolicy.get(componentName);
		
		// When the component has its own entry, an operation missing from it falls back to 3, not
		// to the "default" entry.
		if (compPolicy == null) {
			compPolicy = maxAllowedFailsPolicy.get(DEFAULT_KEY);
			
			if (compPolicy == null) {
				return MAX_ALLOWED_FAILS_DEFAULT;
			}
		}
		
		Integer value = compPolicy.get(operation);
		return value == null ? MAX_ALLOWED_FAILS_DEFAULT : value;
	}
	
	/**
	 * Register a fail in the component's life cycle method. Returns true 
	 * if the max allowed fails count is reached.
	 * @param component
	 * @param operation - the name of the method
	 * @return true if the max allowed by the blacklist policy fails is reached
	 */
	public static boolean blacklistComponent(ServiceComponent component, String operation) {
		// The count is kept per component for all operations together, but the limit depends on
		// the operation that failed; for example two bind fails followed by one activate fail
		// reach an activate limit of 3.
		int maxFails = getMaxAllowedFails(component.name, operation);
		// failsCount can be null after dispose even while enabled is still true.
		if (maxFails < 0 || failsCount == null) {
			return false;
		}

		Integer fails = failsCount.get(component);
		
		int newVal = fails != null ? fails + 1 : 1;
		failsCount.put(component, newVal);

		// With a limit of 0 or 1, the first failure already blacklists the component. The count
		// keeps growing after this point and is only reset by removeComponent.
		boolean result = newVal >= maxFails;
		if (result) {
			Activator.log.warning(NLS.fmt(
					"Blacklisting service component {0} - exceeded maximum allowed fails count.", component), null);
		}
		return result;
	}
	
	/**
	 * Removes the component from the map of failed components 
	 * @param component
	 */
	static void removeComponent(ServiceComponent component) {
		if (failsCount != null) {
			failsCount.remove(component);
		}
	}
	
	/**
	 * Unsets the blacklist policy. 
	 */
	public static void dispose() {
		// enabled is left unchanged, so after dispose blacklistComponent returns false because
		// failsCount is null.
		failsCount = null;
		maxAllowedFailsPolicy = null;
	}
	
}
