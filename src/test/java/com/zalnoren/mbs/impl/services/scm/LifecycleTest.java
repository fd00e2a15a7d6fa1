/*
 * Checks how often a component whose activation fails is offered before being dropped, with and
 * without blacklisting and a policy file. It also checks the values a typed component sees in
 * activate.
 */
package com.zalnoren.mbs.impl.services.scm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

public class LifecycleTest {

	Osgi osgi;

	@After
	public void stop() throws Exception {
		osgi.stop();
	}

	/**
	 * @return how many getService calls a component whose activate fails takes to be disabled;
	 *         5 for never
	 */
	private int failsUntilDisabled(String... properties) throws Exception {
		// Several calls happen in one test, so the previous framework is stopped before a new one
		// is built.
		if (osgi != null) {
			osgi.stop();
		}
		osgi = new Osgi(properties);
		// Renames the provider to "failing" and adds a fail=yes property just before its service
		// element.
		osgi.installComponents("components", RuntimeTest.PROVIDER.replace("provider", "failing")
				.replace("<service>", "<property name='fail' value='yes'/><service>")).start();
		int calls = 0;
		// Each getService returns null because activation fails. The loop stops once the service
		// is unregistered, or after 5 calls.
		while (calls < 5 && osgi.bc.getServiceReference(Supplier.class) != null) {
			assertEquals(null, osgi.service(Supplier.class));
			calls++;
		}
		return calls;
	}

	@Test
	public void blacklisting() throws Exception {
		assertEquals(5, failsUntilDisabled());
		assertEquals(3, failsUntilDisabled("scr.blacklisting.enabled", "true"));
		File policy = File.createTempFile("policy", ".prs");
		Files.write(policy.toPath(), "failing.activate=1\n".getBytes());
		// The policy line allows a single activate failure for "failing".
		assertEquals(1, failsUntilDisabled("scr.blacklisting.enabled", "true", "mbs.scr.blacklist.policy", policy.getPath()));
	}

	@Test
	public void propertyTypeInActivate() throws Exception {
		osgi = new Osgi();
		osgi.installComponents("components", "<scr:component name='typed'><implementation class='"
				+ TestComponents.Typed.class.getName() + "'/><property name='text' value='hi'/></scr:component>").start();
		assertEquals(Arrays.asList("typed hi 5"), Osgi.events);
	}
}
