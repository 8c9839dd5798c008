package com.selsavan.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.selsavan.R;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.devices.OpenPeakCustum;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used to wrap data usage utility functions.
 */
public class UsageMeterUtils {
	
	/** The suffixes used for byte counting. */
    private static final String[] SUFFIXES = { "B", "KB", "MB", "GB" };

	private static String customerNumber = null;
	private static String imsi = null;
	private static String imei = null;
	/**
	 * One lock guards all cached identifiers, so concurrent first reads query the telephony
	 * service only once.
	 */
	private static final Lock databaseLock = new ReentrantLock();
	
	/**
	 * Init constant values like customer number and imsi
	**/
	public static void Init() {
		// imei is not reset here, so it stays cached across Init calls.
		databaseLock.lock();
		try {
			customerNumber = null;
			imsi = null;
		}finally {
			databaseLock.unlock();
		}
	}
	
	/**
	 * Gets MCC. returns 0 if the MCC is unavailable or not applicable.
	 * @param context the application context.
	 * @return the MCC.
	 */
	public static int getMcc(Context context) {
		int mcc = 0;
		
		try {
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        String networkOperator = tel.getSimOperator();
	        
	        if (networkOperator != null) {
	        	mcc = Integer.parseInt(networkOperator.substring(0, 3));
	        }
		} catch (Exception e) {			
		}
        
        return mcc;
	}
	
	/**
	 * Gets MNC. returns 0 if the MNC is unavailable or not applicable.
	 * @param context the application context.
	 * @return the MNC.
	 */
	public static int getMnc(Context context) {
		try {
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        String networkOperator = tel.getSimOperator();
	        
	        // The MNC is everything after the first three characters. Parsing to int drops leading
	        // zeros, so "12305" gives 5, the same as "1235". An operator string of exactly three
	        // characters parses "" and throws, which also returns 0.
	        if (networkOperator != null) {
	        	return Integer.parseInt(networkOperator.substring(3));
	        }
		} catch (Exception e) {			
		}
        
        return 0;
	}
	
	/**
	 * Home network codes (MCC*1000+MNC) of the operator's SIMs: its own, Cricket 310150 and
	 * FirstNet 313100.
	 */
	private static final int[] SUPPORTED_OPERATORS = { 310410, 310150, 313100 };

