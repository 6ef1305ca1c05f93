/*
 * Checks that a MessageBoxKey survives the trip through its form string, that blank or unparsable
 * text gives null, and that equality, hash code and ordering all ignore the local flag.
 */
package message;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageBoxKeyTest {

	@Test
	public void formStringRoundTripsAwkwardCharactersAndLocalFlag() {
		// Brackets, a slash and spaces in both name and namespace must come back unchanged.
		MessageBoxKey key = new MessageBoxKey("in [1]/x", "w 1]] [[", true);
		MessageBoxKey back = MessageBoxKey.parseFormString(key.formString());
		assertEquals("in [1]/x", back.getName());
		assertEquals("w 1]] [[", back.getNamespace());
		assertTrue(back.isLocal());
		assertFalse(MessageBoxKey.parseFormString(new MessageBoxKey("a", "b").formString()).isLocal());
	}

	@Test
	public void blankOrUnparsableInputGivesNull() {
		assertNull(MessageBoxKey.parseFormString(null));
		assertNull(MessageBoxKey.parseFormString("  "));
		// A form string that is never closed must give null rather than a partial key.
		assertNull(MessageBoxKey.parseFormString("true[[no end"));
	}

	@Test
	public void equalityIgnoresLocal() {
		MessageBoxKey local = new MessageBoxKey("in1", "w1", true);
		MessageBoxKey shared = new MessageBoxKey("in1", "w1");
		assertEquals(local, shared);
		assertEquals(local.hashCode(), shared.hashCode());
		assertEquals(0, local.compareTo(shared));
		assertFalse(local.equals(new MessageBoxKey("in1", "w2")));
	}
}
