package message;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletSessionUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A convenience class for getting and setting values from the MessageCentre.
 * This also handles "lazy initialisation" of mappings using Portlet Preferences.
 * <p/>
 * Lazy initialisation using Portlet Preferences means that Portlet 1 can specify
 * that it wants to get inputs from Portlet 2 without Portlet 2 needing to do anything.
 * The MessageHelper reads the Preference variables for the Portlet and loads the
 * mappings required. Here, the name of the preferences starts with "MsgInputX"
 * etc, where X is an incrementing int (starting at 1) in order to find the publishers.
 * <p/>
 * The instance methods of this class read and send messages for a portlet; the
 * static methods load and save the message mappings.
 */
public class MessageHelper implements MessageConstants {

	private static final Log log = LogFactory.getLog(MessageHelper.class);
	protected MessageCentre msgCentre = null;
	protected String portletID = "";
	protected String sessionID = "";

	public MessageHelper(PortletSession session, String portletID, String sessionID) {
		this.portletID = portletID;
		// The centre lives in application scope, so the portlets of this application that share
		// the session get the same instance.
		this.msgCentre = getMessageCentre(session, sessionID);
		this.sessionID = sessionID;
	}

	public MessageHelper(PortletRequest request) {
		this(request.getPortletSession(), getPortletID(request), getSessionID(request));
	}

	public static MessageCentre getMessageCentre(PortletSession session, String sessionID) {

		// Reuse the MessageCentre in the session if it is still valid; otherwise
		// create a new one and reset the loaded mappings.

		Object obj = session.getAttribute(MSG_CENTRE_KEY, PortletSession.APPLICATION_SCOPE);
		// A stored centre is replaced when it is missing, of another type, or isValid() is false.
		// Replacing it also empties the loaded-mappings record, so each portlet reloads its
		// preference mappings into the new centre.
		if (obj == null || !(obj instanceof MessageCentre) || !((MessageCentre) obj).isValid()) {
			try {
				MessageCentre msgCentre = MessagingFactory.getMessageCentre(sessionID);
				session.setAttribute(MSG_CENTRE_KEY, msgCentre, PortletSession.APPLICATION_SCOPE);
				// A TreeMap is not a Set, so the next getLoadedPrefs call replaces it with an
				// empty TreeSet; in both cases no portlet counts as loaded.
				session.setAttribute(MSG_LOADED, new TreeMap(), PortletSession.APPLICATION_SCOPE);
				return msgCentre;
			} catch (Exception e) {
				log.error("There was a problem finding or instantiating the class for MessageCentre", e);
				// On failure the error is logged and thrown on, so the caller fails here and not later.
				throw new IllegalStateException("There was a problem finding or instantiating the class for MessageCentre", e);
			}
		} else {
			return (MessageCentre) obj;
		}
	}

	/**
	 * Returns the PortletID. This is stored in the session as
	 * {contextPath}_{windowID}.
	 * If the windowID can't be found, a random number is used.
	 */
	public static String getPortletID(PortletRequest request) {
		return getPortletID(request, true);
	}

	/**
	 * Returns the PortletID.
	 */
	public static String getPortletID(PortletRequest request, boolean useWindowID) {
		// The ID is built once and cached in the portlet-scope session attribute; an empty stored
		// value counts as unset. Example: context path "/app" and window ID "w1" give "/app_w1".
		PortletSession session = request.getPortletSession(true);
		if (session == null || session.getAttribute(MSG_PORTLET_ID) == null
				|| session.getAttribute(MSG_PORTLET_ID).toString().equals("")) {
			String id = "";
			if (useWindowID) {
				id = MessageHelper.getPortletWindowID(request);
			}
			if (id == null || id.length() == 0) {
				id = "" + getRandomNumber();
			}

			String contextPath = request.getContextPath();
			session.setAttribute(MSG_PORTLET_ID, contextPath + "_" + id);
		}
		return session.getAttribute(MSG_PORTLET_ID).toString();
	}

