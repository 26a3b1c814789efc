/*
 * Tests that RegistryUtility writes the ten per-user defaults to the HKCU settings key and keeps
 * values already there. Each test starts with the key deleted. clearUserValues saves the existing
 * values first, and restoreUserValues writes them back afterwards. NAMES and DEFAULTS are parallel
 * arrays: DEFAULTS[i] is the expected default for NAMES[i].
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;
import static ro.ixravo.signer.RegistryConfiguration.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ro.dalrofen.jnitools.Registry;

public class RegistryUtilityTest {
	private static final String[] NAMES = { USER_PROXY_HOST_VALUE_NAME, USER_PROXY_PORT_VALUE_NAME,
			USER_UPDATE_DAYS_INTERVAL_VALUE_NAME, USER_LAST_UPDATE_VALUE_NAME, USER_PDF_WATERMARK_VALUE_NAME,
			USER_PDF_BOX_PAGE_VALUE_NAME, USER_PDF_BOX_DOC_VALUE_NAME, USER_PDF_T, USER_PDF_O, USER_PDF_OU };
	/**
	 * For example, index 2, the update-days interval, defaults to "7", and index 0, the proxy
	 * host, defaults to "".
	 */
	private static final String[] DEFAULTS = { "", "", "7", "0", "0", "0", "0", "0", "0", "0" };
	private final String[] saved = new String[NAMES.length];

	// the shared registry's HKCU values are cleared for each test and put back after it
	@Before
	public void clearUserValues() {
		for (int i = 0; i < NAMES.length; i++)
			saved[i] = get(NAMES[i]);
		// Deleting the whole key also removes values that are not in NAMES, and those are not
		// restored afterwards.
		Registry.deleteKey(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME);
	}

	@After
	public void restoreUserValues() {
		Registry.deleteKey(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME);
		for (int i = 0; i < NAMES.length; i++)
			if (saved[i] != null)
				set(NAMES[i], saved[i]);
	}

	@Test
	public void firstStartWritesTheTenDefaults() {
		// The check returns true while any default is missing, and initializing returns 0 on
		// success. After initializing, the check must return false.
		assertTrue(RegistryUtility.checkUserSpecificValues());
		assertEquals(0, RegistryUtility.initializeUserSpecificValues());
		assertFalse(RegistryUtility.checkUserSpecificValues());
		for (int i = 0; i < NAMES.length; i++)
			assertEquals(NAMES[i], DEFAULTS[i], get(NAMES[i]));
	}

	@Test
	public void existingValuesAreKept() {
		set(USER_UPDATE_DAYS_INTERVAL_VALUE_NAME, "30");
		set(USER_PROXY_HOST_VALUE_NAME, "localhost");
		assertTrue(RegistryUtility.checkUserSpecificValues());
		assertEquals(0, RegistryUtility.initializeUserSpecificValues());
		assertEquals("30", get(USER_UPDATE_DAYS_INTERVAL_VALUE_NAME));
		assertEquals("localhost", get(USER_PROXY_HOST_VALUE_NAME));
		// A value that was missing is filled with its default, while the two values set above keep
		// their contents.
		assertEquals("0", get(USER_LAST_UPDATE_VALUE_NAME));
	}

	private static String get(String name) {
		return Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, name);
	}

	private static void set(String name, String value) {
		// A return of 0 from setValue is treated as success.
		assertEquals(0, Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, name, value));
	}
}
