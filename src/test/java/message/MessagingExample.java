/*
 * Runs the messaging flow from the command line: it joins the arguments into one message, loads
 * two portlets' mappings from preferences into one session's centre, sends the message on w1's
 * output and prints what w2 reads, then submits w2's mapping form and prints w2's preferences and
 * the form's request attributes.
 */
package message;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletRequest;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;

/**
 * Two portlets of one session exchange a message, then one edits the mappings through the
 * mapping form. Spring's portlet mocks stand in for the portlet container.
 */
public class MessagingExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: MessagingExample <message>   (w1 sends the message, w2 reads it)");
			return;
		}
		// Arguments are joined with single spaces, so the message may be several words.
		StringBuffer message = new StringBuffer(args[0]);
		for (int i = 1; i < args.length; i++) {
			message.append(' ').append(args[i]);
		}

		MockPortletSession session = new MockPortletSession();
		// w1 publishes its output "quote" to the box "stock"; w2 reads its input "in1" from "stock".
		MockPortletPreferences w1Prefs = new MockPortletPreferences();
		// No namespace preferences are given; the form below refers to this box as stock in the
		// empty namespace.
		w1Prefs.setValue("MsgOutput1Name", "quote");
		w1Prefs.setValue("MsgOutput1PublishName1", "stock");
		MockPortletPreferences w2Prefs = new MockPortletPreferences();
		w2Prefs.setValue("MsgInput1Name", "in1");
		w2Prefs.setValue("MsgInput1SourceName", "stock");

		// The session ID comes from the default retriever, /app_ plus the mock session's ID, and
		// is passed to every later call.
		String sessionID = MessageHelper.getSessionID(portletRequest(new MockRenderRequest(), session, w1Prefs));
		// Each portlet loads its own preferences under its own portlet ID, both into the one
		// centre kept in the session.
		MessageHelper.loadPrefs(portletRequest(new MockRenderRequest(), session, w1Prefs), "/app_w1", sessionID);
		MessageHelper.loadPrefs(portletRequest(new MockRenderRequest(), session, w2Prefs), "/app_w2", sessionID);

		// A new helper per call is enough, because each reads the shared centre through the
		// session, so w2 sees what w1 sent.
		new MessageHelper(session, "/app_w1", sessionID).send("quote", message.toString());
		System.out.println("w2 reads in1: " + new MessageHelper(session, "/app_w2", sessionID).getAsString("in1"));

		// w2's mapping form: in1 now reads from "news", and w1's quote publishes to "stock" and "news".
		MockActionRequest action = (MockActionRequest) portletRequest(new MockActionRequest(), session, w2Prefs);
		// Keys travel as form strings; outputTargets1 lists the targets to keep, and the
		// newOutputTarget pair adds news in the empty namespace.
		action.setParameter("inputName1", new MessageBoxKey("in1", "/app_w2", true).formString());
		action.setParameter("inputSource1", new MessageBoxKey("news", "").formString());
		action.setParameter("outputName1", new MessageBoxKey("quote", "/app_w1", true).formString());
		action.setParameter("outputTargets1", new MessageBoxKey("stock", "").formString());
		action.setParameter("newOutputTargetName1", "news");
		action.setParameter("newOutputTargetNamespace1", "");
		MockActionResponse response = new MockActionResponse();
		MessageUtils.processMappingForm(action, response, "/app_w2", sessionID);
		System.out.println(response.getRenderParameter(MessageUtils.MSG));
		System.out.println("w2's preferences:");
		// A TreeMap sorts the preference names for printing; each value is an array whose first
		// element is shown.
		for (Iterator it = new TreeMap(w2Prefs.getMap()).entrySet().iterator(); it.hasNext();) {
			Map.Entry pref = (Map.Entry) it.next();
			System.out.println("  " + pref.getKey() + " = " + ((String[]) pref.getValue())[0]);
		}

		MockRenderRequest render = (MockRenderRequest) portletRequest(new MockRenderRequest(), session, w2Prefs);
		// Rendering the form afterwards shows the updated keys as request attributes.
		MessageUtils.prepareMappingForm(render, "/app_w2", sessionID);
		String[] names = { "inputKeys", "outputKeys", "globalBoxKeys", "availableSourceKeys" };
		for (int i = 0; i < names.length; i++) {
			System.out.println(names[i] + ": " + render.getAttribute(names[i]));
		}
	}

	private static MockPortletRequest portletRequest(MockPortletRequest request, MockPortletSession session,
			MockPortletPreferences prefs) {
		request.setContextPath("/app");
		request.setSession(session);
		request.setPreferences(prefs);
		return request;
	}
}
