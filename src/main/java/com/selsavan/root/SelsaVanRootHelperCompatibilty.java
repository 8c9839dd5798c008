/*
 * Reads and writes APN rows of the telephony carriers provider and the preferred-APN entry, and
 * toggles airplane mode and mobile data, all from the calling process. Lookups take the operator
 * numeric from the configuration's MCC and MNC through getNumeric, or the SIM operator from
 * TelephonyManager, and then query the carriers table. The chosen row id is written to the
 * preferapn URI by setDefaultApn, which several of the APN methods end in. An id of -1 stands for
 * not found, and most failures are caught and logged.
 */
package com.selsavan.root;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selsavan.reflect.TelephonyCarriersReflect;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * In-process fallbacks that write the telephony carriers provider and system settings directly.
 * SelsaVanRootHelper uses them when the root package version is below 9.
 */
public class SelsaVanRootHelperCompatibilty {
	private static final String TAG = "ATTAPNWidget";
	
	private static final Uri TELEPHONY_URI = Uri.parse("content://telephony");
	private static final Uri CARRIERS_URI = Uri.withAppendedPath(TELEPHONY_URI, "carriers");
	/**
	 * setDefaultApn, setNoDefaultApn and notifyReconnect use this URI for the preferred APN. The
	 * other queries go to CARRIERS_URI or the reflected CONTENT_URI.
	 */
	private static final Uri PREFERED_URI = Uri.withAppendedPath(CARRIERS_URI, "preferapn");
	
	private static String activationApnName = null;

	/**
	 * Pads the MNC to two digits and appends it to the MCC: mcc 310 with mnc 4 gives "31004", and
	 * mnc 410 gives "310410". Returns "" when either value is not positive, and never null.
	 */
	@SuppressWarnings("deprecation")
	public static final String getNumeric(Context context)
	{
		int mcc = context.getResources().getConfiguration().mcc;
		int mnc = context.getResources().getConfiguration().mnc;
		String strMcc = "";
		String strMnc = "";
		String chk = "";
		try
		{
			if((mcc>0) && (mnc>0))
			{
				strMcc = Integer.toString(mcc);
				strMnc = "";
				if (mnc < 10) strMnc = strMnc + "0";
				strMnc = strMnc + Integer.toString(mnc);
				chk = strMcc + strMnc;
			}
		}
		catch (Exception e)
		{
		}
		return chk;
	}
	
