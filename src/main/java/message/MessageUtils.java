/*
 * Backs a mapping-editing portlet: prepareMappingForm copies a portlet's input keys, output keys
 * and the public boxes from the session's MessageCentre into request attributes for the view, and
 * processMappingForm applies the submitted numbered form fields to that same centre. After
 * applying a form, the mappings are written to portlet preferences, the portlet's loaded flag is
 * cleared and the preferences are reloaded, so the centre and stored preferences agree. A status
 * text travels under the MSG key, first as a render parameter and then as a request attribute.
 */
package message;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for common methods used by message mapping portlets.
 */
public class MessageUtils {

	private static final Log log = LogFactory.getLog(MessageUtils.class);
	/**
	 * Names both the render parameter set by processMappingForm and the request attribute read by
	 * the view.
	 */
	public static String MSG = "mapMsg";

	public static void prepareMappingForm(PortletRequest request, String portletID, String sessionID) {
		// get ALL inputs and ALL outputs, and put in request list.
		MessageCentre centre = MessageHelper.getMessageCentre(request.getPortletSession(true), sessionID);
		Set inputKeys = centre.getInputKeys(portletID);
		Set outputKeys = centre.getOutputKeys(portletID);
		Set globalBoxKeys = centre.getPublicBoxKeys();
		// add all global boxes to the "sourceKeys" along with outputkeys.
		Set availableSourceKeys = new TreeSet(outputKeys);
		// The TreeSet sorts the keys and keeps one copy of a key that is both an output and a
		// public box, so MessageBoxKey must be comparable.
		availableSourceKeys.addAll(globalBoxKeys);
		// put the message in the jsp, if any
		String msg = request.getParameter(MSG);
		// A blank status message sets no attribute at all.
		if (msg != null && msg.length() > 0) {
			request.setAttribute(MSG, msg);
		}
		request.setAttribute("portletID", portletID);
		request.setAttribute("messageCentre", centre);
		request.setAttribute("inputKeys", inputKeys);
		request.setAttribute("outputKeys", outputKeys);
		request.setAttribute("globalBoxKeys", globalBoxKeys);
		request.setAttribute("availableSourceKeys", availableSourceKeys);
	}

	public static void processMappingForm(ActionRequest request, ActionResponse response, String portletID, String sessionID) {

		// check debugging once - avoids building debug strings
		// if debug is disabled
		try {
			boolean debug = log.isDebugEnabled();

			if (debug) {
				log.debug("Processing mapping form input...");
			}

			PortletSession session = request.getPortletSession(true);
			Map params = request.getParameterMap();

			if (debug) {
				for (Iterator it = params.keySet().iterator(); it.hasNext();) {
					Object key = it.next();
					log.debug("Processing mapping form input...");
					String msg = " - param:" + key + " = ";
					String[] values = (String[]) params.get(key);
					for (int i = 0; i < values.length; i++) {
						msg = msg + "[" + values[i] + "]";
					}
					log.debug(msg);
				}
			}

			MessageCentre centre = MessageHelper.getMessageCentre(session, sessionID);

			// handle inputs
			int i = 1;
			// Fields are read as inputName1, inputName2 and so on until the first missing number,
			// so with inputName1 and inputName3 only the first is applied.
			while (params.containsKey("inputName" + i)) {
				MessageBoxKey inputKey = MessageBoxKey.parseFormString(request.getParameter("inputName" + i));
				MessageBoxKey inputSource = MessageBoxKey.parseFormString(request.getParameter("inputSource" + i));
				if (debug) {
					log.debug(" -- Setting input mapping " + inputKey + " <= " + inputSource);
				}
				centre.addInputMapping(inputKey, inputSource);
				i++;
			}
			// handle outputs
			i = 1;
			while (params.containsKey("outputName" + i)) {
				MessageBoxKey outputKey = MessageBoxKey.parseFormString(request.getParameter("outputName" + i));
				if (debug) {
					log.debug("Processing form for output mapping: " + outputKey);
				}
				// Clearing first means the checked targets replace the old set; an output with
				// nothing checked and no new target is left with no targets.
				centre.clearAllOutputMappings(outputKey);
				String[] targets = request.getParameterValues("outputTargets" + i);
				if (targets != null) {
					for (int j = 0; j < targets.length; j++) {
						MessageBoxKey targetKey = MessageBoxKey.parseFormString(targets[j]);
						if (debug) {
							log.debug(" -- Setting output mapping: " + outputKey + " =>" + targetKey);
						}
						centre.addOutputMapping(outputKey, targetKey);
					}
				}
				// handle any new output targets
				String newOutputTargetName = request.getParameter("newOutputTargetName" + i);
				String newOutputTargetNamespace = request.getParameter("newOutputTargetNamespace" + i);
				// A new target is added only when its name is not blank after trimming; the
				// namespace is passed on as given, even if null.
				if (newOutputTargetName != null && newOutputTargetName.trim().length() > 0) {
					if (debug) {
						log.debug(" -- Setting new output mapping: " + outputKey + " =>" + newOutputTargetName + ", "
								+ newOutputTargetNamespace);
					}
					MessageBoxKey targetKey = new MessageBoxKey(newOutputTargetName, newOutputTargetNamespace);
					centre.addOutputMapping(outputKey, targetKey);
				}
				i++;
			}

			// Save the mappings to the portlet preferences, then mark the
			// preferences as not loaded and reload them, so the session is
			// in sync with what was saved.

			String msgSessionId = MessageHelper.getSessionID(request);

			// Saving and reloading use the session ID fetched from the request, not the sessionID
			// argument used for the edits above.
			MessageHelper.savePrefs(request, portletID, msgSessionId);
			MessageHelper.setLoadedPrefs(session, portletID, false);
			MessageHelper.loadPrefs(request, portletID, msgSessionId);

			if (debug) {
				log.debug("Finished processing mapping form input.");
			}

			response.setRenderParameter(MSG, "Message mappings updated.");
		} catch (Exception e) {
			response.setRenderParameter(MSG, "There was a problem with these mappings: " + e.getMessage());
			log.error("There was a problem with the submitted message mappings", e);
		}

	}

}