	/**
	 * Obtains the Window ID of the current portlet. A portlet-scope attribute
	 * is set in the session; then the application-scope attribute names are
	 * searched for the encoded name of that attribute, which has the form
	 * javax.portlet.p.{windowID}?{name}. The window ID is taken from between
	 * the prefix and the suffix.
	 */
	public static String getPortletWindowID(PortletRequest request) {
		String windowID = null;

		// create a random property name, so that this can safely be called in a
		// parallel manner.
		String portletScopeAttributeName = "retrieveID" + getRandomNumber();

		PortletSession session = request.getPortletSession(true);
		if (session == null) {
			return null;
		}

		// The value is irrelevant; only the container's encoded name for this attribute is needed.
		session.setAttribute(portletScopeAttributeName, "test", PortletSession.PORTLET_SCOPE);

		for (Enumeration e = session.getAttributeNames(PortletSession.APPLICATION_SCOPE); e.hasMoreElements();) {
			String rawAttrName = (String) e.nextElement();
			if (PortletSessionUtil.decodeScope(rawAttrName) == PortletSession.PORTLET_SCOPE) {
				String qualifiedAttrName = PortletSessionUtil.decodeAttributeName(rawAttrName);

				// see if this matches the qualified name of our portlet-scope
				// session attribute.
				if (portletScopeAttributeName.equals(qualifiedAttrName)) {
					String start = "javax.portlet.p.";
					String end = "?" + portletScopeAttributeName;

					// The window ID lies between the prefix and the "?name" suffix; for example
					// "javax.portlet.p.w1?retrieveID0.5" gives "w1". If the container's encoding
					// does not have this form, windowID stays null and getPortletID falls back to
					// a random ID.
					if (rawAttrName.startsWith(start) && rawAttrName.endsWith(end)) {
						windowID = rawAttrName.substring(start.length(), rawAttrName.length() - end.length());
					}
					if (log.isDebugEnabled()) {
						log.debug("Name of PORTLET_SCOPE attribute: [" + portletScopeAttributeName + "]");
						log.debug("Name of APPLICATION_SCOPE attribute: [" + rawAttrName + "]");
						log.debug(" - Window ID: [" + windowID + "]");
					}
				}
			}
		}

		// remove the session attribute - no point in hogging session space.
		session.removeAttribute(portletScopeAttributeName, PortletSession.PORTLET_SCOPE);

		// Returns null when there is no session or no attribute name matched the expected form.
		return windowID;

	}

	/**
	 * This is the ratio of two Math.random() values, so it is not limited to [0, 1). For example
	 * 0.3/0.6 = 0.5 and 0.6/0.3 = 2.0.
	 */
	private static double getRandomNumber() {
		return Math.random() / Math.random();
	}

	/**
	 * Obtains the session ID by calling the SessionIDRetriever that we have on
	 * the Application scope in the portlet session.
	 */
	public static String getSessionID(PortletRequest request) {
		Object obj = request.getPortletSession(true).getAttribute(MSG_SESSION_ID_RETRIEVER, PortletSession.APPLICATION_SCOPE);
		// The retriever is created through MessagingFactory and cached in application scope. If
		// that fails, the error is logged and null is returned.
		if (obj == null || !(obj instanceof SessionIDRetriever)) {
			try {
				SessionIDRetriever sidRetriever = MessagingFactory.getSessionIDRetriever();
				request.getPortletSession(true).setAttribute(MSG_SESSION_ID_RETRIEVER, sidRetriever, PortletSession.APPLICATION_SCOPE);
				return sidRetriever.getSessionID(request);
			} catch (Exception e) {
				log.error("There was a problem finding or instantiating the class for SessionIDRetriever", e);
				return null;
			}
		} else {
			return ((SessionIDRetriever) obj).getSessionID(request);
		}
	}

	/**
	 * Returns true if we have already loaded the preferences-based mappings for
	 * this portlet. If this returns 'false', then you should load the prefs with
	 * another call to loadPrefs(PortletRequest).
	 */
	protected static boolean loadedPrefs(PortletSession session, String portletID) {
		Set loadedPrefs = getLoadedPrefs(session);

		return loadedPrefs.contains(portletID);
	}

	protected static Set getLoadedPrefs(PortletSession session) {
		// Get the loaded prefs (mappings) list.
		Object obj = session.getAttribute(MSG_LOADED, PortletSession.APPLICATION_SCOPE);
		// An absent or non-Set value is replaced with a new empty TreeSet stored in application
		// scope.
		if (obj == null || !(obj instanceof Set)) {
			obj = new TreeSet();
			session.setAttribute(MSG_LOADED, obj, PortletSession.APPLICATION_SCOPE);
		}

		return ((Set) obj);
	}

