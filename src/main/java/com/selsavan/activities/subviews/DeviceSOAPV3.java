/*
 * Fetches shared-data usage for the customer's line from a SOAP gateway and mirrors it into the
 * local device store. update() fills the shared-account request with the escaped customer number,
 * posts it, and passes the response to readResponse. readResponse parses the XML and upserts one
 * device row per subscriberInfo element through insertOrUpdateDevice. It then deletes rows for
 * numbers no longer returned and saves the group totals as a SharedAccountItem. The dbStuffs
 * helper is opened and closed inside readResponse, so insertOrUpdateDevice works only during that
 * call.
 */
package com.selsavan.activities.subviews;

import android.content.Context;
import android.os.Handler;

import com.selsavan.app.Log;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.usagemeter.results.AbstractResult;
import com.selsavan.usagemeter.results.BoolResult;
import com.selsavan.usagemeter.results.DoubleResult;
import com.selsavan.usagemeter.results.FullDateIsoResult;
import com.selsavan.usagemeter.results.IntResult;
import com.selsavan.usagemeter.results.ShortDateResult;
import com.selsavan.usagemeter.results.StringResult;
import com.selsavan.utils.UsageMeterUtils;


import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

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
import org.apache.http.params.HttpParams;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceSOAPV3{


	/**
	 * Integer keys for statistic slots; each value from 1 to 43 is used once, so they can key
	 * DEVICES_SERVER_SOAP_STATISTICS without collisions.
	 */
	protected static final int MARKET_ID 														= 13;
	protected static final int APP_ERROR_CODE 													= 1;
	protected static final int APP_ERROR_DESCRIPTION 											= 2;

	protected static final int SERVER_DATE 														= 12;
	protected static final int SUBSCRIBER_REMAINING_UNITS 										= 3;
	protected static final int SUBSCRIBER_FIRST_DAY_OF_NEXT_CYCLE 								= 4;
	protected static final int SUBSCRIBER_ALLOTED_UNITS 										= 6;
	protected static final int SUBSCRIBER_USED_UNITS 											= 5;
	protected static final int SUBSCRIBER_OVERAGE_UNITS 										= 7;
	protected static final int SUBSCRIBER_UNBILLED_EVENTS_DATE 									= 8;
	protected static final int SUBSCRIBER_UNITS_OF_MEASURE 										= 9;
	protected static final int SUBSCRIBER_START_DATE_SESSION 									= 10;
	protected static final int SUBSCRIBER_END_DATE_SESSION 										= 11;
	protected static final int SUBSCRIBER_QUANTITY_OF_STACKED_SESSIONS 							= 14;
	protected static final int SUBSCRIBER_ACCOUNT_TYPE 											= 15;
	protected static final int SUBSCRIBER_ACCOUNT_SUBTYPE 										= 16;
	protected static final int SUBSCRIBER_SPEEDTIER 											= 17;
	protected static final int SUBSCRIBER_PLAN_DESCRIPTION 										= 18;
	protected static final int SUBSCRIBER_PLAN_CODE 											= 19;
	protected static final int SUBSCRIBER_PLAN_COST 											= 20;
	protected static final int SUBSCRIBER_MHS_FLAG 												= 21;
	protected static final int SUBSCRIBER_OFFER_DESCRIPTION 									= 22;
	protected static final int SUBSCRIBER_BILL_DATE 											= 23;
	protected static final int SUBSCRIBER_BILL_DUE_DATE 										= 24;
	protected static final int SUBSCRIBER_BILL_CYCLE 											= 25;
	protected static final int SUBSCRIBER_SHARE_DATA_INDICATOR 									= 26;
	protected static final int SUBSCRIBER_IMEI_TYPE 											= 27;
	protected static final int SUBSCRIBER_SHARED_USED_UNITS 									= 28;
	protected static final int SUBSCRIBER_SHARED_OVERAGE_UNITS 									= 29;
	
	protected static final int SUBSCRIBER_INTL_ALLOTED_UNITS 									= 30; 
	protected static final int SUBSCRIBER_INTL_REMAINING_UNITS 									= 31;  
	protected static final int SUBSCRIBER_INTL_UNITS_OF_MEASURE 								= 32; 
	protected static final int SUBSCRIBER_INTL_USED_UNITS 										= 33; 
	protected static final int SUBSCRIBER_INTL_UNBILLED_EVENTS_DATE 							= 34; 
	protected static final int SUBSCRIBER_INTL_END_DATE_SESSION 								= 35; 
	protected static final int SUBSCRIBER_INTL_QUANTITY_OF_STACKED_SESSIONS 					= 36; 
	protected static final int SUBSCRIBER_INTL_ACCOUNT_TYPE 									= 37; 
	protected static final int SUBSCRIBER_INTL_ACCOUNT_SUBTYPE 									= 38;
	protected static final int SUBSCRIBER_INTL_SPEEDTIER 										= 39; 
	protected static final int SUBSCRIBER_INTL_PLAN_DESCRIPTION									= 40;
	protected static final int SUBSCRIBER_INTL_PLAN_CODE 										= 41;
	protected static final int SUBSCRIBER_INTL_PLAN_COST 										= 42;
	protected static final int SUBSCRIBER_INTL_OFFER_DESCRIPTION 								= 43; 
	
	/**
	 * Built with double-brace initialization, which makes an anonymous HashMap subclass. Only keys
	 * 17 to 28 and 30 to 43 get entries, so a get for MARKET_ID, SERVER_DATE or
	 * SUBSCRIBER_SHARED_OVERAGE_UNITS returns null.
	 */
	protected static final HashMap<Integer,AbstractResult<?>> DEVICES_SERVER_SOAP_STATISTICS 	= new HashMap<Integer,AbstractResult<?>>() {{

		put(SUBSCRIBER_SPEEDTIER,				new StringResult("speedTier", ""));
		put(SUBSCRIBER_PLAN_DESCRIPTION,		new StringResult("planDescription", ""));
		put(SUBSCRIBER_PLAN_CODE,				new StringResult("planCode", ""));
		put(SUBSCRIBER_PLAN_COST,				new DoubleResult("planCost", 0D, true));
		put(SUBSCRIBER_MHS_FLAG,				new BoolResult("isMHS", false));
		put(SUBSCRIBER_OFFER_DESCRIPTION,		new StringResult("offerDescription", ""));
		put(SUBSCRIBER_BILL_DATE,				new ShortDateResult("billDate", 0L, "yyyyMMdd"));
		put(SUBSCRIBER_BILL_DUE_DATE,			new ShortDateResult("billDueDate", 0L,"yyyyMMdd"));
		put(SUBSCRIBER_BILL_CYCLE,				new IntResult("billCycle", 0));
		put(SUBSCRIBER_SHARE_DATA_INDICATOR,	new StringResult("sharedDataIndicator", ""));
		put(SUBSCRIBER_IMEI_TYPE,				new StringResult("IMEIType", ""));
		put(SUBSCRIBER_SHARED_USED_UNITS,		new DoubleResult("sharedUsedUnits", 0D, true));

		put(SUBSCRIBER_INTL_ALLOTED_UNITS,			new DoubleResult("IntlallotedUnits", 0D, true));
		put(SUBSCRIBER_INTL_REMAINING_UNITS,		new DoubleResult("IntlremainingUnits", 0D, "999999.0", true));  
		put(SUBSCRIBER_INTL_UNITS_OF_MEASURE,	 	new StringResult("IntlunitOfMeasure", "MB")); 
		put(SUBSCRIBER_INTL_USED_UNITS,				new DoubleResult("IntlusedUnits", 0D, true)); 
		put(SUBSCRIBER_INTL_UNBILLED_EVENTS_DATE,	new FullDateIsoResult("IntleventThroughDate", 0L));
		put(SUBSCRIBER_INTL_END_DATE_SESSION,		new FullDateIsoResult("IntlendDateOfSession", 0L));
		put(SUBSCRIBER_INTL_QUANTITY_OF_STACKED_SESSIONS, new IntResult("IntlquantityOfStackedSessions", 0)); 
		put(SUBSCRIBER_INTL_ACCOUNT_TYPE,			new StringResult("IntlaccountType", "")); 
		put(SUBSCRIBER_INTL_ACCOUNT_SUBTYPE,		new StringResult("IntlaccountSubType", ""));
		put(SUBSCRIBER_INTL_SPEEDTIER, 				new StringResult("IntlspeedTier", "")); 
		put(SUBSCRIBER_INTL_PLAN_DESCRIPTION,		new StringResult("IntlplanDescription", ""));
		put(SUBSCRIBER_INTL_PLAN_CODE, 				new StringResult("IntlplanCode", ""));
		put(SUBSCRIBER_INTL_PLAN_COST, 				new DoubleResult("IntlplanCost", 0D, true));
		put(SUBSCRIBER_INTL_OFFER_DESCRIPTION,	 	new StringResult("IntlofferDescription", "")); 

	}};

	/**
	 * String.format fills %1$s with the caller's number, which is already escaped; the header
	 * values and the version stay fixed text.
	 */
	private static final String c_strSharedAccountRequest =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gat=\"http://gateway.wireless.att.com\" xmlns:get=\"http://gateway.wireless.att.com/GetSharedDataInfoRequest.xsd\">"
					+   "   <soapenv:Header>"
					+      "      <gat:MAGHeader>"
					+         "         <gat:applicationName>APP_NAME_PLACEHOLDER</gat:applicationName>"
					+         "         <gat:password>PASSWORD_PLACEHOLDER</gat:password>"
					+         "         <gat:applicationVersion>3.0</gat:applicationVersion>"
					+      "      </gat:MAGHeader>"
					+   "   </soapenv:Header>"
					+   "   <soapenv:Body>"
					+      "      <get:GetSharedDataInfoRequest>"
					+         "         <get:CTN>%1$s</get:CTN>"
					+      "      </get:GetSharedDataInfoRequest>"
					+   "   </soapenv:Body>"
			+"</soapenv:Envelope>";

	/**
	 * The action element is always Allow; only the subscriber number in %1$s changes between
	 * calls.
	 */
	private static final String c_strUpdateSharedSubscriberDataAccess =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gat=\"http://gateway.wireless.att.com\" xmlns:upd=\"http://gateway.wireless.att.com/UpdSharedDataAccessReq.xsd\" xmlns:upd1=\"http://UpdSharedDataAccessReq_xsd.gateway.wireless.att.com\">" +
					"  <soapenv:Header>" + 
					"      <gat:MAGHeader>" + 
					"         <gat:applicationName>APP_NAME_PLACEHOLDER</gat:applicationName>" + 
					"         <gat:password>PASSWORD_PLACEHOLDER</gat:password>" +
					"         <gat:applicationVersion>3.0</gat:applicationVersion>" + 
					"      </gat:MAGHeader>" +
					"   </soapenv:Header>" + 
					"   <soapenv:Body>" + 
					"      <upd:UpdSharedDataAccessReq>" +
					"         <upd:subRequestInfo>" +
					"            <upd1:subscriberCTN>%1$s</upd1:subscriberCTN>" + 
					"            <upd1:action>Allow</upd1:action>" + 
					"         </upd:subRequestInfo>" + 
					"      </upd:UpdSharedDataAccessReq>" +
					"   </soapenv:Body>" +
					"</soapenv:Envelope>";

	/**
	 * Assigned anew on each readResponse call and closed at its end; insertOrUpdateDevice relies
	 * on it being open.
	 */
	private DeviceHelper dbStuffs;
	private Context context;

	/**
	 * Keeps the context, which each request later uses to read the customer number and the gateway
	 * URL preference.
	 */
	public DeviceSOAPV3(Context context, Handler handler) {
		this.context = context;
	}

	/**
	 * Returns true when the request was built, sent and handed to readResponse without an
	 * exception escaping. Errors thrown inside readResponse's own try block are caught there, so
	 * they do not turn the result to false.
	 */
	public boolean update() {
		boolean error = false;
		String msisdn = UsageMeterUtils.getCustomerNumber(context);
		// escapeXml keeps null as null, and String.format writes a null argument as the text
		// "null".
		String strRequest = String.format(c_strSharedAccountRequest,escapeXml(msisdn));
		SchemeRegistry	schemeRegistry		= new SchemeRegistry();
		schemeRegistry.register( new Scheme("http",  PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		// A fresh single-connection manager and client are built per call, so nothing is pooled
		// between calls.
		SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
		HttpClient client = new DefaultHttpClient(mgr, params);
		String strSharedAccountUrl = PreferencesUtils.getMAGUrl(context, "https://usage-gateway.example/usagegateway/services/UsageService");
		HttpPost post = new HttpPost(strSharedAccountUrl);
		// Same URL as updateDataAccess; only this header and the body select the operation.
		post.addHeader("SOAPAction", "getSharedDataInfoRequest");
		try {
			StringEntity entity = new StringEntity(strRequest);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);

			readResponse(response, context);
		} catch (Exception e) {
			error = true;
			Log.d("ATTAPNWidget", "Server connection error", e);
		} finally {
			// Runs on success and on failure, releasing the one connection the manager holds.
			mgr.shutdown();
		}

		return !error;
	}

	/**
	 * Runs the same request pipeline as update but with the access-update template. Failures are
	 * printed and the method just returns, so the caller gets no success signal.
	 */
	public void updateDataAccess(int newStatus, String requestorNumber,
			String accountToUpdate){
		String strRequest = String.format(c_strUpdateSharedSubscriberDataAccess, escapeXml(accountToUpdate));
		SchemeRegistry	schemeRegistry		= new SchemeRegistry();
		schemeRegistry.register( new Scheme("http",  PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
		HttpClient client = new DefaultHttpClient(mgr, params);
		String strSharedAccountUrl = PreferencesUtils.getMAGUrl(context, "https://usage-gateway.example/usagegateway/services/UsageService");		
		HttpPost post = new HttpPost(strSharedAccountUrl);
		post.addHeader("SOAPAction","UpdSharedDataAccessReq");
		try {
			StringEntity entity = new StringEntity(strRequest);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			// Currently hands the response to a method whose body is empty.
			readUpdateDataResponse(response, context);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			mgr.shutdown();
		}
		return;
	}

	// Escapes a value inserted into a SOAP request template; null stays null
	private static String escapeXml(String value){
		if(value == null)
			return null;
		// The ampersand is replaced first; doing it later would turn the ampersands of the new
		// entities into &amp;amp;. Example: a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}


	/**
	 * Reads the whole body with the platform default charset. On an IOException it returns the
	 * empty string, because returnvalue is assigned only after the loop completes.
	 */
	public String ReadHttpResponse(HttpResponse response){
		String returnvalue = "";
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			// readLine strips line endings, so one separator is re-added after each line,
			// including the last.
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

	/**
	 * Parse failures, a body that is not XML, or an empty body are caught below. The DB helper is
	 * still closed, but no rows are pruned and no account summary is written.
	 */
	public void readResponse(HttpResponse response, Context context) {
		String str_response = ReadHttpResponse(response);

		dbStuffs = new DeviceHelper(context);

		// Snapshot of stored numbers, taken before any upsert, so it can be compared with the
		// numbers seen in this response.
		ArrayList<String> previousPhoneList = (ArrayList<String>) dbStuffs.getAllDevicesPhone();
		ArrayList<String> currentPhoneList = new ArrayList<String>();
		ArrayList<DeviceItem> groupList = new ArrayList<DeviceItem>();

		try {
			DocumentBuilderFactory spf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try {
				spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			// Together with the DOCTYPE feature above, entity references stay as nodes instead of
			// being expanded into text.
			spf.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = spf.newDocumentBuilder();
			// getBytes uses the default charset, matching the reader in ReadHttpResponse.
			InputStream in = new ByteArrayInputStream(str_response.getBytes());
			Element pRootElement = documentBuilder.parse(in).getDocumentElement();

			String groupEventThroughDate = "";
			String groupUnitOfMeasure = "";
			double groupAllotedUnits = 0;
			double groupUsedUnits = 0;
			double groupRemainingUnits = 0;		
			double groupOverageUnits = 0;

			String groupPlanDescription = "";
			DeviceItem testingDevice;
			String devicePhoneNumber;
			double mobileShareUsed = 0;
			double mobileShareOverage = 0;

			String subscriberIndicator;
			String subscriberUnitOfMeasure;

			int subscriberCount = 0;

			//REMOVE SHARED ACCOUNTS LOCALLY BEFORE ADDING THEM
			dbStuffs.removeSharedAccount();

			// The shared account is removed only after parsing succeeds. If a number fails to
			// parse later in the loop, the exception skips the rewrite below, leaving no shared
			// account row.
			if(pRootElement != null)
			{
				String mainName = pRootElement.getNodeName();
				// The parser is not namespace-aware by default, so the prefixed name is compared.
				// A response using another prefix for the envelope is ignored and yields an
				// all-default summary.
				if(mainName.compareToIgnoreCase("soapenv:Envelope") == 0)
				{
					// Depth-first search, so the response element may sit at any depth under the
					// envelope, for example inside the body.
					Element pResponseElement = GetFirstNodeElementByName(pRootElement, "GetSharedDataInfoResponse");
					if(pResponseElement != null)
					{
						// Only direct children are examined; subscriberInfo values nested deeper
						// are read through getTextValue.
						for(Node pChild = pResponseElement.getFirstChild();pChild != null; pChild=(Node) pChild.getNextSibling())
						{
							Element pChildElement = ConvertToElement(pChild);
							// Skip text and other non-element nodes
							if (pChildElement == null) continue;
							String nodeKey = pChildElement.getNodeName();
							String nodeValue = pChildElement.getTextContent();

							// A child whose whole text is exactly 999999.0 is treated as 0 before
							// any parsing.
							if(nodeValue.equalsIgnoreCase("999999.0"))
								nodeValue = "0";

							// Empty elements are skipped, so their group fields keep the defaults
							// of 0 or empty string.
							if (nodeValue.length() == 0) continue;

							// getTextContent here joins all nested text, so a subscriberInfo with
							// children passes the empty check above.
							if(nodeKey.equalsIgnoreCase("subscriberInfo"))
							{				
								
								//GET SHARED ACCOUNT DETAILS AND DEVICE INFO AND INSERT/UPDATE IN DATABASE
								devicePhoneNumber = getTextValue(pChildElement, "subscriberCTN");	
								subscriberIndicator = getTextValue(pChildElement,"subscriberIndicator");
								subscriberUnitOfMeasure = getTextValue(pChildElement, "subscriberUnitOfMeasure");		
								mobileShareUsed = getDoubleValue(pChildElement,"subscriberUsedUnits");		
								
								// The presence check avoids the stack trace getDoubleValue would
								// print for a missing element; in both cases the overage becomes
								// 0.
								mobileShareOverage = 0;
								if(getTextValue(pChildElement, "subscriberOverageUnits") != null)
									mobileShareOverage = getDoubleValue(pChildElement,"subscriberOverageUnits");		

								testingDevice = new DeviceItem("Family Tablet", "Another device",
										devicePhoneNumber,
										subscriberIndicator,
										subscriberUnitOfMeasure,
										mobileShareUsed);
								testingDevice.setMobileShareOverage(mobileShareOverage);

								// Upserts by phone number. The number is then recorded so the
								// pruning loop below keeps this row.
								insertOrUpdateDevice(testingDevice);

								//ADD DEVICE TO LIST OF DEVICES
								currentPhoneList.add(devicePhoneNumber);
							}

							// If a tag repeats, the last occurrence wins. Numeric tags throw
							// NumberFormatException on non-numeric text, which aborts the rest of
							// the walk.
							if(nodeKey.equalsIgnoreCase("groupEventThroughDate"))										groupEventThroughDate		= nodeValue;
							if(nodeKey.equalsIgnoreCase("groupUnitOfMeasure"))											groupUnitOfMeasure			= nodeValue;

							if(nodeKey.equalsIgnoreCase("groupAllotedUnits")) 											groupAllotedUnits			= Double.parseDouble(nodeValue);			
							if(nodeKey.equalsIgnoreCase("groupUsedUnits"))												groupUsedUnits				= Double.parseDouble(nodeValue);					
							if(nodeKey.equalsIgnoreCase("groupRemainingUnits"))											groupRemainingUnits			= Double.parseDouble(nodeValue);
							if(nodeKey.equalsIgnoreCase("groupOverageUnits"))											groupOverageUnits			= Double.parseDouble(nodeValue);

							if(nodeKey.equalsIgnoreCase("groupPlanDescription"))										groupPlanDescription	= nodeValue;
							if(nodeKey.equalsIgnoreCase("subscriberCount"))												subscriberCount			= Integer.parseInt(nodeValue);
						}
					}				
				}
			}

			// Deletes each stored number absent from this response. For example, previous [A, B]
			// and current [B] removes A only.
			for(int i = 0; i < previousPhoneList.size(); i++){
				if(!currentPhoneList.contains(previousPhoneList.get(i))){
					dbStuffs.removeOldDevices(previousPhoneList.get(i));
				}
			}

			// Built even when no response element was found; fields then hold 0 or the empty
			// string.
			SharedAccountItem sharedAccountItem = new SharedAccountItem(
					groupUnitOfMeasure,
					groupAllotedUnits,
					groupUsedUnits,
					groupRemainingUnits,
					groupOverageUnits,
					groupPlanDescription,
					subscriberCount
					);
			sharedAccountItem.setLastInquiryDate(new Date());
			dbStuffs.updateSharedAccount(sharedAccountItem);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed after the catch, so it runs whether or not parsing failed.
		dbStuffs.closeDb();
	}

	public void readUpdateDataResponse(HttpResponse response,Context context) {
	}

	/**
	 * Must run while readResponse holds an open dbStuffs. A device whose number matches the
	 * customer's own is labelled as this device before saving.
	 */
	public void insertOrUpdateDevice(DeviceItem device){
		if(device.getDevicePhoneNumber().equals(UsageMeterUtils.getCustomerNumber(context)))
			device.setDeviceModel("(This device)");

		// Only a result of exactly 1 counts as existing; any other value leads to an insert.
		if(dbStuffs.findDevice(device) == 1)
			dbStuffs.updateDeviceInfo(device);
		else
			dbStuffs.insertDevice(device);
	}


	/**
	 * Searches all descendants and takes the first match in document order. Returns null when the
	 * tag is absent and the empty string when the element has no children. Otherwise it returns
	 * the value of its first child node only.
	 */
	public String getTextValue(Element e, String tagName){
		String textVal = null;

		NodeList nl = e.getElementsByTagName(tagName);
		if(nl != null && nl.getLength() > 0) {
			Element el = (Element)nl.item(0);
			Node firstChild = el.getFirstChild();
			textVal = (firstChild != null) ? firstChild.getNodeValue() : "";
		}

		return textVal;
	}
	/**
	 * Missing tags (null, so NullPointerException) and empty or non-numeric text
	 * (NumberFormatException) both give 0 after printing a stack trace.
	 */
	public double getDoubleValue(Element e, String tagName){
		double formattedDouble;
		try{formattedDouble = Double.parseDouble(getTextValue(e,tagName));
		}catch(Exception ex){
			ex.printStackTrace();
			formattedDouble = 0;
		}
		return formattedDouble;
	}
	/**
	 * Pre-order search comparing the full node name case-insensitively, so a prefixed name such as
	 * x:Foo does not match Foo. Non-element children fail the cast, are skipped by the empty
	 * catch, and are not descended into.
	 */
	public Element GetFirstNodeElementByName(Element pRootElement, String name)
	{
		Element pRetElement;
		Node pChild = pRootElement.getFirstChild();
		for(;pChild != null; pChild=(Node) pChild.getNextSibling())
		{
			try 
			{
				pRetElement = (Element)pChild;
				if(pRetElement.getNodeName().compareToIgnoreCase(name) == 0)
				{
					return pRetElement;
				}
				else
				{
					pRetElement = GetFirstNodeElementByName(pRetElement,name);
					if(pRetElement != null)
					{
						return pRetElement;
					}
				}
			}
			catch(Exception e){}
		}
		return null;
	}
	/**
	 * Text, comment and other non-element nodes fail the cast and yield null, which the caller
	 * uses to skip them.
	 */
	public Element ConvertToElement(Node node)
	{
		Element elem = null;
		try {elem = (Element)node;}catch (Exception e) {elem = null;}
		return elem;
	}

}
