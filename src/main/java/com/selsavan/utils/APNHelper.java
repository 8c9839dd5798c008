package com.selsavan.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.selsavan.R;
import com.selsavan.app.Log;
import com.selsavan.reflect.TelephonyCarriersReflect;
import com.selsavan.root.SelsaVanRootHelper;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class APNHelper {
	private static final String TAG = "ATTAPNWidget";
	
	private static final Uri TELEPHONY_URI = Uri.parse("content://telephony");
    private static final Uri CARRIERS_URI = Uri.withAppendedPath(TELEPHONY_URI, "carriers");
    private static final Uri PREFERED_URI = Uri.withAppendedPath(CARRIERS_URI, "preferapn");
	
	/**
	 * Cached activation APN name. It stays null until a read succeeds, so a failed read is retried
	 * on the next call.
	 */
	private static String activationApnName = null;
	
	/**
	 * Errors from close are ignored so the finally blocks cannot replace the method's own result
	 * or exception.
	 */
	private static void closeQuietly(InputStream is){
		try{
			is.close();
		}catch(IOException e){
		}
	}
	
	
	/**
	 * Builds carrier-table values from the attributes of the current <apn> start tag and tags them
	 * with the MCC/MNC from the device configuration. Returns null when the parser is not on an
	 * apn element; callers then fail on the null map.
	 */
	private static ContentValues getRow(XmlPullParser parser,Context context){
		ContentValues map=null;
		
		if (! "apn".equals(parser.getName() )) 
		{
			Log.d(TAG,"activation apn has wrong config file");	
		}
		else
		{
			
			map = new ContentValues();
			
			int mccInt = context.getResources().getConfiguration().mcc;
			int mncInt = context.getResources().getConfiguration().mnc;
			String mcc = Integer.toString(mccInt);
			// The MNC is zero-padded to two digits: MCC 310 with MNC 4 gives numeric "31004",
			// while MNC 410 stays "410".
			String mnc = (mncInt<10?"0":"")+Integer.toString(mncInt);
			
			String numeric = mcc+mnc;
			
			map.put(TelephonyCarriersReflect.NUMERIC(), numeric);
			map.put(TelephonyCarriersReflect.MCC(), mcc);
			map.put(TelephonyCarriersReflect.MNC(), mnc);
			map.put(TelephonyCarriersReflect.NAME(), parser.getAttributeValue(null, "carrier"));
			map.put(TelephonyCarriersReflect.APN(), parser.getAttributeValue(null, "apn"));
			map.put(TelephonyCarriersReflect.USER(), parser.getAttributeValue(null, "user"));
			map.put(TelephonyCarriersReflect.SERVER(), parser.getAttributeValue(null, "server"));
			map.put(TelephonyCarriersReflect.PASSWORD(), parser.getAttributeValue(null, "password"));
			String proxy = parser.getAttributeValue(null, "proxy");
			// Optional attributes are put only when present, so absent ones fall back to the
			// provider's column defaults. Name, apn, user, server, password and mmsc are put even
			// when null.
			if (proxy != null) {
				map.put(TelephonyCarriersReflect.PROXY(), proxy);
			}
			String port = parser.getAttributeValue(null, "port");
			if (port != null) {
				map.put(TelephonyCarriersReflect.PORT(), port);
			}
			String mmsproxy = parser.getAttributeValue(null, "mmsproxy");
			if (mmsproxy != null) {
				map.put(TelephonyCarriersReflect.MMSPROXY(), mmsproxy);
			}
			String mmsport = parser.getAttributeValue(null, "mmsport");
			if (mmsport != null) {
				map.put(TelephonyCarriersReflect.MMSPORT(), mmsport);
			}
			map.put(TelephonyCarriersReflect.MMSC(), parser.getAttributeValue(null, "mmsc"));
			String type = parser.getAttributeValue(null, "type");
			if (type != null) {
				map.put(TelephonyCarriersReflect.TYPE(), type);
			}
			String auth = parser.getAttributeValue(null, "authtype");
			if (auth != null) {
				// authtype must be integer text; anything else throws NumberFormatException, which
				// every caller catches.
				map.put(TelephonyCarriersReflect.AUTH_TYPE(), Integer.parseInt(auth));
			}
		}
		return map;
	}

	/**
	 * Asks the root helper to make the activation APN the default, with any exception silently
	 * dropped.
	 */
	public static void switchToActivationApn(Context context){
		try{
			
			SelsaVanRootHelper.SetDefaultApnName (context,getActivationAPNName(context));
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Passes the activation APN name to the root helper's SwitchToOperatorApn; exceptions are
	 * silently dropped.
	 */
	public static void switchToOperatorApn(Context context)
	{	
		try {
		    SelsaVanRootHelper.SwitchToOperatorApn(context, getActivationAPNName(context));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the MCC+MNC string from the configuration, e.g. 310 and 26 give "31026". Returns an
	 * empty string, never null, when either code is 0 or less.
	 */
	public final static String getNumeric(Context context)
    {
    	 int mccInt = context.getResources().getConfiguration().mcc;
         int mncInt = context.getResources().getConfiguration().mnc;
         String numeric = "";
         try
         {
             if (mccInt > 0 && mncInt > 0)
             {
                 String mcc = Integer.toString(mccInt);
                 String mnc = (mncInt < 10 ? "0" : "") + Integer.toString(mncInt);
                 numeric = mcc + mnc;
             }
             else
             {
                 numeric = "";
             } 
        }
        catch(Exception ex)
       {
       }
       return numeric;
          
    }
	
	/**
	 * Returns the _id of the first row with this APN name and the current numeric, or -1.
	 */
	public static int findApnWithName(String apnName,Context context){
		try{
			return findApnWithName(apnName,context,false);
		}catch(Exception ex){
			return -1;
		}
	}

	/**
	 * Returns the _id of the first row whose apn and numeric columns both match, or -1. With
	 * trowException set, query failures propagate to the caller instead of yielding -1.
	 */
	private static int findApnWithName(String apnName,Context context,boolean trowException)throws Exception{
		int activationApnId=-1;
		try{
			Log.d(TAG, "finding apn with name : "+apnName);
			ContentResolver cr = context.getContentResolver();
		    // The numeric filter limits matches to the current network's codes; when getNumeric
		    // returns empty, only rows with an empty numeric match.
		    Cursor c = cr.query(CARRIERS_URI,
		            new String[]{
		                    "_id",
		                    TelephonyCarriersReflect.APN()

		            },		    		
		            TelephonyCarriersReflect.APN()+"=? and "+TelephonyCarriersReflect.NUMERIC()+"=?", new String[]{ apnName,getNumeric(context)==null?"":getNumeric(context)}, null);	    		            
		    if (c != null){
		    	if(c.moveToFirst()){
					activationApnId = c.getInt(0);
					Log.d(TAG, "apn with name : "+apnName+" was found with index"+activationApnId);
				}
				else
					Log.d(TAG, "apn with name : "+apnName+" was not found");
					
				c.close();
		    }	    
		}catch(Exception ex){
			if(trowException)
				throw ex;
		}
		return activationApnId;
	}
	
	/**
	 * Makes sure the activation APN exists, inserting it through the root helper when the lookup
	 * finds no row. It then clears the default APN and triggers a reconnect.
	 */
	public static void initialApnsCheck(Context context){		
		
		InputStream is = context.getResources().openRawResource(R.raw.activation_apn);
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			beginDocument(parser, "apn");	
			ContentValues activationApn = getRow(parser,context);
			int activationApnId = -1;
			// Lookup or insert errors, including a null map from getRow, are only logged, so the
			// default-clearing and reconnect below still run. Resource or XML errors raised
			// earlier skip them.
			try{
				activationApnId = findApnWithName(activationApn.getAsString(TelephonyCarriersReflect.APN()),context,true);
				if(activationApnId<0){
					// AUTH_TYPE was stored as an Integer, and getAsString turns it back into text.
					// TYPE and AUTH_TYPE are null when the XML omits them.
					SelsaVanRootHelper.InsertApn (activationApn.getAsString(TelephonyCarriersReflect.NAME()),activationApn.getAsString(TelephonyCarriersReflect.APN()), activationApn.getAsString(TelephonyCarriersReflect.TYPE()), activationApn.getAsString(TelephonyCarriersReflect.AUTH_TYPE()));
				}
			}
			catch(Exception ex){
				Log.d(TAG, "initialApnsCheck Error : "+ex.toString());
			}
			SelsaVanRootHelper.SetNoDefaultApn();
			SelsaVanRootHelper.NotifyReconnect();
		}catch(Exception e){
		}finally{
			closeQuietly(is);
		}
	}
	
	/**
	 * Runs the same lookup and insert as initialApnsCheck but leaves the default APN alone.
	 * Returns false only when the APN was missing and the insert call returned without throwing;
	 * it also returns true when parsing or lookup fails.
	 */
	public static boolean checkAndAddActivateApns(Context context){
		boolean activateApnWasFound = true;
		InputStream is = context.getResources().openRawResource(R.raw.activation_apn);
		try{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				beginDocument(parser, "apn");	
				ContentValues activationApn = getRow(parser,context);
				int activationApnId = findApnWithName(activationApn.getAsString(TelephonyCarriersReflect.APN()),context,true);
				if(activationApnId<0){
					  SelsaVanRootHelper.InsertApn (activationApn.getAsString(TelephonyCarriersReflect.NAME()),activationApn.getAsString(TelephonyCarriersReflect.APN()), activationApn.getAsString(TelephonyCarriersReflect.TYPE()), activationApn.getAsString(TelephonyCarriersReflect.AUTH_TYPE()));
					  activateApnWasFound = false;
				}
		}catch(Exception e){
				e.printStackTrace();
		}finally{
			closeQuietly(is);
		}		
		return activateApnWasFound;
	}
	
	/**
	 * Parses the resource only while the cache is null; once a name is stored, later calls return
	 * it without reading the file.
	 */
	public static String getActivationAPNName(Context context){
		if(activationApnName == null){
			InputStream is = context.getResources().openRawResource(R.raw.activation_apn);
			try{
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "UTF-8");
					beginDocument(parser, "apn");	
					ContentValues activationApn = getRow(parser,context);
					activationApnName = activationApn.getAsString(TelephonyCarriersReflect.APN());
			}catch(Exception e){
					e.printStackTrace();
			}finally{
				closeQuietly(is);
			}
		}
		return activationApnName;
	}
	/**
	 * Looks up the activation APN's row id for the current numeric, with every error mapped to -1.
	 */
	private static int getActivationApnId(Context context){
		int apnId = -1;
		try{
			apnId = findApnWithName(getActivationAPNName(context),context,false);
		}catch(Exception ex){
			
		}
		return apnId;
	}

	
	/**
	 * Returns the _id of the first carrier row for the SIM operator's numeric whose apn differs
	 * from activationApnName, or -1. Unlike findApnWithName, it takes the codes from
	 * TelephonyManager rather than the configuration and queries
	 * TelephonyCarriersReflect.CONTENT_URI.
	 */
	private static int getFirstOperatorApn (String activationApnName,Context context) {
        int operatorApnId = -1;
        TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = mTelephonyManager.getSimOperator();
        ContentResolver cr = context.getContentResolver();
        // Query exceptions are not caught here and reach the caller.
        Cursor c = cr.query(TelephonyCarriersReflect.CONTENT_URI(),
                new String[]{
                "_id",
                TelephonyCarriersReflect.APN()
        },
                "numeric = ? and not apn = ?",new String[]{operator, activationApnName}, null);

        if (c != null){
                // Only the first matching row is used; the order comes from the provider, since no
                // sort order is passed.
                if(c.moveToNext()){
                        operatorApnId = c.getInt(0);
                        Log.d(TAG, "operator apn has id : "+c.getInt(0) + "and name : \""+c.getString(1) +"\"");				
                }
                c.close();
        }        
        return operatorApnId;
	}
	
	/**
	 * Reads the apn column of the preferred-APN row. Returns an empty string when there is no row,
	 * or when the query throws anything, which is caught as Throwable.
	 */
	public static String getCurrentApnName(Context context){
		String currentPreferedApnName = ""; 
		
		try{
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(PREFERED_URI,new String[] {"_id",TelephonyCarriersReflect.APN()}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					currentPreferedApnName = cursor.getString(1);
				}
				cursor.close();
			}
		}catch (Throwable t){
			Log.d(TAG,"Error Get APN Name not supported on this device");
			currentPreferedApnName = "";
		}
		return currentPreferedApnName;
	}
	
	/**
	 * Treats the carriers table as loaded when a query for _id returns at least one row; a query
	 * failure or null cursor counts as not loaded.
	 */
	public static boolean isApnsLoaded(Context context){
		
		boolean isLoaded = false;
		Log.d(TAG, "Check if apn lis is loaded");
		ContentResolver cr = context.getContentResolver();
		try
		{
		    Cursor cursor = cr.query(CARRIERS_URI, 
		            new String[] {
		            "_id",
		    }, null, null, null);
	
		    if (cursor != null) {
		    	isLoaded = cursor.moveToFirst();		    			                    
		    	cursor.close();			    			    			    	
			    }
		}catch(Throwable t){
			Log.d(TAG, "Error occurs while connecting to telephony provider");
		}
		
		if (isLoaded) {		                    
		    	 Log.d(TAG, "Apns list is loaded");
		} else {
		    	Log.d(TAG, "Apns list is not loaded");
		}
		return  isLoaded;
	}
	
	/**
	 * Moves the parser to the first start tag and checks its name, leaving the parser on that
	 * element so getRow can read its attributes. Throws XmlPullParserException when there is no
	 * element or the first one has another name.
	 */
	public static final void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException
    {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                   && type != XmlPullParser.END_DOCUMENT) {
           // Skips text, comments and other events that come before the first element.
           ;
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() +
                                             ", expected " + firstElementName);
        }
    }
}
