/*
 * Tests the rules of the blacklist policy against a policy file, and of ComponentPropertyType
 * proxies built from a property map. Blacklisting is driven directly through BlacklistUtils, using
 * descriptions parsed from bare XML elements with no bundle context. The property type tests check
 * name mapping, value conversion, errors that surface only when a method is called, the array
 * switch on Activator, and the proxies' equality and toString.
 */
package com.zalnoren.mbs.impl.services.scm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.impl.services.scm.annotations.ComponentPropertyType;
import com.zalnoren.mbs.impl.services.scm.model.ServiceComponent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.component.ComponentException;

/**
 * The rules of the blacklist policy and of component property types.
 */
public class RulesTest {

	Osgi osgi;

	@After
	public void stop() throws Exception {
		osgi.stop();
	}

	/**
	 * Passes a null BundleContext, so only members that never touch bc can be used. The parser is
	 * namespace aware so that children can match local names.
	 */
	static ServiceComponent component(String name) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return new ServiceComponent(factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<component name='" + name + "'/>").getBytes())).getDocumentElement(), null);
	}

	/**
	 * Counts from 1 until the first call that returns true, and never ends if no call returns
	 * true.
	 */
	private static int failsToBlacklist(ServiceComponent component, String operation) {
		int fails = 1;
		while (!BlacklistUtils.blacklistComponent(component, operation)) {
			fails++;
		}
		return fails;
	}

	@Test
	public void blacklistPolicy() throws Exception {
		File policy = File.createTempFile("policy", ".prs");
		// Mixes a usable entry with entries whose operation case, value, operation or name part is
		// odd. The assertions below fix how many failures each component and operation needs under
		// this file.
		Files.write(policy.toPath(), ("comp.ACTIVATE=2\ncomp.bind=x\ncomp.nosuch=1\n.activate=1\nempty.=1\n"
				+ "default.unbind=1\n").getBytes());
		osgi = new Osgi("scr.blacklisting.enabled", "true", "mbs.scr.blacklist.policy", policy.getPath());
		// init is given the context of a framework started with blacklisting enabled and this
		// policy file.
		BlacklistUtils.init(osgi.bc);
		assertEquals(2, failsToBlacklist(component("comp"), BlacklistUtils.ACTIVATE));
		assertEquals(3, failsToBlacklist(component("comp"), BlacklistUtils.BIND));
		assertEquals(3, failsToBlacklist(component("comp"), BlacklistUtils.UNBIND));
		assertEquals(1, failsToBlacklist(component("other"), BlacklistUtils.UNBIND));
		assertEquals(3, failsToBlacklist(component("other"), BlacklistUtils.BIND));
		assertEquals(3, failsToBlacklist(component(""), BlacklistUtils.ACTIVATE));
		ServiceComponent counted = component("comp");
		// The test expects this earlier bind failure on the same description to make its first
		// activate failure blacklist it, and dispose to clear that count.
		BlacklistUtils.blacklistComponent(counted, BlacklistUtils.BIND);
		assertTrue(BlacklistUtils.blacklistComponent(counted, BlacklistUtils.ACTIVATE));
		BlacklistUtils.dispose();
		assertFalse(BlacklistUtils.blacklistComponent(counted, BlacklistUtils.ACTIVATE));
	}

	public interface Types {
		/**
		 * The assertion expects a doubled "$" to map to one "$", a doubled "_" to map to one "_",
		 * a single "_" to map to ".", and a lone "$" to be dropped.
		 */
		String my$$name();

		String under__score();

		String dotted_name();

		String $dropped();

		int number();

		byte narrow();

		boolean flag();

		char letter();

		String[] array();

		String[] missing();

		TimeUnit unit();

		Class<?> type();

		TimeUnit badUnit();

		TimeUnit[] badUnits();

		Class<?> badType();
	}

	private Types types() throws Exception {
		// Values are given as text or other types to be converted. For example, 300L is expected
		// as the byte 44 because 300 − 256 = 44, "TRUE" as true, and "xyz" as its first character,
		// 'x'.
		return (Types) new ComponentPropertyType(Types.class, osgi.bc.getBundle()).getObject(RuntimeTest.properties(
				"my$name", "a", "under_score", "b", "dotted.name", "c", "dropped", "d", "number", "42", "narrow", 300L,
				"flag", "TRUE", "letter", "xyz", "array", "e", "unit", "SECONDS", "type", "java.lang.String",
				"badUnit", "nope", "badUnits", new String[] { "SECONDS", "nope" }, "badType", "no.Such"));
	}

	@Test
	public void propertyTypes() throws Exception {
		osgi = new Osgi();
		// A static switch, set back to false at the end so that later tests see the default.
		Activator.fixComponentPropertyTypeArrays = false;
		Types types = types();
		assertEquals("a b c d", types.my$$name() + " " + types.under__score() + " " + types.dotted_name() + " " + types.$dropped());
		assertEquals(42, types.number());
		assertEquals(44, types.narrow());
		assertTrue(types.flag());
		assertEquals('x', types.letter());
		assertArrayEquals(new String[] { "e" }, types.array());
		assertNull(types.missing());
		assertEquals(TimeUnit.SECONDS, types.unit());
		assertEquals(String.class, types.type());
		// Bad values throw ComponentException only when their method is called, not when the proxy
		// is built.
		for (Runnable deferred : new Runnable[] { types::badUnit, types::badUnits, types::badType }) {
			try {
				deferred.run();
				fail();
			} catch (ComponentException e) {
				// thrown only when the method is called
			}
		}
		Activator.fixComponentPropertyTypeArrays = true;
		// With the switch on, a missing array property comes back empty instead of null.
		assertEquals(0, types().missing().length);
		Activator.fixComponentPropertyTypeArrays = false;
	}

	public @interface Small {
		String text();

		int count() default 1;
	}

	@Test
	public void propertyTypeProxies() throws Exception {
		osgi = new Osgi();
		ComponentPropertyType type = new ComponentPropertyType(Small.class, osgi.bc.getBundle());
		Object one = type.getObject(RuntimeTest.properties("text", "a"));
		Object same = type.getObject(RuntimeTest.properties("text", "a"));
		Object other = type.getObject(RuntimeTest.properties("text", "b"));
		assertEquals(one, same);
		assertEquals(one.hashCode(), same.hashCode());
		assertNotEquals(one, other);
		assertNotEquals(one, "a");
		assertEquals(Small.class, ((Small) one).annotationType());
		assertTrue(one.toString().startsWith("ProxyGenerated#" + Small.class.getName()));
		assertTrue(one.toString().contains("text: a"));
	}
}
