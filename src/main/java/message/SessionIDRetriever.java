package message;

import javax.portlet.PortletRequest;

/**
 * Finds the session ID that a MessageCentre is made for. MessageHelper keeps one
 * instance in application scope, under MessageConstants.MSG_SESSION_ID_RETRIEVER.
 */
public interface SessionIDRetriever {

	public String getSessionID(PortletRequest request);
}
