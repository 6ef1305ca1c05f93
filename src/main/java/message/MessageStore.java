package message;

import java.util.Map;
import java.util.Set;

/**
 * Interface for classes that can store objects in the clipboard and map
 * inputs/outputs between portlets.
 */
public interface MessageStore {

	/**
	 * Initialises the message store. This may involve creating any message
	 * structure for the first time, or other locations such as XML files etc.
	 */
	public void initialise(String sessionId);

	public void saveInputMapping(MessageBoxKey input, MessageBoxKey source);

	/**
	 * Deletes the input mapping from the list of portlet inputs.
	 */
	public void deleteInput(MessageBoxKey inputKey);

	/**
	 * Targets saved here form the set that clearAllOutputMappings empties and findOutputTargets
	 * returns.
	 */
	public void saveOutputMapping(MessageBoxKey output, MessageBoxKey target);

	/**
	 * Clears all output mappings so that the target set for this output
	 * is now blank.
	 */
	public void clearAllOutputMappings(MessageBoxKey outputKey);

	/**
	 * Deletes the specified output key from the list of outputs.
	 */
	public void deleteOutput(MessageBoxKey outputKey);

	public Set findOutputTargets(MessageBoxKey output);

	/**
	 * This is the read counterpart of saveInputMapping; it returns the source recorded for an
	 * input.
	 */
	public MessageBoxKey getInputSource(MessageBoxKey input);

	/**
	 * Gets the message for (key), or 'null' if no message is bound to it.
	 */
	public Object getMessage(MessageBoxKey key);

	/**
	 * Sends the message to the given set of target boxes.
	 */
	public void sendMessage(Set targets, Object o);

	public Set getInputKeys(String portletID);

	public Set getOutputKeys(String portletID);

	public Set getPublicBoxKeys();

	public Map getBoxes();

	public Set getAllInputKeys();

	public Set getAllOutputKeys();

	/**
	 * MessageHelper discards a MessageCentre whose isValid() returns false.
	 */
	public boolean isValid();
}
