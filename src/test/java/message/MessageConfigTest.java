/*
 * Checks the store and retriever class names MessageConfig gives when no properties file is
 * present, and that a message/PortletMessaging.properties file on the class path overrides only
 * the entries it names.
 */
package message;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void defaultsWithoutFile() {
		assertEquals("message.store.BasicMessageStore", MessageConfig.getConfigProperty(MessageConfig.MESSAGE_STORE));
		assertEquals("message.retriever.NamespacedLocalSessionIDRetriever",
				MessageConfig.getConfigProperty(MessageConfig.SESSION_ID_RETRIEVER));
	}

	/**
	 * The file is read once, when the class loads, so a fresh class loader sees a file of its own.
	 */
	@Test
	public void valueFromFileWins() throws Exception {
		File dir = folder.newFolder();
		new File(dir, "message").mkdir();
		FileWriter out = new FileWriter(new File(dir, "message/PortletMessaging.properties"));
		out.write("message.store=other.Store\n");
		out.close();
		// The new loader's path puts the temporary folder beside the locations MessageConfig and
		// commons-logging were loaded from, so it can load the class and also find the file.
		URL[] path = { dir.toURI().toURL(), MessageConfig.class.getProtectionDomain().getCodeSource().getLocation(),
				LogFactory.class.getProtectionDomain().getCodeSource().getLocation() };
		// With a null parent the already loaded MessageConfig is not shared, so this copy is
		// defined afresh and reads the new file.
		Class config = new URLClassLoader(path, null).loadClass("message.MessageConfig");
		Method get = config.getMethod("getConfigProperty", new Class[] { String.class });
		// Reflection is needed because this copy's class is not the one compiled against; the
		// retriever, absent from the file, keeps its default.
		assertEquals("other.Store", get.invoke(null, new Object[] { MessageConfig.MESSAGE_STORE }));
		assertEquals("message.retriever.NamespacedLocalSessionIDRetriever",
				get.invoke(null, new Object[] { MessageConfig.SESSION_ID_RETRIEVER }));
	}
}