	/*
	 * gets the first APN of the SIM operator whose name differs from activationApnName
	 */
	private static int getFirstOperatorApn (String activationApnName, Context context) {
		// Matches rows by the SIM operator string, not by getNumeric. It takes the first row in
		// the provider's default order, since no sort is given, and -1 means the operator has no
		// other APN.
		int firstApnId =-1;
		String userOperator = ((TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE)))
				.getSimOperator();
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(TelephonyCarriersReflect.CONTENT_URI(), 
				new String[]{"_id",TelephonyCarriersReflect.APN()}, "numeric = ? and not apn = ?",
				new String[]{userOperator, activationApnName}, null);
		if (c != null)
        {
			if (c.moveToNext()) {
				firstApnId = c.getInt(0);
				 Log.d(TAG, "operator apn has id : "+c.getInt(0)+"and name : \""+c.getString(1)+"\"");
			}
            c.close();
        }
		return firstApnId;
		
	}
	
	/**
	 * Matches both the APN name and getNumeric's value, so a same-named APN of another operator is
	 * not found. Returns the first matching _id or -1. Exceptions are rethrown only when thrw is
	 * true.
	 */
	private static int findApnWithName (String apnName, Context context, boolean thrw) throws Exception {
		int res = -1;
		try {
			Log.d(TAG, "finding apn with name : "+apnName);
			
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(CARRIERS_URI, new String[] { "_id",  TelephonyCarriersReflect.APN()}, 
							    TelephonyCarriersReflect.APN()+"=? and "+TelephonyCarriersReflect.NUMERIC()+"=?",
			    				new String[] {apnName, getNumeric(context) == null ? "" :  getNumeric(context) }, 
			    				null);

			if (c != null)
            {
                if (c.moveToFirst())
                {
                	res = c.getInt(0);
                	Log.d(TAG, "apn with name : "+apnName+" was found with index"+res);
                }
                else {
                	Log.d(TAG, "apn with name : "+apnName+" was not found");
                }
                c.close();
            }
		}
		catch (Exception e)
		{
			if (thrw) throw e; 
		}
		return res;
	}
	
	/**
	 * authtype must be a decimal string such as "1", stored as integer 1. Otherwise parseInt
	 * throws out of this method, because only insertAddingDefaults catches.
	 */
	public static void InsertApn(Context context, String carrier, String apn, String type, String authtype)
	{
		ContentValues map = new ContentValues();

		int mcc = context.getResources().getConfiguration().mcc;
		int mnc = context.getResources().getConfiguration().mnc;
		String strMcc = Integer.toString(mcc);
		String strMnc = "";
		if (mnc < 10) strMnc = strMnc + "0";
		strMnc = strMnc + Integer.toString(mnc);
		String strChk = strMcc + strMnc;
		
		map.put(TelephonyCarriersReflect.NUMERIC(), strChk);
	    map.put(TelephonyCarriersReflect.MCC(), strMcc);
	    map.put(TelephonyCarriersReflect.MNC(), strMnc);
	    map.put(TelephonyCarriersReflect.NAME(), carrier);
	    map.put(TelephonyCarriersReflect.APN(), apn);
	    map.put(TelephonyCarriersReflect.TYPE(), type);
	    map.put(TelephonyCarriersReflect.AUTH_TYPE(), Integer.parseInt(authtype));
	    map.put(TelephonyCarriersReflect.USER(), (String) null);
	    map.put(TelephonyCarriersReflect.SERVER(), (String) null);
	    map.put(TelephonyCarriersReflect.PASSWORD(), (String) null);
	    ContentResolver resolver = context.getContentResolver();
	    insertAddingDefaults(resolver, map);		    
	}

	/**
	 * Inserts the row, then queries the returned row URI to read its _id. Returns -1 if the insert
	 * yields null or anything throws. InsertApn always sets the auth type, so the -1 default
	 * applies only to rows that lack it.
	 */
	private static int insertAddingDefaults(ContentResolver db, ContentValues row) {
	    //set defaults for anything not directly set in the initial settings
		int id=-1; 
		try
		{
	        // Set up default for auth type
	        if (!row.containsKey(TelephonyCarriersReflect.AUTH_TYPE())) {
	            row.put(TelephonyCarriersReflect.AUTH_TYPE(), -1);
	        }
	        Uri newRow = db.insert(CARRIERS_URI, row);
	        if (newRow != null)
	        {
	        	Cursor c = db.query(newRow, new String[] { "_id" }, null, null, null);
		        if (c != null)
		        {
		            c.moveToFirst();
		            id = c.getInt(0);
		            Log.d(TAG,"New ID: " + id + ": Inserting new APN succeeded!");
		            c.close();
		        }
	        }	        
	    } catch (Exception e) {
    		Log.d(TAG, "insertAddingDefaults Error : "+e.toString());
	    }
		return id;
	}

	/**
	 * Writes apn_id to preferapn, then notifies on the carriers URI so observers of that table
	 * re-read it. An apnId of -1, as getFirstOperatorApn returns when nothing matches, writes the
	 * same value as setNoDefaultApn.
	 */
	public static void setDefaultApn(Context context, int apnId)
	{
		try {
			ContentResolver cr = context.getContentResolver();
	        ContentValues values = new ContentValues();
	        values.put("apn_id", apnId);

	        cr.insert(PREFERED_URI, values);
	        cr.notifyChange(CARRIERS_URI, null);
	    } catch (Exception e) {
    		Log.d(TAG, "setDefaultApn Error : "+e.toString());
	    }
	}
	
	public static void setDefaultApnName(Context context, String apnName)
	{
		int apnId;
		try {
			apnId = findApnWithName(apnName, context, false);
			if (apnId != -1) setDefaultApn(context, apnId);
	    } catch (Exception e) {
    		Log.d(TAG, "setDefaultApn Error : "+e.toString());
	    }
	}
	
	public static void switchToOperatorApn (Context context, String apnActivate) {		
		try {			
			setDefaultApn(context, getFirstOperatorApn(apnActivate, context));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Unlike setDefaultApn, no change notification follows the write.
	 */
	public static void setNoDefaultApn(Context context)
	{
		try
		{
			Log.d(TAG, "setNoDefaultApn");
			ContentResolver cr = context.getContentResolver();
	        ContentValues values = new ContentValues();
	        values.put("apn_id", -1);
	        cr.insert(PREFERED_URI, values);
		}
		catch (Exception e)
		{
    		Log.d(TAG, "setNoDefaultApn Error : "+e.toString());
		}
	}
	
	/**
	 * Reads the current preferred APN and writes the same id back, so the preference is unchanged
	 * while observers still see an update. With no preferred row the id stays -1 and -1 is
	 * written. The notifyChange below comes on top of the one setDefaultApn already sends.
	 */
	public static void notifyReconnect (Context cxt) {
		int apnId = -1;
		try {
			String apnName = "";
		    ContentResolver cr = cxt.getContentResolver();
		    Cursor c = cr.query(PREFERED_URI, new String[] {"_id",TelephonyCarriersReflect.APN()}, null,null,null);
		    if (c != null) {
			   if (c.moveToFirst()) {
				   apnId = c.getInt(0);
				   apnName = c.getString(1);
			   }
		
		       c.close();
		     }
		    Log.d(TAG, "NotifyReconnect Setting APN with name:"+apnName+" and ID:"+apnId+" as a default APN");
		    
		    setDefaultApn(cxt, apnId);
	        cr.notifyChange(CARRIERS_URI, null);
	        Log.d(TAG, "fake database update to minimize delay before reconnection");
    	} catch (Exception e) {
    		Log.d(TAG, "notifyReconnect Error : "+e.toString());
    	}
	}
	
	/**
	 * Writes the airplane mode setting, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with a
	 * "state" extra. Exceptions propagate; the callers in SelsaVanRootHelper catch them.
	 */
	public static void SetAirPlaneMode(Context context, boolean status)
	{
		int isEnabled = (status ? 1 : 0);
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isEnabled);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", status);
		context.sendBroadcast(intent);
	}

    /**
     * Takes ConnectivityManager's private mService field and calls setMobileDataEnabled(boolean)
     * on that object by reflection. getDeclaredMethod searches only the runtime class itself, not
     * its superclasses. Any failure is printed and swallowed.
     */
    public static void EnableMobileNetwork(Context cxt, boolean EnableMobileNetwork) {
    	try {
	        ConnectivityManager conman = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	        @SuppressWarnings("rawtypes")
			Class conmanClass = Class.forName(conman.getClass().getName());
	        
	        Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
	        
	        iConnectivityManagerField.setAccessible(true);
	        
	        Object iConnectivityManager = iConnectivityManagerField.get(conman);
	        
	        @SuppressWarnings("rawtypes")
			Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
	        
	        Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", new Class[] {boolean.class });
	        
	        setMobileDataEnabledMethod.setAccessible(true);          
	       
	        setMobileDataEnabledMethod.invoke(iConnectivityManager, new Object[] {EnableMobileNetwork});
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

      
 
    /**
     * Skips every parser event up to the first start tag, then requires that tag's name to equal
     * firstElementName. Example: for a document whose root is <apns> and the name "apns", it
     * returns with the parser on that tag. A document with no element throws "No start tag found".
     */
    public final static void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException {
        int type;
        while ((type=parser.next()) != XmlPullParser.START_TAG
                   && type != XmlPullParser.END_DOCUMENT) {
             ;
        }

        if (type != XmlPullParser.START_TAG) {
             throw new XmlPullParserException("No start tag found");
        }

        if (!parser.getName().equals(firstElementName)) {
             throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + ", expected " + firstElementName);
        }
   }    
}
