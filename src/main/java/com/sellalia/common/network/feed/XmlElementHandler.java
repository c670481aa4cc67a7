/*
 * A base SAX handler that maps each closing element name to an enum value and passes the element's
 * trimmed text to the subclass's handleElement. Text builds up in one buffer across characters
 * calls and is cleared after each end tag processed while an item is open. Elements count only
 * while current is set or parsing is true, and subclasses control both. startDocument creates
 * fresh items and text buffers, so it must run before any element arrives.
 */
package com.sellalia.common.network.feed;

import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlElementHandler<T, E extends Enum<?>> extends DefaultHandler
{
	public ArrayList<T> items;
	public T current;
	public StringBuilder text;
	protected boolean parsing;
	public final boolean active = true;
	private HashMap<String, E> elementMap;

	public XmlElementHandler(HashMap<String, E> elementMap)
	{
		this.elementMap = elementMap;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		// SAX may split one element's text across several characters calls, so the text is
		// appended rather than replaced.
		this.text.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		this.items = new ArrayList<T>();
		this.text = new StringBuilder();
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		super.endElement(namespaceURI, localName, qName);

		if((current != null) || parsing)
		{
			final E element = findElement(localName);
			if(element != null)
			{
				try
				{
					handleElement(element, text.toString().trim());
				}
				catch (Exception ex)
				{
					// A failure in one element is logged, and parsing goes on with the next
					// element.
					DebugLog.logException(getClass(), "Error processing feed element", ex);
				}
			}
			else if(DebugLog.debugEnabled)
			{
				DebugLog.logInfo(getClass(), "Unrecognized feed element: " + localName + " = " + text.toString().trim());
			}
			this.text.setLength(0);
		}
	}

	public abstract void handleElement(E elementType, String elementValue);

	public final E findElement(String tagName)
	{
		// Map keys must be lower case, matched with Locale.US; SAX parsers may leave localName
		// empty when namespace processing is off.
		return elementMap.get(tagName.toLowerCase(Locale.US));
	}
}
