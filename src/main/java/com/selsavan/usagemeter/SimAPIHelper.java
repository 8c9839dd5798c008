/*
 * Asks the gateway about the device's SIM by posting SOAP requests built from the ICCID and
 * customer number, and keeps the answer fields in instance fields for the getters to read.
 * GetNSMInfo and GetSimState each clear their fields, send one request through ExecuteSimRequest
 * and ExecuteMagRequest, and fill the fields from the response element, so the getters show the
 * result of the latest call on this instance. ExecuteMagRequest, GetElementText and escapeXml are
 * static and are also used for other gateway requests, such as reporting.
 */
package com.selsavan.usagemeter;

import android.content.Context;

import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// SIM queries to the MAG gateway: getNsmInfo (SIM network status), getSimState (subscriber, session)
public class SimAPIHelper {

	private static final String TAG = "ATTAPNWidget";

	/**
	 * The first placeholder takes the password from Constantes and the second takes the request
	 * body; the header's application name and version are fixed.
	 */
	private static final String c_strMagEnvelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gat=\"http://gateway.example\"><soapenv:Header>   <gat:MAGHeader>      <gat:applicationName>ACMTUsageMeter</gat:applicationName>      <gat:password>%1$s</gat:password>      <gat:applicationVersion>3.0</gat:applicationVersion>   </gat:MAGHeader></soapenv:Header><soapenv:Body>%2$s</soapenv:Body></soapenv:Envelope>";
	/**
	 * The action name fills both the opening and the closing tag through %1$s, with the ICCID and
	 * CTN inside.
	 */
	private static final String c_strSimRequest = "<gat:%1$s>   <gat:request>      <gat:ICCID>%2$s</gat:ICCID>      <gat:CTN>%3$s</gat:CTN>   </gat:request></gat:%1$s>";

	private String m_strNsmSimStatus = "";
	private String m_strNsmStatusReturnCode = "";
	private String m_strSubscriberNumber = "";
	private String m_strSubscriberStatus = "";
	private boolean m_bActiveSession = false;

	// True when the gateway knows the SIM; status U activated, A in progress, else error (return code)
	public boolean GetNSMInfo(Context context) {
		// Reset first, so a failed request leaves an empty status and return code -1 instead of
		// the previous answer.
		m_strNsmSimStatus = "";
		m_strNsmStatusReturnCode = "-1";
		Element response = ExecuteSimRequest(context, "getNsmInfo");
		if (response == null)
			return false;
		m_strNsmSimStatus = GetElementText(response, "simStatus");
		String code = GetElementText(response, "responseCode");
		String status = GetElementText(response, "statusReturnCode");
		// statusReturnCode wins when present: responseCode 0 with no statusReturnCode gives 0 and
		// returns true, while responseCode 5 with statusReturnCode 12 gives 12 and returns false.
		m_strNsmStatusReturnCode = status.length() > 0 ? status : code;
		return code.equals("0");
	}

	/**
	 * Same request and same result as GetNSMInfo.
	 */
	public boolean GetNSMState(Context context) {
		return GetNSMInfo(context);
	}

	public String getNsmSimStatus() {
		return m_strNsmSimStatus;
	}

	public String getNsmStatusReturnCode() {
		return m_strNsmStatusReturnCode;
	}

	public String getSimStatus() {
		return getNsmSimStatus();
	}

	public String getSimStatusReturnCode() {
		return getNsmStatusReturnCode();
	}

	// True when the gateway knows the subscriber of the SIM
	public boolean GetSimState(Context context) {
		// As in GetNSMInfo, the fields are cleared so that a failure reads as no subscriber
		// number, no subscriber status and no session.
		m_strSubscriberNumber = "";
		m_strSubscriberStatus = "";
		m_bActiveSession = false;
		Element response = ExecuteSimRequest(context, "getSimState");
		if (response == null || !GetElementText(response, "responseCode").equals("0"))
			return false;
		m_strSubscriberNumber = GetElementText(response, "subscriberNumber");
		m_strSubscriberStatus = GetElementText(response, "subscriberStatus");
		// parseBoolean gives true only for "true" in any letter case; a missing or different value
		// means no session.
		m_bActiveSession = Boolean.parseBoolean(GetElementText(response, "activeSession"));
		return true;
	}

	public String getSubscriberNumber() {
		return m_strSubscriberNumber;
	}

	public String getSubscriberStatus() {
		return m_strSubscriberStatus;
	}

	public boolean getActiveSession() {
		return m_bActiveSession;
	}

	private Element ExecuteSimRequest(Context context, String action) {
		try {
			// A null ICCID or customer number is sent as an empty element; any exception here,
			// including one from reading them, returns null like a failed request.
			String iccid = UsageMeterUtils.getIccid(context);
			String ctn = UsageMeterUtils.getCustomerNumber(context);
			return ExecuteMagRequest(context, action, String.format(c_strSimRequest, action,
					escapeXml(iccid == null ? "" : iccid), escapeXml(ctn == null ? "" : ctn)));
		} catch (Exception e) {
			Logger.e(TAG, "SimAPIHelper." + action + "(): " + e.getMessage());
			return null;
		}
	}

	// Posts body in the MAG envelope as SOAPAction action; returns its <action>Response element or null
	public static Element ExecuteMagRequest(Context context, String action, String body) {
		// Each call builds its own client with one connection and shuts it down in finally, so no
		// connection outlives the request.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		// Allows 10 s to connect and 15 s of silence while reading before the request fails.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
		HttpClient client = new DefaultHttpClient(mgr, params);

		// The gateway URL comes from preferences, with the shown default when none is set.
		HttpPost post = new HttpPost(PreferencesUtils.getMAGUrl(context, "https://gateway.example/usagegateway/services/UsageService"));
		post.addHeader("SOAPAction", action);
		// With the proxy log on (hidden Settings option), the request and the answer go to the app's log
		boolean proxyLog = PreferencesUtils.GetProxyLog(context);
		try {
			post.setEntity(new StringEntity(String.format(c_strMagEnvelope, Constantes.MAG_CREDENTIALS_PASSWORD, body), "UTF-8"));
			if (proxyLog)
				Logger.i(TAG, "MAG " + action + " request: " + post.getURI() + " " + body);
			HttpResponse response = client.execute(post);
			byte[] answer = EntityUtils.toByteArray(response.getEntity());
			if (proxyLog)
				Logger.i(TAG, "MAG " + action + " answer: HTTP " + response.getStatusLine().getStatusCode() + " " + new String(answer, "UTF-8"));

			DocumentBuilderFactory spf = DocumentBuilderFactory.newInstance();
			try {
				// Refusing DOCTYPE declarations stops the answer from defining its own entities; a
				// parser without this feature parses with its defaults.
				spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the platform parser does not support this feature
			}
			// The first element named action plus Response, such as getSimStateResponse, is the
			// result; a missing element or any error yields null.
			NodeList list = spf.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getElementsByTagName(action + "Response");
			if (list.getLength() > 0)
				return (Element) list.item(0);
			Logger.e(TAG, "MAG " + action + ": no response element, HTTP " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			Logger.e(TAG, "MAG " + action + ": server connection error " + e.getMessage());
		} finally {
			mgr.shutdown();
		}
		return null;
	}

	// Text of the first descendant with this name, or ""
	public static String GetElementText(Element element, String name) {
		NodeList list = element.getElementsByTagName(name);
		// Returning an empty string for a missing name lets callers compare with equals without a
		// null check.
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	public static String escapeXml(String value) {
		// & is replaced first so the entities added afterwards are not escaped again: a<b&c
		// becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
