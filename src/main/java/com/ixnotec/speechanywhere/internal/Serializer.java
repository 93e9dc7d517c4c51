/*
 * Builds the XML request strings this package emits and parses the XML and attribute strings it
 * receives. Each builder joins a fixed element layout and passes chosen values through one of the
 * escape helpers: fix_username for text placed in XML, escape_XML_control for surrounding text,
 * escape_equal_sign_and_semicolon for filter entries, and wrapXML2Json or escape_nonprintable for
 * JSON string text. The three parseXML overloads all end in the InputSource one, which feeds SAX
 * events to the caller's handler. All methods are static, and the only shared state is the parser
 * factory, which is set up once when the class loads.
 */
package com.ixnotec.speechanywhere.internal;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Serializer
{
	/**
	 * One shared factory. Each parse asks it for a new SAXParser, so a parser is never shared
	 * between calls. It is namespace-aware, so that handlers get each element's local name.
	 */
	private static SAXParserFactory spf = SAXParserFactory.newInstance();
	static {
		spf.setNamespaceAware(true);
	}

	/**
	 * Reads the whole stream as text in the platform default charset and rejoins the lines with
	 * "\n", so CRLF line ends become LF and a final newline is always added; then it parses the
	 * string. If reading fails, the stack trace is printed and the text read up to that point is
	 * still parsed.
	 */
	public static boolean parseXML(InputStream is, DefaultHandler handler)
	{
		StringBuilder sb = new StringBuilder();
	    BufferedReader in = new BufferedReader(new InputStreamReader(is));

	    String line = null;
		try
		{
			while ((line = in.readLine()) != null) 
				sb.append(line + "\n");
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	    
	    return(parseXML(sb.toString(), handler));
	}

	/**
	 * Wraps the string in a reader so that it takes the same parse path as any other source.
	 */
	public static boolean parseXML(String is, DefaultHandler handler)
	{
		return(parseXML(new InputSource(new StringReader(is)), handler));
	}

	/**
	 * Returns true only when the parse finishes. Any exception, including one the handler throws
	 * to stop the parse, is logged as a warning and yields false. The handler may already have
	 * received events by then, so its state can be partial when false comes back.
	 */
	public static boolean parseXML(InputSource is, DefaultHandler handler)
{
	boolean retval = false;
	
	try
		{
		// Each call gets a new parser, so no parser state carries over from one call to the next.
		SAXParser sp = spf.newSAXParser();

		XMLReader xr = sp.getXMLReader();
		
		xr.setContentHandler(handler);

		// external entities are never resolved
		xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		
		xr.parse(is);
		
		return(true);
		}
	catch (Exception e)
		{
		Logger.w("Serializer", e.toString(), "Serializer", "parseXML", 27);
		}

	return(retval);
}

	/**
	 * Escapes &, ', < and > as entity references. Every other character passes through unchanged.
	 * Example: "a<b & c" becomes "a&lt;b &amp; c".
	 */
	public static String escape_XML_control(String s)
	{
		StringBuilder sb = new StringBuilder();
		char[] chars = s.toCharArray();
		
		for (char c : chars)
			{
			switch (c)
				{
				case '&':	sb.append("&amp;");		break;
				case '\'':	sb.append("&apos;");	break;
				case '<':	sb.append("&lt;");		break;
				case '>':	sb.append("&gt;");		break;
				default:	sb.append(c);			break;
					}
			}
		
		return(sb.toString());
		}
	
	/**
	 * Builds the domain model document. The root node's filterSets attribute lists each autotext
	 * filter pair as key=value; and each value of a key gives one pair, in map iteration order.
	 * Next comes one TextType child per node, then whatever applicationCommandsInfo appends, and
	 * then the closing tags. Example: filters {"k;1": ["v"]} give filterSets="k\;1=v;". An empty
	 * filter map gives filterSets="".
	 */
	public static String generateVuiFormXML(DomainModel domainModel)
	{
		String retval = "";
		
        retval += "<domainmodel language=\"" + domainModel.language + "\" topic=\"" + domainModel.topic + "\" Version=\"" + "1.6.105.0881" + "\" >\n";

        retval += "<node Concept=\"Top\" ValType=\"NullType\" UUID=\"android_vuiform_root\" ";

		retval += "filterSets=\"";
		
		for (String key : domainModel.autotextFilters.keySet())
			{
			List<String> vals = domainModel.autotextFilters.get(key);
			
			// Backslash escaping runs first and XML escaping second. The added backslashes are not
			// special in XML, so the second step leaves them intact; for example "a<b=c" becomes
			// "a&lt;b\=c".
			String key_escaped = escape_equal_sign_and_semicolon(key);
			key_escaped = fix_username(key_escaped);
			
			for (int i=0; i < vals.size(); i++)
				{
				String value_escaped = escape_equal_sign_and_semicolon(vals.get(i));
				value_escaped = fix_username(value_escaped);

				retval += (key_escaped + "=" + value_escaped);
				retval += ";";
				}
			}
		retval += "\" >\n";
        
        for (Node node : domainModel.nodes)
			{
        	// A null concept name is written as an empty Concept attribute rather than the text
        	// "null".
        	String concept = (node.conceptName == null) ? "" : node.conceptName;
        	
            retval += "<node Concept=\"" + concept + "\" Type=\"Feature\" ValType=\"TextType\" UUID=\"" + node.uuid + "\" NewlineFormat=\"\\n\" ParagraphFormat=\"\\n\\n\"/>\n";
			}

        // appendTo receives the text built so far and its result replaces it, so anything it adds
        // lands inside the root node before that node closes.
        retval = domainModel.applicationCommandsInfo.appendTo(retval);
        
        retval += "</node>\n";
        retval += "</domainmodel>\n";

        Logger.i("Serializer", retval);

		return(retval);
		}

    /**
     * Puts a backslash before each ';', '=' and '\' so that the separators in filterSets stay
     * unambiguous. Escaping the backslash itself keeps an original "\;" distinct from an escaped
     * ";". Example: "a=b\c" becomes "a\=b\\c".
     */
    private static String escape_equal_sign_and_semicolon(String s)
    {
        StringBuilder sb = new StringBuilder();
        char[] chars = s.toCharArray();

        for (char c : chars)
            {
            if ((c == ';') || (c == '=') || (c == '\\')) sb.append("\\");
            sb.append(c);
            }

        return(sb.toString());
        }

	/**
	 * Builds the ClientConnectionInfo document for opening a session, with its elements in a fixed
	 * order. HomeUrl is added only for a non-null, non-empty helpURL, and OnPremise only when
	 * onPremise is true. Only userId passes through fix_username; the other values are inserted as
	 * given.
	 */
	public static String generateOpenSessionXML(String userId, String accountToken, String partnerToken, String applicationName, String clientVersion, boolean onPremise, boolean disableNavigation, String helpURL)
	{
		String retval = "";

		retval += "<ClientConnectionInfo>\n";

		retval += "<AccountToken>" + accountToken + "</AccountToken>";		
		retval += "<ApplicationName>" + applicationName + "</ApplicationName>";
		retval += "<ClientVersion>" + clientVersion + "</ClientVersion>";
		
		retval += "<ExtendedOptions>";
		// The options are written as escaped markup, so a parser reads ExtendedOptions as text
		// such as "<DisableNavigation/><NoTextBefore/>..." and not as child elements.
		if (disableNavigation)
			{
			retval += "&lt;DisableNavigation/&gt;";
			}
		retval += "&lt;NoTextBefore/&gt;&lt;SelectnSay/&gt;&lt;RightContextFormatting/&gt;";
		retval += "</ExtendedOptions>";

		// The language code of the device's default locale, for example "en".
		retval += "<GuiLanguage>" + Locale.getDefault().getLanguage() + "</GuiLanguage>";
		
		if ((helpURL != null) && !helpURL.equals(""))
			{
			retval += "<HomeUrl>" + helpURL + "</HomeUrl>";
			}
		retval += "<InputChannel>MobileMic</InputChannel>";
		retval += "<ModalViews>true</ModalViews>";	

		if (onPremise)
			{
			retval += "<OnPremise>true</OnPremise>";	
			}
		retval += "<PartnerToken>" + partnerToken + "</PartnerToken>";		
		retval += "<ProtocolVersion>0.3</ProtocolVersion>";
		retval += "<RetryInfo></RetryInfo>";
		retval += "<Sdk>android</Sdk>";		
		retval += "<UserId>" + fix_username(userId) + "</UserId>";		

		retval += "</ClientConnectionInfo>";

		return(retval);
	}
	
	/**
	 * Returns the KPI element wrapped in literal double quote characters. For example, type "T"
	 * with the pair ("a","1") gives "<KpiData><T><a>1</a></T></KpiData>" including both quotes.
	 * Element names and values are inserted as given.
	 */
	public static String generateStoreKpiDataXML(String type, ArrayList<Pair<String,String>> data)
	{
		String retval = "";
		
		retval += "\"<KpiData><" + type + ">";
		
		for (Pair<String, String> p : data)
			{
			retval += "<" + p.first + ">";
			retval += p.second;
			retval += "</" + p.first + ">";
			}

		retval += "</" + type + "></KpiData>\"";
		
		return(retval);
	}
	
	public static String wrapXML2Json(String xml)
	{
	// there are many escape characters that can occur elsewere, but for this use (and simplicity), I'm just doing the most common, followed by all control characters not otherwise handled		

		StringBuilder sb = new StringBuilder();
		
		sb.append('"');
			
		char[] chars = xml.toCharArray();
		
		for (char c : chars)
			{
			switch (c)
				{
				case '"':	sb.append("\\\"");		break;
				case '\\':	sb.append("\\\\");		break;
				case '\b':	sb.append("\\b");		break;
				case '\f':	sb.append("\\f");		break;
				case '\n':	sb.append("\\n");		break;
				case '\r':	sb.append("\\r");		break;
				case '\t':	sb.append("\\t");		break;
				default:
					if (c < ' ')
						{
						sb.append("\\u");
						sb.append(String.format("%04x", (int)c));
						}
					else
						sb.append(c);
					break;
				}
			}
		
		sb.append('"');
		
		return(sb.toString());
		}
	
	/**
	 * Applies the same escapes as wrapXML2Json but adds no surrounding quotes; for example a line
	 * break becomes the two characters \n.
	 */
	public static String escape_nonprintable(String s)
	{
	// there are many escape characters that can occur elsewere, but for this use (and simplicity), I'm just doing the most common, followed by all control characters not otherwise handled		

		StringBuilder sb = new StringBuilder();
		
		char[] chars = s.toCharArray();
		
		for (char c : chars)
			{
			switch (c)
				{
				case '"':	sb.append("\\\"");		break;
				case '\\':	sb.append("\\\\");		break;
				case '\b':	sb.append("\\b");		break;
				case '\f':	sb.append("\\f");		break;
				case '\n':	sb.append("\\n");		break;
				case '\r':	sb.append("\\r");		break;
				case '\t':	sb.append("\\t");		break;
				default:
					if (c < ' ')
						{
						sb.append("\\u");
						sb.append(String.format("%04x", (int)c));
						}
					else
						sb.append(c);
					break;
				}
			}
		
		return(sb.toString());
		}

	public static String fix_username(String s)
	{
		StringBuilder sb = new StringBuilder();
		
		char[] chars = s.toCharArray();
		
		for (char c : chars)
			{
			if (c < ' ')
				{
				sb.append("\\u");
				sb.append(String.format("%04x", (int)c));
				}
			else if (c == '"') 			sb.append("&quot;");
			else if (c == '\'') 		sb.append("&apos;");
			else if (c == '<') 			sb.append("&lt;");
			else if (c == '>') 			sb.append("&gt;");
			else if (c == '&') 			sb.append("&amp;");
			else sb.append(c);
			}
		
		return(sb.toString());
	}

	/**
	 * Builds one batch element with a TextSurrounding entry for each item, in list order; an empty
	 * list gives just the opening and closing TextSurroundings tags. Only the text is escaped, and
	 * a null text yields an empty Text element. The other fields are appended in their string
	 * form.
	 */
	public static String generateSetTextSorroundingBatchXML(ArrayList<TextSurrounding> surroundings)
	{
StringBuilder sb = new StringBuilder();

sb.append("<TextSurroundings>");
for (TextSurrounding surrounding : surroundings)
	{
	sb.append("<TextSurrounding><RequestId>");
	sb.append(surrounding.RequestId());
	sb.append("</RequestId><Address>");
	sb.append(surrounding.Address());
	sb.append("</Address><Text>");
	sb.append((surrounding.Text() == null) ? "" : escape_XML_control(surrounding.Text()));
	sb.append("</Text><SelectionStart>");
	sb.append(surrounding.SelectionStart());
	sb.append("</SelectionStart><SelectionLength>");
	sb.append(surrounding.SelectionLength());
	sb.append("</SelectionLength><LastProcessedRequestId>");
	sb.append(surrounding.LastProcessedRequestId());
	sb.append("</LastProcessedRequestId></TextSurrounding>");
	}
sb.append("</TextSurroundings>");

return(sb.toString());
}

	/**
	 * Parses "name:value;name:value" into a new attributes object. Names are matched ignoring
	 * case, later entries override earlier ones, and bad or unknown entries are logged and
	 * skipped. Example: "Language:de;ignore_nextfocus:yes" sets language and languagePending to
	 * "de" and leaves ignore_nextfocus at its initial value.
	 */
	public static VuiControllerAttributes splitVuiControllerAttributes(String in)
	{
		VuiControllerAttributes retval = new VuiControllerAttributes();
		
		Logger.i("GUI", "VuiController attributes = [" + in + "]", "Serializer", "splitVuiControllerAttributes", 105);

		String[] entries = in.split(";");
				
		for (int i=0; i < entries.length; i++)
			{
			// An entry must split into exactly two tokens. "a:b:c" gives three, and "language:"
			// gives one because split drops trailing empty strings, so both go to the error
			// branch. An empty input yields a single empty entry and one warning.
			String[] tokens = entries[i].split(":");
			
			if (tokens.length == 2)
				{
				if (tokens[0].equalsIgnoreCase("language"))
					{
					retval.language = retval.languagePending = tokens[1];
					Logger.i("GUI", "VuiController attributes: set language to [" + retval.language + "]", "Serializer", "splitVuiControllerAttributes", 105);
					}
				
				else if (tokens[0].equalsIgnoreCase("topic"))
					{
					retval.topic = retval.topicPending = tokens[1];
					Logger.i("GUI", "VuiController attributes: set topic to [" + retval.topic + "]", "Serializer", "splitVuiControllerAttributes", 105);
					}
				
				else if (tokens[0].equalsIgnoreCase("ignore_nextfocus"))
					{
					// Only "true" or "false", in any case, are accepted; any other value leaves
					// the flag unchanged.
					if (tokens[1].equalsIgnoreCase("true"))
						{
						retval.ignore_nextfocus = true;
						Logger.i("GUI", "VuiController attributes: set ignore_nextfocus to [" + retval.ignore_nextfocus + "]", "Serializer", "splitVuiControllerAttributes", 105);
						}
					else if (tokens[1].equalsIgnoreCase("false"))
						{
						retval.ignore_nextfocus = false;
						Logger.i("GUI", "VuiController attributes: set ignore_nextfocus to [" + retval.ignore_nextfocus + "]", "Serializer", "splitVuiControllerAttributes", 105);
						}					
					else
						{
						Logger.w("GUI", "Error parsing ignore_nextfocus as boolean: [" + tokens[1] + "]", "Serializer", "splitVuiControllerAttributes", 105);
						}
					}
				
				else
					{
					Logger.w("GUI", "Unknown name:value pair in VuiController attributes: name=[" + tokens[0] + "], value=[" + tokens[1] + "]", "Serializer", "splitVuiControllerAttributes", 105);
					}
				}
			else
				{
				Logger.w("GUI", "Error parsing VuiController attribute entry [" + entries[i] + "]", "Serializer", "splitVuiControllerAttributes", 105);
				}
			}
		
		return(retval);
	}

	/**
	 * Parses "name=value&name=value" into pairs in input order. An entry without '=' is skipped and
	 * "a=" gives ("a",""). Text after a second '=' is dropped: "a=b=c" gives ("a","b").
	 */
	public static ArrayList<Pair<String,String>> splitSessionAttributes(String in)
	{
		Logger.i("SessionState", "Session attributes = [" + in + "]", "Serializer", "splitSessionAttributes", 105);

		// split drops trailing empty entries. An empty middle entry, as in "a=1&&b=2", has no '='
		// and is skipped below. Values are kept as given, with no percent-decoding.
		String[] entries = in.split("&");
		
		ArrayList<Pair<String,String>> retval = new ArrayList<Pair<String,String>>();
		
		for (int i=0; i < entries.length; i++)
			{
			// A limit of -1 keeps trailing empty strings, which is what lets "a=" produce a pair.
			String[] tokens = entries[i].split("=", -1);
			if (tokens.length < 2)
				continue;
			retval.add(new Pair<String,String>(tokens[0], tokens[1]));
			Logger.i("SessionState", "Session attribute: [" + tokens[0] + "]=[" + tokens[1] + "]", "Serializer", "splitSessionAttributes", 105);
			}
		
		return(retval);
	}

}
