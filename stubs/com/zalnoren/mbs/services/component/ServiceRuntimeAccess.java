/*
 * Stand-in for the platform's service component API bundle, which is not served here: switches
 * the resolving of service components off and on. This bundle exports it.
 */
package com.zalnoren.mbs.services.component;

public interface ServiceRuntimeAccess {

	void enableComponentResolving();

	void disableComponentResolving();

	boolean isComponentResolvingEnabled();
}
