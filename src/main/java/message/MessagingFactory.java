package message;

/**
 * Creates the MessageStore and SessionIDRetriever classes named by MessageConfig.
 */
public class MessagingFactory {

	/**
	 * Returns a new MessageCentre whose store, of the configured class, is
	 * initialised with the session ID.
	 */
	public static MessageCentre getMessageCentre(String sessionID) throws Exception {
		MessageStore store = (MessageStore) newInstance(MessageConfig.MESSAGE_STORE);
		store.initialise(sessionID);
		MessageCentre centre = new MessageCentreImpl();
		centre.setStore(store);
		return centre;
	}

	/**
	 * Returns a new SessionIDRetriever of the configured class.
	 */
	public static SessionIDRetriever getSessionIDRetriever() throws Exception {
		return (SessionIDRetriever) newInstance(MessageConfig.SESSION_ID_RETRIEVER);
	}

	protected static Object newInstance(String property) throws Exception {
		return Class.forName(MessageConfig.getConfigProperty(property)).newInstance();
	}
}
