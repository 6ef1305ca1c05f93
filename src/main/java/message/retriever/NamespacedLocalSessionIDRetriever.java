package message.retriever;

import java.io.Serializable;

import javax.portlet.PortletRequest;

import message.SessionIDRetriever;

/**
 * The default SessionIDRetriever: the ID of the request's own portlet session, namespaced
 * with the portlet application's context path as {contextPath}_{sessionId}.
 */
public class NamespacedLocalSessionIDRetriever implements SessionIDRetriever, Serializable {

	public String getSessionID(PortletRequest request) {
		return request.getContextPath() + "_" + request.getPortletSession(true).getId();
	}
}
