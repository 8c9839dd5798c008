/*
 * Holds one plan's usage counters, allowance, dates and alert levels for an IMSI and type pair,
 * formats those amounts as readable strings, and stores them in SQLite. Counters come from
 * LoadFromDB or the caller and grow through AddDeltaUsed, which also logs usage into LocalUsed at
 * most about once a minute. ReSyncLocalUsage trims them once the server reports usage up to a
 * given date. Every change through AddAlert or RemoveAlert recomputes the next threshold that
 * CheckAlert compares with total usage. SaveToDB replaces the plan row and its alert rows, and
 * LoadFromDB reads them back.
 */
package com.selsavan.libusagemeter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selsavan.utils.UsageMeterUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UsagePlan {

	/**
	 * Type codes passed to the constructor; the type is stored with the IMSI in every row this
	 * class writes, so each pair is a separate plan.
	 */
	public static final int TYPE_DATA_PLAN_LOCAL = 1;
	public static final int TYPE_DATA_PLAN_ROAMING = 2;
	public static final int TYPE_DATA_PLAN_PARTNER = 3;
	
	public static final int TYPE_DATA_PROMOMODE_PLAN_POSTPAID = 21;
	public static final int TYPE_DATA_PROMOMODE_PLAN_PREPAID = 22;
	
	public static final int TYPE_PHONE_PLAN_LOCAL = 11;
	public static final int TYPE_PHONE_PLAN_ROAMING = 12;
	public static final int TYPE_PHONE_PLAN_PARTNER = 13;
	
	protected String m_Imsi;
	protected int m_Type;
	
	public int GetType() { return m_Type; } 
	public void SetType(int type) { m_Type = type;} 
	
	public String Name = "";
	
	public boolean IsPrepaid = false;
	
	/**
	 * Byte counts: the three Used values are summed by GetUsedTotal, and Alloted is the allowance
	 * that percentage and remaining amounts are taken against.
	 */
	public long UsedSync = 0;
	public long UsedShared = 0;
	public long UsedLocal = 0;
	public long Alloted = 0;
	
	public long StackedSessions = 0; 
	
	/**
	 * Null means unset; dates are stored as epoch milliseconds, and LoadFromDB maps a stored 0
	 * back to null.
	 */
	public Date StartDate = null;
	public Date EndDate = null;
	
	public String PlanCode = "";
	public String PlanCost = "";
	
	public Date BillDate = null;
	public Date BillDueDate = null;
	
	private long LastAlert = 0;
	/**
	 * Smallest alert level above current usage, or 0 when there is none; kept by updateNextAlert.
	 */
	private long NextAlert = 0;
	
    private List<Long> m_AlertLevel = new ArrayList<Long>();

    private long UPDATE_DELTA_SAVE = 60000; 	// 1 minute
    /**
     * Bytes added since the last LocalUsed insert; DeltaLastSaved is that insert's time in ms, and
     * 0 there means AddDeltaUsed has not run yet.
     */
    private long DeltaSaved = 0;
    private long DeltaLastSaved = 0; 	  
    
    public UsagePlan(String imsi,int type){
        m_Imsi = imsi;
        m_Type = type;
    }
    
    
    /**
     * Copies only the type, prepaid flag, the four byte counts and the start and end dates; the
     * dates are new Date objects, so the copies never share them.
     */
    public UsagePlan Clone()
    {
    	UsagePlan newplan = new UsagePlan(m_Imsi,m_Type); 
		
		newplan.IsPrepaid =IsPrepaid;
		
		newplan.UsedSync = UsedSync;
		newplan.UsedShared = UsedShared;
		newplan.UsedLocal = UsedLocal;
		newplan.Alloted = Alloted;
		
		if ( StartDate != null )
			newplan.StartDate = new Date( StartDate.getTime() );
		if ( EndDate != null )
			newplan.EndDate =  new Date( EndDate.getTime() );
		
    	return newplan;
    }
    

    /**
     * Returns the live list, not a copy; changing it directly skips the NextAlert update that
     * AddAlert and RemoveAlert do.
     */
    public List<Long> GetAlerts()
    {
    	return m_AlertLevel; 
    }

    public void ClearAlert()
    {
    	m_AlertLevel.clear();
    }

    public void AddAlert(long alertbyte)
    {
    	m_AlertLevel.add(alertbyte);
    	updateNextAlert();
    }

    /**
     * Removes the first level equal to alertbyte; if none matches, the list is unchanged but
     * NextAlert is still recomputed.
     */
    public void RemoveAlert( long alertbyte)
    {
    	m_AlertLevel.remove(Long.valueOf(alertbyte));
    	updateNextAlert();
    }


    /**
     * Returns the crossed level when total usage has passed NextAlert and moves NextAlert up, else
     * 0. Example: levels 100 and 200, usage 150 with NextAlert 200; at usage 250 it returns 200
     * and NextAlert becomes 0. With no level left, NextAlert is 0, so the result is 0.
     */
    public long CheckAlert()
    {
    	long alert =  NextAlert;
    	
    	if ( GetUsedTotal() > NextAlert ) 
    	{
    		updateNextAlert();
    	} else 
    	{
    		alert =  0;
    	}	
    	return alert;
    }
    
    /**
     * Picks the smallest level strictly above current usage. Example: levels 100, 500, 300 with
     * usage 200 give 300; if every level is at or below usage, NextAlert stays 0.
     */
    private void updateNextAlert()
    {
    	long used = GetUsedTotal();
    	
    	if ( LastAlert > used)
    		LastAlert = 0;
    	
    	NextAlert = 0;
    	
    	for (Long alert : m_AlertLevel) 
    		if ( alert > used &&
    				(alert < NextAlert ||
    				NextAlert == 0 ) )
    			NextAlert = alert;
    }
	
	
    /**
     * Returns 0 for an unset date, the same value LoadFromDB treats as unset.
     */
    public Long getStartDateLong()
    {
    	return StartDate==null?0:StartDate.getTime();
    }
    
    public Long getEndDateLong()
    {
    	return EndDate==null?0:EndDate.getTime();
    }

    public boolean isPrepaid() { return IsPrepaid; }
    public long getAlloted() { return Alloted; }
    public long getUsedSync() { return UsedSync; }
    public long getUsedShared() { return UsedShared; }
    public long getUsedLocal() { return UsedLocal; }
    public long getStackedSessions() { return StackedSessions; }
    public Date getStartDate() { return StartDate; }
    public Date getEndDate() { return EndDate; }

    /** Usage of the group's other devices (shared minus this device's synced usage) in the given unit. */
    public String GetGroupUsageTotalString(int unit)
    {
    	return UsageMeterUtils.bytesToReadableWithUnitsxDigits(Math.max(0, UsedShared - UsedSync), unit);
    }
    
	/**
	 * Formats a byte count with NbDigitDigit decimals (three at most, none when 0 or less).
	 * forcesuffixe 0 picks the unit automatically, and 1 to 3 force KB, MB or GB. A negative force
	 * or one above 3 never matches, so the result ends up in GB after the loop.
	 */
	public static String GetDataString(long bytes, int NbDigitDigit, int forcesuffixe)
	{
		String[] SUFFIXES = {"B","KB","MB","GB"};
	
		double start = 1;
		double dBytes = bytes;
		boolean performed = false;
		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		
		if( NbDigitDigit > 2)
			df= new DecimalFormat("##0.###");
		else if( NbDigitDigit == 2)
			df= new DecimalFormat("##0.##");
		else if( NbDigitDigit == 1)
			df= new DecimalFormat("##0.#");
		else
			df= new DecimalFormat("##0");
	
		// The first pass divides by 1 and later passes by 1024, so dBytes is in the unit of
		// SUFFIXES[i]. Auto mode stops at the first unit below 900. Example: 1,500,000 with two
		// digits is 1500000 B, then 1464.8 KB, then 1.43 MB, shown as "1.43 MB".
		for(int i = 0; i< SUFFIXES.length; i++)
		{
			dBytes /= start;
			if( (forcesuffixe == 0 && dBytes < 900) || (forcesuffixe >0 && forcesuffixe==i))
			{
				performed = true;
				sb.append(df.format(dBytes)).append(" ").append(SUFFIXES[i]);
				break;
			}
			else
			{
				start = 1024; 
			}
		}
		if( !performed)
		{
			// dBytes is in GB after the last loop step
			sb.append(df.format(dBytes)).append(" ").append(SUFFIXES[3]);
		}
		
		return sb.toString();
	}

	public long GetUsedTotal()
	{
		return UsedSync + UsedShared + UsedLocal;
	}
	
	public int GetUsedTotalPercent()
	{
		
		// Truncated integer percent, 0 when there is no allowance; 512 used of 2048 gives 25, and
		// usage above the allowance gives more than 100.
		return (Alloted>0?(int)(GetUsedTotal() * 100 / Alloted):0);

	}
	
	
	public String GetUsedTotalMBNoDecimalString()
	{
		// Forced to MB with no decimals, so 1,048,576 bytes reads "1 MB" and 512,000 bytes reads
		// "0 MB".
		return GetDataString(GetUsedTotal(),0,2);
	}
	
	public String GetUsedTotalMBString()
	{
		return GetDataString(GetUsedTotal(),2,2);
	}


	public String GetUsedTotalString()
	{
		return GetDataString(GetUsedTotal(),2,0);
	}
	
	public String GetAvailableTotalMBNoDecimalString()
	{
		// Remaining allowance, clamped at 0 so overuse shows as 0 instead of a negative amount.
		long available = Alloted - GetUsedTotal();
		if ( available < 0 ) 
			available = 0;
		
		return GetDataString(available,0,2);
	}
	
	public String GetAvailableTotalMBString()
	{
		long available = Alloted - GetUsedTotal();
		if ( available < 0 ) 
			available = 0;
		
		return GetDataString(available,2,2);
	}
	

	public String GetAllotedString()
	{
		return GetDataString(Alloted,0,0);
	}
	
	
	/**
	 * Adds delta to UsedLocal at once and collects it in DeltaSaved. The collected amount goes
	 * into LocalUsed only when a minute or more has passed since the last write. The first call
	 * only starts the clock, so its delta is written with the next flush. Example: calls at 0 s,
	 * 30 s and 65 s write one row at 65 s holding all three deltas.
	 */
	public void AddDeltaUsed(Context context,long delta)
	{
		UsedLocal += delta;
		DeltaSaved += delta;

		Calendar now = Calendar.getInstance();
		long datenow = now.getTimeInMillis();
		
		if ( DeltaLastSaved == 0 )
			DeltaLastSaved = datenow;
	 	else if (DeltaLastSaved + UPDATE_DELTA_SAVE <= datenow )
	 	{
	 		SQLiteDatabase db = UsageMeter.GetDataBase(context);
	 		
	 		// Each row is stamped with the flush time, which ReSyncLocalUsage compares with the
	 		// server date.
	 		db.execSQL(""
	  				+ "INSERT INTO LocalUsed "
	  				+ " (Imsi, Type, DateUsed,DataUsed) VALUES "
	  				+ " (?,?,?,?)"
	  				, new String[]{
	  				      m_Imsi
	  				    , String.valueOf(m_Type)
	  				    , String.valueOf(datenow )
	  				    , String.valueOf(DeltaSaved)
	  				});

	 		// Reset only after the insert, so an exception from execSQL keeps the collected amount
	 		// for the next attempt.
	 		DeltaSaved = 0;
	 		DeltaLastSaved = datenow ;
	 		db.close();
	 	}

	}
	
	
	/**
	 * Makes UsedLocal cover only usage logged after serverDate: those rows are summed and kept,
	 * and older ones are deleted. Example: with serverDate ten minutes ago, a row from twelve
	 * minutes ago is deleted and one from five minutes ago is kept and counted. When serverDate is
	 * null or within 2 s of the device clock, every LocalUsed row of this plan is deleted and
	 * UsedLocal becomes 0.
	 */
	public void ReSyncLocalUsage(Context context,Date serverDate)
	{
		long date_delta = 0;
        long tempUsedLocal = 0;
        
		SQLiteDatabase db = UsageMeter.GetDataBase(context);
		
		if ( db == null  )
			return;
		
	    try
	    {
			Calendar now = Calendar.getInstance();
			
			if ( serverDate != null  )
			{
				long datenow = now.getTimeInMillis();
				date_delta = Math.abs( datenow - serverDate.getTime());
			}
			

		 	// A server date this close to now counts as covering all local usage, which sends
		 	// control to the delete-all branch.
		 	if ( date_delta>2000){
		        Cursor c=	db.rawQuery(""
		 				+ "SELECT total(DataUsed) FROM LocalUsed "
		 				+ " WHERE Imsi=? AND Type=? AND DateUsed > ? "
						+ " GROUP BY Imsi,Type "
		 				+ "  ", new String[]{
		 						  m_Imsi
		 						, String.valueOf(m_Type )
		 						,String.valueOf(serverDate.getTime())
		 		});	
		        
		 		// With no matching rows, GROUP BY yields no result row, so tempUsedLocal stays 0.
		 		if ( c.moveToFirst() )
		 		{
		 			tempUsedLocal = c.getLong(0);
		 		}
		 		c.close();
				
		 		db.execSQL(""
		  				+ "DELETE FROM LocalUsed "
		  				+ " WHERE Imsi=? AND Type=? AND DateUsed <= ?"
		  				, new String[]{
		  				      m_Imsi
		  				    , String.valueOf(m_Type)
		  				    , String.valueOf(serverDate.getTime())
		  				});

		 	}else{
		 		
		 		// delete all local entries of this plan
		 		db.execSQL(""
		  				+ "DELETE FROM LocalUsed "
		  				+ " WHERE Imsi=? AND Type=?"
		  				, new String[]{
		  				      m_Imsi
		  				    , String.valueOf(m_Type)
		  				});
		 	}
			
		 	UsedLocal = tempUsedLocal;
		 	
			
	    } finally {
	    	db.close();
	    }
	  	
	}
	

	
	/**
	 * Creates the four tables if absent; any SQL error is only logged, so callers go on as though
	 * the tables exist. UsagePlan keys one row per IMSI and type, UsagePlanHistory keeps any
	 * number of rows under an autoincrement Id, and LocalUsed keys rows by IMSI, type and time.
	 */
	public static void InitDB(SQLiteDatabase db)
	{
		
		try {
			
			db.execSQL(""
					+ "CREATE TABLE IF NOT EXISTS UsagePlan (Imsi TEXT, Type INTEGER," 
					+ "IsSync INTEGER, IsPrepaid INTEGER, "
					+ " UsedSync INTEGER,UsedShared INTEGER,UsedLocal INTEGER, Alloted INTEGER, StackedSessions INTEGER, "
					+ " StartDate INTEGER, EndDate INTEGER, "
					+ " BillDate INTEGER, BillDueDate INTEGER, "
					+ " PlanCode TEXT, PlanCost TEXT, "
					+ " PlanName TEXT, "  
					
					+ " PRIMARY KEY ( Imsi,Type) "
					+ " )");
			
			db.execSQL(""
					+ "CREATE TABLE IF NOT EXISTS UsagePlanHistory (Imsi TEXT, Type INTEGER," 
					+ "IsSync INTEGER, IsPrepaid INTEGER, "
					+ " UsedSync INTEGER,UsedShared INTEGER,UsedLocal INTEGER, Alloted INTEGER, StackedSessions INTEGER, "
					+ " StartDate INTEGER, EndDate INTEGER, "
					+ " BillDate INTEGER, BillDueDate INTEGER, "
					+ " PlanCode TEXT, PlanCost TEXT, "
					+ " PlanName TEXT, "  
					
					+ " Id INTEGER PRIMARY KEY AUTOINCREMENT "
					+ " )");

			db.execSQL(""
					+ "CREATE TABLE IF NOT EXISTS PlanAlert (Imsi TEXT, Type INTEGER," 
					+ " Level INTEGER, "
					
					+ " PRIMARY KEY ( Imsi,Type) "
					+ " )");
			
			db.execSQL(""
					+ "CREATE TABLE IF NOT EXISTS LocalUsed (Imsi TEXT, Type INTEGER," 
					+ " DateUsed INTEGER, DataUsed INTEGER, "
					
					+ " PRIMARY KEY ( Imsi,Type,DateUsed) "
					+ " )");
			
		} catch (Exception err){
			Log.d("UsageMeterService",err.toString());
		}

	}
	
	/**
	 * Fills fields from the plan row if one exists and otherwise leaves them as they are, then
	 * reloads the alert levels. Usage is loaded first so that each AddAlert computes NextAlert
	 * against the loaded total. A failure in the first query skips the alert load.
	 */
	public void LoadFromDB(SQLiteDatabase db)
	{
		

		InitDB(db);
		
		try {

			Cursor c;

			c = db.rawQuery(""
					+ "SELECT IsPrepaid,UsedSync,UsedShared,UsedLocal,Alloted,StackedSessions, "
					+ " StartDate,EndDate, "
					+ " BillDate,BillDueDate, "
					+ " PlanName,PlanCode,PlanCost "
					+ " FROM UsagePlan "
					+ " WHERE Imsi=? AND Type=? "
					+ " ", new String[]{
							m_Imsi
							,String.valueOf(m_Type)
					});
			
			if ( c.moveToFirst() )
			{
				IsPrepaid = c.getInt(0) == 1;
				
				UsedSync = c.getLong(1); 
				UsedShared = c.getLong(2);
				UsedLocal = c.getLong(3);
				Alloted = c.getLong(4);  
		
				StackedSessions = c.getInt(5); 
				
				StartDate = (c.getLong(6) == 0 ? null : new Date( c.getLong(6)));
				EndDate = (c.getLong(7) == 0 ? null : new Date( c.getLong(7)));
				BillDate = (c.getLong(8) == 0 ? null : new Date( c.getLong(8)));
				BillDueDate = (c.getLong(9) == 0 ? null : new Date( c.getLong(9)));
				
				Name= c.getString(10); 
				PlanCode= c.getString(11); 
				PlanCost= c.getString(12); 
			} 
			c.close();
			
		} catch (Exception err){
			Log.d("UsageMeterService","Error : " + err.toString());
			
			return;
		}
		
		try {
			Cursor c = db.rawQuery(""
					+ "SELECT Level FROM PlanAlert "
					+ " WHERE Imsi=? AND Type=? "
					
					+ " ", new String[]{
							m_Imsi
							,String.valueOf(m_Type)
					});
			// Cleared first so the stored levels replace, rather than add to, those already in
			// memory.
			m_AlertLevel.clear();
			if(c!=null){
				if(c.moveToFirst()){
					do{
						AddAlert(c.getLong(0));
					}while(c.moveToNext());
					
				}
			}
			c.close();

		} catch (Exception err){
			Log.d("UsageMeterService","Error : " + err.toString());

		}

			
	}
	
	/**
	 * Replaces the plan row by deleting and inserting, then rewrites its alert rows the same way.
	 * Unset dates are bound as empty strings, which getLong reads back as 0 and LoadFromDB then
	 * turns into null. Errors from execSQL are not caught here.
	 */
	public void SaveToDB(SQLiteDatabase db)
	{

		InitDB(db);

		db.execSQL(""
				+ "DELETE FROM UsagePlan "
				+ " WHERE Imsi=? AND Type=? "
				+ " "  
				, new String[]{
				      m_Imsi
				    , String.valueOf(m_Type)
				});
	  		
		String strStartDate="";
		String strEndDate="";
		String strBillDate="";
		String strBillDueDate="";
		if ( StartDate != null)
			strStartDate =String.valueOf(StartDate.getTime());
		if ( EndDate != null)
			strEndDate = String.valueOf(EndDate.getTime());
		if ( BillDate != null)
			strBillDate = String.valueOf(BillDate.getTime());
		if ( BillDueDate != null)
			strBillDueDate = String.valueOf(BillDueDate.getTime());
		
		db.execSQL(""
				+ "INSERT INTO UsagePlan "
				+ " (Imsi, Type, IsPrepaid,UsedSync,UsedShared,UsedLocal,Alloted,StackedSessions,"
				+ " StartDate,EndDate, "
				+ " BillDate,BillDueDate, "
				+ " PlanName,PlanCode,PlanCost) VALUES "
				+ " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
				, new String[]{
				      m_Imsi
				    , String.valueOf(m_Type)
				    , (IsPrepaid?"1":"0")
				    , String.valueOf(UsedSync)
				    , String.valueOf(UsedShared)
				    , String.valueOf(UsedLocal)
				    , String.valueOf(Alloted)
				    , String.valueOf(StackedSessions)
				    
				    , strStartDate
				    , strEndDate
				    , strBillDate
				    , strBillDueDate
				    
				    , Name
				    , PlanCode
				    , PlanCost
				});
		
		db.execSQL(""
				+ "DELETE FROM PlanAlert "
				+ " WHERE Imsi=? AND Type=? "
				
				+ " "  
				, new String[]{
				      m_Imsi
				    , String.valueOf(m_Type)
				});

		for (Long alert : m_AlertLevel) 
		{
			db.execSQL(""
					+ "INSERT INTO PlanAlert "
					+ " (Imsi, Type, Level) VALUES "
					+ " (?,?,?)"
					, new String[]{
					      m_Imsi
					    , String.valueOf(m_Type)
					    , alert.toString()
					});
		}
			
	}
	

}
