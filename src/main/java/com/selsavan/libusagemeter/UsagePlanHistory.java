/*
 * Represents a past plan period with the same fields as UsagePlan. It is filled from a cursor row
 * and saved as a new UsagePlanHistory row instead of replacing the plan row.
 */
package com.selsavan.libusagemeter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class UsagePlanHistory extends UsagePlan {

	public UsagePlanHistory(String imsi, int type) {
		super(imsi, type);
	}

	/**
	 * Reads fields by position, so the cursor must hold IsPrepaid at index 2 through PlanCost at
	 * index 14 in the order below. Indices 0 and 1 are not read; identity comes from the
	 * constructor. Zero dates become null. On an error, the fields already read keep their new
	 * values and the rest keep their old ones.
	 */
	public void LoadFromCursor(Cursor c)
	{
		
		try{
	
			IsPrepaid = c.getInt(2) == 1;
			
			UsedSync = c.getLong(3); 
			UsedShared = c.getLong(4);
			UsedLocal = c.getLong(5);
			Alloted = c.getLong(6);  
	
			StackedSessions = c.getInt(7); 
			
			StartDate = (c.getLong(8) == 0 ? null : new Date( c.getLong(8)));
			EndDate = (c.getLong(9) == 0 ? null : new Date( c.getLong(9)));
			BillDate = (c.getLong(10) == 0 ? null : new Date( c.getLong(10)));
			BillDueDate = (c.getLong(11) == 0 ? null : new Date( c.getLong(11)));
			
			Name= c.getString(12); 
			PlanCode= c.getString(13); 
			PlanCost= c.getString(14); 
		
		
			} catch (Exception err){
				Log.d("UsageMeterService","Error : " + err.toString());
			}
	}

	/**
	 * Appends a row on each call, so saving the same object twice gives two history rows. Unlike
	 * the base version, it does not call InitDB, so the table must already exist, and it writes no
	 * alert levels.
	 */
	@Override
	public void SaveToDB(SQLiteDatabase db)
	{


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
				+ "INSERT INTO UsagePlanHistory "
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
		
			
	}
	
	
	
}
