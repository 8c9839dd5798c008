/*
 * Finds the first WISPAccessGatewayParam element in a gateway page by plain text search and gives
 * only that slice to an XmlPullParser. The text of each known child element is copied into a
 * field. Parse must run before the getters return parsed values, and IsValid is true only when a
 * MessageType was read.
 */
package com.selsavan.wifi;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * The WISPr message (WISPAccessGatewayParam) found in a gateway page, usually inside an HTML
 * comment. Missing URLs read as "", a missing code as -1; GetDelay is in milliseconds.
 */
public class WisprResponse
{
	private static final String TAG = "ATTAPNWidget";
	private static final String c_strRootStart = "<WISPAccessGatewayParam";
	private static final String c_strRootEnd = "</WISPAccessGatewayParam>";

	private String m_strResponse;
	private boolean m_bValid = false;
	private int m_nMessageType = -1;
	private int m_nResponseCode = -1;
	private int m_nDelay = 0;
	private String m_strLoginURL = "";
	private String m_strAbortLoginURL = "";
	private String m_strNextURL = "";
	private String m_strLogoffURL = "";
	private String m_strLoginResultsURL = "";

	public WisprResponse(String strResponse)
	{
		// null becomes empty, so Parse's searches simply find nothing.
		m_strResponse = (strResponse == null) ? "" : strResponse;
	}

	public void Parse()
	{
		m_bValid = false;
		int start = m_strResponse.indexOf(c_strRootStart);
		// The end tag is searched for from the start tag onward, so a closing tag earlier in the
		// page is not used. A missing start tag gives -1, which indexOf treats as 0, and the check
		// below then returns anyway.
		int end = m_strResponse.indexOf(c_strRootEnd, start);
		if (start < 0 || end < 0)
			return;

		try
		{
			XmlPullParser parser = Xml.newPullParser();
			// The slice ends after the closing tag, so the parser sees one well-formed root
			// element and none of the surrounding HTML.
			parser.setInput(new StringReader(m_strResponse.substring(start, end + c_strRootEnd.length())));
			String tag = null;
			// Text is assigned to the element last opened, and an end tag clears it. Whitespace
			// after a child's end tag is therefore ignored instead of overwriting that child's
			// value.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				if (type == XmlPullParser.START_TAG)
					tag = parser.getName();
				else if (type == XmlPullParser.END_TAG)
					tag = null;
				else if (type == XmlPullParser.TEXT && tag != null)
					SetValue(tag, parser.getText().trim());
			}
			// A message without a MessageType is invalid even when other fields were found.
			m_bValid = (m_nMessageType != -1);
		}
		catch (Exception e)
		{
			// A non-numeric MessageType, ResponseCode or Delay ends parsing here; values set
			// before it are kept and the response stays invalid.
			Log.d(TAG, "WisprResponse Parse error " + e.toString());
		}
	}

	private void SetValue(String tag, String value)
	{
		// Unknown tags are ignored. Delay arrives in seconds and is stored in milliseconds, so 5
		// becomes 5000.
		if (tag.equals("MessageType"))
			m_nMessageType = Integer.parseInt(value);
		else if (tag.equals("ResponseCode"))
			m_nResponseCode = Integer.parseInt(value);
		else if (tag.equals("Delay"))
			m_nDelay = Integer.parseInt(value) * 1000;
		else if (tag.equals("LoginURL"))
			m_strLoginURL = value;
		else if (tag.equals("AbortLoginURL"))
			m_strAbortLoginURL = value;
		else if (tag.equals("NextURL"))
			m_strNextURL = value;
		else if (tag.equals("LogoffURL"))
			m_strLogoffURL = value;
		else if (tag.equals("LoginResultsURL"))
			m_strLoginResultsURL = value;
	}

	public boolean IsValid()
	{
		return m_bValid;
	}

	public int GetMessageType()
	{
		return m_nMessageType;
	}

	public int GetResponseCode()
	{
		return m_nResponseCode;
	}

	public int GetDelay()
	{
		return m_nDelay;
	}

	public String GetLoginURL()
	{
		return m_strLoginURL;
	}

	public String GetAbortLoginURL()
	{
		return m_strAbortLoginURL;
	}

	public String GetNextURL()
	{
		return m_strNextURL;
	}

	public String GetLogoffURL()
	{
		return m_strLogoffURL;
	}

	public String GetLoginResultsURL()
	{
		return m_strLoginResultsURL;
	}
}
