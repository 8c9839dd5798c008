/*
 * Logs in to a captive portal web form over HTTP or HTTPS. StartAuthentification fetches a test
 * URL with automatic redirects turned off. It follows each redirect itself by recursing, with a
 * shared depth counter. When a page carries a form1 form with hidden __VIEWSTATE and
 * __EVENTVALIDATION fields, it posts a user name and password to the form's action URL.
 * Credentials come from GenerateCredentials, which needs a SIM and a customer number.
 * Caller-supplied values fill in only where the generated ones are empty. Success is judged by
 * whether the login inputs have gone from the reply page.
 */
package com.selsavan.wifi;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selsavan.utils.UsageMeterUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class SmartClientWeb 
{
	// our log tag
	private static final String TAG = "ATTAPNWidget";
	
	/**
	 * Result of scanning a portal page: the form action and the two hidden field values, with
	 * isValid false if any of the three was not found.
	 */
	public class ParsingWebinfo{
		public boolean isValid;
		public String strLoginURL;
		public String strViewState;
		public String strValidation;		
	}
	/**
	 * Generated login: Error holds ErrorSuccess or ErrorNoSimCard, and the two strings are set
	 * only on success.
	 */
	public class CredentialsWispr {
		public int Error;
        public String strUserName;
        public String strPassword;

	}
	
	/**
	 * Header name looked up on redirect responses; getFirstHeader matches header names without
	 * regard to case.
	 */
	String c_strHeaderEntryLocation = "location";
	/**
	 * Result codes returned by StartAuthentification and stored in CredentialsWispr.Error; every
	 * path of StartAuthentification sets one of them, so it never returns 0.
	 */
	public static final int ErrorSuccess = 1;
	public static final int ErrorInternal = 2;
	public static final int ErrorMaxRedirection = 3;
	public static final int ErrorInvalidWisprParsing = 4;
	public static final int ErrorWisprError = 5;
	public static final int ErrorCredentials = 6;
	public static final int ErrorNoSimCard = 7;
	/**
	 * Redirect depth limit. m_uRedirectionCount is raised before each recursive call and lowered
	 * after it, so it tracks the current depth. A further redirect is refused once the depth
	 * reaches 5.
	 */
	int c_uMaxRedirectionCount = 5;
	protected int m_uRedirectionCount = 0;
	protected String m_strLogoffUrl;
	// our wrapped context... may or may not take advantage of it
	protected Context context;
	
	
	protected WifiManager m_WifiManager;
	
	protected TelephonyManager m_TelephonyManager;
	
	protected HttpClient m_httpClient;
	protected HttpParams params;
	
	protected ClientConnectionManager clientConnectionManager; 
	
	/**
	 * Builds one HttpClient shared by all requests, with a thread-safe connection pool for http on
	 * port 80 and https on port 443.
	 */
	public SmartClientWeb(Context context, WifiManager wifimanager, TelephonyManager telephonymanager) {
		
		this.context = context;
		m_WifiManager = wifimanager;
		m_TelephonyManager = telephonymanager;
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// Https connections use the platform certificate verification.
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		params = new BasicHttpParams();
		
	    // Automatic redirects are off so StartAuthentification sees each 302, 303 or 307 itself,
	    // can compare its target with the requested URL and can bound the depth.
	    HttpClientParams.setRedirecting(params, false);
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "utf8");
	    
	    clientConnectionManager = new ThreadSafeClientConnManager(params,schemeRegistry);
		
		m_httpClient = new DefaultHttpClient(clientConnectionManager, params);

		return;
	}
	/**
	 * Returns one of the Error constants. Example: test URL T redirects to portal page P, so the
	 * depth becomes 1 and P is fetched. If P returns the form, it is posted and its outcome
	 * returned. If P instead redirects to P, the comparison ends with ErrorSuccess.
	 */
	public int StartAuthentification(String strUserName, String strPassword,
			String strTestURL) {
		int retour = 0;
		Log.d(TAG,
				"SmartClientWispr StartAuthentification - m_uRedirectionCount:"
						+ m_uRedirectionCount + " - c_uMaxRedirectionCount:"
						+ c_uMaxRedirectionCount);
		if (m_uRedirectionCount > c_uMaxRedirectionCount){
			retour = ErrorMaxRedirection;
			return retour;
		}

		try {
			//
			//First send a request to the test URL
			//
			
			HttpGet httpget = new HttpGet(strTestURL);
			HttpResponse response = m_httpClient.execute(httpget);
			// The body is read before the redirect check, which consumes the entity so its pooled
			// connection can serve the next request on the shared client.
			String strPageContent = ReadHttpResponse(response);
			Log.d(TAG,"StartWebAuthentification");
			if(IsRedirect(response)){
				String strRedirectionURL = GetRedirectValue(response);
				if (strRedirectionURL == null || strRedirectionURL.length() == 0 || !(m_uRedirectionCount < c_uMaxRedirectionCount))
				{
					Log.d(TAG,"StartWebAuthentification - Max Redirection or strRedirectionURL == null");
					retour = ErrorInvalidWisprParsing;
				}
				else
				{
					// A redirect to the very URL just requested is taken as no portal in the way,
					// ending with success instead of looping.
					if (strRedirectionURL.compareToIgnoreCase(strTestURL) != 0)
					{
						Log.d(TAG,"StartWebAuthentification - Start with new url : " + strRedirectionURL);
						m_uRedirectionCount++;
						retour = StartAuthentification(strUserName,strPassword,strRedirectionURL);
						m_uRedirectionCount--;
					}
					else{
						Log.d(TAG,"StartWebAuthentification - Success Wispr not need");
						retour = ErrorSuccess;
					}
				}
			}
			else{
				//
				//Parsing Info for send authentification data
				//
				ParsingWebinfo webinfo = GetParsingInfo(strPageContent);
				
				// A page without all three form parts gets no login attempt and is reported as
				// success, as below.
				if (webinfo.isValid)
				{
					// Null is accepted because GenerateCredentials never reads its argument.
					CredentialsWispr credent = GenerateCredentials(null);
					
					String strFinalUrl = ""; 
					// Resolves the form action against the test URL. Values starting with http are
					// used as is, and root-relative ones get the test URL's scheme and authority.
					// Any other value replaces the last path segment: a test path /a/b.aspx with
					// action login.aspx gives /a/login.aspx on the same scheme and host.
					if (webinfo.strLoginURL.startsWith("http")){
						strFinalUrl = webinfo.strLoginURL;
					}
					else if (webinfo.strLoginURL.startsWith("/")){
		                Uri testUri = Uri.parse(strTestURL);
		                strFinalUrl = testUri.getScheme() + "://" + testUri.getAuthority()+ webinfo.strLoginURL;
					}
					else{
		                Uri testUri = Uri.parse(strTestURL);
		                String strBasePath = testUri.getPath();
		                // A null path or one without a slash falls back to the root.
		                int iSlash = strBasePath == null ? -1 : strBasePath.lastIndexOf('/');
		                strFinalUrl = testUri.getScheme() + "://" + testUri.getAuthority()+ (iSlash < 0 ? "/" : strBasePath.substring(0, iSlash + 1)) + webinfo.strLoginURL;
					}
					HttpPost pPostLoginRequest = new HttpPost(strFinalUrl);
	                List<NameValuePair> postArgs = new ArrayList<NameValuePair>();
	                NameValuePair pair;
	                // Echoes the two hidden values from the page, so the post matches the form the
	                // server issued.
	                postArgs.add(new BasicNameValuePair("__VIEWSTATE", webinfo.strViewState));
	                postArgs.add(pair = new BasicNameValuePair("__EVENTVALIDATION", webinfo.strValidation));
	                // Generated credentials win. The caller's user name and password are used only
	                // when the generated ones are null or empty, as when no SIM is present.
	                postArgs.add(pair = new BasicNameValuePair("txtUsername", credent.strUserName != null && credent.strUserName.length() != 0? credent.strUserName:strUserName));
	                postArgs.add(pair = new BasicNameValuePair("txtPassword", credent.strPassword != null && credent.strPassword.length() != 0? credent.strPassword:strPassword));
	                pPostLoginRequest.setEntity(new UrlEncodedFormEntity(postArgs));
	                
	            	HttpResponse pPostLoginResponse = m_httpClient.execute(pPostLoginRequest);
	            	strPageContent = ReadHttpResponse(pPostLoginResponse);
					// The login form is still shown when the login failed
					Pattern patternPatternUserError = Pattern.compile("<input name.\"txtUsername\"");
					Pattern patternPasswordError = Pattern.compile("<input name.\"txtPassword\"");
					Matcher matcher =  patternPatternUserError.matcher(strPageContent);
					Matcher matcher2 = patternPasswordError.matcher(strPageContent);
					// Both inputs still present means the form came back, so the login is reported
					// as failed with ErrorInvalidWisprParsing.
					if (matcher.find() && (matcher2.find()))
						retour = ErrorInvalidWisprParsing;
					else
						retour = ErrorSuccess;
				}
	        	else{
	        			retour = ErrorSuccess;
	        	}
			}
		} catch (Exception e) {
			// Any failure lands here and becomes ErrorInternal. That includes I/O errors, the
			// RuntimeException from ReadHttpResponse and a redirect without a Location header.
			Log.d(TAG,"SmartClientWispr StartAuthentification - Main Catch " + e.toString());
			retour = ErrorInternal;
		}
		
		
		
		return retour;
	}
	
	/**
	 * All three patterns must match for isValid to stay true; each takes its first match. The
	 * patterns allow only spaces, not tabs or newlines, between attributes, and need the
	 * attributes in exactly the order written. The captured action excludes quotes, so it stops at
	 * the closing quote.
	 */
	private ParsingWebinfo GetParsingInfo(String strPageContent)
	{
		ParsingWebinfo webinfo = new ParsingWebinfo();
		
		webinfo.isValid = true;
		
		Pattern patternPatternForm = Pattern.compile("<form *name.\"form1\" *method.\"post\" *action.\"([^\"]+)\" *id.\"form1\">");
		Matcher matcher = patternPatternForm.matcher(strPageContent);
		if (matcher.find()) {
			webinfo.strLoginURL = matcher.group(1);
        }
        else
        	webinfo.isValid = false;


		Pattern patternViewState = Pattern.compile("<input *type.\"hidden\" *name.\"__VIEWSTATE\" *id.\"__VIEWSTATE\" *value.\"([^\"]+)\"");
		matcher =  patternViewState.matcher(strPageContent);
        if (matcher.find()) {
        	webinfo.strViewState = matcher.group(1);
        }
        else
        	webinfo.isValid = false;
        
		Pattern patternValidation = Pattern.compile("<input *type.\"hidden\" *name.\"__EVENTVALIDATION\" *id.\"__EVENTVALIDATION\" *value.\"([^\"]+)\"");
		matcher =  patternValidation.matcher(strPageContent);
        if (matcher.find()) {
        	webinfo.strValidation = matcher.group(1);
        }
        else
        	webinfo.isValid = false;

		return webinfo;
	}

	public boolean CompatibleHotSpot(WifiInfo wifiInfo) {
		return CompatibleHotSpot(wifiInfo.getSSID());
	}
	
	/**
	 * Accepts any SSID; the WifiInfo overload just passes its SSID here.
	 */
	public boolean CompatibleHotSpot(String strSSID){
		return true;
	}
	
	/**
	 * Builds the login from the customer number. An absent SIM or a null or empty number gives
	 * ErrorNoSimCard with no strings set. The argument is not read.
	 */
	public CredentialsWispr GenerateCredentials(WisprResponse wispr)
	{	
		CredentialsWispr credent = new CredentialsWispr();
		
		int simStat = m_TelephonyManager.getSimState();
        if (simStat  == TelephonyManager.SIM_STATE_ABSENT )
        {
        	Log.d(TAG,"CredentialsWispr - SIM_STATE_ABSENT");
        	credent.Error = ErrorNoSimCard;
        }
       	else{
       		String strUGenUserName = "";
       		// A lookup exception is logged and treated like an empty number.
       		try{
       			strUGenUserName = UsageMeterUtils.getCustomerNumber(context);
       		}
    		catch(Exception ex)
    		{
    			Log.d(TAG,"CredentialsWispr - Exception m_TelephonyManager.getLine1Number : " + ex.toString());
    		}
       		if (strUGenUserName == null)
       			Log.d(TAG,"CredentialsWispr - Sim State : " + simStat + " NULL SIM NUMBER");
       		else
       			Log.d(TAG,"CredentialsWispr - Sim State : " + simStat + " SIM NUMBER available");
       		if(strUGenUserName !=null && strUGenUserName.length() != 0){
       			credent.Error  = ErrorSuccess;
       			credent.strUserName = strUGenUserName;
       			
       			String strPassword = "YOUR_PASSWORD";
        		credent.strPassword = strPassword;
       		}
       		else
       			credent.Error = ErrorNoSimCard;
       	}
        
        
    	return credent;

	}
	
	/**
	 * Applies the same SIM and customer-number tests as GenerateCredentials without building
	 * credentials. Returns true only when the SIM state is not absent and the number is non-empty.
	 */
	public boolean IsValidCredentials()
	{
		boolean retour = true;
		int simStat = m_TelephonyManager.getSimState();
        if (simStat  == TelephonyManager.SIM_STATE_ABSENT )
        	return false;
       	else{
       		String strUGenUserName = null;
       		try{
       			strUGenUserName = UsageMeterUtils.getCustomerNumber(context);
       		}
    		catch(Exception ex){
    		}
       		
       		if(strUGenUserName == null || strUGenUserName.length() <= 0){
       			retour  = false;

       		}
       	}

		return retour;
	}
	
	
	/**
	 * Reads the whole body as text in the platform default charset and ends every line, the last
	 * included, with the system line separator. An IOException is rethrown as a RuntimeException,
	 * and the reader is closed in every case.
	 */
	public String ReadHttpResponse(HttpResponse response)
	{

		String line = "";
		String returnvalue = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		 StringBuffer sBuffer = new StringBuffer("");
		      String NL = System.getProperty("line.separator");
		      while ((line = reader.readLine()) != null) {
		        sBuffer.append(line + NL);
		      }
		      returnvalue = sBuffer.toString(); 
		} catch (IOException e) {
	          e.printStackTrace();
	          throw new RuntimeException(e);
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
		return returnvalue;
	}
	
	/**
	 * Only 302, 303 and 307 count as redirects; 301 and 308 fall through to form parsing like an
	 * ordinary page.
	 */
	public boolean IsRedirect(HttpResponse response)
	{
		boolean bvalue = false;
	      final int statusCode = response.getStatusLine().getStatusCode();
	      if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT ||
	          statusCode == HttpStatus.SC_SEE_OTHER ||
	          statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
	    	  bvalue = true;
	      }

	    return bvalue;
	}
	
	/**
	 * Returns the Location value for the same three status codes and an empty string otherwise;
	 * StartAuthentification treats an empty value as an invalid redirect.
	 */
	public String GetRedirectValue(HttpResponse response)
	{
		String strRedirection = "";
		final int statusCode = response.getStatusLine().getStatusCode();
	      if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT ||
	          statusCode == HttpStatus.SC_SEE_OTHER ||
	          statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
	    	  Header header = response.getFirstHeader(c_strHeaderEntryLocation);
			  strRedirection = header.getValue(); 
	      }
		
		return strRedirection;
	}

}
