package message;

public interface MessageConstants {
	
	
	/**
	 * INPUT and OUTPUT are distinct codes for the two box directions.
	 */
	public final static int INPUT = 0;
	public final static int OUTPUT = 1;
	
	/** The "super-key" for MessageCentre. We'll use this to get the MessageCentre as an
	 * application attribute everywhere, no matter what auto-wire factory is being used.
	 */
	public final static String MSG_CENTRE_KEY = "message.MessageCentre";
	
	/** The key for the SessionIDRetriever.  This is pointed to the SessionIDRetriever
	 * instance when the thing is started up (i.e., it retrieves the session ID and namespace
	 * from wherever it is supposed to be.)  It is another application attribute, meant to 
	 * decouple the session retrieval mechanism used by something like a portal from the 
	 * mechanism used by message.MessageCentre 
	 */
	public final static String MSG_SESSION_ID_RETRIEVER = "message.SessionIDRetriever";
	
	
	public final static String MSG_PORTLET_ID = "message.portletID";
	
	
	public final static String MSG_LOADED = "message.loadedMappings";
	
	/**
	 * Input-box preference names start with this prefix. The Name, SourceName and SourceNamespace
	 * constants below are declared alongside it.
	 */
	public final static String PREF_IN_PREFIX = "MsgInput";
	
	public final static String PREF_NAME = "Name";
	public final static String PREF_SOURCENAME = "SourceName";
	public final static String PREF_SOURCENS = "SourceNamespace";
	
	/**
	 * Output-box preference names start with this prefix. The PublishName and PublishNamespace
	 * constants below are declared alongside it.
	 */
	public final static String PREF_OUT_PREFIX = "MsgOutput";
	
	public final static String PREF_PUBLISHNAME = "PublishName";
	public final static String PREF_PUBLISHNS = "PublishNamespace";
	

	/** The "local" namespace.  The "local" namespace refers to a box
	 * which belongs to a particular namespace (i.e. is private) - boxes
	 * in the local namespace are of course associated with a particular portlet.
	 * Local boxes make no sense to anything outside of the portlet, 
	 * so the local namespace should not be advertised to other portlets.
	 */
	
	public final static String NS_LOCAL = "local";
	
	
}