	/**
	 * Sets the loadedPrefs flag for the specified portletID, in the specified session.
	 * See loadedPrefs() for more info.
	 */
	public static void setLoadedPrefs(PortletSession session, String portletID, boolean isLoaded) {
		// The set held in the session is changed in place, so no further setAttribute is needed.
		Set loadedPrefs = getLoadedPrefs(session);
		if (isLoaded) {
			loadedPrefs.add(portletID);
		} else {
			loadedPrefs.remove(portletID);
		}
	}

	/**
	 * Uses the current portlet to load preferences. To determine the portletID
	 * and sessionID, this method uses the getPortletID() and getSessionID()
	 * methods of this class.
	 */
	public static void loadPrefs(PortletRequest request) {
		loadPrefs(request, getPortletID(request), getSessionID(request));
	}

	public static void loadPrefs(PortletRequest request, String portletID, String sessionID) {
		boolean debug = log.isDebugEnabled();
		if (debug) {
			log.debug("MessageHelper: Seeing if we need to load prefs for portlet " + portletID);
		}

		// Get a MessageCentre instance and add any mappings declared in
		// the Portlet Preferences

		PortletSession ps = request.getPortletSession(true);
		MessageCentre msgCentre = getMessageCentre(ps, sessionID);
		// Mappings are added only once per portletID until setLoadedPrefs clears the flag or a new
		// centre empties the record.
		if (!loadedPrefs(ps, portletID)) {
			// load if we haven't already loaded.

			if (debug) {
				log.debug("Loading prefs....");
			}

			PortletPreferences prefs = request.getPreferences();

			// Only keys present in this set are considered by the scans below.
			Set availablePrefs = prefs.getMap().keySet();

			for (Iterator i = availablePrefs.iterator(); i.hasNext();) {
				// just for debugging.
				Object key = i.next();
				if (debug) {
					log.debug(" - " + key.toString() + " (" + prefs.getValue(key.toString(), "<blank>") + ")");
				}
			}

			// ============
			// = INPUTS =
			// ============
			int idx = 1;

			String inputPrefix = PREF_IN_PREFIX + idx;
			String msgName = null, srcName = null, srcNamespace = null;

			if (debug) {
				log.debug(" -- Find Inputs.");
				log.debug(" -- Looking for " + inputPrefix + PREF_NAME);
			}

			// Scanning stops at the first missing index. With MsgInput1Name and MsgInput3Name but
			// no MsgInput2Name, only index 1 is read.
			while (availablePrefs.contains(inputPrefix + PREF_NAME)) {

				// A key whose value is null is skipped, but the scan still moves on to the next
				// index.
				msgName = prefs.getValue(inputPrefix + PREF_NAME, null);
				if (msgName != null) {
					if (debug) {
						log.debug(" --- Looking for " + inputPrefix + PREF_SOURCENAME + " and " + inputPrefix + PREF_SOURCENS);
					}
					// SourceName defaults to the input name, and SourceNamespace defaults to "".
					srcName = prefs.getValue(inputPrefix + PREF_SOURCENAME, msgName);
					srcNamespace = prefs.getValue(inputPrefix + PREF_SOURCENS, "");
					MessageBoxKey source = new MessageBoxKey(srcName, srcNamespace);
					// savePrefs writes "local" for local sources; here it becomes a namespace
					// bound to this portlet.
					if (NS_LOCAL.equals(srcNamespace)) {
						source.setLocalNamespace(portletID);
					}
					if (debug) {
						log.debug(" --- Setting input mapping: " + portletID + ", " + msgName + " => " + source);
					}

					msgCentre.addInputMapping(portletID, msgName, source);
				}

				inputPrefix = PREF_IN_PREFIX + (++idx);
				if (debug) {
					log.debug(" -- Looking for " + inputPrefix + PREF_NAME);
				}
			}

			// =============
			// = OUTPUTS =
			// =============
			idx = 1;
			String outputPrefix = PREF_OUT_PREFIX + idx;

			if (debug) {
				log.debug(" -- Find Outputs.");
				log.debug(" -- Looking for " + outputPrefix + PREF_NAME);
			}

			while (availablePrefs.contains(outputPrefix + PREF_NAME)) {
				msgName = prefs.getValue(outputPrefix + PREF_NAME, null);
				if (msgName != null) {

					MessageBoxKey outputKey = new MessageBoxKey(msgName, portletID, true);
					// The existing targets are cleared before the preference targets are added, so
					// a reload replaces the output's targets instead of adding to them.
					msgCentre.clearAllOutputMappings(outputKey);

					int pubIdx = 1;
					String pubName = outputPrefix + PREF_PUBLISHNAME + pubIdx;
					String nsName = outputPrefix + PREF_PUBLISHNS + pubIdx;
					String pubVal = null;
					String nsVal = null;

					if (debug) {
						log.debug(" -- Looking for " + pubName);
					}

					// The PublishName indexes follow the same no-gap rule. A missing
					// PublishNamespace defaults to "".
					while (availablePrefs.contains(pubName)) {
						pubVal = prefs.getValue(pubName, null);
						if (pubVal != null) {
							nsVal = prefs.getValue(nsName, "");

							// outputKey is reused for the target; the output itself is identified
							// by portletID and msgName.
							outputKey = new MessageBoxKey(pubVal, nsVal);
							if (debug) {
								log.debug(" --- Adding output publishing to: " + portletID + ", " + msgName + " => " + outputKey);
							}

							msgCentre.addOutputMapping(portletID, msgName, outputKey);
						}
						pubIdx++;
						pubName = outputPrefix + PREF_PUBLISHNAME + pubIdx;
						nsName = outputPrefix + PREF_PUBLISHNS + pubIdx;
						if (debug) {
							log.debug(" -- Looking for " + pubName);
						}
					}
				}

				outputPrefix = PREF_OUT_PREFIX + (++idx);

			}

			// prevent this portlet from getting loaded again.
			setLoadedPrefs(ps, portletID, true);
		}

		if (debug) {
			log.debug("Got prefs.");
		}
	}

