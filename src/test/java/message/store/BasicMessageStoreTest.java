/*
 * Tests BasicMessageStore through a MessageCentre made by MessagingFactory with the default
 * configuration: sending to every output target, reading through input mappings, clearing and
 * deleting mappings, listing keys by namespace, keeping local targets out of the public keys, and
 * validity before and after initialise and across serialization. A new centre is made before each
 * test, so no mappings carry over.
 */
package message.store;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import message.MessageBoxKey;
import message.MessageCentre;
import message.MessageCentreImpl;
import message.MessagingFactory;

import org.junit.Before;
import org.junit.Test;

/**
 * The default store, through the centre that MessagingFactory makes.
 */
public class BasicMessageStoreTest {

	private MessageCentre centre;
	private MessageBoxKey stock = new MessageBoxKey("stock", "");

	@Before
	public void makeCentre() throws Exception {
		// getMessageCentre initialises the store, so the centre is valid from the start.
		centre = MessagingFactory.getMessageCentre("session1");
	}

	@Test
	public void sentMessageReachesEveryTargetAndIsReadThroughMappedInput() {
		MessageBoxKey other = new MessageBoxKey("other", "g");
		// quote gets two targets, stock and other, so one send fills exactly two boxes, as the
		// size check below expects.
		centre.addOutputMapping("w1", "quote", stock);
		centre.addOutputMapping(new MessageBoxKey("quote", "w1"), other);
		centre.addInputMapping("w2", "in1", stock);
		// An input reads its source's box, which holds nothing before a send, so get returns null;
		// an unmapped input also gives null.
		assertNull(centre.get("w2", "in1"));
		centre.send("w1", "quote", "ACME");
		assertEquals("ACME", centre.get("w2", "in1"));
		assertEquals("ACME", centre.get(other));
		assertEquals(stock, centre.findInputSource(new MessageBoxKey("in1", "w2")));
		assertEquals(2, centre.getBoxes().size());
		assertNull(centre.get("w2", "unmapped"));
	}

	@Test
	public void clearedInputReadsOwnBoxAndDeleteForgetsMappingAndMessage() {
		MessageBoxKey in = new MessageBoxKey("in1", "w2", true);
		centre.addInputMapping(in, stock);
		// After clearInputMapping the input reads its own box, so a message sent straight to it is
		// what get returns.
		centre.clearInputMapping(in);
		centre.send(Collections.singleton(in), "own");
		assertEquals("own", centre.get("w2", "in1"));
		// deleteInput removes both the mapping and the input's own box, so neither the source nor
		// the message is left.
		centre.deleteInput(in);
		assertNull(centre.findInputSource(in));
		assertNull(centre.get(in));
		assertTrue(centre.getAllInputKeys().isEmpty());

		MessageBoxKey out = new MessageBoxKey("quote", "w1", true);
		centre.addOutputMapping(out, stock);
		centre.send(Collections.singleton(out), "kept");
		// deleteOutput likewise removes the targets and the output's box; an unknown output then
		// gives an empty target set, not null.
		centre.deleteOutput(out);
		assertTrue(centre.findOutputTargets(out).isEmpty());
		assertNull(centre.get(out));
		assertTrue(centre.getAllOutputKeys().isEmpty());
	}

	@Test
	public void clearedOutputStaysListedAndLocalTargetsAreNotPublic() {
		MessageBoxKey out = new MessageBoxKey("quote", "w1", true);
		centre.addOutputMapping(out, stock);
		centre.addOutputMapping(out, new MessageBoxKey("private", "w1", true));
		// The local target private is left out, so only stock is public.
		assertEquals(Collections.singleton(stock), centre.getPublicBoxKeys());
		assertEquals(2, centre.findOutputTargets("w1", "quote").size());
		centre.clearAllOutputMappings(out);
		// Unlike deleteOutput, clearAllOutputMappings keeps the output key, now with an empty
		// target set.
		assertEquals(Collections.singleton(out), centre.getOutputKeys("w1"));
		assertTrue(centre.findOutputTargets(out).isEmpty());
		assertTrue(centre.getPublicBoxKeys().isEmpty());
	}

	@Test
	public void keysAreListedPerNamespace() {
		// Added out of order: getInputKeys returns a sorted set, so a comes before b.
		centre.addInputMapping("w1", "b", stock);
		centre.addInputMapping("w1", "a", stock);
		centre.addInputMapping("w2", "a", stock);
		centre.addOutputMapping("w2", "quote", stock);
		assertEquals(Arrays.asList(new Object[] { new MessageBoxKey("a", "w1"), new MessageBoxKey("b", "w1") }),
				Arrays.asList(centre.getInputKeys("w1").toArray()));
		assertTrue(centre.getInputKeys("w3").isEmpty());
		// a in w1 and a in w2 are distinct keys because the namespace takes part in equality,
		// giving three inputs in all.
		assertEquals(3, centre.getAllInputKeys().size());
		assertEquals(Collections.singleton(new MessageBoxKey("quote", "w2")), centre.getOutputKeys("w2"));
		assertTrue(centre.getOutputKeys("w1").isEmpty());
		assertEquals(1, centre.getAllOutputKeys().size());
	}

	@Test
	public void validOnlyAfterInitialiseAndSurvivesSerialization() throws Exception {
		// A store that was not initialised makes the centre invalid; initialising the store after
		// setStore shows at once, because the centre takes its validity from its store.
		MessageCentre fresh = new MessageCentreImpl();
		BasicMessageStore store = new BasicMessageStore();
		fresh.setStore(store);
		assertFalse(fresh.isValid());
		store.initialise("session1");
		assertTrue(fresh.isValid());

		centre.addInputMapping("w2", "in1", stock);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole centre, store included, is written and read back; the copy keeps both its
		// initialised flag and its mappings.
		new ObjectOutputStream(bytes).writeObject(centre);
		MessageCentre copy = (MessageCentre) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(copy.isValid());
		assertEquals(stock, copy.findInputSource("w2", "in1"));
	}
}
