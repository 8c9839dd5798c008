/*
 * Fetches nearby hotspot or retail-store locations from remote services and turns each reply into
 * HotSpotLocation objects. One path sends the coordinates as query parameters and reads a JSON
 * object whose entries sit under the keys "0", "1" and so on. The other two fill a SOAP envelope
 * template, post it with connect and read timeouts, and walk the XML reply. That walk copies
 * header fields into a result map and turns each "item" element into a location with a haversine
 * distance from the user. All three paths fill the static m_HotspotList and return that same
 * object, so every instance and caller shares it.
 */
package com.selsavan.hotspotlocator;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.selsavan.app.Log;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.usagemeter.results.AbstractResult;
import com.selsavan.usagemeter.results.IntResult;
import com.selsavan.usagemeter.results.StringResult;
import com.selsavan.utils.UsageMeterUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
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
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HotspotLocatorHelper {
	
	private static final String SERVER_URL = "http://locator.example/";
	
	/**
	 * Holds the last JSON reply parsed by GetRequestLocator; CreateHotspotListfromJson reads only
	 * this field, so it must be set before that call.
	 */
	private static JSONObject m_HotspotListJson = null;
	
	/**
	 * Shared by every instance and returned by reference. The JSON path swaps in a new list, but
	 * the SOAP paths clear this one in place, so a list a caller got from an earlier SOAP call is
	 * emptied by the next one.
	 */
	private static ArrayList<HotSpotLocation> m_HotspotList = new ArrayList<HotSpotLocation>();
	
	/**
	 * Caps the JSON path at six entries, keys "0" through "5".
	 */
	private static int RESULT_MAX_COUNT = 6;

	/**
	 * Builds a new client per call with plain sockets on port 80 and SSL on 443, and sets no
	 * timeouts, so library defaults apply. On any failure before parsing it logs and returns
	 * m_HotspotList unchanged, which may still hold an earlier call's results.
	 */
	public ArrayList<HotSpotLocation> GetRequestLocator( String latitude , String longitude) {
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(
	            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	 
	    HttpParams params = new BasicHttpParams();
	    SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
	    
		HttpClient client = new DefaultHttpClient(mgr, params);
		
		// The coordinates are concatenated unescaped, so "40.1" and "-74.2" give
		// "?latitude=40.1&longitude=-74.2" on the server base.
		final String url = SERVER_URL+"?latitude="+latitude+"&longitude="+longitude;
		final HttpPost pPostSyncRequest = new HttpPost(url);

		try{
			final HttpResponse response = client.execute(pPostSyncRequest);
			String strResponse = ReadHttpResponse(response);
			JSONTokener jsonParser = new JSONTokener(strResponse);
			// The cast expects the top-level JSON value to be an object; an array reply throws
			// ClassCastException, which the generic catch logs.
			m_HotspotListJson = (JSONObject) jsonParser.nextValue();
			
			CreateHotspotListfromJson();
		}
		catch(UnsupportedEncodingException e)
		{
			Log.d("ATTAPNWidget", "Hotspot locator serveur error", e); 
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("ATTAPNWidget", "Hotspot locator serveur error", e); 
		} finally {
			// Runs on success or failure and closes the single connection this per-call manager
			// owns.
			mgr.shutdown();
		}
		return m_HotspotList;
	}
	
	/**
	 * Reads entries under "0", "1", ... in order and stops at the first missing key or after
	 * RESULT_MAX_COUNT. Keys "0", "1", "3" yield only two entries. Latitude, Longitude and
	 * Distance are required, and a missing or bad one throws, ending the loop but keeping the
	 * entries already added. The text fields fall back to "".
	 */
	private void CreateHotspotListfromJson() {
		int hscount = 0;
		// A fresh list leaves lists returned earlier untouched; the clear that follows acts on the
		// new, already empty list.
		m_HotspotList = new ArrayList<HotSpotLocation>();
		m_HotspotList.clear();
		try {
			while((m_HotspotListJson.has( String.valueOf(hscount)) && hscount<RESULT_MAX_COUNT))
			{
				JSONObject item = m_HotspotListJson.getJSONObject(String.valueOf(hscount));
				
				double latitude = item.getDouble("Latitude");
				double longitude = item.getDouble("Longitude");
				// Distance is read as text and parsed, so a non-numeric value throws
				// NumberFormatException into the catch below.
				final double distance = Double.valueOf(item.getString("Distance"));
				// GeoPoint takes integer microdegrees: 40.712776 becomes 40712776, and the cast
				// truncates toward zero.
				int lat = (int)(latitude * 1E6);
				int lng = (int)(longitude * 1E6);
				String Name = "",Address1 = "",Address2 = "",City = "",ZipCode = "",State="";
				
				if(item.has("Name"))
				{
					Name = item.getString("Name");
				}
				if(item.has("Address1"))
				{
					Address1 = item.getString("Address1");
				}
				if(item.has("Address2"))
				{
					Address2 = item.getString("Address2");
				}
				if(item.has("City"))
				{
					City = item.getString("City");
				}
				if(item.has("Zip Code"))
				{
					ZipCode = item.getString("Zip Code");
				}
				if(item.has("State"))
				{
					State = item.getString("State");
				}				
				
				
				// JSON entries get the constant 1 as first argument and an empty phone string,
				// since the reply carries no phone field.
				m_HotspotList.add(new HotSpotLocation( 1, Name, Address1, Address2, City, ZipCode, State, "", new GeoPoint(lat, lng),distance));
				hscount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the body lines with the platform line separator, so the last line also gains one and
	 * CRLF endings are normalised. Bytes are decoded with the platform default charset. An
	 * IOException yields "", because returnvalue is only assigned after the loop ends; a null
	 * entity throws NullPointerException, which the callers' generic catch handles.
	 */
	private String ReadHttpResponse(final HttpResponse response){
		String returnvalue = "";
		
	    BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    StringBuffer sb = new StringBuffer("");
		    String line="";
		    String NL = System.getProperty("line.separator");
		    while ((line = in.readLine()) != null) {
		        sb.append(line + NL);
		    }
		    returnvalue = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
	    
	    return returnvalue;
	}
	/*
	 * holds the values read from the SOAP response header
	 */
	protected HashMap<Integer, AbstractResult<?>> currentServerLocations = null;
	
	/*
	 * holds the default values of the SOAP response header fields
	 */
	protected static final HashMap<Integer, AbstractResult<?>> DEFAULT_SERVER_SOAP_LOCATION = new HashMap<Integer, AbstractResult<?>>() {
		{
			// Key 1 starts as -1 under header name responseCode and key 2 as "" under
			// responseMessage. Each request copies this map, but the copy shares these same result
			// objects, so any state readFromString changes in them also shows through this default
			// map.
			put(APP_ERROR_CODE, new IntResult("responseCode", -1));
			put(APP_ERROR_DESCRIPTION, new StringResult("responseMessage", ""));
		}
	};
	
	/**
	 * The two %s slots take latitude then longitude as raw text; radius 15 and count 30 are fixed
	 * in the template.
	 */
	private static final String c_strWiFiLocationRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gat=\"http://gateway.example\"><soapenv:Header>   <gat:MAGHeader>      <gat:applicationName>ACMTUsageMeter</gat:applicationName>      <gat:password>YOUR_MAG_PASSWORD</gat:password>      <gat:applicationVersion>3.0</gat:applicationVersion>   </gat:MAGHeader></soapenv:Header><soapenv:Body>   <gat:getWifiLocations>      <gat:request>         <gat:userLatitude>%s</gat:userLatitude>         <gat:userLongitude>%s</gat:userLongitude>         <gat:radius>15</gat:radius>         <gat:wifiCount>30</gat:wifiCount>      </gat:request>   </gat:getWifiLocations></soapenv:Body></soapenv:Envelope>";
	/**
	 * Three %s slots in order: channel type, latitude, longitude.
	 */
	private static final String c_strRetailStoreLocationRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gat=\"http://gateway.example\"><soapenv:Header>   <gat:MAGHeader>      <gat:applicationName>ACMTUsageMeter</gat:applicationName>      <gat:password>YOUR_MAG_PASSWORD</gat:password>      <gat:applicationVersion>3.0</gat:applicationVersion>   </gat:MAGHeader></soapenv:Header><soapenv:Body>   <gat:getRetailLocations>      <gat:request>         <gat:channelType>%s</gat:channelType>         <gat:userLatitude>%s</gat:userLatitude>         <gat:userLongitude>%s</gat:userLongitude>         <gat:radius>15</gat:radius>         <gat:locationCount>30</gat:locationCount>      </gat:request>   </gat:getRetailLocations></soapenv:Body></soapenv:Envelope>";
	
	/**
	 * Keys for the header result maps; the trailing comments give the result type each key holds.
	 */
	protected static final int APP_ERROR_CODE = 1; // Integer
	protected static final int APP_ERROR_DESCRIPTION = 2; // String
	
	/**
	 * Static, so it serialises the two SOAP methods across all instances while they clear and
	 * refill the shared list and replace currentServerLocations.
	 */
	private static Lock lock = new ReentrantLock();
	
	/**
	 * Holds the lock from the clear to just before the return, with a 10 s connect and 15 s read
	 * timeout. Transport errors are logged and an empty list is returned. Parse errors are handled
	 * inside readResponse, so any items parsed before an error stay in the list.
	 */
	public ArrayList<HotSpotLocation> GetRequestWiFiLocator( final Context context, final String strlatitude , final String strlongitude) {
		// Double.valueOf throws NumberFormatException for non-numeric text, before the lock is
		// taken and any request is built; the raw strings are what go into the XML.
		final double latidude = Double.valueOf(strlatitude);
		final double longitude = Double.valueOf(strlongitude);
		lock.lock();
		m_HotspotList.clear();
		currentServerLocations = new HashMap<Integer, AbstractResult<?>>(DEFAULT_SERVER_SOAP_LOCATION);
		UsageMeterUtils.getCustomerNumber(context);
		
		// The original strings, not the parsed doubles, fill the envelope, so "40.1" appears as
		// written in userLatitude.
		final String strRequest = String.format(c_strWiFiLocationRequest, strlatitude, strlongitude);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(
	            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	 
	    HttpParams params = new BasicHttpParams();
	    SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
	    //Set the timeout in milliseconds until a connection is established. 
	    //The default value is zero, that means the timeout is not used.
	    int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection); 
	    //Set the default socket timeout (SO_TIMEOUT) 
	    //in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 15000;
	    HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		HttpClient client = new DefaultHttpClient(mgr, params);
		
		// The gateway address comes from preferences, with the given URL passed along with the
		// context.
		String strWiFiLocationUrl = PreferencesUtils.getMAGUrl(context , "https://gateway.example/usagegateway/services/UsageService");
		HttpPost post = new HttpPost(strWiFiLocationUrl);
		post.addHeader("SOAPAction", "getWifi");
		try {
			StringEntity entity = new StringEntity(strRequest);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			
			// The last argument names the element whose direct children carry the header fields in
			// this reply.
			readResponse( response , context , latidude , longitude , "getWifiLocationsResponse");
			
		} catch (Exception e) {
            Log.d("ATTAPNWidget", "Server connection error", e); 	
		} finally {
			mgr.shutdown();
		}
		// The lock is released before the return, so the shared list handed back can be cleared by
		// the next call on any thread.
		lock.unlock();
		return m_HotspotList;
	}

	/**
	 * Same flow as GetRequestWiFiLocator with a different template, SOAPAction and response
	 * element, and a 10 s timeout for both connecting and reading.
	 */
	public ArrayList<HotSpotLocation> GetRequestRetailStoresLocator(Context context , String strlatitude , String strlongitude ){
		final double latidude = Double.valueOf(strlatitude);
		final double longitude = Double.valueOf(strlongitude);
		lock.lock();
		m_HotspotList.clear();
		
		currentServerLocations = new HashMap<Integer, AbstractResult<?>>(DEFAULT_SERVER_SOAP_LOCATION);
		UsageMeterUtils.getCustomerNumber(context);
		
		// A fixed channel-type literal fills the first slot, matching the template's placeholder
		// order.
		final String strRequest = String.format(c_strRetailStoreLocationRequest, "ATT", strlatitude, strlongitude);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(
	            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	 
	    HttpParams params = new BasicHttpParams();
	    SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
	  //Set the timeout in milliseconds until a connection is established. 
	    //The default value is zero, that means the timeout is not used.
	    int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection); 
	    //Set the default socket timeout (SO_TIMEOUT) 
	    //in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 10000;
	    HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		HttpClient client = new DefaultHttpClient(mgr, params);
		
		String strWiFiLocationUrl = PreferencesUtils.getMAGUrl( context , "https://gateway.example/usagegateway/services/UsageService" );
		HttpPost post = new HttpPost(strWiFiLocationUrl);
		post.addHeader("SOAPAction", "getRetailLocations");
		try {
			StringEntity entity = new StringEntity(strRequest);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			
			readResponse( response , context , latidude , longitude , "getRetailLocationsResponse");
			
		} catch (Exception e) {
            Log.d("ATTAPNWidget", "Server connection error", e); 	
		} finally {
			mgr.shutdown();
		}
		lock.unlock();
		return m_HotspotList;
	}
	
	/**
	 * Parses the whole body as DOM. Header values go into currentServerLocations, and each named
	 * "item" becomes a location added to m_HotspotList. Any exception is printed and ends parsing,
	 * keeping the entries added so far.
	 */
	private void readResponse( HttpResponse response , Context context , double userLatitude , double userLongitude , String nodeName ) {
		String str_response = ReadHttpResponse(response);
		
		try
		{
			DocumentBuilderFactory spf = DocumentBuilderFactory.newInstance();
			try {
				// Rejects replies that carry a DOCTYPE declaration when the parser supports this
				// feature; if it doesn't, parsing goes on with default settings.
				spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the platform parser does not support this feature
			}
	        DocumentBuilder documentBuilder = spf.newDocumentBuilder();
	        // Re-encodes with the platform default charset, matching the default decode in
	        // ReadHttpResponse.
	        InputStream in = new ByteArrayInputStream(str_response.getBytes());
	        Document document = documentBuilder.parse(in);
			 
	        Element pRootElement = document.getDocumentElement();
	        if(pRootElement != null)
	        {
	        	String mainName = pRootElement.getNodeName();
	        	// The root's qualified name must match including its prefix, so a reply rooted at
	        	// "S:Envelope" yields no header values and no items.
	        	if( mainName.compareToIgnoreCase("soapenv:Envelope") == 0 )
	        	{
					// Depth-first search below the root for the first element named nodeName,
					// ignoring case.
					Element pResponseElement = GetFirstNodeElementByName(pRootElement, nodeName);
					
					if(pResponseElement != null)
					{
						Node pChild = pResponseElement.getFirstChild();
			            while(pChild != null){
			            	// Only element children carry header fields (other nodes give empty text,
			            	// skipped below); the name and text of each direct child of the response
			            	// element are matched against the result entries below.
			            	Element pChildElement = ConvertToElement(pChild);
		            		String nodeKey = pChildElement == null ? "" : pChildElement.getNodeName();
		            		String nodeValue = pChildElement == null ? "" : pChildElement.getTextContent();
		            		// The literal text "999999.0" is stored as "0".
		            		if(nodeValue.equalsIgnoreCase("999999.0")){
		            			nodeValue = "0";
		            		}
		    				// Empty text, including that of non-element children, is never stored.
		    				if(nodeValue.length() != 0)
		    				{
		    					// Every entry whose headerName matches ignoring case is updated,
		    					// so a child named responseCode goes to the entry under key 1.
		    					for (int key : currentServerLocations.keySet()) {				
		    						AbstractResult<?> result = currentServerLocations.get(key);
		    						if (result.headerName.equalsIgnoreCase(nodeKey)) {
		    							result.readFromString(nodeValue);
		    							Log.d("ATTAPNWidget", "the header was stored into result");
		    						}
		    					}
		    				}
		    				pChild = pChild.getNextSibling();
			            }
					
			            // Searches the whole document, not only below the response element, and
			            // matches the exact qualified name. The factory is left
			            // non-namespace-aware, so a prefixed "gat:item" would not match.
			            NodeList nodeList=  document.getElementsByTagName("item");
		        		if( nodeList != null) {

					        {
					        	for (int idx = 0; idx < nodeList.getLength(); idx++) {
									
									String Name = "",  Address1 = "",Address2 = "", City = "" , ZipCode = "" , State = "",Phone = "";
									int lat = 0, lng = 0; 
									double HSlatitude = 0;
									double HSlongitude = 0;
									Node node = nodeList.item(idx);
										// Hotspot and retail child names fill the same fields, so
										// one loop serves both replies; if a name repeats, the
										// later child wins.
										for (int i=0; i< node.getChildNodes().getLength();i++)
										{
											Node temp = node.getChildNodes().item(i);			
											if(temp.getNodeName().equalsIgnoreCase("hotspotName") )                
											{
												Name = temp.getTextContent();
											} 
											else if(temp.getNodeName().equalsIgnoreCase("retailName") ){
												Name = temp.getTextContent();
											}
											
											else if(temp.getNodeName().equalsIgnoreCase("hotspotLatitude") ){
												// Non-numeric text throws NumberFormatException,
												// which ends parsing of all remaining items.
												HSlatitude = Double.valueOf(temp.getTextContent());
												lat = (int) (HSlatitude * 1E6);
											}
											else if(temp.getNodeName().equalsIgnoreCase("retailLatitude") ){
												HSlatitude = Double.valueOf(temp.getTextContent());
												lat = (int) (HSlatitude * 1E6);
											}
											
											else if(temp.getNodeName().equalsIgnoreCase("hotspotLongitude") ){
												HSlongitude = Double.valueOf(temp.getTextContent());
												lng = (int) (HSlongitude * 1E6);
											}
											else if(temp.getNodeName().equalsIgnoreCase("retailLongitude") ){
												HSlongitude = Double.valueOf(temp.getTextContent());
												lng = (int) (HSlongitude * 1E6);
											}
											
											else if(temp.getNodeName().equalsIgnoreCase("retailPhone") ){             
												Phone = temp.getTextContent();
											} 
											else if(temp.getNodeName().equalsIgnoreCase("hotspotAddress") || temp.getNodeName().equalsIgnoreCase("retailAddress")) {  
												// Reads only the direct children of the address
												// element, matching names ignoring case.
												for (int j=0; j< temp.getChildNodes().getLength();j++)   {
													Node n = temp.getChildNodes().item(j);
													if(n.getNodeName().equalsIgnoreCase("StreetAddress1"))
														Address1 = n.getTextContent();
													else if(n.getNodeName().equalsIgnoreCase("StreetAddress2"))
														Address2 = n.getTextContent();
													else if(n.getNodeName().equalsIgnoreCase("City"))                    
														City = n.getTextContent();
													else if(n.getNodeName().equalsIgnoreCase("Zip"))                    
														ZipCode = n.getTextContent();
													else if(n.getNodeName().equalsIgnoreCase("State"))                    
														State = n.getTextContent();
												}  
											}						
										}	// node children end
									
									    // Items without a name are skipped. A named item missing
									    // coordinates keeps 0, and its distance is measured to
									    // 0,0.
									    if( null != Name && Name.length()>0 ) {
											double distance = calculateDistance(userLatitude, userLongitude ,  HSlatitude , HSlongitude);
											m_HotspotList.add( new HotSpotLocation( 1, Name, Address1, Address2, City, ZipCode, State, Phone, new GeoPoint(lat, lng),distance) );
									    }
								}
					        }
		        		}
	        		}
	        	}
	        }
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	  /**
	   * Haversine distance in kilometres on a 6371 km sphere. For two points one degree of
	   * latitude apart on the same longitude, dLat = 0.0174533, a = sin²(0.0087266) ≈ 7.615e-5, c
	   * ≈ 0.0174533, and d ≈ 111.19 km.
	   */
	  public double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
	      double dLat = Math.toRadians((lat2 - lat1));
	      double dLon = Math.toRadians((lon2 - lon1)); 

	      double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	                 Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
	                 Math.sin(dLon/2) * Math.sin(dLon/2); 

	      double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
	      final int earthRadius = 6371; // Radius of the earth
	      double d = earthRadius * c;

	      return d;
	  }
	/**
	 * Casts the entry to IntResult and unboxes its value; a missing id gives NullPointerException
	 * and a non-int entry ClassCastException.
	 */
	private int getItemsCount(final HashMap<Integer, AbstractResult<?>> response, final int id ) {
		return ((IntResult) response.get(id)).value.intValue();
	}
	
	/**
	 * Pre-order depth-first search that returns the first descendant of pRootElement, never
	 * pRootElement itself, whose name matches ignoring case. Non-element children fail the cast,
	 * are caught, and are skipped with their subtree.
	 */
	private Element GetFirstNodeElementByName(Element pRootElement, String name)
    {
		Node pChild = pRootElement.getFirstChild();
        while (pChild != null)
        {
        	try
        	{
	            Element elem = ((Element)pChild);
	            if (elem.getNodeName().compareToIgnoreCase(name) == 0)
	                return elem;
	            Element ret = GetFirstNodeElementByName(elem, name);
	            if (ret != null)
	                return ret;
        	}
        	catch(Exception e)
			{
				// non-element children are skipped
			}
        	pChild = pChild.getNextSibling();
        }
        return null;
    }
	
    /**
     * Returns the node cast to Element, or null when the cast fails for any other node type.
     */
    private Element ConvertToElement(Node node)
    {
        Element elem = null;
        try
        {
            elem = ((Element)node);
        }
        catch(Exception e)
        {
            // not an element
        }
        return elem;
    }
}
