package message;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to uniquely identify a single message box in the
 * application.  It consists an identifying name (usually something like
 * 'in1' or 'content1') and a namespace (usually the window-id the
 * message block belongs to.)  
 */

public class MessageBoxKey implements Comparable, Serializable
{

    private static final Log log =
        LogFactory.getLog(MessageBoxKey.class);

    
    /**
     * What this message block is known as.  Usually something like 'in1' or
     * 'content1'.
     */
    protected String name = "";
    
    
    /**
     * This identifies what namespace (typically window-id) this message
     * box belongs to. 
     */
    
    protected String namespace = "";
    
    /** 
     * If this is true, it means that it is an anonymous local box with
     * a namespace which is the same as the associated window.  this is used
     * in cases where we need to dynamically create a box on the fly, e.g.
     * for private input boxes on portlets.  
     */
    
    protected boolean local = false;
    
    
    public MessageBoxKey(String name)
    {
        // setName turns null into "", so name is never null and equals, toString and formString
        // can use it without a null check.
        setName(name);
    }
    
    public MessageBoxKey(String name, String namespace)
    {
        this(name);
        // A null namespace is stored as "", so a key built with a null namespace equals one built
        // with an empty namespace.
        setNamespace(namespace);
    }
    
    /**
     * If local is true, it means that it is an anonymous local box with
     * a namespace which is the same as the associated window.  this is used
     * in cases where we need to dynamically create a box on the fly, e.g.
     * for private input boxes on portlets.  
     */
    public MessageBoxKey(String name, String namespace, boolean local)
    {
        this(name, namespace);
        // The local flag is not part of equals, hashCode or toString, so a local key and a
        // non-local key with the same name and namespace count as the same key.
        this.local = local;
    }
    
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        if ( name == null )
        {
            name = "";
        }
        this.name = name;
    }
    
    
    public String getNamespace()
    {
        return namespace;
    }
    
    public void setNamespace(String namespace)
    {
        if ( namespace == null )
        {
            namespace = "";
        }
        this.namespace = namespace;
    }
    
    /**
     * Sets the namespace and sets the local flag to true.  (The point of this is 
     * to mark a box as local, so you can check for it later -- use isLocal().)  
     */
    
    protected void setLocalNamespace(String namespace)
    {
        this.namespace = namespace;
        this.local = true;
    }
    
    
    /**
     * If local is true, it means that it is an anonymous local box with
     * a namespace which is the same as the associated window.  this is used
     * in cases where we need to dynamically create a box on the fly, e.g.
     * for private input boxes on portlets.  
     */
    
    public boolean isLocal()
    {
        return local;
    }
    
    /**
     * Equals method which calls the equals methods on the "name" and "namespace"
     * Strings.  
     */
    public boolean equals(Object obj)
    {
        // Only name and namespace are compared. Both are non-null after the constructors and
        // setters, so the calls cannot throw.
        return (  obj != null && obj instanceof MessageBoxKey
        		&& name.equals( ((MessageBoxKey)obj).getName() ) 
                && namespace.equals( ( (MessageBoxKey)obj ).getNamespace() ) 
               );
    }
    
    
    public int hashCode()
    {
        // The hash comes from toString, which holds only name and namespace. Equal keys therefore
        // always give equal hashes, as hash-based sets and maps require.
        return toString().hashCode();
    }
    
    /**
     * This gives you the string in its pretty form: <name> (<namespace>)
     * You really shouldn't use it to get a string which is out of the
     * object - use formString() (see below) for that. 
     */
    
    public String toString()
    {
        // Name "in1" and namespace "w7" give "in1" in quotes followed by (w7). The output is for
        // display only and cannot be parsed back.
        return "\"" + name + "\" (" + namespace + ")";
    }
    
    /**
     * This will concatenate the name and namespace to form a single
     * nice string, so you can retrieve or submit with nice form values.
     * Use parseFormString to get the MessageBoxKey back out again.  (It
     * will also treat an input string as if it had been the output to formString -  
     * i.e. <boolean>[[<namespace>]]<name>. )
     */
    public String formString()
    {
    	try
    	{
    		// Both parts are URL-encoded, so '[' and ']' become %5B and %5D and cannot clash with
    		// the delimiters. Local true, namespace "w 1" and name "in1" give "true[[w+1]]in1".
    		return "" + isLocal() + "[[" 
    		            + URLEncoder.encode(getNamespace(), "UTF-8") + "]]" 
    				    + URLEncoder.encode(getName(), "UTF-8");
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		log.error("Problem generating the encoded form string", e);
    		// Java always supports UTF-8, so this branch is not reached in practice. If it were,
    		// parseFormString would read the "" as blank and return null.
    		return "";
    	}  
    }
    
    /** 
     * This will assume that the string was formed with formString, obviously.  
     * Returns null if the string is null, blank or cannot be parsed.
     */
    
    
    public static MessageBoxKey parseFormString(String input)
    {
    	if ( input != null && input.trim().length() != 0 )
    	{
    		try
    		{
    			// This relies on the first "[[" and first "]]" being the delimiters, which the
    			// encoding guarantees. Anything but "true" (any case) parses as false. A missing
    			// "[[" or "]]" throws, and the catch below returns null.
    			boolean isLocal = Boolean.valueOf(input.substring(0, input.indexOf("[[")) ).booleanValue();
    			String namespace = input.substring(input.indexOf("[[")+2, input.indexOf("]]") );
    			String name = input.substring( input.indexOf("]]")+2 );
    			return new MessageBoxKey( URLDecoder.decode(name, "UTF-8"),
    									  URLDecoder.decode(namespace, "UTF-8"),
    									  isLocal);
    		}
    		catch (Exception e)
    		{
    			log.error("MessageBoxKey: Unable to parse form string " + input, e);
    			return null;
    		}
    	}
    	return null;
    }
    
    /**
     * Compares to another key object by comparing their string representations. 
     */
    
    public int compareTo(Object obj)
    {
    	if ( obj == null || !(obj instanceof MessageBoxKey ) )
    	{
    		return -1;
    	}
    	// Keys order by their display strings, so by quoted name first and then namespace. Keys
    	// that are equal compare as 0.
    	return toString().compareTo( obj.toString() );
    }

}
