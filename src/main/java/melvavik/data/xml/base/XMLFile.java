/*
 * Parses an XML document from a file or stream into this object. The top-level node whose name
 * matches the root name (default "list") is handed to load, which XMLList turns into child
 * objects. parse takes the file name from the class's XmlFile annotation and does nothing without
 * it. The shared factory is configured once in the static block. Each parse builds its own
 * DocumentBuilder and reports parser problems through this object's ErrorHandler methods, which
 * only print them.
 */
package melvavik.data.xml.base;

import melvavik.annotations.XmlFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class XMLFile extends XMLList implements ErrorHandler
{
	/**
	 * Shared by all instances and configured before any parse uses it; only newDocumentBuilder is
	 * called on it afterwards.
	 */
	private static DocumentBuilderFactory _factory = DocumentBuilderFactory.newInstance();
	
	static
	{
		_factory.setValidating(false);
		_factory.setIgnoringComments(true);
		// keep external entities and DTDs from being resolved
		try
		{
			_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		_factory.setXIncludeAware(false);
	}
	
	private String _root = "list";
	
	public XMLFile()
	{}
	
	public XMLFile(String root)
	{
		_root = root;
	}
	
	public void parse()
	{
		if(getClass().isAnnotationPresent(XmlFile.class))
			parseFile(getClass().getAnnotation(XmlFile.class).fileName());
	}
	
	public void parseFile(String fileName)
	{
		parseFile(new File(fileName));
	}
	
	public void parseFile(File file)
	{
		// The stream is closed by try-with-resources; a missing or unreadable file is printed, not
		// thrown.
		try(InputStream is = new FileInputStream(file))
		{
			parseStream(is);
		}
		catch(IOException e)
		{
			System.err.println("Error parsing: ");
			e.printStackTrace();
		}
	}
	
	public void parseStream(InputStream is)
	{
		try
		{
			DocumentBuilder builder = _factory.newDocumentBuilder();
			builder.setErrorHandler(this);
			Document doc = builder.parse(is);
			
			// Only the document's direct children are searched, and only the first one named _root
			// is loaded. If none matches, nothing is loaded and nothing is reported.
			for(Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
				if(n.getNodeName().equals(_root))
				{
					load(n);
					return;
				}
		}
		catch(Exception e)
		{
			System.err.println("Error parsing: ");
			e.printStackTrace();
		}
	}
	
	@Override
	public void warning(SAXParseException exception) throws SAXException
	{
		exception.printStackTrace();
	}
	
	@Override
	public void error(SAXParseException exception) throws SAXException
	{
		exception.printStackTrace();
	}
	
	@Override
	public void fatalError(SAXParseException exception) throws SAXException
	{
		exception.printStackTrace();
	}
}
