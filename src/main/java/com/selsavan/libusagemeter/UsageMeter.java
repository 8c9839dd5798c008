/*
 * Keeps the usage-meter state for one SIM, identified by its IMSI: sync timestamps, promo mode,
 * typed options, usage plans keyed by type, plan history, and meters attached for other SIMs. The
 * constructor loads everything for the IMSI from a private SQLite database, then makes sure plans
 * of types 1 and 2 exist. In-memory changes reach the database only through SaveToDB, which
 * deletes this IMSI's rows and inserts them again. The sync fields travel through reserved option
 * keys. Promo mode is stored separately in SharedPreferences and cached; while a promo is
 * activated, GetPlan for type 1 returns a separate promo plan.
 */
package com.selsavan.libusagemeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class UsageMeter {
	/**
	 * These values are the keys of m_Plans. Promo plans use type*20+offset, so 1*20+1 = 21 for
	 * postpaid and 1*20+2 = 22 for prepaid.
	 */
	public static final int PLAN_TYPE_DATA = 0;
	public static final int PLAN_TYPE_DATACONNECT = 1;
	public static final int PLAN_TYPE_DATAPRO = 2;
	public static final int PLAN_TYPE_DATAPLUS = 3;
	
	/**
	 * Saved and loaded through the options LAST_SYNC, LAST_SYNC_SUCCESS, SYNC_DELAY and IS_SYNC; a
	 * SyncDelay of zero or less means the default delay.
	 */
	public boolean IsSync = false;
	public long SyncDelay = 0;
	public long LastSync = 0;
	public long LastSyncSuccess = 0;
	
	private Context m_Context;
	
	public static final int PROMO_MODE_UNKNOW = -1; // we don't know the current 
													// promotion mode
	public static final int PROMO_MODE_ACTIVATE_POSTPAID = 11; // Activate postpaid linked to promo
	public static final int PROMO_MODE_ACTIVATE_PREPAID = 12; // Activate prepaid linked to promo
	
	public static final int PROMO_MODE_UNAVAILABLE_PROMO_MODE = 0; // promo mode unavailable (default state)
	public static final int PROMO_MODE_DEACTIVATE_PROMO_MODE = 1; // promo mode available but not activated
	public static final int PROMO_MODE_ACTIVATE_MODE = 13;
	public static final int PROMO_MODE_RESET_DATA_USED = 14;
	public static final int PROMO_MODE_ACTIVATION_RUNNING_MODE = 15;
	
    /**
     * -1 means not read yet; GetPromoMode replaces it with the stored value on first use.
     */
    private int m_PromoModeState = PROMO_MODE_UNKNOW;
	
	private String m_Imsi;
	
	/**
	 * Each value type has its own table, so one key can exist in several maps; RemoveOption clears
	 * it from all three.
	 */
	Hashtable<String, Boolean>	m_OptionBool;
	Hashtable<String, Long>		m_OptionInt;
	Hashtable<String, String>	m_OptionString;
	/**
	 * Keyed by the plan's GetType value, so AddPlan replaces any plan already held for that type.
	 */
	Hashtable<Integer, UsagePlan> m_Plans; 
	ArrayList<UsagePlanHistory>	m_PlansHistory;
	
	
	/**
	 * An in-memory map from IMSI to that SIM's meter, filled only by AddAttachedSimUsage.
	 */
	Hashtable<String, UsageMeter>	m_AttachedUsageInfo;
	
	/**
	 * For example, 0 or -5 gives 3600000*4 = 14,400,000 ms.
	 */
	public long getSyncDelay()
	{
		// Default delay to update usage meter is 4 hours
		if(SyncDelay <= 0)
			return 3600000*4; 
		return SyncDelay; 
	}
	
	public void setCustomSyncDelay(long delai)
	{
		SyncDelay = delai;
	}
	
	public UsageMeter(Context context, String imsi)
	{
		m_Context = context;
		m_Imsi = imsi;
		m_OptionBool = new Hashtable<String, Boolean>();
		m_OptionInt = new Hashtable<String, Long>();
		m_OptionString = new Hashtable<String, String>();
		m_Plans = new Hashtable<Integer, UsagePlan>();
		m_PlansHistory = new ArrayList<UsagePlanHistory>();
		m_AttachedUsageInfo = new Hashtable<String, UsageMeter>();
		// Loading must come first so the checks below see stored plans and only fill in the
		// missing defaults. The defaults reach the database only on the next SaveToDB.
		LoadFromDB();
		// Add the default data plan
		if(GetPlan(PLAN_TYPE_DATACONNECT, false) == null)
		{
			UsagePlan def = new UsagePlan(imsi, PLAN_TYPE_DATACONNECT);
			AddPlan(def);
		}
		
		if(GetPlan(PLAN_TYPE_DATAPRO, false) == null)
		{
			UsagePlan roaming = new UsagePlan(imsi, PLAN_TYPE_DATAPRO);
			AddPlan(roaming);
		}
	}

	public String GetImsi(){return m_Imsi;}
	
	public long GetLastSync() { return LastSync;}
	public long GetLastSyncSuccess() { return LastSyncSuccess;}
	public long getLastSyncSuccess() { return LastSyncSuccess;}
	public boolean isSync() { return IsSync;}
	
	// Reset the last sync date
	public void ResetLastSyncDate()
	{
		LastSync = 0;
		LastSyncSuccess = 0;
	}

	/**
	 * Available means a stored mode of 1 or more. Activated means more than 1, so mode 1 is
	 * available but inactive, while modes 11 to 15 all count as activated.
	 */
	public boolean GetIsPromoModeAvailable()
	{
		return GetPromoMode() >= 1;
	}
	
	public boolean GetIsPromoModeActivated()
	{
		return GetPromoMode() > 1;
	}
	
	/**
	 * Enabling keeps any mode that is already available or active; disabling always resets to 0.
	 */
	public void SetPromoModeAvailable(boolean available)
	{	
		if (available && !GetIsPromoModeAvailable())
		{
			SetPromoMode(PROMO_MODE_DEACTIVATE_PROMO_MODE);
		}
		else if (!available)
			SetPromoMode(PROMO_MODE_UNAVAILABLE_PROMO_MODE);
	}

    /**
     * The preference key is "mode" plus the IMSI, so each SIM keeps its own mode. A missing key
     * reads as 0, which is unavailable.
     */
    public synchronized int GetPromoMode (){
        
        if(m_PromoModeState  == PROMO_MODE_UNKNOW){
        	 SharedPreferences preferences=m_Context.getSharedPreferences("promomode_pref", Context.MODE_PRIVATE);
             m_PromoModeState= preferences.getInt("mode"+m_Imsi, 0);
        }
        return m_PromoModeState;
    }
        
    public synchronized void SetPromoMode (int promomode){
        // The cache is updated before the write, so later reads skip SharedPreferences; commit
        // writes synchronously.
        m_PromoModeState = promomode;
    	SharedPreferences preferences=m_Context.getSharedPreferences("promomode_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mode"+m_Imsi, promomode);
     
        editor.commit();
    }	
	
	// Return the plan type matching the stored IMEI type
	
	public synchronized int GetPlanType(int dataUnit)
	{
	    int type = 0 ;
		String ImeiType = GetOptionString("IMEIType", ""); 
		if(ImeiType!= null)
		{
			if(ImeiType.length()>0)
			{
				if(ImeiType.contains("T"))
					type = PLAN_TYPE_DATACONNECT;
				else if(ImeiType.contains("M") || ImeiType.contains("P"))
				{
					if (dataUnit == 3)
						type = PLAN_TYPE_DATAPRO;
					else
						type = PLAN_TYPE_DATAPLUS;
					
				}
			}
		}
		return type;
	}
	
	public String getImeiType()
	{
		return GetOptionString("IMEIType", ""); 
	}
	
    // Reset the Local Value for all plans
	public void clearStatistics(){
		Enumeration<UsagePlan> nb = m_Plans.elements(); 
		while (nb.hasMoreElements()){
			UsagePlan plan = nb.nextElement();
			plan.UsedLocal = 0;
		}
	}	

	/**
	 * Removes every plan, including promo plans 21 and 22, and recreates types 1 and 2 with
	 * default fields. History and LastSyncSuccess are kept, and the result is saved at once.
	 */
	public void clearServerStatistics()
	{
		m_Plans.clear();
		
		// Add the default data plan
		UsagePlan def = new UsagePlan(m_Imsi, 1);
		AddPlan(def);
		
		UsagePlan roaming = new UsagePlan(m_Imsi, 2);
		AddPlan(roaming);
		LastSync = 0;
		IsSync = false;
		
		SaveToDB();
	}
	
	// Change next Bill Cycle if we are late
	public void ChangeNextBillCycleIfNeed() 
	{
		// Promo substitution applies here, so while a promo is active its plan's end date decides.
		// A null or zero end date counts as unknown and skips the check.
		UsagePlan plan = GetPlan(PLAN_TYPE_DATACONNECT);
		if (plan!=null && (plan.EndDate!=null) && (plan.EndDate.getTime() > 0)){
			Calendar calendar = Calendar.getInstance();
			// Each call moves forward only one month, so an end date two months past stays late
			// until a second call.
			if (plan.EndDate.getTime() < calendar.getTimeInMillis()){
				// Date overflow, change to next month
				NextCyclePlan();
			}
		}
	}
	
	// switch to next cycle
	private void NextCyclePlan() {

		Enumeration<UsagePlan> nb = m_Plans.elements(); 
		while (nb.hasMoreElements()){
			UsagePlan plan = nb.nextElement();
			if (!plan.IsPrepaid && plan.EndDate!=null){
				Calendar cal = Calendar.getInstance();
				cal.setTime(plan.EndDate);
				
				cal.add(Calendar.MONTH, 1);
				
				plan.EndDate = cal.getTime();
				// The new cycle starts with no server usage; the next sync brings it.
				plan.UsedSync = 0;
				plan.UsedShared = 0;
				plan.ReSyncLocalUsage(m_Context, null);
			}
		}		
	}

	
	public void AddPlan(UsagePlan plan) {
		m_Plans.put(plan.GetType(), plan);	
	}
	
	public UsagePlan GetPlan(int type) {
		return GetPlan(type, true);
	}
	
	/**
	 * A promo plan is built on first request by cloning the base type-1 plan, with 5 GB =
	 * 5,368,709,120 bytes postpaid or 3 GB prepaid. It is then stored under 21 or 22, so later
	 * calls reuse it and SaveToDB persists it. Modes 13, 14 and 15 fall through to the plain
	 * lookup.
	 */
	public UsagePlan GetPlan(int type, boolean getpromomodeifactivated) {
		UsagePlan plan;
		if (getpromomodeifactivated && type == PLAN_TYPE_DATACONNECT)
		{
			if (GetPromoMode() == PROMO_MODE_ACTIVATE_POSTPAID)
			{
				plan = m_Plans.get(PLAN_TYPE_DATACONNECT * 20 + 1);
				if (plan == null)
				{
					// Requires a base type-1 plan; the constructor and clearServerStatistics both
					// add one.
					plan = m_Plans.get(PLAN_TYPE_DATACONNECT).Clone();
					plan.SetType(PLAN_TYPE_DATACONNECT * 20 + 1);
					plan.Alloted = 5l * 1024l * 1024l * 1024l; // 5 GB
					plan.IsPrepaid = false;
					AddPlan(plan);
				}
				return plan;
			}
			else
			if (GetPromoMode() == PROMO_MODE_ACTIVATE_PREPAID)
			{
				plan = m_Plans.get(PLAN_TYPE_DATACONNECT * 20 + 2);
				if (plan == null)
				{
					plan = m_Plans.get(PLAN_TYPE_DATACONNECT).Clone();
					plan.SetType(PLAN_TYPE_DATACONNECT * 20 + 2);
					plan.Alloted = 3l * 1024l * 1024l * 1024l; // 3 GB
					plan.IsPrepaid = true;
					AddPlan(plan);
				}
				return plan;
			}
		}
		
		
		plan = m_Plans.get(type);
		
		return plan;
	}

	public UsagePlan GetOrCreatePlan(int type) {
		return GetOrCreatePlan(type, 0, false);
    	}
	
	/**
	 * The allotment and prepaid flag apply only when a new plan is created; an existing plan is
	 * returned unchanged.
	 */
	public UsagePlan GetOrCreatePlan(int type, long alloted, boolean prepaid) {
		UsagePlan plan = m_Plans.get(type);
		if(plan == null)
		{
			plan = new UsagePlan(m_Imsi, type);
			plan.Alloted = alloted;
			plan.IsPrepaid = prepaid;
			AddPlan(plan);
		}
		return plan;
    }
	
	@SuppressWarnings("unchecked")
	public Hashtable<Integer, UsagePlan> GetPlans() {
		Hashtable<Integer, UsagePlan> list = null;
		try{
			list = (Hashtable<Integer, UsagePlan>)m_Plans.clone();
		}
		catch (Exception e) {
			Log.d("UsageMeterService", "Can't Cast GetPlans" + e.toString());
		}
		return list;
	}

	public void ClearPlanHistory() {
		m_PlansHistory.clear();
	}
	
	public void AddPlanHistory(UsagePlanHistory plan) {
		m_PlansHistory.add(plan);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<UsagePlanHistory> GetPlanHistory() {
		ArrayList<UsagePlanHistory> list = null;
		try{
			list = (ArrayList<UsagePlanHistory>)m_PlansHistory.clone();
		}
		catch (Exception e) {
			Log.d("UsageMeterService", "Can't Cast GetPlans History" + e.toString());
		}
		return list;
	}
	
	public void AddOption(String key, boolean value) { m_OptionBool.put(key, value); }
	public void AddOption(String key, long value) { m_OptionInt.put(key, value); }
	public void AddOption(String key, String value) { m_OptionString.put(key, value); }
	
	/**
	 * containsKey is checked first because a missing key would unbox null; Hashtable never holds
	 * null values.
	 */
	public boolean GetOptionBool(String key, boolean def) {
		return (m_OptionBool.containsKey(key) ? m_OptionBool.get(key) : def);
	}
	public long GetOptionInt(String key, long def) {
		return (m_OptionInt.containsKey(key) ? m_OptionInt.get(key) : def);
	}
	public String GetOptionString(String key, String def) {
		return (m_OptionString.containsKey(key) ? m_OptionString.get(key) : def);
	}
	
	public void RemoveOption(String key) {
		if(m_OptionString.containsKey(key))
			m_OptionString.remove(key);
		if(m_OptionInt.containsKey(key))
			m_OptionInt.remove(key);
		if(m_OptionBool.containsKey(key))
			m_OptionBool.remove(key);
	}
	
	public void AddAttachedSimUsage(String imsi, UsageMeter usage) {
		m_AttachedUsageInfo.put(imsi, usage);	
	}
	
	public UsageMeter GetAttachedSimUsage(String imsi) {
		return m_AttachedUsageInfo.get(imsi);
	}
	
	//
	// Database
	//
	
	public static SQLiteDatabase GetDataBase(Context context){
		SQLiteDatabase db = null;
		try{  
			db = context.openOrCreateDatabase("usageMeterDatabase", Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			
		}
		return db; 
	}
	
	/**
	 * Tables are created on every call. A null database from GetDataBase makes execSQL throw,
	 * which is caught here, so callers see null.
	 */
	private SQLiteDatabase InitDB() {
		SQLiteDatabase db = null;
		try{
			db = GetDataBase(m_Context);
			
			db.execSQL("CREATE TABLE IF NOT EXISTS OptionBool (Imsi TEXT, Key TEXT, Value INTEGER,  PRIMARY KEY ( Imsi,Key) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS OptionInt (Imsi TEXT, Key TEXT, Value INTEGER,  PRIMARY KEY ( Imsi,Key) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS OptionString (Imsi TEXT, Key TEXT, Value TEXT,  PRIMARY KEY ( Imsi,Key) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS AttachedUsageInfo (Imsi TEXT, SubImsi TEXT,  PRIMARY KEY ( Imsi,SubImsi) )");
			
			UsagePlan.InitDB(db);
		}catch (Exception e) {
			db = null;
		}
		return db;
   }
	
	/**
	 * Options load before the sync fields that are read from them, then plans, then history. An
	 * exception stops the later steps without logging, and the database is closed either way.
	 */
	private void LoadFromDB() {
		SQLiteDatabase db = InitDB();
		if (db != null) {
			try {
				
				// Load Options
				LoadOptions(db, m_OptionBool, "OptionBool", Boolean.class);
				LoadOptions(db, m_OptionInt, "OptionInt", Long.class);
				LoadOptions(db, m_OptionString, "OptionString", String.class);
				
				// Pre defined option
				LastSyncSuccess = GetOptionInt("LAST_SYNC_SUCCESS", 0);
				LastSync = GetOptionInt("LAST_SYNC",0);
				SyncDelay = GetOptionInt("SYNC_DELAY",0);
				IsSync = GetOptionInt("IS_SYNC",0) != 0;
				
				LoadPlans(db);				
				
				LoadPlansHistory(db);
			}catch (Exception e) {
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * The map is cleared only after the query succeeds, so a failed query keeps the current
	 * entries. Rows go through the AddOption overload picked by ctype rather than into optionlist,
	 * so callers must pass the matching map and type.
	 */
	private <T>void LoadOptions(SQLiteDatabase db,
			Hashtable<String, T> optionlist, String tableName, Class<?> ctype) {
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT Key,Value FROM " + tableName + " WHERE Imsi = ? ", new String[]{ m_Imsi });
		} catch (Exception e) {
			Log.d("UsageMeterService", "Error : " + e.toString());
			return;
		}
		
		optionlist.clear();
		if (c.moveToFirst()) {
			do {
				// Booleans are stored as 1 or 0, and only 1 reads back as true.
				if(ctype == Boolean.class)
					AddOption(c.getString(0), c.getInt(1) == 1);
				else if (ctype == Long.class)
					AddOption(c.getString(0), c.getLong(1));
				else if (ctype == String.class)
					AddOption(c.getString(0), c.getString(1));
			} while (c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Only the plan keys are queried; each plan reads its own fields in UsagePlan.LoadFromDB. If
	 * the query fails, m_Plans stays empty and the constructor adds the defaults again.
	 */
	private void LoadPlans(SQLiteDatabase db) {
		m_Plans.clear();
		
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT Imsi,Type FROM UsagePlan WHERE Imsi=? ", new String[]{ m_Imsi });
		} catch (Exception e) {
			Log.d("UsageMeterService", "Error : " + e.toString());
		}
		
		if(c != null)
		{
			if (c.moveToFirst()) {
				do {
					String imsi = c.getString(0);
					int type = c.getInt(1);
	
					UsagePlan plan = new UsagePlan(imsi, type);
					plan.LoadFromDB(db);
					AddPlan(plan);
					
				} while (c.moveToNext());
			}
			c.close();
		}
	}
	
	/**
	 * The column order here sets the cursor positions that LoadFromCursor reads from the current
	 * row.
	 */
	private void LoadPlansHistory(SQLiteDatabase db) {
		m_PlansHistory.clear();
		
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT Imsi,Type,IsPrepaid,UsedSync,UsedShared,UsedLocal,Alloted,StackedSessions,StartDate,EndDate," +
					"BillDate,BillDueDate,PlanName,PlanCode,PlanCost FROM UsagePlanHistory WHERE Imsi=? ", new String[]{ m_Imsi });
		} catch (Exception e) {
			Log.d("UsageMeterService", "Error : " + e.toString());
		}
		
		if(c != null)
		{
			if (c.moveToFirst()) {
				do {
					String imsi = c.getString(0);
					int type = c.getInt(1);
	
					UsagePlanHistory plan = new UsagePlanHistory(imsi, type);
					plan.LoadFromCursor(c);
					AddPlanHistory(plan);
					
				} while (c.moveToNext());
			}
			c.close();
		}
	}
	
	
	/**
	 * The sync fields are copied into options first so they are saved with them. IsSync?1:0 is an
	 * int, so it widens to the long overload and lands in OptionInt. Each table is rewritten in
	 * turn without a transaction, so an exception midway is logged and leaves the earlier tables
	 * already rewritten.
	 */
	public void SaveToDB() {
		SQLiteDatabase db = InitDB();
		if (db == null)
			return;
		
		try {			
			
			// Pre defined options
			AddOption("SYNC_DELAY", SyncDelay);
			AddOption("LAST_SYNC",LastSync);
			AddOption("LAST_SYNC_SUCCESS", LastSyncSuccess);
			AddOption("IS_SYNC", IsSync ? 1 : 0);
			
			// Save Options
			SaveOptions(db, m_OptionBool, "OptionBool", Boolean.class);
			SaveOptions(db, m_OptionInt, "OptionInt", Long.class);
			SaveOptions(db, m_OptionString, "OptionString", String.class);			
			
			SavePlans(db);
			SavePlansHistory(db);
			
		} catch (Exception e) {
			Log.d("UsageMeterService",e.toString());
		} finally {
			db.close();
		}		
	}
	
	/**
	 * Deleting first means keys removed from memory also leave the database. All values are bound
	 * as text: booleans as "1" or "0", longs through toString, so 14400000 becomes "14400000".
	 */
	private <T> void SaveOptions(SQLiteDatabase db,	Hashtable<String, T> optionlist, String tableName, Class<?> ctype) {
		db.execSQL("DELETE FROM " + tableName + " WHERE Imsi=?", new String[]{ m_Imsi });
		Enumeration<String> nb = optionlist.keys();
		while (nb.hasMoreElements()) {
			String key = nb.nextElement();
			T value = optionlist.get(key);
			if(ctype == Boolean.class)
			db.execSQL("INSERT INTO " + tableName + " (Imsi, Key, Value) VALUES  (?,?,?)",
					new String[] { m_Imsi, key, (Boolean)value ? "1" : "0" });
			else
			db.execSQL("INSERT INTO " + tableName + " (Imsi, Key, Value) VALUES  (?,?,?)",
					new String[] { m_Imsi, key, value.toString() });
		}
	}
	
	/**
	 * Deleting this IMSI's rows first drops plans no longer held in memory; each plan then writes
	 * its own row.
	 */
	private void SavePlans(SQLiteDatabase db) {
		UsagePlan.InitDB(db);
		db.execSQL("DELETE FROM UsagePlan  WHERE Imsi=? ", new String[]{ m_Imsi });
		Enumeration<UsagePlan> nb =  m_Plans.elements();
		while (nb.hasMoreElements()) {
			UsagePlan value = nb.nextElement();
			value.SaveToDB(db);
		}
	}
	
	private void SavePlansHistory(SQLiteDatabase db) {
		
		// History is rewritten in list order, so the database mirrors the current list exactly.
		db.execSQL("DELETE FROM UsagePlanHistory  WHERE Imsi=? ", new String[]{ m_Imsi });
		for(int i = 0; i < m_PlansHistory.size(); ++i)
		{
			UsagePlanHistory value  = m_PlansHistory.get(i);
			value.SaveToDB(db);
		}
	}
}
