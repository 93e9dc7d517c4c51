/*
 * SAX handler that turns an open-session XML reply into an OpenSessionResponse. startElement
 * creates the response when the root SpeechAnywhereOpenSessionValues element appears and resets
 * the collected text for every element. characters appends text while inside an element.
 * endElement matches the closing tag's local name case-insensitively and stores the text in the
 * matching field, or a default with a warning when no text arrived. getResponse returns null until
 * the root element has been seen.
 */
package com.ixnotec.speechanywhere.internal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OpenSessionDeserializer extends DefaultHandler
{
	/**
	 * Set at each element start and cleared at each end, so text after an end tag, such as
	 * whitespace between sibling elements, is ignored.
	 */
	Boolean currentElement = false;
	String currentValue = null;
	
	private OpenSessionResponse response = null;
	
	public OpenSessionDeserializer()
	{
		
	}
	
	public OpenSessionResponse getResponse()
	{
		return response;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		// Resetting on every start means a child element's text replaces anything gathered for its
		// parent.
		currentValue = null;
		if (localName.equals("SpeechAnywhereOpenSessionValues"))
		{
			response = new OpenSessionResponse();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		// The field tags write into the response created at the root element, so they depend on
		// the root having opened first.
		if (localName.equalsIgnoreCase("SessionId"))
		{
			if (currentValue != null)
			{
				response.sessionId = currentValue;
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to NULL",this.getClass().getSimpleName(), "store", 29);
				response.sessionId = null;
			}
		}
		else if (localName.equalsIgnoreCase("LoggingEnabled"))
		{
			if (currentValue != null)
			{
				response.loggingEnabled = currentValue;
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to default",this.getClass().getSimpleName(), "store", 29);
				response.loggingEnabled = "FALSE";
			}
		}
		else if (localName.equalsIgnoreCase("GeneralLogLevel"))
		{
			if (currentValue != null)
			{
				response.generalLogLevel = currentValue;
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to default",this.getClass().getSimpleName(), "store", 29);
				response.generalLogLevel = "NONE";
			}
		}
		else if (localName.equalsIgnoreCase("ModuleLogLevels"))
		{
			if (currentValue != null)
			{
				response.moduleLogLevels = currentValue;
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to default",this.getClass().getSimpleName(), "store", 29);
				response.moduleLogLevels = "";
			}
		}
		else if (localName.equalsIgnoreCase("ServiceVersion"))
		{
			if (currentValue != null)
			{
				response.serviceVersion = currentValue;
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to default",this.getClass().getSimpleName(), "store", 29);
				response.serviceVersion = "0.0.0.0";
			}
		}
		else if (localName.equalsIgnoreCase("RetryConnection"))
		{
			if (currentValue != null)
			{
				// Boolean.valueOf gives true only for "true" in any letter case; any other text
				// gives false.
				response.retryConnection = Boolean.valueOf(currentValue);
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to default",this.getClass().getSimpleName(), "store", 29);
				response.retryConnection = false;
			}
		}
		else if (localName.equalsIgnoreCase("RetryServiceUrl"))
		{
			if (currentValue != null)
			{
				response.retryServiceUrl = currentValue;
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to default",this.getClass().getSimpleName(), "store", 29);
				response.retryServiceUrl = null;
			}
		}
		else if (localName.equalsIgnoreCase("RetryInfo"))
		{
			if (currentValue != null)
			{
				response.retryInfo = currentValue;
			}
			else
			{
				Logger.w("Serializer", "Empty " + localName+ " in OpenSession responce: [" + currentValue + "], setting to default",this.getClass().getSimpleName(), "store", 29);
				response.retryInfo = null;
			}
		}
		else if (!localName.equalsIgnoreCase("SpeechAnywhereOpenSessionValues"))
		{
			Logger.w("Serializer", "Unknown tag: ["+ localName + "], val=[" + currentValue + "]",this.getClass().getSimpleName(), "store", 42);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentElement)
		{
			// SAX may deliver one element's text in several chunks, so the pieces are
			// concatenated; "abc" then "def" gives "abcdef".
			currentValue = currentValue == null ? new String(ch, start, length) : currentValue + new String(ch, start, length);
		}
	}
}
