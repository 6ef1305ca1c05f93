/*
 * Exercises the mapping form: prepareMappingForm puts the portlet's keys, the centre and any
 * status message into request attributes, and processMappingForm applies the submitted mappings,
 * saves them to preferences and reports the outcome in the MSG render parameter. Every request
 * shares the test's session and preferences, so a submission can be read back through a later
 * load.
 */
package message;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletRequest;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;

/**
 * The mapping form, with Spring's portlet mocks as the container.
 */
public class MessageUtilsTest {

	private static final String W1 = "/app_w1";

	private MockPortletSession session = new MockPortletSession();
	private MockPortletPreferences prefs = new MockPortletPreferences();
	/**
	 * quote is local to W1 and stock is public, so only stock counts as a public box key.
	 */
	private MessageBoxKey quote = new MessageBoxKey("quote", W1, true);
	private MessageBoxKey stock = new MessageBoxKey("stock", "g");

	private MockPortletRequest request(MockPortletRequest request) {
		request.setContextPath("/app");
		request.setSession(session);
		request.setPreferences(prefs);
		return request;
	}

	@Test
	public void prepareMappingFormPutsKeysInRequest() {
		MessageCentre centre = MessageHelper.getMessageCentre(session, "s1");
		centre.addInputMapping(W1, "in1", stock);
		centre.addOutputMapping(quote, stock);
		centre.addOutputMapping(quote, new MessageBoxKey("private", W1, true));
		MockRenderRequest request = (MockRenderRequest) request(new MockRenderRequest());
		MessageUtils.prepareMappingForm(request, W1, "s1");
		assertEquals(W1, request.getAttribute("portletID"));
		assertSame(centre, request.getAttribute("messageCentre"));
		assertEquals(centre.getInputKeys(W1), request.getAttribute("inputKeys"));
		assertEquals(centre.getOutputKeys(W1), request.getAttribute("outputKeys"));
		assertEquals(centre.getPublicBoxKeys(), request.getAttribute("globalBoxKeys"));
		// The available sources are the portlet's own output quote and the public box stock, in
		// that order, without the local target private.
		assertEquals(Arrays.asList(new Object[] { quote, stock }),
				Arrays.asList(((Set) request.getAttribute("availableSourceKeys")).toArray()));
		// With no MSG request parameter no MSG attribute is set; a later render that carries the
		// parameter passes it through.
		assertNull(request.getAttribute(MessageUtils.MSG));

		request.setParameter(MessageUtils.MSG, "done");
		MessageUtils.prepareMappingForm(request, W1, "s1");
		assertEquals("done", request.getAttribute(MessageUtils.MSG));
	}

	@Test
	public void processMappingFormAppliesSavesAndReloads() throws Exception {
		MessageCentre centre = MessageHelper.getMessageCentre(session, "s1");
		// The old target is not among the submitted targets, so processing must drop it; the
		// reload shows only news and stock remain.
		centre.addOutputMapping(quote, new MessageBoxKey("old", "g"));
		MockActionRequest request = (MockActionRequest) request(new MockActionRequest());
		// Fields are numbered from 1 and carry keys as form strings; the newOutputTarget pair adds
		// news in namespace g to output 1.
		request.setParameter("inputName1", new MessageBoxKey("in1", W1, true).formString());
		request.setParameter("inputSource1", stock.formString());
		request.setParameter("outputName1", quote.formString());
		request.setParameter("outputTargets1", new String[] { stock.formString() });
		request.setParameter("newOutputTargetName1", "news");
		request.setParameter("newOutputTargetNamespace1", "g");
		MockActionResponse response = new MockActionResponse();
		MessageUtils.processMappingForm(request, response, W1, "s1");
		assertEquals("Message mappings updated.", response.getRenderParameter(MessageUtils.MSG));
		// The input source is saved under index 1 of the same preference names that loadPrefs
		// reads.
		assertEquals("stock", prefs.getValue("MsgInput1SourceName", null));

		// Replacing the session field makes the next request use a session without a centre, so
		// the mappings can only come back from preferences.
		session = new MockPortletSession();
		MessageHelper.loadPrefs(request(new MockRenderRequest()), W1, "s1");
		MessageCentre reloaded = MessageHelper.getMessageCentre(session, "s1");
		assertEquals(stock, reloaded.findInputSource(W1, "in1"));
		assertEquals(Arrays.asList(new Object[] { new MessageBoxKey("news", "g"), stock }),
				Arrays.asList(reloaded.findOutputTargets(quote).toArray()));
	}

	@Test
	public void failingSubmissionReportsProblem() {
		// props is shared configuration, so naming a class that cannot be loaded makes creating
		// the session's centre fail inside processMappingForm; the finally block removes the
		// override whether or not the assertion passes.
		MessageConfig.props.setProperty(MessageConfig.MESSAGE_STORE, "message.store.Missing");
		try {
			MockActionRequest request = (MockActionRequest) request(new MockActionRequest());
			request.setParameter("inputName1", quote.formString());
			MockActionResponse response = new MockActionResponse();
			MessageUtils.processMappingForm(request, response, W1, "s1");
			assertTrue(response.getRenderParameter(MessageUtils.MSG).startsWith("There was a problem with these mappings: "));
		} finally {
			MessageConfig.props.remove(MessageConfig.MESSAGE_STORE);
		}
	}
}
