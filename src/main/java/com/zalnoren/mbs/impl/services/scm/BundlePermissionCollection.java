/*
 * Answers permission checks by asking the wrapped bundle directly: implies delegates to
 * Bundle.hasPermission, add stores nothing, and elements returns null rather than an enumeration.
 */
package com.zalnoren.mbs.impl.services.scm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

class BundlePermissionCollection extends PermissionCollection {

	private static final long serialVersionUID = -4723618306875669519L;

	private Bundle bundle;

	BundlePermissionCollection(Bundle bundle) {
		this.bundle = bundle;
	}

	public void add(Permission permission) {
		// permissions are not collected; the bundle's own permissions are checked
	}

	public boolean implies(Permission permission) {
		return bundle.hasPermission(permission);
	}

	public Enumeration<Permission> elements() {
		return null;
	}
}
