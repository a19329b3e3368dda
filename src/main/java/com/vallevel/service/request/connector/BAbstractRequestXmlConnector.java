package com.vallevel.service.request.connector;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.RequestManager;
import com.vallevel.tools.xml.BXmlParser;
import com.vallevel.tools.xml.IXmlEvent;
import com.vallevel.tools.xml.XmlParserException;

import java.io.InputStream;
import java.util.Map;

/**
 * Connector whose answer is XML: the answer is parsed with BXmlParser into this connector's
 * element callbacks. Defaults: GET, no headers, no body, no etag.
 */
public abstract class BAbstractRequestXmlConnector extends BAbstractRequestConnector implements IXmlEvent
{
	private static final String TAG = "BAbstractRequestXmlConnector - ";

	/** logs of the element callbacks */
	protected static final boolean LOCAL_DEBUG_ELEMENT = false;

	/** name of the element being read */
	protected String _current;

	@Override
	public void initialize()
	{
	}

	@Override
	public void getRequestParameters(Map<String, String> a_Parameters)
	{
	}

	@Override
	public void getHeaders(Map<String, String> a_Headers)
	{
	}

	@Override
	public void getBodyParameters(Map<String, String> a_Parameters)
	{
	}

	@Override
	public String getContentType()
	{
		return null;
	}

	@Override
	public int getContentLength()
	{
		return 0;
	}

	@Override
	public String getStringBody()
	{
		return null;
	}

	@Override
	public InputStream getInputStreamBody()
	{
		return null;
	}

	@Override
	public String getEtag()
	{
		return null;
	}

	@Override
	public int getMethod()
	{
		return METHOD_GET;
	}

	@Override
	public String getSuffixUrl()
	{
		return null;
	}

	@Override
	public String getServiceUrl()
	{
		return _serviceUrl;
	}

	@Override
	public boolean hasResponseToParse(InputStream a_InputStream)
	{
		return a_InputStream != null;
	}

	@Override
	public void parseResponse(InputStream a_InputStream)
	{
		try
		{
			new BXmlParser(this).parseStream(a_InputStream);
		}
		catch (XmlParserException e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "parseResponse", e);
			_errorType = RequestManager.ERROR_PARSING_XML;
		}
	}

	@Override
	public void startElement(String a_Name, Map<String, String> a_Attributes)
	{
	}

	@Override
	public void endElement(String a_Name)
	{
	}

	@Override
	public void dataElement(String a_Data)
	{
	}
}