	/**
	 * Saves mappings in the message centre to portlet preferences.
	 */
	public static void savePrefs(PortletRequest request, String portletID, String sessionID) {

		boolean debug = log.isDebugEnabled();

		PortletSession ps = request.getPortletSession(true);
		PortletPreferences prefs = request.getPreferences();

		// The old MsgInput and MsgOutput keys are reset and stored first. Without this, the higher
		// indexes from a longer earlier list would survive and be loaded again.
		clearPrefs(prefs);

		MessageCentre msgCentre = getMessageCentre(ps, sessionID);

		// put all existing mappings in the preferneces.

		Set inputKeys = msgCentre.getInputKeys(portletID);
		// Indexes start at 1 and have no gaps, which matches the contiguous scan in loadPrefs.
		int i = 1;
		String prefKey = null;

		for (Iterator it = inputKeys.iterator(); it.hasNext();) {
			prefKey = PREF_IN_PREFIX + i;
			MessageBoxKey key = (MessageBoxKey) it.next();
			MessageBoxKey source = msgCentre.findInputSource(key);

			try {
				prefs.setValue(prefKey + PREF_NAME, key.getName());
				prefs.setValue(prefKey + PREF_SOURCENAME, source.getName());

				String namespace = source.getNamespace();
				if (source.isLocal()) {
					namespace = NS_LOCAL;
				}

				prefs.setValue(prefKey + PREF_SOURCENS, namespace);

			} catch (Exception e) {
				// A failing setValue is logged and the loop continues; the index still advances.
				log.error("Error setting preference; " + e.getMessage(), e);
			}
			i++;
		}

		// output "published" preferences
		Set outputKeys = msgCentre.getOutputKeys(portletID);
		i = 1;
		for (Iterator it = outputKeys.iterator(); it.hasNext();) {
			prefKey = PREF_OUT_PREFIX + i;
			MessageBoxKey key = (MessageBoxKey) it.next();
			try {
				if (debug) {
					log.debug("MessageHelper: saving pref output: " + prefKey + PREF_NAME + ", " + key.getName());
				}
				prefs.setValue(prefKey + PREF_NAME, key.getName());
			} catch (Exception e) {
				log.error("Error setting preference; " + e.getMessage(), e);
			}

			int j = 1;
			String prefNameKey = null;
			String prefNsKey = null;

			Set targets = msgCentre.findOutputTargets(key);

			for (Iterator targetIt = targets.iterator(); targetIt.hasNext();) {

				MessageBoxKey targetKey = (MessageBoxKey) targetIt.next();
				prefNameKey = prefKey + PREF_PUBLISHNAME + j;
				prefNsKey = prefKey + PREF_PUBLISHNS + j;

				// don't save local targets - no need.
				if (!targetKey.isLocal()) {
					try {

						if (debug) {
							log.debug("MessageHelper: saving pref output target " + prefNameKey + ": " + targetKey.getName() + " ("
									+ targetKey.getNamespace() + ")");
						}
						prefs.setValue(prefNameKey, targetKey.getName());
						prefs.setValue(prefNsKey, targetKey.getNamespace());

					} catch (Exception e) {
						log.error("Error setting preference; " + e.getMessage(), e);
					}
					// j advances only for saved targets, so skipped local targets leave no gap in
					// the PublishName numbering that loadPrefs would stop at.
					j++;
				}

			}

			i++;

		}

		try {
			// One store() commits all the values set above. A failure is logged, not thrown.
			prefs.store();
		} catch (Exception e) {
			log.error("Error storing preferences; " + e.getMessage(), e);
		}

		if (debug) {
			log.debug("MessageHelper: preferences saved");
		}

	}

