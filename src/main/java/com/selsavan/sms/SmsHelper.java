/*
 * Keeps a local SQLite table of notifications and also reads and deletes messages in the device
 * SMS inbox through the telephony content provider. One lazily created instance owns the database
 * handle and the application context, and the static Helper forwards context-taking calls to it.
 * insertNotification and RemoveNotification hold the shared static lock and then broadcast a
 * refresh action so that list screens reload. Updates delete every row with a date and then insert
 * a fresh row, so the date column works as the key of a notification.
 */
package com.selsavan.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.selsavan.app.Log;
import com.selsavan.devices.DevicesInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmsHelper 
{
	private static final String TAG="ATTAPNWidget";
    /**
     * Static, so every caller shares it; it guards table creation, inserts and deletes. Being
     * reentrant, it lets a thread that already holds it lock it again without blocking.
     */
    private static final Lock databaseLock = new ReentrantLock();
    
    /**
     * Values stored in the type column: SmsService writes SMS for plain texts and ATT for texts
     * its parser accepts, and GetSmsCount counts only SMS.
     */
    public static int NOFITICATION_TYPE_UNKNOWN = 0;
    public static int NOFITICATION_TYPE_SMS = 1;
    public static int NOFITICATION_TYPE_WIFI = 2;
    public static int NOFITICATION_TYPE_ATT = 3;
    public static int NOTIFICATION_TYPE_ACTIVATION = 4;
    public static int NOTIFICATION_TYPE_DATAUSAGE = 5;
    public static int NOTIFICATION_TYPE_BILL = 6;
    
    private static SmsHelper instance = null;
    
    /**
     * The first caller's context creates the instance; later calls ignore their argument and get
     * the same object, so every caller shares one database handle.
     */
    public static SmsHelper getInstance( Context context)
    {
		if (instance == null)
			instance = new SmsHelper( context);
		return instance;
    }    

    /** Context-first entry point of the activities; each call works on getInstance(context). */
    public static final Helper INSTANCE = new Helper();

    public static final class Helper
    {
    	private Helper() {}

    	public List<SmsItem> GetAllNotification( Context context) { return getInstance( context).GetAllNotification(); }

    	public boolean DeleteAllMessages( Context context) { return getInstance( context).DeleteAllMessages(); }

    	public int GetUnreadSmsCount( Context context) { return getInstance( context).GetUnreadSmsCount(); }

    	public void UpdateReadState( Context context, long date, boolean isFavori, boolean isSelected, boolean isRead, String sender, String text, int notificationType)
    	{
    		getInstance( context).UpdateReadState( date, isFavori, isSelected, isRead, sender, text, notificationType);
    	}

    	/**
    	 * Passes the caller's context on, and DeleteMessage uses it for the content resolver
    	 * instead of the stored application context.
    	 */
    	public boolean DeleteMessage( Context context, long date) { return getInstance( context).DeleteMessage( context, date); }

    	public void RemoveNotification( Context context, long date) { getInstance( context).RemoveNotification( date); }
    }
    
    private static final String SMS_DB_NAME = "smsDBp";
    private static final String SMS_TABLE_NAME = "sms_object";
    
    private final SQLiteDatabase db;
    private final String SmsTableName;
    private final Context context;
    
    /**
     * Keeps the application context rather than the caller's, opens or creates the private
     * database file, then runs init so the table has the expected columns before any query.
     */
    private SmsHelper( Context context)
    {        

    	this.context = context.getApplicationContext();
		this.SmsTableName = SMS_TABLE_NAME;
        db = context.openOrCreateDatabase( SMS_DB_NAME, Context.MODE_PRIVATE, null);
        init();
    }
    
    /**
     * Creates the table only if it is missing; an SQL error is only logged, and finally releases
     * the lock whether or not creation worked.
     */
    private void CheckTable()
    {
    	try
    	{
    		databaseLock.lock();
    		db.execSQL(
                    "CREATE TABLE IF NOT EXISTS "+SmsTableName+" "
    				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, text TEXT, sender TEXT, read INTEGER, type INTEGER, favori INTEGER, selected INTEGER )"
    				);
    	}
    	catch(Exception ex)
    	{
    		Log.d(TAG, "Checks table failed");
    	}
    	finally
    	{
    		databaseLock.unlock();
    	}
    	
    }
    
    /**
     * Probes the table with a full select. If a favori column exists it returns early and unlocks
     * by itself, because this first try has no finally. If the column is missing or the probe
     * throws, the table is dropped and recreated, which discards every stored row, and the second
     * try's finally releases the lock.
     */
    private void init()
    {
    	   	    	
    	CheckTable();
    	
    	String deleteQuery = "SELECT * FROM "+SmsTableName;
    	databaseLock.lock();
    	try 
    	{
    		Cursor c = db.rawQuery(deleteQuery, null);
    	    if( c != null && c.getColumnIndex("favori") != -1)
    	    {
    	    	c.close();
    	    	databaseLock.unlock();
    	    	return;
    	    }
    	    else
    	    	c.close();
    	} 
    	catch(Exception ex)
		{
    		Log.d(TAG, "check column failed");
		}
    	try
		{
			String deleteTableQuery = "DROP TABLE IF EXISTS "+SmsTableName;
			db.execSQL(deleteTableQuery);
			db.execSQL(
                    "CREATE TABLE "+SmsTableName+" "
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, text TEXT, sender TEXT, read INTEGER, type INTEGER, favori INTEGER, selected INTEGER )"
					);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "create table failed");
		}
    	finally
    	{
    		databaseLock.unlock();
    	}
    }
    
    /**
     * Booleans are stored as 1 or 0 and duplicate dates are not checked here. Errors are
     * swallowed, but finally still logs the count, unlocks and broadcasts, so listeners reload
     * even when no row was added.
     */
    public void insertNotification( long date, String notiftext, String sender, boolean read, int type, boolean favori, boolean selected)
    {
    	databaseLock.lock();
    	try
    	{
    		db.execSQL("INSERT INTO "+SmsTableName+"(date,text,sender,read,type,favori,selected) values (?,?,?,?,?,?,?)", new Object []{ date, notiftext, sender, read ? 1 : 0, type, favori ? 1: 0, selected ? 1 : 0});
    	}    
    	catch( Exception ex)
    	{
    		Log.d(TAG, "Update table failed");
    	}
    	finally
    	{
    		// The logged size comes from GetRowCount, which can include the system inbox, so it is
    		// not just this table's row count.
    		long count = GetRowCount();
    		Log.d(TAG, "table size="+count);
    		databaseLock.unlock();
    		
    		Intent i = new Intent("com.selsavan.refresh_content_notifications_list");  
            context.sendBroadcast(i);
    	}
    }    
    
    /**
     * Deletes every row with exactly this date, so two notifications that share a timestamp both
     * go. The refresh broadcast is sent after unlocking, even when the delete failed.
     */
    public void RemoveNotification( long date)
    {    	
    	databaseLock.lock();
    	try 
    	{
    		String deleteQuery = "DELETE FROM "+SmsTableName+" WHERE date = ?";
			db.execSQL(deleteQuery, new Object[]{date});
		} 
    	catch( Exception ex)
		{
			ex.printStackTrace();
		}
    	finally
    	{
    		databaseLock.unlock();
    	}
    	context.sendBroadcast(new Intent("com.selsavan.refresh_content_notifications_list"));
    }    
    
    /**
     * Returns the stored rows newest first, with favori, selected and read rebuilt from their 0/1
     * columns. If the query throws, the list holds only the rows read before the failure.
     */
    public List<SmsItem> GetAllNotification()
    {
		List<SmsItem> notifList = new ArrayList<SmsItem>();
		List<SmsItem> SmsInbox = new ArrayList<SmsItem>();
		List<SmsItem> SmsToRemove = new ArrayList<SmsItem>();
	    SmsItem sms;
	    notifList.clear();
	    
	    try
	    {
		    Cursor c;
		    
			// This column order fixes the indexes read below: 0 date, 1 sender, 2 text, 3 type, 4
			// favori, 5 selected, 6 read.
			c = db.query(SmsTableName, new  String[] { "date", "sender", "text", "type", "favori", "selected", "read" }, null, null,null, null, "date desc");
			if( c != null)
			{
				
				c.moveToFirst();
				while( !c.isAfterLast())
				{
					long date = c.getLong(0);
					String Sender = c.getString(1);
					String text = c.getString(2);
					int filter = c.getInt(3);
					boolean bfavori = c.getInt(4) == 1;
					boolean bselected = c.getInt(5) == 1;
					boolean bread = c.getInt(6) == 1;  
		
					sms = new SmsItem( date, Sender, text, filter);
					sms.setFavori( bfavori);
					sms.setChecked( bselected);
					sms.setIsRead( bread);
					
					
					boolean bfound = false;
					for( SmsItem s: SmsInbox)
					{
						if( sms.getDate() == s.getDate() && sms.getSender().compareTo(s.getSender()) == 0)
						{
							bfound = true;
							break;
						}
					}
					if( bfound)
						SmsToRemove.add(sms);
					notifList.add(sms);
					c.moveToNext();
				}
		
				c.close();	
			}
	    }
	    catch( Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    
    	for( SmsItem smsinbox : SmsInbox)
    	{
    		boolean bfound = false;
    		for( SmsItem smsdatabase: notifList)
    		{
    			if( smsdatabase.getDate() == smsinbox.getDate() && smsdatabase.getSender().compareTo(smsinbox.getSender()) == 0)
    			{
    				bfound = true;
    				break;
    			}
    		}
    		if( !bfound)
    		{
    			int type = NOFITICATION_TYPE_SMS;
    			AttSmsParser smsParser;
    			String smsText;
    			smsParser = new AttSmsParser( context, smsinbox.getText() );
				if( smsParser.IsParseSucceeded())
				{
					smsText = smsParser.GetMessage();
					type = NOFITICATION_TYPE_ATT;
				}
				else
					smsText = smsinbox.getText();
    			SmsItem sms1 = new SmsItem( smsinbox.getDate(), smsinbox.getSender(), smsText, type, smsinbox.isRead());
    			notifList.add(sms1);
    		}
    	}
	    
	    
	    for( SmsItem s : SmsToRemove)
	    {
	    	DeleteMessage( context, s.getDate());
	    	RemoveNotification( s.getDate());
	    }
	    		
	    return notifList;
    }
    
    /**
     * Scans the system inbox and deletes the first message whose timestamp equals dateToSearch,
     * addressing it by _id inside its thread. It returns true only when the provider reports
     * exactly one deleted row. No match, an empty inbox, a null cursor or an exception all give
     * false. The local table is left alone.
     */
    public boolean DeleteMessage( Context context, long dateToSearch)
    {
    	boolean bDeleted = false;

    		try
    		{
    			Uri mSmsQueryUri = Uri.parse("content://sms/inbox");
    			Cursor cursor = context.getContentResolver().query(mSmsQueryUri, null, null, null, null);
    			
    			if( cursor != null)
    			{
	    	        int count = cursor.getCount();
	    	        
	    	        if(count > 0) 
	    	        {
	    	            cursor.moveToFirst();
	    	            int status;
	    	            while (cursor.isAfterLast()==false)
	    	            {
	    	            	long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));    
	    	            	long threadId = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
	    	            	String Id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
	    	            	
	    	            	if( dateToSearch == date)
	    	            	{
	    	            		status = context.getContentResolver().delete(Uri.parse("content://sms/conversations/" +threadId), "_id = ?", new String[] {Id});
	    	                    if (status == 1) 
	    	                    	bDeleted = true;
	    	                    else
	    	                    	bDeleted = false;
	    	                    break;
	    	            	}
	    	            	cursor.moveToNext();
	    	            }
	    	        }
	    	    	
	    	        cursor.close();
    			}
    		}
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    	
    	return bDeleted;
    }
    
    /**
     * Clears the local table only, not the inbox. It returns true when the statement ran without
     * error and broadcasts the refresh action either way.
     */
    public boolean DeleteAllMessages( )
    {
    	boolean bDeleted = false;
    	
		String deleteQuery = "DELETE FROM "+SmsTableName;

		try
		{
            db.execSQL(deleteQuery);
            bDeleted = true;
    	}
    	catch (Exception ex) 
	    {
    		ex.printStackTrace();
	    }
    	context.sendBroadcast(new Intent("com.selsavan.refresh_content_notifications_list"));
		return bDeleted;
    }
    
    
    /**
     * Counts the local rows, then adds the number of inbox messages unless DevicesInfo reports
     * device code 3. For example, 4 rows and 10 inbox messages give 14. An inbox read error is
     * printed, and the local count is still returned.
     */
    public long GetRowCount()
    {
    	String sql = "SELECT COUNT(*) FROM "+SmsTableName;
    	SQLiteStatement statement = db.compileStatement(sql);
    	long count;
    	try { count = statement.simpleQueryForLong(); } finally { statement.close(); }
    	
    	if( DevicesInfo.getCurrentDevice() != 3)	 	
		{
		    try
		    {
		    	Uri mSmsQueryUri = Uri.parse("content://sms/inbox");
		    	Cursor cursor = context.getContentResolver().query(mSmsQueryUri, null, null, null, null);
		    		    	
		    	if (cursor != null)
		        {
		            int count2 = cursor.getCount();
		            if(count2 > 0) 
		            {
		            	count += count2; 
		            }
		            cursor.close();
		        }
		    }
		    catch (Exception ex) 
		    {
		    	ex.printStackTrace();
		    }
		}
    	
    	return count;
    }
    
    
    /**
     * If a stored row has this date, isRead is forced to true and every row with that date is
     * replaced. Otherwise a row is inserted with isRead as given. The new row always takes sender,
     * text and type from the arguments. Example: isRead false for an existing date still stores
     * read 1.
     */
    public void UpdateReadState( long date, boolean isFavori, boolean isSelected, boolean isRead, String sender, String text, int notificationType)
    {
    	SmsItem smsItem = null;
	    Cursor c;
	
		c = db.query(SmsTableName, new  String[] { "date", "sender", "text", "type" }, null, null,null, null, "date desc");
		if( c != null)
		{
			c.moveToFirst();
			while( !c.isAfterLast())
			{
				long date_tmp = c.getLong(0);
				
				if( date_tmp == date)
				{
					smsItem = new SmsItem( date, c.getString(1), c.getString(2), c.getInt(3));
					smsItem.setFavori( isFavori);
					smsItem.setChecked( isSelected);
					smsItem.setIsRead( true);
					isRead = true;
					break;
				}
				
				c.moveToNext();
			}
	
			c.close();	
		}
		if( smsItem != null)
		{
			RemoveNotification( date);								
		}
		insertNotification(date, text, sender, isRead, notificationType, isFavori, isSelected);
    }
    
    /**
     * Counts rows whose selected column is 1; after a query error it returns the count reached so
     * far.
     */
    public int GetSelectedCount()
    {
    	int count = 0;
   	    Cursor c;
   	    
   	    try
   	    {
   		
   			c = db.query(SmsTableName, new  String[] { "date", "sender", "text", "type", "favori", "selected" }, null, null,null, null, "date desc");
   			if( c != null)
   			{
   				
   				c.moveToFirst();
   				while( !c.isAfterLast())
   				{
   					boolean bselected = c.getInt(5) == 1;
   					
   					if( bselected == true) count++;
   						
   					c.moveToNext();
   				}
   		
   				c.close();	
   			}
   	    }
   	    catch( Exception ex)
   	    {
   	    	ex.printStackTrace();
   	    }
   	    
   	    return count;
    }

    /**
     * Loads all rows and closes the cursor, then rewrites each one: rows with its date are deleted
     * and a copy is inserted with selected cleared and the other fields kept. Each delete and each
     * insert broadcasts, so n rows send 2n refresh broadcasts.
     */
    public void UnselectItems()
    {
    	List<SmsItem> notifList = new ArrayList<SmsItem>();
	    SmsItem sms;
	    Cursor c;
	    
   	    try
   	    {
   			c = db.query(SmsTableName, new  String[] { "date", "sender", "text", "type", "favori", "selected", "read" }, null, null,null, null, "date desc");
   			if( c != null)
   			{
   				c.moveToFirst();
   				while( !c.isAfterLast())
   				{
   					long date = c.getLong(0);
   					String Sender = c.getString(1);
   					String text = c.getString(2);
   					int filter = c.getInt(3);
   					boolean bfavori = c.getInt(4) == 1;
   					boolean bselected = c.getInt(5) == 1;
   					boolean bread = c.getInt(6) == 1;  
   		
   					sms = new SmsItem( date, Sender, text, filter);
   					sms.setFavori( bfavori);
   					sms.setChecked( bselected);
   					sms.setIsRead( bread);
   					notifList.add( sms);
   						
   					c.moveToNext();
   				}
   				c.close();	
   			}
   			
   		    for( SmsItem smsItem : notifList)
   		    {
   		    	if( smsItem != null)
   		    	{
   					RemoveNotification( smsItem.getDate());								
   					insertNotification(smsItem.getDate(), smsItem.getText(), smsItem.getSender(), smsItem.isRead(), smsItem.getNotificationType(), smsItem.isFavori(), false );
   		    	}
   		    }
   	    }
   	    catch( Exception ex)
   	    {
   	    	ex.printStackTrace();
   	    }
    }
    
    /**
     * Counts only rows whose type is NOFITICATION_TYPE_SMS; ATT and other types are left out.
     */
    public int GetSmsCount()
    {
    	int count = 0;
   	    Cursor c;
   	    
   	    try
   	    {
   		
   			c = db.query(SmsTableName, new  String[] { "date", "sender", "text", "type", "favori", "selected" }, null, null,null, null, "date desc");
   			if( c != null)
   			{
   				
   				c.moveToFirst();
   				while( !c.isAfterLast())
   				{
   					int type = c.getInt(3);
   					
   					if( type == NOFITICATION_TYPE_SMS) 
   						count++;
   						
   					c.moveToNext();
   				}
   		
   				c.close();	
   			}
   	    }
   	    catch( Exception ex)
   	    {
   	    	ex.printStackTrace();
   	    }
   	    
   	    return count;
    }
    
    /**
     * A read value of 0 counts as unread and any other value as read; after a query error the
     * count reached so far is returned.
     */
    public int GetUnreadSmsCount()
    {
    	int count = 0;
   	    Cursor c;
   	    
   	    try
   	    {
   		
   			c = db.query(SmsTableName, new  String[] { "date", "sender", "text", "type", "favori", "selected", "read" }, null, null,null, null, "date desc");
   			if( c != null)
   			{
   				
   				c.moveToFirst();
   				while( !c.isAfterLast())
   				{
   					boolean bread = c.getInt(6) == 0 ? false : true;
   					
   					if( bread == false) 
   						count++;
   						
   					c.moveToNext();
   				}
   		
   				c.close();	
   			}
   	    }
   	    catch( Exception ex)
   	    {
   	    	ex.printStackTrace();
   	    }
   	    
   	    return count;
    }
}
