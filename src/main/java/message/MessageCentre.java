package message;

import java.util.Map;
import java.util.Set;

/**
 * By means of the methods in this class, you can setup and maintain a list of
 * target output connections for any given MessageBoxKey, as well as remove single
 * connections or the entire list.  You can query the list of target boxes 
 * as well. 
 * You can also "get" and "send", which implies that an input mapping exists
 * and that you have the unique MessageBoxKeys identifying that mapping.
 * Getting implies that you have already set the input mapping for the
 * key, while sending is neutral -- it doesn't matter in any way if 
 * you set the output mapping for that key before or after performing the
 * operation. 
 */

public interface MessageCentre
{

    
    /** You need to do this first or the whole thing will blow up. 
     * This is the store it uses to get its information, so you have to
     * specify what it is.   
     */

    public void setStore(MessageStore store);

    /**
      * This sets the input mapping for the specified input box on the component (portlet) specified.
      */
    public void addInputMapping(String namespace, String name, MessageBoxKey key);
    
    /**
     * The input box reads from key from now on. Mapping a box to itself is how the implementation
     * clears a mapping.
     */
    public void addInputMapping(MessageBoxKey input, MessageBoxKey key);
    
    /**
     * This clears the input mapping for the supplied key.  Once this is called,
     * get(key) will return the local box value, rather than a value from
     * wherever the input mapping is connected to. 
     */
    public void clearInputMapping(MessageBoxKey input);

    
    /**
     * Removes all info about this key. remove all values from the store.
     */
    public void deleteInput(MessageBoxKey key);
    
    /**
     * This sets the given key as an output for the specified box on the component.
     */
    public void addOutputMapping(String namespace, String name, MessageBoxKey key);
    
    /**
     * Adds key to the targets that findOutputTargets returns for the output box. A later send on
     * that box delivers to it.
     */
    public void addOutputMapping(MessageBoxKey output, MessageBoxKey key);
    
    /**
     * Drops every target of the output box in one call. Unlike deleteOutput, it is not documented
     * to remove stored values.
     */
    public void clearAllOutputMappings(MessageBoxKey output);
    
    /**
     * Remove all info about this key. Remove all values from the store.
     */
    public void deleteOutput(MessageBoxKey key);
    
    /**
     * Returns a set of MessageBoxKey objects representing all the output mappings that were
     * set on the input box with the specified name in the specified portlet with id
     * <namespace>.
     */
    
    public Set findOutputTargets(String namespace, String name);
    
    
    
    
    
    /**
     * Returns a set of MessageBoxKey objects representing all the output mappings that were
     * set on the input box with the specified key.
     */
    public Set findOutputTargets(MessageBoxKey key);
    
    /**
     * Returns the source MessageBoxKey for the specified portlet and input box name.
     * @return the source MessageBoxKey for the specified portlet and input box name or null
     * if no such mapping exists.
     */
    public MessageBoxKey findInputSource(String namespace, String name);
    
    /**
     * Returns the source for the specified input MessageBoxKey.
     * @return the source for the specified inputBoxKey or null
     * if no such mapping exists.
     */
    public MessageBoxKey findInputSource(MessageBoxKey input);
    
    
    /** Gets a message out of the store based on the namespace and 
	 * name of the component queried. 
	 */
    public Object get(String namespace, String boxName);
    
    
    /** Gets a message out of the store based on the namespace and 
	 * name of the component queried. 
	 */
    
    public Object get(MessageBoxKey srcKey);
    
    /**
     * Sends a message to all the output targets mapped to the box with the
     * specified namespace and name. */
    
    public void send(String namespace, String name, Object message); 
    
    
    /**
     * Sends a message to a set of targetKeys (which is a set of 
     * MessageBoxKeys.)  If a key isn't found in the store, it will
     * be added. */
    
    public void send(Set targetKeys, Object message);
    
    
    /** Returns a set of the input keys for the specified namespace or an empty set
	 * if there are no mappings for that namespace. */
	
    public Set getInputKeys(String namespace);
    
    
    /** Returns a set of the output keys for the specified namespace or an empty set
	 * if there are no mappings for that namespace. */
	
	public Set getOutputKeys(String namespace);
	
	/** Returns a set of the public MessageBoxKey's (boxes with a publisher.)  I.e., 
	 * this isn't just a set of the output keys, it's a list of things that could
	 * be an output source. */
	
	public Set getPublicBoxKeys();
	
	
    /** 
     * Returns a Map of all the boxes we know about, with the MessageBoxKey
     * as the key and the MessagePublisher as the value.  This will not include
     * private output boxes.  Private input boxes will be included, though. 
     */
    
    public Map getBoxes();
    
    /** Returns a set of ALL the input keys. */  
    public Set getAllInputKeys();
    
    /** Returns a set of ALL the output keys. */
    public Set getAllOutputKeys();
    
    
    /** 
     * Returns true if the store is valid.
     */
    
    public boolean isValid();
		
		
}