	public static boolean isOperatorSupported(Context context) {
		int operator = getMcc(context) * 1000 + getMnc(context);

		for (int supported : SUPPORTED_OPERATORS) {
			if (operator == supported) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param context the application context.
	 * @return the device's current phone number.
	 */
	public static String getCustomerNumber(Context context) {
		databaseLock.lock();
		
		try
		{
			// Only a non-null number is cached. When the read yields null or "", the next call
			// asks the telephony service again.
			if (customerNumber == null)
			{
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

				// device index 2 reads the line number through the OpenPeak API
				if( DevicesInfo.getCurrentDevice() == 2 ) {
					customerNumber = OpenPeakCustum.getCellLine1Number(context);

				} else {		
					customerNumber = tm.getLine1Number();
				}

				if (customerNumber != null && customerNumber.isEmpty())
				{
					customerNumber = null;
				}
				
				// The order matters. A "+1" prefix does not start with "1", so this first strip
				// leaves it alone and the next block removes it. For example, "10123456789" (11
				// characters) becomes "0123456789", and "+10123456789" (12) also becomes
				// "0123456789". Numbers of 10 characters or fewer are never stripped.
				if (customerNumber != null && customerNumber.length() > 10)
				{
				    if (customerNumber.startsWith("1"))
				    {
				        customerNumber = customerNumber.substring(1);
				    }
				}
				
                if (customerNumber != null && customerNumber.length() > 10)
                {
                    if (customerNumber.startsWith("+1"))
                    {
                        customerNumber = customerNumber.substring(2);
                    }
                }
			}
			
			return customerNumber;
		}
		finally
		{
			databaseLock.unlock();
		}
	}
	
	public static String getImei(Context context) {
		databaseLock.lock();
		
		try
		{
			if (imei == null)
			{
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
				if (imei != null && imei.isEmpty())
				{
					imei = null;
				}
			}
			return imei;
		}
		finally
		{
			databaseLock.unlock();
		}
	}
	
	public static String getImsi(Context context) {
		databaseLock.lock();
		
		try
		{
			if (imsi == null)
			{
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				imsi = tm.getSubscriberId();
				if (imsi != null && imsi.isEmpty())
				{
					imsi = null;
				}
			}
			return imsi;
		}
		finally
		{
			databaseLock.unlock();
		}
	}
	
    public static String getIccid(Context context) {
        databaseLock.lock();
        
        try
        {
            // The ICCID is not cached; each call reads it again while holding the shared lock.
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String iccid = tm.getSimSerialNumber();
            if (iccid != null && iccid.isEmpty())
            {
                iccid = null;
            }
            return iccid;
        }
        finally
        {
            databaseLock.unlock();
        }
    }
	
	/**
	 * Translates a given byte count into a readable format. This method uses
	 * the 1024 convention.
	 * @param bytes the byte count.
	 * @return the byte count translated in a readable format.
	 */
	public static String bytesToReadable(long bytes, boolean floatDigit) {
		if (bytes < 0) {
			return "unknown";
		}
		
		double dBytes = bytes;
		boolean performed = false;
		
		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		if (floatDigit)
			df = new DecimalFormat("##0.#");
		else
			df = new DecimalFormat("##0");
		
		DecimalFormat dfGiga;
		if (floatDigit)
			dfGiga = new DecimalFormat("##0.##");
		else
			dfGiga = new DecimalFormat("##0");
		
		
		double start = 1;
		// Units step up once the value reaches 900, not 1024, so 1000 bytes shows as "1 KB" rather
		// than "1000 B". Example: 1,000,000 bytes is 976.6 KB (at least 900), then 0.95 MB,
		// formatted as "1 MB".
		for (int i = 0; i < SUFFIXES.length; i++) {
			dBytes /= start;
			if (dBytes < 900) {
				performed = true;
				if (i==3)
				{
					sb.append( dfGiga.format(dBytes) );
				}
				else
				{
					sb.append( df.format(dBytes) );
				}
				sb.append(" ");
				sb.append( SUFFIXES[i] );
				break;
			}
			start = 1024;
		}
		
		// This is reached only at 900 GB or more. By then dBytes is already in GB, but it is
		// formatted with df, not dfGiga.
		if (!performed) {
			sb.append( df.format(dBytes) );
			sb.append(" ");
			sb.append( SUFFIXES[SUFFIXES.length - 1] );
		}

		return sb.toString();
	}
	
	/**
	 * Translates a given byte count into a readable format. This method uses
	 * the 1024 convention.
	 * @param bytes the byte count.
	 * @return the byte count translated in a readable format.
	 */
	public static String bytesToReadableStartSuffixe(long bytes, boolean floatDigit, int suffixe) {
		if (bytes < 0) {
			return "unknown";
		}
		
		double dBytes = bytes;
		boolean performed = false;
		
		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		if (floatDigit)
			df = new DecimalFormat("##0.#");
		else
			df = new DecimalFormat("##0");
		
		DecimalFormat dfGiga;
		if (floatDigit)
			dfGiga = new DecimalFormat("##0.##");
		else
			dfGiga = new DecimalFormat("##0");
		
		
		// A suffixe outside 1..3 falls back to bytes. Pre-dividing means the result never uses a
		// smaller unit than suffixe. For example, 500 bytes with suffixe 2 gives "0 MB".
		if( (suffixe>0) && (suffixe<SUFFIXES.length) ) {
			dBytes /= Math.pow(1024, suffixe); 
		} else { suffixe = 0; }
			
		double start = 1;
		for (int i = suffixe; i < SUFFIXES.length; i++) {
			dBytes /= start;
			if (dBytes < 900) {
				performed = true;
				if (i==3)
				{
					sb.append( dfGiga.format(dBytes) );
				}
				else
				{
					sb.append( df.format(dBytes) );
				}
				sb.append(" ");
				sb.append( SUFFIXES[i] );
				break;
			}
			start = 1024;
		}
		
		if (!performed) {
			sb.append( df.format(dBytes) );
			sb.append(" ");
			sb.append( SUFFIXES[SUFFIXES.length - 1] );
		}

		return sb.toString();
	}
	
	/**
	 * Translates a given byte count into gigabytes.
	 */
	public static String bytesToReadableGiga(long bytes) {
		if (bytes < 0) {
			return "unknown";
		}
		
		double dBytes = bytes;
		boolean performed = false;
		
		StringBuffer sb = new StringBuffer();
		DecimalFormat dfGiga = new DecimalFormat("##0.##");
		
		int suffixe = 3;
		
		// The value is already in GB and i starts at 3, so the loop runs once. The output is
		// always in GB, e.g. 1610612736 bytes gives "1.5 GB".
		dBytes /= Math.pow(1024, suffixe); 
			
		double start = 1;
		for (int i = suffixe; i < SUFFIXES.length; i++) {
			dBytes /= start;
			if (dBytes < 900) {
				performed = true;
				sb.append( dfGiga.format(dBytes) );
				sb.append(" ");
				sb.append( SUFFIXES[i] );
				break;
			}
			start = 1024;
		}
		
		if (!performed) {
			sb.append( dfGiga.format(dBytes) );
			sb.append(" ");
			sb.append( SUFFIXES[SUFFIXES.length - 1] );
		}

		return sb.toString();
	}
	
	/**
	 *  Translates a given byte count into a readable format with specified unit. This method uses the 1024 convention.
	 * @param bytes the byte count.
	 * @return the byte count translated in a readable format.
	 */
    public static String bytesToReadableWithUnits(long bytes, int suffixe) {
        // suffixe must be 0..3; a larger value indexes past the end of SUFFIXES and throws.
        // Negative input returns "0" with no unit.
        if( (bytes < 0) || (suffixe < 0) ) { return "0"; }

        double dBytes = bytes;

        StringBuffer sb = new StringBuffer();
        DecimalFormat df;
        // Precision depends on the byte count (1 GiB or more), not on the unit. So 1 GiB with
        // suffixe 2 prints "1024 MB", with up to two decimals.
        if( bytes >= 1073741824 ) { df = new DecimalFormat("##0.##"); 
        } else { df = new DecimalFormat("##0.#"); }

        dBytes /= Math.pow(1024, suffixe); 
        sb.append( df.format(dBytes) );
        sb.append(" ");
        sb.append( SUFFIXES[suffixe] );
        
        return sb.toString();
    }

	/**
	 *  Translates a given byte count into a readable format with specified unit. This method uses the 1024 convention.
	 * @param bytes the byte count.
	 * @return the byte count translated in a readable format.
	 */
    public static String bytesToReadableWithUnitsxDigits(long bytes, int suffixe) {
                if( (bytes < 0) || (suffixe < 0) ) { return "0"; }

                double dBytes = bytes;

                StringBuffer sb = new StringBuffer();
                DecimalFormat df;
                // These patterns always print the decimals. For example, 1.5 GiB with suffixe 3
                // gives "1.50 GB", and 0 with suffixe 1 gives "0.0 KB".
                if( suffixe == 3 ) { df = new DecimalFormat("0.00"); 
                } else { df = new DecimalFormat("0.0"); }

                dBytes /= Math.pow(1024, suffixe); 
                sb.append( df.format(dBytes) );
                sb.append(" ");
                sb.append( SUFFIXES[suffixe] );
                
                return sb.toString();
        }
	
	/**
	 * Translates a given byte count into a readable format. This method uses
	 * the 1024 convention.
	 * @param bytes the byte count.
	 * @return the byte count translated in a readable format.
	 */
	public static String bytesToReadableWithoutUnits(long bytes, int suffixe) {
		if( (bytes < 0) || (suffixe < 0) ) { return "0"; }
		
		double dBytes = bytes;

		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		if( bytes >= 1073741824 ) { df = new DecimalFormat("##0.##"); 
		} else { df = new DecimalFormat("##0.#"); }
		
		dBytes /= Math.pow(1024, suffixe); 
			
		sb.append( df.format(dBytes) );
		
		return sb.toString();
	}
	
	/**
	 * Translates a given byte count into a readable format. This method uses
	 * the 1024 convention.
	 * @param bytes the byte count.
	 * @return the byte count translated in a readable format.
	 */
	public static String bytesToReadableWithoutUnitsxDigits(long bytes, int suffixe) {
		if( (bytes < 0) || (suffixe < 0) ) { return "0"; }
		
		double dBytes = bytes;

		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		if( suffixe == 3 ) { df = new DecimalFormat("0.00"); 
		} else { df = new DecimalFormat("0.0"); }
		
		dBytes /= Math.pow(1024, suffixe); 
			
		sb.append( df.format(dBytes) );
		
		return sb.toString();
	}
	
	/**
	 * Returns the index in SUFFIXES of the unit fitting the byte count, at least MB.
	 */
	public static int getUnit(long bytes) {
		// Zero or negative counts get MB. Smaller units are raised to MB below.
		int index = 2; // Use MB by default
		
		if (bytes > 0) {
			double dBytes = bytes;
			
			double start = 1;
			for (int i = 0; i < SUFFIXES.length; i++) {
				dBytes /= start;
				// The threshold here is 1024, unlike the 900 used by the formatters. So the unit
				// chosen here can differ from the one bytesToReadable would print for the same
				// count.
				if (dBytes < 1024) {
					index = i;
					break;
				}
				start = 1024;
			}
			
			if (index < 2) {
				index = 2;
			}
		}
		
		return index;
	}
	
	/**
	 * Translates the date into a readable format of the current locale.
	 * @param lastUpdated the time stamp in UNIX time.
	 * @param context the application context.
	 * @return a readable format.
	 */
	public static CharSequence dateToReadable(long lastUpdated, Context context) {
		// Date takes milliseconds since the epoch. Zero or negative values show the "unknown"
		// string.
		return 
			(lastUpdated > 0)
				? DateFormat.getMediumDateFormat(context).format(new Date(lastUpdated))
				: context.getResources().getString(R.string.unknown);
	}
	
	/**
	 * Translates 10 or 11-digit phone numbers into a readable format, of the
	 * form NPA-NXX-XXXX for the contiguous 48 states according to the North
	 * American Numbering Plan (NANP).
	 * TODO: Handle other countries?
	 */
	public static String numberToReadable(String number) {
		String ret = number;
		
		// A null number throws. Lengths other than 10 or 11 are returned unchanged. For example,
		// "0123456789" becomes "(012) 345-6789".
		if (number.length() == 10) {
			ret = String.format("(%s) %s-%s", number.substring(0,3), number.substring(3,6), number.substring(6));
		} else if (number.length() == 11) {
			ret = String.format("%s (%s) %s-%s", number.substring(0,1), number.substring(1,4), number.substring(4,7), number.substring(7));
		}
		
		return ret;
	}
	
	/**
	 * The customer number as numberToReadable shows it, or null when there is none.
	 */
	public static String getFormattedPhoneNumber(Context context) {
		String number = getCustomerNumber(context);

		return (number == null) ? null : numberToReadable(number);
	}

	/**
	 * Whole days (floored) from now to endDate, both epoch ms. A prepaid session that starts later
	 * counts from its start, as the widget does.
	 */
	public static long getRemainingDays(long endDate, long startDate, boolean prepaid) {
		long from = System.currentTimeMillis();

		if (prepaid && (startDate > from)) {
			from = startDate;
		}
		return (long) Math.floor((1.0 * (endDate - from)) / (24L * 60 * 60 * 1000));
	}

	/**
	 * @param remaining in days
	 * @return the remaining string with appropriate pluralization
	 */
	public static String prepareRemainingString(Context context, long remaining)
	{
		// Only exactly 1 uses the singular string; 0 and negative counts use the plural.
		final String remainingFormatString = (remaining != 1)
				? context.getResources().getString(R.string.multipleDaysRemaning)
				: context.getResources().getString(R.string.singleDayRemaning);
		
		return String.format(remainingFormatString, Long.toString(remaining));
	}
}
