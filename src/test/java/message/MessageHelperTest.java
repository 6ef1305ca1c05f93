/*
 * Drives MessageHelper through Spring's mock portlet requests and sessions: deriving session and
 * portlet IDs, keeping one MessageCentre per session and replacing an invalid one, loading and
 * saving mappings from the MsgInput and MsgOutput preference names, and passing a message between
 * two portlets. JUnit makes a new instance for each test, so each test starts with an empty
 * session.
 */
package message;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;

import message.store.BasicMessageStore;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;

/**
 * MessageHelper as portlets call it, with Spring's portlet mocks as the container.
 */
public class MessageHelperTest {

	/**
	 * Portlet IDs take the form contextPath_windowID; the encoded session below yields window w1
	 * and so /app_w1.
	 */
	private static final String W1 = "/app_w1";
	private static final String W2 = "/app_w2";

	private MockPortletSession session = new MockPortletSession();

	/**
	 * The context path /app prefixes both the session and portlet IDs; prefs is optional because
	 * only the loading and saving tests need preferences.
	 */
	private MockRenderRequest request(PortletSession session, PortletPreferences prefs) {
		MockRenderRequest request = new MockRenderRequest();
		request.setContextPath("/app");
		request.setSession(session);
		if (prefs != null) {
			request.setPreferences(prefs);
		}
		return request;
	}

	/** in1 from stock (g), in2 from the local box mine, in3 from other (g); quote to stock (g) and other (g2); in5 after a gap. */
	private MockPortletPreferences w1Prefs() throws Exception {
		MockPortletPreferences prefs = new MockPortletPreferences();
		// Index 4 is skipped and in5 has no source, and loadPrefsReadsMappingsOnceUntilCleared
		// expects in5 not to be loaded, leaving three inputs.
		String[][] values = { { "MsgInput1Name", "in1" }, { "MsgInput1SourceName", "stock" }, { "MsgInput1SourceNamespace", "g" },
				{ "MsgInput2Name", "in2" }, { "MsgInput2SourceName", "mine" }, { "MsgInput2SourceNamespace", "local" },
				{ "MsgInput3Name", "in3" }, { "MsgInput3SourceName", "other" }, { "MsgInput3SourceNamespace", "g" },
				{ "MsgInput5Name", "in5" },
				{ "MsgOutput1Name", "quote" }, { "MsgOutput1PublishName1", "stock" }, { "MsgOutput1PublishNamespace1", "g" },
				{ "MsgOutput1PublishName2", "other" }, { "MsgOutput1PublishNamespace2", "g2" } };
		for (int i = 0; i < values.length; i++) {
			prefs.setValue(values[i][0], values[i][1]);
		}
		return prefs;
	}

	@Test
	public void sessionIDIsNamespacedAndRetrieverKeptInApplicationScope() {
		MockRenderRequest request = request(session, null);
		// The default retriever joins the context path and the portlet session's ID with an
		// underscore.
		assertEquals("/app_" + session.getId(), MessageHelper.getSessionID(request));
		Object retriever = session.getAttribute(MessageConstants.MSG_SESSION_ID_RETRIEVER, PortletSession.APPLICATION_SCOPE);
		assertEquals(MessageConfig.getConfigProperty(MessageConfig.SESSION_ID_RETRIEVER), retriever.getClass().getName());
		// A second call must reuse the retriever kept in application scope rather than store a new
		// one.
		MessageHelper.getSessionID(request);
		assertSame(retriever, session.getAttribute(MessageConstants.MSG_SESSION_ID_RETRIEVER, PortletSession.APPLICATION_SCOPE));
	}

	@Test
	public void portletIDComesFromEncodedWindowIDOrIsRandomAndIsCached() {
		// lists each portlet-scope name in application scope, encoded as a JSR-168 container does
		MockPortletSession encoding = new MockPortletSession() {
			public Enumeration getAttributeNames(int scope) {
				Vector names = new Vector();
				// Only portlet-scope names are listed, so getPortletID has to set a portlet-scope
				// attribute before it can see its own window ID in an encoded name.
				for (Enumeration e = super.getAttributeNames(PortletSession.PORTLET_SCOPE); e.hasMoreElements();) {
					names.add("javax.portlet.p.w1?" + e.nextElement());
				}
				return names.elements();
			}
		};
		assertEquals(W1, MessageHelper.getPortletID(request(encoding, null)));
		// The first call leaves exactly one portlet-scope attribute, whose encoded name supplied
		// w1; the second call must give the same ID.
		assertEquals(1, encoding.getAttributeMap(PortletSession.PORTLET_SCOPE).size());
		assertEquals(W1, MessageHelper.getPortletID(request(encoding, null)));

		// The plain session has no encoded names, so the ID falls back to /app_ plus a random
		// number; parseDouble throws, failing the test, if the rest is not numeric, and the second
		// call must return the cached value.
		String random = MessageHelper.getPortletID(request(session, null));
		assertTrue(random.startsWith("/app_"));
		Double.parseDouble(random.substring(5));
		assertEquals(random, MessageHelper.getPortletID(request(session, null)));
	}

