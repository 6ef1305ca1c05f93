package message.store;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import message.MessageBoxKey;
import message.MessageStore;

/**
 * The default MessageStore: keeps the mappings and messages in memory. It is
 * the state of MessageCentreImpl, which lives in the session, so it is serializable.
 */
public class BasicMessageStore implements MessageStore, Serializable
{
	/** False until initialise is called, whatever session ID it is given; the memory store needs no ID. */
	protected boolean initialised = false;
	
	/** Each input key mapped to its source key. */
	protected Map inputs = new HashMap();
	
	/** Each output key mapped to its Set of target keys. */
	protected Map outputs = new HashMap();
	
	/** Each box key mapped to the message it holds. */
	protected Map boxes = new HashMap();
	
	public void initialise(String sessionId)
	{
		this.initialised = true;
	}
	
	public void saveInputMapping(MessageBoxKey input, MessageBoxKey source)
	{
		inputs.put(input, source);
	}
	
	public void deleteInput(MessageBoxKey inputKey)
	{
		inputs.remove(inputKey);
		boxes.remove(inputKey);
	}
	
	public void saveOutputMapping(MessageBoxKey output, MessageBoxKey target)
	{
		if ( !outputs.containsKey(output) )
		{
			outputs.put(output, new HashSet());
		}
		((Set)outputs.get(output)).add(target);
	}
	
	/**
	 * The output stays known, with an empty set of targets.
	 */
	public void clearAllOutputMappings(MessageBoxKey outputKey)
	{
		outputs.put(outputKey, new HashSet());
	}
	
	public void deleteOutput(MessageBoxKey outputKey)
	{
		outputs.remove(outputKey);
		boxes.remove(outputKey);
	}
	
	/**
	 * Returns a sorted copy of the output's targets, empty for an unknown output.
	 */
	public Set findOutputTargets(MessageBoxKey output)
	{
		Set targets = (Set)outputs.get(output);
		return targets == null ? new TreeSet() : new TreeSet(targets);
	}
	
	public MessageBoxKey getInputSource(MessageBoxKey input)
	{
		return (MessageBoxKey)inputs.get(input);
	}
	
	public Object getMessage(MessageBoxKey key)
	{
		if ( key == null )
		{
			return null;
		}
		return boxes.get(key);
	}
	
	public void sendMessage(Set targets, Object o)
	{
		for (Iterator it = targets.iterator(); it.hasNext();)
		{
			boxes.put(it.next(), o);
		}
	}
	
	public Set getInputKeys(String portletID)
	{
		return keysIn(inputs.keySet(), portletID);
	}
	
	public Set getOutputKeys(String portletID)
	{
		return keysIn(outputs.keySet(), portletID);
	}
	
	/**
	 * Every target of every output, but for local ones, which are private to their portlet.
	 */
	public Set getPublicBoxKeys()
	{
		Set keys = new TreeSet();
		for (Iterator it = outputs.values().iterator(); it.hasNext();)
		{
			for (Iterator targetIt = ((Set)it.next()).iterator(); targetIt.hasNext();)
			{
				MessageBoxKey target = (MessageBoxKey)targetIt.next();
				if ( !target.isLocal() )
				{
					keys.add(target);
				}
			}
		}
		return keys;
	}
	
	public Map getBoxes()
	{
		return new HashMap(boxes);
	}
	
	public Set getAllInputKeys()
	{
		return new TreeSet(inputs.keySet());
	}
	
	public Set getAllOutputKeys()
	{
		return new TreeSet(outputs.keySet());
	}
	
	public boolean isValid()
	{
		return initialised;
	}
	
	/**
	 * Returns the keys whose namespace is the given one, sorted.
	 */
	protected Set keysIn(Set keys, String namespace)
	{
		Set found = new TreeSet();
		for (Iterator it = keys.iterator(); it.hasNext();)
		{
			MessageBoxKey key = (MessageBoxKey)it.next();
			if ( key.getNamespace().equals(namespace) )
			{
				found.add(key);
			}
		}
		return found;
	}
}