	/**
	 * Removes all MsgInput and MsgOutput keys from the preferences.
	 * This is called before savePrefs.
	 */
	protected static void clearPrefs(PortletPreferences prefs) {
		if (prefs == null) {
			return;
		}

		// remove any existing preferences.
		Set availablePrefs = prefs.getMap().keySet();
		int idx = 1;
		String inputPrefix = PREF_IN_PREFIX + idx;
		while (availablePrefs.contains(inputPrefix + PREF_NAME)) {

			try {
				prefs.reset(inputPrefix + PREF_NAME);
			} catch (Exception e) {
				// then it wasn't set
			}
			try {
				prefs.reset(inputPrefix + PREF_SOURCENAME);
			} catch (Exception e) {
				// then it wasn't set
			}
			try {
				prefs.reset(inputPrefix + PREF_SOURCENS);
			} catch (Exception e) {
				// then it wasn't set
			}
			idx++;
			inputPrefix = PREF_IN_PREFIX + idx;
		}
		idx = 1;
		String outputPrefix = PREF_OUT_PREFIX + idx;
		while (availablePrefs.contains(outputPrefix + PREF_NAME)) {
			try {
				prefs.reset(outputPrefix + PREF_NAME);
			} catch (Exception e) {
				// then it wasn't set
			}

			int pubIdx = 1;
			String pubName = outputPrefix + PREF_PUBLISHNAME + pubIdx;
			String nsName = outputPrefix + PREF_PUBLISHNS + pubIdx;

			while (availablePrefs.contains(pubName)) {
				try {
					prefs.reset(pubName);
					prefs.reset(nsName);
				} catch (Exception e) {
					log.error("Error resetting preferences", e);
				}
				pubIdx++;
				pubName = outputPrefix + PREF_PUBLISHNAME + pubIdx;
				nsName = outputPrefix + PREF_PUBLISHNS + pubIdx;
			}
			idx++;
			outputPrefix = PREF_OUT_PREFIX + idx;
		}

		try {
			// The cleared state is committed here on its own, so it stays even if the later store
			// in savePrefs fails.
			prefs.store();
		} catch (Exception e) {
			log.error("Error storing preferences; " + e.getMessage(), e);
		}

	}

	/**
	 * Returns the object (if any) for the specified input name on this portlet.
	 */
	public Object get(String msgName) {
		return msgCentre.get(portletID, msgName);
	}

	/**
	 * Returns a String version of the object (using toString) or "" (an empty
	 * string) if null.
	 */
	public String getAsString(String msgName) {
		// Returns "" both when no message is bound and when the value is null.
		if (msgCentre.get(portletID, msgName) != null) {
			return msgCentre.get(portletID, msgName).toString();
		}
		return "";
	}

	public void send(String msgName, Object o) {
		msgCentre.send(portletID, msgName, o);
	}

}
