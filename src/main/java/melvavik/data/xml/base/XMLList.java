/*
 * Base for XML objects that also turn their child elements into objects. After the fields are
 * loaded, each child node is offered to createNew, and every non-null result is loaded from that
 * child and passed to addObject.
 */
package melvavik.data.xml.base;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class XMLList extends XMLObject
{
	@Override
	public void load(Node n)
	{
		super.load(n);
		for(Node ch = n.getFirstChild(); ch != null; ch = ch.getNextSibling())
		{
			XMLObject o = createNew(ch.getNodeName(), ch.getAttributes());
			if(o != null)
			{
				o.load(ch);
				addObject(o);
			}
		}
		// onLoadImpl is overridden to do nothing, so onLoad runs here once, after all children are
		// added.
		onLoad();
	}
	
	public abstract void addObject(XMLObject obj);
	
	protected abstract XMLObject createNew(String nodeName, NamedNodeMap attrs);
	
	@Override
	protected void onLoadImpl()
	{}
}
