/*
 * Tests how the component runtime hands out services declared with prototype and bundle scope, how
 * a ComponentServiceObjects reference releases what it got, and how dynamic field references are
 * kept current. Each test builds a new Osgi, installs component XML into a bundle and starts it,
 * and the @After method stops that framework. Results are checked on the returned objects and on
 * the event strings in Osgi.events.
 */
package com.zalnoren.mbs.impl.services.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ScopesTest {

	/**
	 * The provider with its service tag set to prototype scope; two tests use it.
	 */
	static final String PROTOTYPE = RuntimeTest.PROVIDER.replace("<service>", "<service scope='prototype'>");

	Osgi osgi;

	@After
	public void stop() throws Exception {
		osgi.stop();
	}

	@Test
	public void prototypeScope() throws Exception {
		osgi = new Osgi();
		osgi.installComponents("components", PROTOTYPE).start();
		ServiceObjects<Supplier> objects = osgi.bc.getServiceObjects(osgi.bc.getServiceReference(Supplier.class));
		Supplier<?> one = objects.getService();
		// With prototype scope each getService creates a new instance, so the two calls give two
		// activations.
		assertNotSame(one, objects.getService());
		objects.ungetService(one);
		// Only the instance passed to ungetService is deactivated, with reason 0; the second one
		// is still held when the list is checked.
		assertEquals(Arrays.asList("provider activate true", "provider activate true", "provider deactivate 0"), Osgi.events);
	}

	@Test
	public void bundleScope() throws Exception {
		osgi = new Osgi();
		osgi.installComponents("components", RuntimeTest.PROVIDER.replace("<service>", "<service scope='bundle'>")).start();
		// A bundle with no components, used only for a second BundleContext.
		Bundle other = osgi.installComponents("other", "");
		other.start();
		BundleContext otherBc = other.getBundleContext();
		ServiceReference<Supplier> ref = osgi.bc.getServiceReference(Supplier.class);
		Supplier<?> one = osgi.bc.getService(ref);
		// Bundle scope gives one instance per bundle, so a repeated get from the same bundle
		// returns the same object while the other bundle gets its own.
		assertSame(one, osgi.bc.getService(ref));
		assertNotSame(one, otherBc.getService(ref));
		assertEquals("hello", otherBc.getService(ref).get());
	}

	@Test
	public void componentServiceObjects() throws Exception {
		osgi = new Osgi();
		Bundle bundle = osgi.installComponents("components", "<scr:component name='user'><implementation class='"
				+ TestComponents.ObjectsUser.class.getName() + "'/><reference name='objects' interface='java.util.function.Supplier'"
				+ " bind='bind'/></scr:component>" + PROTOTYPE);
		bundle.start();
		// the user goes first, and its ComponentServiceObjects releases the two instances
		bundle.stop();
		// "objects true" shows that ObjectsUser got two distinct instances.
		assertEquals(Arrays.asList("provider activate true", "provider activate true", "objects true",
				"provider deactivate 0", "provider deactivate 0"), Osgi.events);
	}

	@Test
	public void dynamicFields() throws Exception {
		osgi = new Osgi();
		// Shared opening of all three references: optional, multiple and dynamic, limited to
		// services with test=true; each use adds its own name and field.
		String reference = "<reference interface='java.util.function.Supplier' target='(test=true)' cardinality='0..n' policy='dynamic'";
		osgi.installComponents("components", "<scr:component name='fields'><implementation class='"
				+ TestComponents.Fields.class.getName() + "'/><service><provide interface='java.util.function.Supplier'/></service>"
				+ reference + " name='replaced' field='replaced'/>" + reference + " name='updated' field='updated' field-option='update'/>"
				+ reference + " name='properties' field='properties'/></scr:component>").start();
		Supplier<?> fields = osgi.service(Supplier.class);
		// The fields hold empty collections rather than null before anything binds, so get can
		// iterate them.
		assertEquals("[]", fields.get());
		ServiceRegistration<?> a = osgi.bc.registerService(Supplier.class, () -> "a", RuntimeTest.properties("test", true, "text", "a", "service.ranking", 1));
		ServiceRegistration<?> b = osgi.bc.registerService(Supplier.class, () -> "b", RuntimeTest.properties("test", true, "text", "b", "service.ranking", 3));
		ServiceRegistration<?> c = osgi.bc.registerService(Supplier.class, () -> "c", RuntimeTest.properties("test", true, "text", "c", "service.ranking", 2));
		// Each group of three comes from one field in turn (replaced, updated, properties).
		// replaced and properties list a, c, b; updated lists a, b, c in registration order.
		assertEquals("[a, c, b, a, b, c, a, c, b]", fields.get());
		c.setProperties(RuntimeTest.properties("test", true, "text", "c", "service.ranking", 2));
		// Setting c's properties again moves c's map to the end of properties; the other two
		// groups keep their order.
		assertEquals("[a, c, b, a, b, c, a, b, c]", fields.get());
		b.setProperties(RuntimeTest.properties("test", true, "text", "b2", "service.ranking", 0));
		// The supplier still returns "b", but the property map now holds "b2".
		assertEquals("[a, c, b, a, b, c, a, c, b2]", fields.get());
		c.unregister();
		assertEquals("[a, b, a, b, a, b2]", fields.get());
		ServiceRegistration<?> d = osgi.bc.registerService(Supplier.class, () -> "d", RuntimeTest.properties("test", true, "text", "d", "service.ranking", 2));
		a.unregister();
		// After d is added and a removed, each group holds b and d.
		assertEquals("[b, d, b, d, b2, d]", fields.get());
		b.unregister();
		d.unregister();
		assertEquals("[]", fields.get());
	}
}
