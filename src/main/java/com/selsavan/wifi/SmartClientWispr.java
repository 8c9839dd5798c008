/*
 * Drives a WISPr captive-portal login over HTTP for subclasses that decide which hotspots qualify
 * and which credentials to send. StartAuthentification fetches a test URL and follows plain
 * redirects or proxy notifications by calling itself. It then posts the login form to the portal's
 * login URL and polls the results URL until a final response code arrives. One HttpClient with
 * automatic redirects turned off serves the login, abort and logoff requests, and the hop counter
 * is instance state shared across the recursive calls. A successful login stores the logoff URL
 * that Logoff later requests.
 */
package com.selsavan.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class SmartClientWispr
{
	private static final String TAG = "ATTAPNWidget";
	protected Context context;
	protected ClientConnectionManager clientConnectionManager;
	protected HttpParams params;

	/**
	 * Shared by every request this class sends; because it never follows redirects itself, 3xx
	 * responses come back to IsRedirect and GetRedirectValue.
	 */
	protected HttpClient m_httpClient;

	protected WifiManager m_WifiManager;
	protected TelephonyManager m_TelephonyManager;

	/**
	 * Set only after a login ends with response code 50, and read by Logoff.
	 */
	protected String m_strLogoffUrl;

	String c_strHeaderEntryLocation = "location";

	String c_strRedirectionRegex = "moved\\s*<a href=\"(?<url>.*)\">";
	String c_strRedirectionUrlGet = "url";

	String c_strLoginPostPart1 = "button=Login&UserName=";
	String c_strLoginPostPart2 = "&Password=";
	String c_strLoginPostPart3 = "&FNAME=0&OriginatingServer=";

	String c_strPostName1 = "button";
	String c_strPostValue1 = "Login";
	String c_strPostName2 = "FNAME";
	String c_strPostValue2 = "0";

	String c_strPostUserName ="UserName";
	String c_strPostPassword = "Password";
	String c_strPostOriginatingServer = "OriginatingServer";
	
	String c_strLogon = "logon";
	String c_strLogoff = "logoff";

	/**
	 * Limit for m_uRedirectionCount: a non-WISPr response that brings the count to 5 stops the
	 * redirect chain, and a call entered with a count above 5 fails at once with
	 * ErrorMaxRedirection.
	 */
	int c_uMaxRedirectionCount = 5;
	/**
	 * Counts hops across recursive calls of StartAuthentification and is reset to zero in its
	 * finally block whenever a call returns.
	 */
	protected int m_uRedirectionCount = 0;

	/**
	 * Builds the HTTP stack: http on port 80, https on 443, HTTP/1.1 with a UTF-8 content charset,
	 * and one thread-safe connection manager behind the client.
	 */
	public SmartClientWispr(Context context, WifiManager wifiManager,
			TelephonyManager telephonyManager)
	{
		m_WifiManager = wifiManager;
		m_TelephonyManager = telephonyManager;

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		params = new BasicHttpParams();
		// Turned off so the portal's 302, 303 and 307 answers reach StartAuthentification, which
		// counts and follows them itself.
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");

		clientConnectionManager = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		m_httpClient = new DefaultHttpClient(clientConnectionManager, params);
	}

	// Compatible Access Point Hotspot
	public abstract boolean CompatibleHotSpot(WifiInfo HotSpotInfo);

	public abstract boolean CompatibleHotSpot(String strBssid);

	public abstract boolean IsValidCredentials();

	// Credentials to send for the given WISPr response
	public abstract CredentialsWispr GenerateCredentials(
			WisprResponse wisprresponse);

	// Credentials to Web Server
	public class CredentialsWispr
	{
		/**
		 * An empty string here makes the login form fall back to the user name passed to
		 * StartAuthentification; the password field behaves the same way.
		 */
		public String strUserName;
		public String strPassword;

		/**
		 * Only ErrorNoSimCard is acted on: it stops the login before anything is posted, and any
		 * other value is ignored.
		 */
		public int Error;
	}

	/**
	 * Result codes of StartAuthentification; ErrorSuccess is also returned when the test URL needs
	 * no portal login.
	 */
	public static final int ErrorSuccess = 1;
	public static final int ErrorInternal = 2;
	public static final int ErrorMaxRedirection = 3;
	public static final int ErrorInvalidWisprParsing = 4;
	public static final int ErrorWisprError = 5;
	public static final int ErrorCredentials = 6;
	public static final int ErrorNoSimCard = 7;

	/**
	 * Returns one of the Error constants rather than throwing: any exception inside, including the
	 * RuntimeException from ReadHttpResponse, becomes ErrorInternal. Redirects and proxy
	 * notifications are handled by recursion, and each hop first adds one to m_uRedirectionCount.
	 */
	public int StartAuthentification(String strUserName, String strPassword,
			String strTestURL)
	{
		Log.d(TAG,
				"SmartClientWispr StartAuthentification - m_uRedirectionCount:"
						+ m_uRedirectionCount + " - c_uMaxRedirectionCount:"
						+ c_uMaxRedirectionCount);

		// Strictly greater: plain redirects stop at the >= check further down, so this limits
		// chains of proxy notifications, which recurse without a check. E.g. after six consecutive
		// notifications the seventh call enters with a count of 6 and fails here.
		if (m_uRedirectionCount > c_uMaxRedirectionCount)
		{
			return ErrorMaxRedirection;
		}

		try
		{
			// First TEST URL - check if redirection to Login Page
			HttpGet httpRequest = new HttpGet(strTestURL);
			HttpResponse httpResponse = null;

			httpResponse = m_httpClient.execute(httpRequest);

			String strWispResponse = ReadHttpResponse(httpResponse);

			WisprResponse wisprresponse = new WisprResponse(strWispResponse);

			wisprresponse.Parse();

			Log.d(TAG, "StartAuthentification - First wispr.Parse");

			// No valid WISPr message: follow a redirection or assume no login is needed
			if (!wisprresponse.IsValid())
			{
				Log.d(TAG, "StartAuthentification - First wispr.Parse Failed");
				
				// Counted before deciding, so with a limit of 5 the fifth consecutive non-WISPr
				// response returns ErrorInvalidWisprParsing and at most four redirects are
				// followed.
				m_uRedirectionCount++;

				// A response that is not a redirect, or a redirect back to the same URL ignoring
				// case, falls through to ErrorSuccess.
				if (IsRedirect(httpResponse))
				{
					String strRedirectionURL = GetRedirectValue(httpResponse);
					if (strRedirectionURL == null
							|| strRedirectionURL.length() == 0
							|| m_uRedirectionCount >= c_uMaxRedirectionCount)
					{
						Log.d(TAG,
								"StartAuthentification - Max Redirection or strRedirectionURL == null");
						return ErrorInvalidWisprParsing;
					}
					else
					if (strRedirectionURL.compareToIgnoreCase(strTestURL) != 0)
					{
						Log.d(TAG,
								"StartAuthentification - Start with new url : "
										+ strRedirectionURL);
						return StartAuthentification(strUserName, strPassword,
								strRedirectionURL);
					}
				}

				Log.d(TAG,
						"StartAuthentification - Success Wispr not need");
				
				return ErrorSuccess;
			}
			else
			{
				Log.d(TAG, "StartAuthentification - First wispr.Parse Sucess");
				// Test the message type of wisproresponse
				// 110: proxy notification
				if (wisprresponse.GetMessageType() == 110)
				{
					Log.d(TAG,
							"StartAuthentification - WisprResponse.MessageTypeProxyNotification");
					m_uRedirectionCount++;

					// With no NextURL the same test URL is fetched again.
					if (wisprresponse.GetNextURL().length() > 0)
					{
						return StartAuthentification(strUserName, strPassword,
								wisprresponse.GetNextURL());
					}
					else
					{
						return StartAuthentification(strUserName, strPassword,
								strTestURL);
					}
				}
				// 100 with response code 0: redirect to the login page
				else if (wisprresponse.GetMessageType() == 100
						&& wisprresponse.GetResponseCode() == 0)
				{
					if (wisprresponse.GetLoginURL().length() == 0)
					{
						Log
								.d(TAG,
										"StartAuthentification - Error wispr.GetLoginURL() is null");
						return ErrorWisprError;
					}

					// Kept from this first reply because wisprresponse is reassigned below: the
					// abort URL is used on every later failure, and the logoff and login URLs are
					// fallbacks when choosing the logoff URL.
					String strAbortLoginUrl = wisprresponse
							.GetAbortLoginURL();
					String strLogoff = wisprresponse.GetLogoffURL();
					String strLoginUrl = wisprresponse.GetLoginURL();

					CredentialsWispr credentialsWispr = GenerateCredentials(wisprresponse);

					if (credentialsWispr == null)
					{
						// Nothing is posted when no credentials object comes back.
						return ErrorCredentials;
					}
					else
					{
						if (credentialsWispr.Error == ErrorNoSimCard)
						{
							return ErrorNoSimCard;
						}
					}

					// The form carries button=Login, FNAME=0, the user name, the password and
					// OriginatingServer set to the test URL, URL-encoded by UrlEncodedFormEntity.
					HttpPost pPostLoginRequest = new HttpPost(strLoginUrl);

					List<NameValuePair> postArgs = new ArrayList<NameValuePair>();

					postArgs.add(new BasicNameValuePair(c_strPostName1,
							c_strPostValue1));
					postArgs.add(new BasicNameValuePair(c_strPostName2,
							c_strPostValue2));

					// A non-empty generated value wins; an empty one falls back to the caller's
					// argument.
					postArgs.add(new BasicNameValuePair(c_strPostUserName,
							credentialsWispr.strUserName.length() != 0 ? credentialsWispr.strUserName: strUserName));
					postArgs.add(new BasicNameValuePair(c_strPostPassword,
							credentialsWispr.strPassword.length() != 0 ? credentialsWispr.strPassword
									: strPassword));
					postArgs.add(new BasicNameValuePair(
							c_strPostOriginatingServer, strTestURL));

					pPostLoginRequest.setEntity(new UrlEncodedFormEntity(
							postArgs));

					HttpResponse pPostLoginResponse = null;

					pPostLoginResponse = m_httpClient
							.execute(pPostLoginRequest);

					strWispResponse = ReadHttpResponse(pPostLoginResponse);

					wisprresponse = new WisprResponse(strWispResponse);

					wisprresponse.Parse();
					
					Log.d(TAG, "SmartClientWispr StartAuthentification - "
					+ "Login Query response - GetMessageType():" + wisprresponse.GetMessageType()
					+ " - GetResponseCode:" + wisprresponse.GetResponseCode());
					
					// Expected message types: 120 (authentication notification) or 140 (poll reply)
					if (!wisprresponse.IsValid()
							|| (wisprresponse.GetMessageType() != 120 && wisprresponse
									.GetMessageType() != 140))
					{
						
						Log.d(TAG, "SmartClientWispr StartAuthentification - Before Loop - "
						+ "Error - GetMessageType():" + wisprresponse.GetMessageType());
						Log.d(TAG, "SmartClientWispr StartAuthentification - Before Loop - "
						+ "Response :" + strWispResponse);						
						
						AbortLogin(strAbortLoginUrl);

						return ErrorWisprError;
					}				
					

					String strLoginResultsUrl = wisprresponse
							.GetLoginResultsURL();

					// Continue Polling with delay every X seconds before to
					// Get a Succes message (201: authentication pending)
					
					while (wisprresponse.GetResponseCode() == 201)
					{
						Log.d(TAG, "SmartClientWispr StartAuthentification - "
								+ "Loop - GetResponseCode:" + wisprresponse.GetResponseCode());
						
						// A pending result with no URL to poll cannot be resolved, so the login is
						// aborted.
						if (strLoginResultsUrl.length() == 0)
						{
							Log.d(TAG, "SmartClientWispr StartAuthentification - Loop - "
									+ "strLoginResultsUrl empty");
							// Send Once Abort Login Requests
							AbortLogin(strAbortLoginUrl);
							return ErrorWisprError;
						}

						// Wait Delay
						try
						{
							Log.d(TAG, "SmartClientWispr StartAuthentification - Loop- "
									+ "wait " + wisprresponse.GetDelay());
							// GetDelay() goes straight to Thread.sleep and is therefore taken as
							// milliseconds; an interrupt is only printed and polling carries on.
							Thread.sleep(wisprresponse.GetDelay());
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						// Request Status
						HttpGet pUpdateStatusRequest = new HttpGet(
								strLoginResultsUrl);

						HttpResponse pUpdateStatusResponse = null;
						pUpdateStatusResponse = m_httpClient
								.execute(pUpdateStatusRequest);

						strWispResponse = ReadHttpResponse(pUpdateStatusResponse);

						wisprresponse = new WisprResponse(strWispResponse);

						wisprresponse.Parse();

						// Every failure after the login post sends the abort request once before
						// returning.
						if (!wisprresponse.IsValid())
						{
							Log
									.d(TAG,
											"SmartClientWispr StartAuthentification - Loop - Error ErrorInvalidWisprParsing");
							
							Log.d(TAG, "SmartClientWispr StartAuthentification - Loop - Error : "
									+ strWispResponse);
							// Send Once Abort Login Requests
							AbortLogin(strAbortLoginUrl);
							return ErrorInvalidWisprParsing;
						}

						// Each poll reply may supply a new results URL; a reply without one keeps
						// the previous URL.
						if (wisprresponse.GetLoginResultsURL().length() > 0)
						{
							strLoginResultsUrl = wisprresponse
									.GetLoginResultsURL();
						}
					}

					// 50: login succeeded
					if (wisprresponse.GetResponseCode() != 50)
					{
						Log.d(TAG,
								"SmartClientWispr StartAuthentification - Error3 - "
										+ "GetResponseCode:" + wisprresponse.GetResponseCode());

						return ErrorWisprError;
					}

					if (wisprresponse.GetLogoffURL().length() > 0)
					{
						m_strLogoffUrl = wisprresponse.GetLogoffURL();
					}
					else if (strLogoff.length() > 0)
					{
						m_strLogoffUrl = strLogoff;
					}
					else if (strLoginUrl.length() > 0)
					{
						// Trying to replace logon => logoff
						m_strLogoffUrl = strLoginUrl;
						m_strLogoffUrl = m_strLogoffUrl.replace(c_strLogon, c_strLogoff);
					}

					Log.d(TAG,
							"SmartClientWispr StartAuthentification - Success");
					return ErrorSuccess;
				}
				else
				{
					Log.d(TAG, "StartAuthentification - Error WisprResponse wispr.GetMessageType():"
									+ wisprresponse.GetMessageType()
									+ " - wispr.GetResponseCode():"
									+ wisprresponse.GetResponseCode());
					return ErrorWisprError;
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "SmartClientWispr StartAuthentification - Main Catch "
					+ e.toString());
			return ErrorInternal;
		}
		finally
		{
			// Runs on every exit, including the return of each recursive call, so a later
			// top-level call is not limited by earlier hops.
			m_uRedirectionCount = 0;
		}
	}

	/**
	 * Sends a GET to the portal's abort URL, and a null or empty URL does nothing. The body is
	 * consumed so the connection goes back to the shared manager. Any failure is swallowed so
	 * callers can still return their own error code.
	 */
	public void AbortLogin(String strAbortUrl)
	{
		try
		{
			if (strAbortUrl != null && strAbortUrl.length() != 0)
			{

				HttpGet pAbortRequest = new HttpGet(strAbortUrl);
				HttpResponse pAbortResponse = m_httpClient.execute(pAbortRequest);
				if (pAbortResponse.getEntity() != null)
				{
					pAbortResponse.getEntity().consumeContent();
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Requests the logoff URL stored by the last successful login; does nothing before such a
	 * login, and swallows errors.
	 */
	public void Logoff()
	{
		try
		{
			if (m_strLogoffUrl != null && m_strLogoffUrl.length() != 0)
			{
				HttpGet httpRequest = new HttpGet(m_strLogoffUrl);
				HttpResponse httpResponse = m_httpClient.execute(httpRequest);
				if (httpResponse.getEntity() != null)
				{
					httpResponse.getEntity().consumeContent();
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Reads the whole body as text and adds the platform line separator after every line, the last
	 * one included, so "a\r\nb" becomes "a\nb\n" on Android. An IOException is rethrown unchecked,
	 * which StartAuthentification turns into ErrorInternal, and the reader is closed either way.
	 */
	public String ReadHttpResponse(HttpResponse httpResponse)
	{
		String returnvalue = "";
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null)
			{
				sb.append(line + NL);
			}
			returnvalue = sb.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (IOException e) { }
			}
		}
		return returnvalue;
	}

	/**
	 * True only for 302, 303 and 307; a 301 or any other status counts as no redirect.
	 */
	public boolean IsRedirect(HttpResponse response)
	{
		boolean bvalue = false;

		int status = response.getStatusLine().getStatusCode();

		if (status == HttpStatus.SC_TEMPORARY_REDIRECT
				|| status == HttpStatus.SC_SEE_OTHER
				|| status == HttpStatus.SC_MOVED_TEMPORARILY)
		{
			bvalue = true;
		}

		return bvalue;
	}

	/**
	 * Returns the Location header for the same three statuses and an empty string otherwise;
	 * HttpClient matches header names without regard to case.
	 */
	public String GetRedirectValue(HttpResponse response)
	{
		String strRedirection = "";

		int status = response.getStatusLine().getStatusCode();

		if (status == HttpStatus.SC_TEMPORARY_REDIRECT
				|| status == HttpStatus.SC_SEE_OTHER
				|| status == HttpStatus.SC_MOVED_TEMPORARILY)
		{
			Header header = response
					.getFirstHeader(c_strHeaderEntryLocation);
			strRedirection = header.getValue();
		}

		return strRedirection;
	}

	/**
	 * Hex MD5 of the UTF-8 bytes, always 32 lowercase digits: each byte is masked with 0xFF to
	 * read it as unsigned, then padded to two digits, so byte -1 gives ff and byte 10 gives 0a.
	 * Returns null if hashing throws.
	 */
	public static final String getMD5HEX(String text)
	{
		String test = null;

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(text.getBytes("UTF-8"));
			byte[] raw = messageDigest.digest();
			StringBuffer hash = new StringBuffer();
			for (int i = 0; i < raw.length; i++)
			{
				String hex = Integer.toHexString((int) raw[i] & 0x000000FF);
				if (hex.length() == 1)
				{
					hex = '0' + hex;
				}
				hash.append(hex);
			}
			return hash.toString();
		}
		catch (Exception e)
		{

		}
		return test;
	}

}