	@Test
	public void oneCentreASessionReplacedWhenInvalid() {
		// The centre is kept in application scope under MSG_CENTRE_KEY, so the same session gives
		// the same centre.
		MessageCentre centre = MessageHelper.getMessageCentre(session, "s1");
		assertSame(centre, MessageHelper.getMessageCentre(session, "s1"));
		MessageHelper.setLoadedPrefs(session, W1, true);

		// A store that was never initialised makes the centre invalid, since
		// BasicMessageStore.isValid stays false until initialise.
		MessageCentre invalid = new MessageCentreImpl();
		invalid.setStore(new BasicMessageStore());
		session.setAttribute(MessageConstants.MSG_CENTRE_KEY, invalid, PortletSession.APPLICATION_SCOPE);
		MessageCentre replaced = MessageHelper.getMessageCentre(session, "s1");
		assertNotSame(invalid, replaced);
		assertTrue(replaced.isValid());
		// A replacement centre holds no mappings, so the loaded flag must be reset for the
		// preferences to be read into it again.
		assertFalse(MessageHelper.loadedPrefs(session, W1));
	}

	@Test
	public void loadPrefsReadsMappingsOnceUntilCleared() throws Exception {
		MockRenderRequest request = request(session, w1Prefs());
		MessageHelper.loadPrefs(request, W1, "s1");
		MessageCentre centre = MessageHelper.getMessageCentre(session, "s1");
		assertEquals(new MessageBoxKey("stock", "g"), centre.findInputSource(W1, "in1"));
		// The namespace value local stands for the loading portlet's own namespace, so the source
		// comes back as mine in /app_w1, flagged local.
		MessageBoxKey local = centre.findInputSource(W1, "in2");
		assertEquals(new MessageBoxKey("mine", W1), local);
		assertTrue(local.isLocal());
		assertNull(centre.findInputSource(W1, "in5"));
		assertEquals(3, centre.getInputKeys(W1).size());
		assertEquals(2, centre.findOutputTargets(W1, "quote").size());
		assertTrue(centre.findOutputTargets(W1, "quote").contains(new MessageBoxKey("other", "g2")));

		// Deleting in1 and loading again shows loadPrefs skips the preferences while the loaded
		// flag is set; clearing the flag brings the mapping back.
		centre.deleteInput(new MessageBoxKey("in1", W1));
		MessageHelper.loadPrefs(request, W1, "s1");
		assertNull(centre.findInputSource(W1, "in1"));
		MessageHelper.setLoadedPrefs(session, W1, false);
		MessageHelper.loadPrefs(request, W1, "s1");
		assertEquals(new MessageBoxKey("stock", "g"), centre.findInputSource(W1, "in1"));
	}

	@Test
	public void savedPrefsLoadBackAndStaleIndexesAreCleared() throws Exception {
		// The same preferences object is saved into and later loaded from, so the reload sees
		// exactly what was written.
		MockPortletPreferences prefs = w1Prefs();
		MessageHelper.loadPrefs(request(session, prefs), W1, "s1");
		MessageCentre centre = MessageHelper.getMessageCentre(session, "s1");
		centre.deleteInput(new MessageBoxKey("in3", W1));
		centre.addOutputMapping(W1, "quote", new MessageBoxKey("private", W1, true));
		MessageHelper.savePrefs(request(session, prefs), W1, "s1");
		// After in3 is deleted only two inputs remain, so index 3 must be cleared rather than left
		// stale, and quote must have no third publish entry.
		assertNull(prefs.getValue("MsgInput3Name", null));
		assertNull(prefs.getValue("MsgOutput1PublishName3", null));

		// A fresh session has no centre and no loaded flag, so loadPrefs rebuilds everything from
		// the saved preferences alone.
		MockPortletSession fresh = new MockPortletSession();
		MessageHelper.loadPrefs(request(fresh, prefs), W1, "s1");
		MessageCentre reloaded = MessageHelper.getMessageCentre(fresh, "s1");
		assertEquals(centre.getInputKeys(W1), reloaded.getInputKeys(W1));
		for (Iterator it = centre.getInputKeys(W1).iterator(); it.hasNext();) {
			MessageBoxKey key = (MessageBoxKey) it.next();
			MessageBoxKey source = centre.findInputSource(key);
			assertEquals(source, reloaded.findInputSource(key));
			// Equality ignores the local flag, so it is compared separately to show that in2's
			// local source survives the save.
			assertEquals(source.isLocal(), reloaded.findInputSource(key).isLocal());
		}
		assertEquals(centre.getOutputKeys(W1), reloaded.getOutputKeys(W1));
		// The local target private was added to quote, but the reloaded targets equal only the
		// public box keys, so it does not come back from the preferences.
		assertEquals(centre.getPublicBoxKeys(), reloaded.findOutputTargets(W1, "quote"));
	}

	@Test
	public void portletReadsWhatAnotherSendsOnItsOutput() {
		// Mappings go straight into the centre, skipping preferences; both helpers reach it
		// through the shared session.
		MessageCentre centre = MessageHelper.getMessageCentre(session, "s1");
		// Both sides name stock in the empty namespace, so the output's target and the input's
		// source are equal keys.
		centre.addOutputMapping(W1, "quote", new MessageBoxKey("stock", ""));
		centre.addInputMapping(W2, "in1", new MessageBoxKey("stock", ""));
		MessageHelper w1 = new MessageHelper(session, W1, "s1");
		MessageHelper w2 = new MessageHelper(session, W2, "s1");
		// Before any send, and for an unmapped input, getAsString gives the empty string, while
		// get returns the stored object and getAsString its text.
		assertEquals("", w2.getAsString("in1"));
		w1.send("quote", Double.valueOf(12.5));
		assertEquals(Double.valueOf(12.5), w2.get("in1"));
		assertEquals("12.5", w2.getAsString("in1"));
		assertEquals("", w2.getAsString("unmapped"));
	}
}
