/*
 * Holds a name and a string value read from a node, with helpers that parse the value as a number
 * and return 0 when it does not parse.
 */
package melvavik.data.xml.base;

import org.w3c.dom.Node;

public class XMLSimpleObject extends XMLObject
{
	protected String _value;
	private String _name;
	
	public XMLSimpleObject()
	{}
	
	public XMLSimpleObject(String name, String value)
	{
		_value = value;
		_name = name;
	}
	
	public XMLSimpleObject(String value)
	{
		_value = value;
	}
	
	public String getName()
	{
		return _name;
	}
	
	protected String getValue()
	{
		return _value;
	}
	
	@Override
	protected void readNode(Node n, boolean first)
	{
		// readNode runs for the node and again for each element child, so the last element child
		// overwrites what came before. A value attribute beats the text: <v name="a"
		// value="5">x</v> gives name "a" and value "5".
		_value = n.getTextContent();
		if(n.getAttributes() != null)
		{
			if(n.getAttributes().getNamedItem("name") != null)
				_name = n.getAttributes().getNamedItem("name").getNodeValue();
			if(n.getAttributes().getNamedItem("value") != null)
				_value = n.getAttributes().getNamedItem("value").getNodeValue();
		}
	}
	
	public String getStrValue()
	{
		return getValue();
	}
	
	public int getIntValue()
	{
		try
		{
			String tmp = getValue();
			// "0x1F" becomes "1F", parsed in base 16 as 31. An uppercase "0X" prefix falls to the
			// decimal parse, fails and gives 0.
			if(tmp.startsWith("0x"))
				return Integer.parseInt(tmp.replace("0x", ""), 16);
			return Integer.parseInt(tmp);
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
	
	public long getLongValue()
	{
		try
		{
			return Long.parseLong(getValue());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
	
	public double getDoubleValue()
	{
		try
		{
			return Double.parseDouble(getValue());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
	
	public float getFloatValue()
	{
		try
		{
			return Float.parseFloat(getValue());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
}
