package message;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The store is the only state held. It must also be serializable at run time, or serializing this
 * object fails.
 */
public class MessageCentreImpl implements MessageCentre, Serializable
{
	/**
	 * This is null until setStore is called. Every other method dereferences it, so calling one
	 * earlier throws NullPointerException.
	 */
	protected MessageStore store = null;
	
    /** You need to do this first or the whole thing will blow up. 
     * This is the store it uses to get its information, so you have to
     * specify what it is.   
     */
	
	public void setStore(MessageStore store)
	{
		this.store = store;
	}
	
	/**
     * This sets the input mapping for the specified input box on the component (portlet) specified.
     */
    
    public void addInputMapping(String namespace, String name, MessageBoxKey key)
    {
    	// The string overloads build a key with local set to true. Because equals ignores that
    	// flag, it still matches a non-local key with the same name and namespace.
    	addInputMapping(makeLocalKey(namespace, name), key);
    }
    
    public void addInputMapping(MessageBoxKey input, MessageBoxKey key)
    {
    	store.saveInputMapping(input, key);
    }
    
    /**
     * This clears the input mapping for the supplied key.  Once this is called,
     * get(key) will return the local box value, rather than a value from
     * wherever the input mapping is connected to. 
     */
    
    public void clearInputMapping(MessageBoxKey input)
    {
    	// An input mapped to itself is the cleared state: its source is the box itself, so get
    	// returns its own value.
    	addInputMapping(input, input);
    }
    
    
    /**
     * Removes all info about this key. remove all values from the store.
     */
    
    public void deleteInput(MessageBoxKey key)
    {
        store.deleteInput(key);
        
    }
    
    /**
     * This sets the given key as an output for the specified box on the component.
     */
    
    public void addOutputMapping(String namespace, String name, MessageBoxKey key)
    {
    	addOutputMapping(makeLocalKey(namespace, name), key);
    }
    
    public void addOutputMapping(MessageBoxKey output, MessageBoxKey key)
    {
    	store.saveOutputMapping(output, key);
    }
    
    public void clearAllOutputMappings(MessageBoxKey output)
    {
    	store.clearAllOutputMappings(output);
    }
    
    
    /**
     * Removes all info about this key. Remove all values from the store.
     */
    
    public void deleteOutput(MessageBoxKey key)
    {
        store.deleteOutput(key);
        
    }
    
    /**
     * Returns a set of MessageBoxKey objects representing all the output mappings that were
     * set on the input box with the specified name in the specified portlet with id
     * <namespace>.
     */
    
    public Set findOutputTargets(String namespace, String name)
    {
        return findOutputTargets( makeLocalKey(namespace, name) );
    }
    
    /**
     * Returns a set of MessageBoxKey objects representing all the output mappings that were
     * set on the input box with the specified key.
     */
    public Set findOutputTargets(MessageBoxKey key)
    {
        return store.findOutputTargets(key);
    }
    
    
    /** Gets a message out of the store based on the namespace and 
     * name of the component queried. 
     */
    
    public Object get(String namespace, String boxName)
    {
        // The source is resolved first, so the value comes from the mapped box. If there is no
        // mapping, the null source is passed to the store as is.
        return get( findInputSource(namespace, boxName));
    }
    
    
    /**
     * Sends a message to all the output targets mapped to the box with the
     * specified namespace and name. */
    
    public void send( String namespace, String boxName, Object message )
    {
        // Targets are looked up at send time, so a target mapped after this call does not get this
        // message.
        send( findOutputTargets(namespace, boxName), message );
    }
    
    
    /**
     * Returns the source MessageBoxKey for the specified portlet and input box name.
     * @return the source MessageBoxKey for the specified portlet and input box name or null
     * if no such mapping exists.
     */
    public MessageBoxKey findInputSource(String namespace, String name)
    {
        return findInputSource( makeLocalKey(namespace, name) );
    }
    
    /**
     * Returns the source for the specified input MessageBoxKey.
     * @return the source for the specified inputBoxKey or null
     * if no such mapping exists.
     */
    public MessageBoxKey findInputSource(MessageBoxKey input)
    {
    	return store.getInputSource(input);
    }
    
    
    /** Gets a message out of the store based on the namespace and 
     * name of the component queried. 
     */
    
    public Object get(MessageBoxKey boxKey)
    {
        return store.getMessage(boxKey);
    }
    
    /**
     * Sends a message to a set of targetKeys (which is a set of 
     * MessageBoxKeys.)  If a key isn't found in the store, it will
     * be added. */
    
    public void send(Set targetKeys, Object message)
    {
        store.sendMessage(targetKeys, message);
    }
    
    
    /** Returns a set of the input keys for the specified namespace or an empty set
     * if there are no mappings for that namespace. */
    
    public Set getInputKeys(String namespace)
    {
        return store.getInputKeys(namespace);
    }
    
    
    /** Returns a set of the output keys for the specified namespace or an empty set
     * if there are no mappings for that namespace. */
    
    public Set getOutputKeys(String namespace)
    {
        return store.getOutputKeys( namespace);
    }
    
    
    /** Returns a set of the public MessageBoxKey's (boxes with a publisher.)  I.e., 
     * this isn't just a set of the output keys, it's a list of things that could
     * be an output source. */
    
    public Set getPublicBoxKeys()
    {
        return store.getPublicBoxKeys();
    }
    
    
    /** 
     * Returns a Map of all the boxes we know about, with the MessageBoxKey
     * as the key and the MessagePublisher as the value.  This will not include
     * private output boxes.  Private input boxes should be added. 
     */
    
    public Map getBoxes()
    {
    	return store.getBoxes();
    }
    
    /** Returns a set of ALL the input keys. */  
    public Set getAllInputKeys()
    {
        return store.getAllInputKeys();
    }
    
    /** Returns a set of ALL the output keys. */
    public Set getAllOutputKeys()
    {
        return store.getAllOutputKeys();
    }

    /** 
     * Returns true if the store is valid.
     */
    
    public boolean isValid()
    {
        return store.isValid();
    }
    
    protected MessageBoxKey makeLocalKey(String namespace, String name)
    {
        // The namespace and name arguments are swapped here to fit MessageBoxKey's (name,
        // namespace) constructor order.
        return new MessageBoxKey(name, namespace, true);
    }
    
}
