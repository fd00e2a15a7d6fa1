/*
 * End-to-end tests of bundles built from the PROVIDER and CONSUMER component XML. They check that
 * descriptions come and go with their bundle, and the order of activation, binding and
 * deactivation as recorded in Osgi.events. They also check what ServiceComponentRuntime reports
 * for descriptions and configurations, and how a static reference waits for a matching service.
 */
package com.zalnoren.mbs.impl.services.scm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

public class RuntimeTest {

	/**
	 * Holds an element body without its angle brackets; each user adds "<" and "/>".
	 */
	static final String RECORDER = "implementation class='" + TestComponents.Recorder.class.getName() + "'";
	/**
	 * Provides a Supplier and has no immediate attribute, so ServiceComponent treats it as
	 * delayed: it activates only when the service is first got.
	 */
	static final String PROVIDER = "<scr:component name='provider'><" + RECORDER + "/>"
			+ "<property name='text' value='hello'/>"
			+ "<service><provide interface='java.util.function.Supplier'/></service></scr:component>";
	/**
	 * A mandatory static reference, filtered on the provider's name, plus an optional dynamic
	 * reference for any Supplier with test=true. The consumer provides no service, so it is
	 * immediate.
	 */
	static final String CONSUMER = "<scr:component name='consumer'><" + RECORDER + "/>"
			+ "<reference name='static' interface='java.util.function.Supplier' target='(component.name=provider)' bind='bind' unbind='unbind'/>"
			+ "<reference name='dynamic' interface='java.util.function.Supplier' target='(test=true)' cardinality='0..n'"
			+ " policy='dynamic' bind='bind' unbind='unbind' updated='updated'/></scr:component>";

	Osgi osgi;

	@After
	public void stop() throws Exception {
		osgi.stop();
	}

	/**
	 * Arguments alternate key, value; each key must be a String, or the cast throws
	 * ClassCastException.
	 */
	static Hashtable<String, Object> properties(Object... keysAndValues) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	@Test
	public void componentsGoWithTheirBundle() throws Exception {
		osgi = new Osgi();
		Bundle bundle = osgi.installComponents("components", PROVIDER);
		ServiceComponentRuntime scr = osgi.service(ServiceComponentRuntime.class);
		// No description exists until the bundle starts.
		assertTrue(scr.getComponentDescriptionDTOs().isEmpty());
		bundle.start();
		assertEquals("provider", scr.getComponentDescriptionDTO(bundle, "provider").name);
		ServiceReference<?> ref = osgi.bc.getServiceReference(Supplier.class);
		assertEquals("hello", ((Supplier<?>) osgi.bc.getService(ref)).get());
		bundle.stop();
		assertTrue(scr.getComponentDescriptionDTOs().isEmpty());
		// The provider activates only on getService, and stopping the bundle removes its
		// descriptions.
		assertEquals(Arrays.asList("provider activate true", "provider deactivate 6"), Osgi.events);
	}

	@Test
	public void activatesAndBinds() throws Exception {
		osgi = new Osgi();
		Bundle bundle = osgi.installComponents("components", PROVIDER + CONSUMER);
		bundle.start();
		// Activating the immediate consumer first needs the provider, so the provider activates
		// and is bound before the consumer activates.
		assertEquals(Arrays.asList("provider activate true", "bind hello", "consumer activate true"), Osgi.events);
		Osgi.events.clear();
		ServiceRegistration<?> reg = osgi.bc.registerService(Supplier.class, () -> "x", properties("test", true));
		// Changing the properties of a bound service calls the dynamic reference's updated method,
		// and unregistering the service unbinds it; the consumer stays active throughout.
		reg.setProperties(properties("test", true, "text", "y"));
		reg.unregister();
		assertEquals(Arrays.asList("bind x", "updated y", "unbind x"), Osgi.events);
		Osgi.events.clear();
		bundle.stop();
		// On bundle stop, the consumer is deactivated and unbound before its provider is
		// deactivated.
		assertEquals(Arrays.asList("consumer deactivate 2", "unbind hello", "provider deactivate 6"), Osgi.events);
	}

	@Test
	public void introspection() throws Exception {
		osgi = new Osgi();
		Bundle bundle = osgi.installComponents("components", PROVIDER + CONSUMER);
		bundle.start();
		ServiceComponentRuntime scr = osgi.service(ServiceComponentRuntime.class);
		assertEquals(2, scr.getComponentDescriptionDTOs(bundle, bundle).size());
		ComponentDescriptionDTO consumer = scr.getComponentDescriptionDTO(bundle, "consumer");
		assertEquals(TestComponents.Recorder.class.getName(), consumer.implementationClass);
		assertEquals("static", consumer.references[0].name);
		assertEquals("dynamic", consumer.references[1].policy);
		assertTrue(scr.isComponentEnabled(consumer));
		Collection<ComponentConfigurationDTO> configurations = scr.getComponentConfigurationDTOs(consumer);
		assertEquals(ComponentConfigurationDTO.ACTIVE, configurations.iterator().next().state);
		// Both references count as satisfied: the optional dynamic one is satisfied even with no
		// service bound.
		assertEquals(2, configurations.iterator().next().satisfiedReferences.length);
		ComponentDescriptionDTO provider = scr.getComponentDescriptionDTO(bundle, "provider");
		assertArrayEquals(new String[] { Supplier.class.getName() }, provider.serviceInterfaces);
		assertEquals("hello", provider.properties.get("text"));
		assertEquals(ComponentConfigurationDTO.ACTIVE, scr.getComponentConfigurationDTOs(provider).iterator().next().state);
	}

	@Test
	public void unsatisfiedReferenceUntilAProviderComes() throws Exception {
		osgi = new Osgi();
		// The static reference is retargeted to test=true, so at first nothing matches it and the
		// consumer stays unsatisfied.
		Bundle bundle = osgi.installComponents("components", CONSUMER.replace("(component.name=provider)", "(test=true)"));
		bundle.start();
		ServiceComponentRuntime scr = osgi.service(ServiceComponentRuntime.class);
		ComponentDescriptionDTO consumer = scr.getComponentDescriptionDTO(bundle, "consumer");
		ComponentConfigurationDTO configuration = scr.getComponentConfigurationDTOs(consumer).iterator().next();
		assertEquals(ComponentConfigurationDTO.UNSATISFIED_REFERENCE, configuration.state);
		assertEquals("static", configuration.unsatisfiedReferences[0].name);
		osgi.bc.registerService(Supplier.class, () -> "x", properties("test", true));
		configuration = scr.getComponentConfigurationDTOs(consumer).iterator().next();
		assertEquals(ComponentConfigurationDTO.ACTIVE, configuration.state);
		// The one registered service matches both references, so it is bound twice before the
		// consumer activates.
		assertEquals(Arrays.asList("bind x", "bind x", "consumer activate true"), Osgi.events);
	}
}
