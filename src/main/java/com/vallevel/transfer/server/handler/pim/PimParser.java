package com.vallevel.transfer.server.handler.pim;

import com.vallevel.transfer.parser.xml.IXmlEvent;
import com.vallevel.transfer.parser.xml.XmlParser;
import com.vallevel.transfer.parser.xml.XmlParserException;

import java.io.InputStream;
import java.util.Map;

/** @class PimParser
 *  
 *  Parse PIM xml response and return the event back to the calling program.
 */
public class PimParser implements IXmlEvent
{
	private static final String TAG = "PimParser - ";
	
	/** @class IPimEvent
	 *  
	 *  Return parsed server response event.
	 */
	public interface IPimEvent
	{
		/** Start of Event Parsing
		 * 
		 *  @param count announced number of items
		 */
		void onPimEventStart(int count);
		
		/** Item of Event Parsing
		 * 
		 *  @param id item id
		 *  @param xml item data
		 */
		void onPimEventItem(String id, byte[] xml);

		/** End of Event Parsing
		 */
		void onPimEventEnd();

	}
	/**
	 * Tracks which element is open now, so that text is forwarded only while directly inside an
	 * item.
	 */
	enum XmlTag  { None, ItemList, Item }

	protected XmlParser			mXmlParser = new XmlParser(this);

	protected IPimEvent			mListener;

	protected String mCurrentId;
	protected XmlTag			mCurrentTag = XmlTag.None;
	
	/** Constructor
	 * 
	 */
	public PimParser(IPimEvent listener)
	{
		mListener = listener;
	}
	
	/** Parse input stream.
	 * 
	 *  @param is input stream
	 */
	public void parse(InputStream is) throws XmlParserException
	{
		mXmlParser.parseStream(is);
	}

	/** Callback when open xml tag found
	 * 
	 * @param tag tag
	 * @param attrs tag attributes
	 */
	public void startElement(String tag, Map<String, String> attrs)
	{
		// Tag names are matched ignoring case. A count attribute that is not a number makes
		// parseInt throw NumberFormatException out of this callback, and a missing count is
		// reported as 0.
		if (tag.equalsIgnoreCase("item-list"))
		{
			mCurrentTag = XmlTag.ItemList;
			mCurrentId = null;
			
			int itemCount = 0;
			String value = attrs.get("count");
			if (value != null)
			{
				itemCount = Integer.parseInt(value);
			}
			mListener.onPimEventStart(itemCount);
		}
		else if (tag.equalsIgnoreCase("item"))
		{
			mCurrentTag = XmlTag.Item;
			// The id can be null if the item has no id attribute, and it is passed on as null.
			mCurrentId = attrs.get("id");
		}
		else
		{
			// Any other opening tag, even one nested inside an item, stops text forwarding. That
			// text and everything after it up to the next item is then dropped.
			mCurrentTag = XmlTag.None;
			mCurrentId = null;
		}
	}
	
	/** Callback when close xml tag is found and text between open and close tag have been gathered (if any).
	 * 
	 * @param tag tag
	 * 
	 *  @return true when the item list is closed, false otherwise
	 */
	public boolean endElement(String tag)
	{
		// Closing item-list signals the end and returns true without resetting state. Any other
		// closing tag clears the current tag and id.
		if (tag.equalsIgnoreCase("item-list"))
		{
			mListener.onPimEventEnd();
			
			return true;
		}
		else
		{
			mCurrentTag = XmlTag.None;
			mCurrentId = null;
		}
		
		return false;
	}
	
	/** Callback when text is found. If data split over several buffers then data will be called once for each buffer.
	 * 
	 * @param buf buffer
	 * 
	 */
	public void dataElement(byte[] buf)
	{
		if (mCurrentTag == XmlTag.Item)
		{
			// Long item text can arrive in several buffers, so the listener may get several calls
			// for the same id and must join them.
			mListener.onPimEventItem(mCurrentId, buf);
		}
	}
}
