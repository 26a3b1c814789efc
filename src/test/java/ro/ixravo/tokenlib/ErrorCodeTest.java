/*
 * Checks the two-way lookup between token library error codes and names, and the fallbacks for
 * unknown input; name lookup is case-sensitive and accepts null.
 */
package ro.ixravo.tokenlib;

import static org.junit.Assert.*;

import org.junit.Test;

public class ErrorCodeTest {
	@Test
	public void codeAndMessageLookUpBothWays() {
		assertEquals("LOGIN", ErrorCode.getMessage(-16));
		assertEquals(-16, ErrorCode.getErrorCode("LOGIN"));
	}

	@Test
	public void unknownLookupsGiveTheirDefaults() {
		assertEquals("NO SUCH ERROR CODE", ErrorCode.getMessage(1));
		assertEquals(-9999, ErrorCode.getErrorCode("login"));
		assertEquals(-9999, ErrorCode.getErrorCode(null));
	}
}
