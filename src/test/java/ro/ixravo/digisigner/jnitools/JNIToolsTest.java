package ro.ixravo.digisigner.jnitools;

import static org.junit.Assert.*;

import org.junit.Test;

import ro.dalrofen.jnitools.Registry;

public class JNIToolsTest {
	@Test
	public void createsSetsAndDeletesAKey() {
		// the key path starts with its hive; a unique key keeps the shared registry's values apart
		String path = "Software\\JNIToolsTest" + System.nanoTime();
		String key = "HKCU\\" + path;
		JNITools tools = new JNITools();
		assertEquals(0, tools.registryCreateKey("HKCU", key));
		assertEquals(0, tools.registrySetValue("HKCU", key, "value"));
		assertEquals("value", Registry.getValue("HKCU", path, ""));
		assertEquals(0, tools.registryDeleteKey("HKCU", key));
		assertNull(Registry.getValue("HKCU", path, ""));
		assertTrue(tools.registryDeleteKey("HKCU", key) < 0);
	}
}
