/*
 * A test harness that starts a Felix framework in a fresh storage directory and exports the
 * component API packages from the system bundle. It installs and starts the runtime bundle from
 * target/classes, then lets tests install bundles built in memory from component XML and the
 * TestComponents classes. Components report their lifecycle calls into the shared events list,
 * which each new framework clears.
 */
package com.zalnoren.mbs.impl.services.scm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts a Felix framework with this project's bundle, as built in target/classes, and installs
 * bundles of test components.
 */
class Osgi {

	/**
	 * A Vector, so calls recorded from several threads are added under a lock.
	 */
	static final List<String> events = new Vector<String>();
	static {
		// Stored in the system properties under scr.test.events, where code loaded by bundle class
		// loaders can reach this same list.
		System.getProperties().put("scr.test.events", events);
	}

	final Framework framework;
	final BundleContext bc;
	final Bundle runtime;

	Osgi(String... properties) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Each framework gets new storage, so no bundles carry over from earlier runs. The target
		// directory must already exist.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory(Paths.get("target"), "felix").toString());
		// Exported by the system bundle, so bundles and the test share these API classes with the
		// test classpath.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.component;version=1.3,"
				+ "org.osgi.service.component.runtime;version=1.3,org.osgi.service.component.runtime.dto;version=1.3,"
				+ "org.osgi.util.promise;version=1.0,org.osgi.util.function;version=1.0,"
				+ "org.apache.felix.scr;version=1.6,com.zalnoren.mbs.services.component;version=1.0");
		// Read as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			config.put(properties[i], properties[i + 1]);
		}
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		bc = framework.getBundleContext();
		events.clear();
		Path classes = Paths.get("target/classes");
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Jar entry names use '/' whatever the platform's file separator is.
				entries.put(classes.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
			}
		}
		// The manifest is taken out of the entries because JarOutputStream writes it itself, and a
		// second copy would be a duplicate entry.
		runtime = install(new Manifest(new ByteArrayInputStream(entries.remove("META-INF/MANIFEST.MF"))), entries);
		runtime.start();
	}

	Bundle install(Manifest manifest, Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				jar.putNextEntry(new ZipEntry(entry.getKey()));
				jar.write(entry.getValue());
			}
		}
		// The location is built from the symbolic name, so installing the same name twice in one
		// framework returns the bundle already installed.
		return bc.installBundle("test:" + manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME),
				new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Installs a bundle of the test components with the given component XML.
	 */
	Bundle installComponents(String name, String xml) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name);
		manifest.getMainAttributes().putValue(Constants.IMPORT_PACKAGE, "org.osgi.framework,org.osgi.service.component");
		// The runtime reads every XML file under OSGI-INF, and the single file here wraps the
		// given components in the 1.3.0 namespace.
		manifest.getMainAttributes().putValue("Service-Component", "OSGI-INF/*.xml");
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		entries.put("OSGI-INF/components.xml", ("<components xmlns:scr='http://www.osgi.org/xmlns/scr/v1.3.0'>" + xml
				+ "</components>").getBytes("UTF-8"));
		// getDeclaredClasses returns member classes only, so anonymous and local classes are not
		// copied.
		for (Class<?> c : TestComponents.class.getDeclaredClasses()) {
			entries.put(c.getName().replace('.', '/') + ".class", read(c));
		}
		entries.put(TestComponents.class.getName().replace('.', '/') + ".class", read(TestComponents.class));
		return install(manifest, entries);
	}

	private static byte[] read(Class<?> c) throws IOException {
		return Files.readAllBytes(Paths.get("target/test-classes", c.getName().replace('.', '/') + ".class"));
	}

	<T> T service(Class<T> type) {
		// Gets the service without ever ungetting it.
		return bc.getService(bc.getServiceReference(type));
	}

	void stop() throws Exception {
		framework.stop();
		// Waits at most 10 seconds for the framework to stop.
		framework.waitForStop(10000);
	}
}
