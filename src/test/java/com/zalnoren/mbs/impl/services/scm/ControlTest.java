/*
 * Tests switching components on and off through both ServiceComponentRuntime and the Felix
 * ScrService view, the resolving switch, and how errors are reported. Each test starts its own
 * framework, which stop closes after the test. The provider and OFF components both use the
 * recording implementation, whose lifecycle calls are checked in order through Osgi.events.
 */
package com.zalnoren.mbs.impl.services.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.component.ServiceRuntimeAccess;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.felix.scr.Component;
import org.apache.felix.scr.ScrService;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

public class ControlTest {

	/**
	 * Disabled by default and providing no service, so it activates as soon as it is enabled.
	 */
	static final String OFF = "<scr:component name='off' enabled='false'><" + RuntimeTest.RECORDER + "/></scr:component>";

	Osgi osgi;
	Bundle bundle;
	ServiceComponentRuntime scr;

	@After
	public void stop() throws Exception {
		osgi.stop();
	}

	/**
	 * Every test that relies on stop must set osgi first, or stop fails with a
	 * NullPointerException.
	 */
	private void start(String xml) throws Exception {
		osgi = new Osgi();
		bundle = osgi.installComponents("components", xml);
		bundle.start();
		scr = osgi.service(ServiceComponentRuntime.class);
	}

	@Test
	public void enableAndDisable() throws Exception {
		start(RuntimeTest.PROVIDER + OFF);
		ComponentDescriptionDTO provider = scr.getComponentDescriptionDTO(bundle, "provider");
		assertNotNull(osgi.service(Supplier.class).get());
		// getValue blocks until the promise resolves, so the assertions that follow see the
		// completed change.
		scr.disableComponent(provider).getValue();
		assertNull(osgi.bc.getServiceReference(Supplier.class));
		assertFalse(scr.isComponentEnabled(provider));
		assertTrue(scr.getComponentConfigurationDTOs(provider).isEmpty());
		scr.enableComponent(provider).getValue();
		assertEquals("hello", osgi.service(Supplier.class).get());
		ComponentDescriptionDTO off = scr.getComponentDescriptionDTO(bundle, "off");
		assertFalse(scr.isComponentEnabled(off));
		scr.enableComponent(off).getValue();
		assertTrue(scr.isComponentEnabled(off));
		// The provider activates only on the first getService, is deactivated by disable and
		// activated again after enable. off activates as soon as it is enabled.
		assertEquals(Arrays.asList("provider activate true", "provider deactivate 1", "provider activate true",
				"off activate true"), Osgi.events);
	}

	@Test
	public void resolvingSwitch() throws Exception {
		osgi = new Osgi();
		// With resolving switched off, the enabled component stays unsatisfied and registers no
		// service until resolving is switched back on.
		osgi.service(ServiceRuntimeAccess.class).disableComponentResolving();
		bundle = osgi.installComponents("components", RuntimeTest.PROVIDER);
		bundle.start();
		scr = osgi.service(ServiceComponentRuntime.class);
		ComponentDescriptionDTO provider = scr.getComponentDescriptionDTO(bundle, "provider");
		assertTrue(scr.isComponentEnabled(provider));
		assertEquals(ComponentConfigurationDTO.UNSATISFIED_CONFIGURATION,
				scr.getComponentConfigurationDTOs(provider).iterator().next().state);
		assertNull(osgi.bc.getServiceReference(Supplier.class));
		osgi.service(ServiceRuntimeAccess.class).enableComponentResolving();
		assertEquals("hello", osgi.service(Supplier.class).get());
	}

	@Test
	public void scrServiceView() throws Exception {
		start(RuntimeTest.PROVIDER + OFF);
		ScrService scrService = osgi.service(ScrService.class);
		// Both descriptions are counted, including the disabled one.
		assertEquals(2, scrService.getComponents().length);
		assertEquals(2, scrService.getComponents(bundle).length);
		Component off = scrService.getComponents("off")[0];
		assertEquals(Component.STATE_DISABLED, off.getState());
		assertEquals(off, scrService.getComponent(off.getId()));
		off.enable();
		// off provides no service, so enabling it activates it at once.
		assertEquals(Component.STATE_ACTIVE, off.getState());
		Object service = osgi.service(Supplier.class);
		Component configuration = scrService.getComponents("provider")[0];
		long id = off.getId() - 1; // the descriptions get their ids in the order of the XML
		Component wrapper = scrService.getComponent(id);
		assertEquals(id, wrapper.getId());
		// The description's id is expected to report its configuration's component.id, its state
		// and its instance.
		assertEquals(configuration.getId(), wrapper.getProperties().get("component.id"));
		assertEquals(Component.STATE_ACTIVE, wrapper.getState());
		assertEquals(service, wrapper.getComponentInstance().getInstance());
		wrapper.disable();
		assertEquals(Component.STATE_DISABLED, scrService.getComponent(id).getState());
	}

	@Test
	public void failures() throws Exception {
		start(RuntimeTest.PROVIDER);
		ComponentDescriptionDTO unknown = scr.getComponentDescriptionDTO(bundle, "provider");
		// The DTO can be changed, so renaming it makes the lookup fail inside the promise.
		// getValue then throws InvocationTargetException, which carries the runtime's message.
		unknown.name = "unknown";
		try {
			scr.enableComponent(unknown).getValue();
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("component unknown not found in bundle components", e.getCause().getMessage());
		}
		// Once the runtime bundle is stopped, the service object the test still holds throws
		// IllegalStateException.
		osgi.runtime.stop();
		try {
			scr.getComponentDescriptionDTOs();
			fail();
		} catch (IllegalStateException e) {
			// expected
		}
	}
}
