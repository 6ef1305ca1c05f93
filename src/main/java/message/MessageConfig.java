package message;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This retrieves information from the properties file and exposes it through getConfigProperty, falling back to defaults. */

public class MessageConfig
{
	private static final Log log = LogFactory.getLog(MessageConfig.class);
	
	public static String MESSAGE_STORE = "message.store";
	public static String SESSION_ID_RETRIEVER = "session.id.retriever";
	
	
	public static HashMap default_properties = new HashMap();
	
	protected static Properties props = new Properties();
	
	// populate the defaults:
	static
	{
		default_properties.put(MESSAGE_STORE, "message.store.BasicMessageStore");
		default_properties.put(SESSION_ID_RETRIEVER, 
				"message.retriever.NamespacedLocalSessionIDRetriever");
		// Read once when the class loads, and the stream closed after. If the file is missing, the
		// stream is null and load throws, and every lookup then falls back to the defaults.
		try (InputStream in = MessageConfig.class.getResourceAsStream("/message/PortletMessaging.properties"))
		{
			props.load(in);
		}
		catch (Exception e)
		{
			log.warn("Could not find message/PortletMessaging.properties in the classpath. (" + e.getMessage() +
					") Default classes will be used.");
		}
	}
	
	
	public static String getConfigProperty(String property)
	{
		String value = props.getProperty(property);
		if ( value == null )
		{
			if ( log.isDebugEnabled() ) log.debug("MessageConfig unable to retrieve config property; reverting to default for " + property);
			// Values in the properties file override the defaults. A property with neither a value
			// nor a default returns null.
			value = (String)default_properties.get(property);
		}
		return value;
	}
	
}
