/*
 * Stores and reads device rows in table_devices and shared-account rows in table_sharedaccount of
 * a local SQLite database, through one handle opened in the constructor. Callers get the single
 * instance from getInstance, and each public method then runs its statement on that shared db
 * handle. Most methods guard their work with the static databaseLock using tryLock, which never
 * waits. A call made while another thread holds the lock skips its work and returns the empty
 * list, zero or null it started with. Writes run inside a transaction that is marked successful
 * only after the statement returns, so a thrown exception ends the transaction without committing.
 * DeviceItem and SharedAccountItem objects carry row values in and out, and the column positions
 * are fixed by the two column arrays.
 */
package com.selsavan.activities.subviews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The <code>DeviceHelper</code> class queries the local (Android) SQL database to view saved information.
 */
public class DeviceHelper {

	/**
	 * Created lazily by getInstance and then returned to every later caller.
	 */
	private static DeviceHelper instance = null;
	/**
	 * Static and shared by every method that takes it; tryLock returns false at once under
	 * contention, so those methods then return without touching the database.
	 */
	private static final Lock databaseLock = new ReentrantLock();
	private DeviceDatabaseHelper dbHelper	= null;
	/**
	 * Opened in the constructor and reused by every method until closeDb closes it.
	 */
	private SQLiteDatabase db 				= null;

	/**
	 * Readers take values by index, so order matters: 0 is the image, which is never read back; 1
	 * to 6 feed the DeviceItem constructor; 7 is the overage. Reordering this array shifts every
	 * read.
	 */
	private String[] requestedDeviceColumns = {"device_image", "device_name", "device_model", 
			"device_phone_number", "device_sub_indicator", "device_sub_unit", "mobile_data_share",
			"mobile_data_share_overage"};

	/**
	 * Read by index in getSharedAccountInfo: 0 is the inquiry date string, and 1 to 7 map in order
	 * onto the SharedAccountItem constructor arguments.
	 */
	private String[] requestedAccountColumns = {"account_inquiry_date", "account_unit_of_measure", "account_alloted_units", 
			"account_used_units", "account_remaining_units", "account_overage_units", "account_plan_description",
			"account_subscriber_count"};

	/**
	 * Constructor
	 * 
	 * Opens a new local database connection
	 * 
	 * @param context
	 */
	public DeviceHelper(Context context) {
		dbHelper = new DeviceDatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Get an instance of the <code>DeviceHelper</code> class.
	 * 
	 * @param context
	 */
	public static synchronized DeviceHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's, so the long-lived singleton
			// does not hold on to an Activity that passed itself in.
			instance = new DeviceHelper(context.getApplicationContext());
		} 
		return instance;
	}

	/**
	 * Insert a new device into the table_devices table
	 * @param newDevice
	 */
	public void insertDevice(DeviceItem newDevice) {
		// When the lock is busy the row is simply not inserted. There is no catch here, so an
		// exception from a getter or the insert reaches the caller after finally has rolled back
		// and unlocked.
		if (databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				// Create a new row of values to insert.
				ContentValues deviceToAdd = new ContentValues();
				deviceToAdd.put("device_image", newDevice.getDeviceImage());
				deviceToAdd.put("device_name", newDevice.getDeviceName());
				deviceToAdd.put("device_model", newDevice.getDeviceModel());
				deviceToAdd.put("device_phone_number", newDevice.getDevicePhoneNumber());
				deviceToAdd.put("device_sub_indicator", newDevice.getSubscriberIndicator());   
				deviceToAdd.put("device_sub_unit", newDevice.getSubscriberUnitOfMeasure());
				deviceToAdd.put("mobile_data_share", newDevice.getMobileShareData());
				deviceToAdd.put("mobile_data_share_overage", newDevice.getMobileShareOverage());

				// Do the inserting into the table_devices table
				db.insert("table_devices", "device_name", deviceToAdd);
				db.setTransactionSuccessful();
			} finally {
				// Ending without setTransactionSuccessful rolls the work back, and the lock is
				// released in the same finally block.
				db.endTransaction();
				databaseLock.unlock();
			}
		}
	}

	/**
	 * Method to update record to have device nickname
	 * @param oldDeviceName
	 * @param newName
	 */
	public void renameDevice(DeviceItem oldDeviceName, String newName) {
		ContentValues renameDevice = new ContentValues();
		renameDevice.put("device_name", newName);
		
		// Rows are matched by phone number, not by the old name, so every row with that number
		// gets the new name.
		String[] whereArgs = new String[] {oldDeviceName.getDevicePhoneNumber()};
		
		if (databaseLock.tryLock()) {	// Update the table
			try {
				db.beginTransaction();
				db.update("table_devices", renameDevice, "device_phone_number=?", whereArgs);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}	
	}

	/**
	 * Check to see if current phone number is within device table
	 * @param deviceToBeFound
	 * @return 1 if found, otherwise 0
	 */
	public int findDevice(DeviceItem deviceToBeFound) {
		// Scans every row in Java instead of filtering in SQL. It returns 1 at the first row whose
		// phone number equals the argument's, and stays 0 for an empty table or after any caught
		// exception.
		int result = 0;
		Cursor c = null;
		try {
			c = db.query("table_devices", requestedDeviceColumns, null, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Columns 1 to 6 fill the constructor; only the phone number from column 3 is
					// compared.
					DeviceItem temp = new DeviceItem(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getDouble(6));
					// equals is called on the argument's number, so a null number there throws, is
					// caught below, and the method returns 0.
					if (deviceToBeFound.getDevicePhoneNumber().equals(temp.getDevicePhoneNumber())) {
						result = 1; //device found
						break;
					}
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	
	public void updateDeviceInfo(DeviceItem device) {
		// Only the two share numbers go into the SQL text, as Java renders doubles; for example,
		// 2.5 and 0.0 give "mobile_data_share=2.5, mobile_data_share_overage=0.0". The four
		// strings are bound to the ? marks instead.
		String updateQuery = "UPDATE table_devices SET " +
							"device_model=?, " +
							"device_sub_indicator=?, " +
							 "device_sub_unit=?, " +
							 "mobile_data_share=" + device.getMobileShareData() + ", " +
							 "mobile_data_share_overage=" + device.getMobileShareOverage() + " " +
										 "WHERE device_phone_number=?";
		// Order must match the ? marks: model, indicator and unit for the SET part, then the phone
		// number for WHERE.
		Object[] bindArgs = new Object[] {device.getDeviceModel(), device.getSubscriberIndicator(),
				device.getSubscriberUnitOfMeasure(), device.getDevicePhoneNumber()};
		if (databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				db.execSQL(updateQuery, bindArgs);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
	}
	
	
	public void removeDevice(DeviceItem oldDevice) {
		// Deletes every row with this phone number, like removeOldDevices but through raw SQL.
		String removeQuery = "DELETE FROM table_devices WHERE device_phone_number = ?";
		Object[] bindArgs = new Object[] {oldDevice.getDevicePhoneNumber()};
		if(databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				db.execSQL(removeQuery, bindArgs);
				db.setTransactionSuccessful();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			} 
			finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
	}
	
	/**
	 * Get all devices in device table
	 * @return deviceList
	 */
	public List<DeviceItem> getAllDevices() {
		// Stays empty when the lock is busy or the table is empty; rows added before a caught
		// exception remain in the returned list.
		List<DeviceItem> deviceList = new ArrayList<DeviceItem>();
		if(databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				Cursor c = db.query("table_devices", requestedDeviceColumns, null, null, null, null, null);
				if (c != null) {
					
					// On an empty cursor isAfterLast is already true, so the loop body never runs.
					c.moveToFirst();
					while (!c.isAfterLast()) {
						// The constructor has no overage parameter, so column 7 is set separately;
						// the image in column 0 is not copied.
						DeviceItem device = new DeviceItem(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getDouble(6));
						device.setMobileShareOverage(c.getDouble(7));
						deviceList.add(device);
						c.moveToNext();
					}
				}
				c.close();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			} 
			finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
		return deviceList;
	}
	
	/**
	 * Get the phone numbers of all devices in device table
	 * @return deviceList
	 */
	public List<String> getAllDevicesPhone() {
		// Same scan as getAllDevices, but it keeps only each row's phone number, in cursor order.
		List<String> deviceList = new ArrayList<String>();
		if(databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				Cursor c = db.query("table_devices", requestedDeviceColumns, null, null, null, null, null);
				if (c != null) {
					
					c.moveToFirst();
					while (!c.isAfterLast()) {
						DeviceItem device = new DeviceItem(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getDouble(6));
						device.setMobileShareOverage(c.getDouble(7));
						deviceList.add(device.getDevicePhoneNumber());
						c.moveToNext();
					}
				}
				c.close();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			} 
			finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
		return deviceList;
	}
	
	/**
	 * Remove all device records from the device table.
	 * 
	 */

	public void removeAllDevices() {
		// Empties table_devices and leaves table_sharedaccount untouched.
		if(databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				db.delete("table_devices", null, null);
				String deleteTableQuery = "DELETE FROM table_devices";
				db.execSQL(deleteTableQuery);
				db.setTransactionSuccessful();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			} 
			finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
	}
	
	/**
	 * Remove the device records with the given phone number.
	 * 
	 * @param currentDevice
	 */
	public void removeOldDevices(String currentDevice) {

		// currentDevice is matched against device_phone_number, so every row with that number is
		// deleted.
		String[] whereArgs = new String[] {currentDevice};
		
		if (databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				db.delete("table_devices", "device_phone_number=?", whereArgs);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
	}

	
	/**
	 * Return the number of records in table_devices.
	 * 
	 * @return
	 */
	public int getDeviceCount() {
		int count = 0;
		if(databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				Cursor c = db.query("table_devices", requestedDeviceColumns, null, null, null, null, null);
				if (c != null) {
					// The query has no selection, so the cursor's row count is the whole table's
					// row count; it stays 0 when the lock is busy.
					count = c.getCount();
				}
				c.close();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			} 
			finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
		return count;
	}
	
	/**
	 * Insert the shared account information.
	 * 
	 * @param sharedAccount
	 */
	public void updateSharedAccount(SharedAccountItem sharedAccount) {
		// There is no catch, so exceptions reach the caller after the transaction ends and the
		// lock is released.
		if (databaseLock.tryLock()) {
			try {
				db.beginTransaction();

				// Create a new row of values to insert.
				ContentValues accountToAdd = new ContentValues();
				// The date is stored as text made by toLocaleString; getSharedAccountInfo reads it
				// back as a string rather than parsing it.
				accountToAdd.put("account_inquiry_date", sharedAccount.getLastInquiryDate().toLocaleString());
				accountToAdd.put("account_unit_of_measure", sharedAccount.getUnitOfMeasure());
				accountToAdd.put("account_alloted_units", sharedAccount.getAllotedUnits());
				accountToAdd.put("account_used_units", sharedAccount.getUsedUnits());
				accountToAdd.put("account_remaining_units", sharedAccount.getRemainingUnits());   
				accountToAdd.put("account_overage_units", sharedAccount.getOverageUnits());
				accountToAdd.put("account_plan_description", sharedAccount.getPlanDescription());
				accountToAdd.put("account_subscriber_count", sharedAccount.getSubscriberCount());

				// Do the inserting into the shared account table
				db.insert("table_sharedaccount", "_id", accountToAdd);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
	}
	
	/**
	 * Get the shared account information.
	 * 
	 * @return
	 */
	public SharedAccountItem getSharedAccountInfo() {
		// Stays null when the lock is busy or the table has no rows.
		SharedAccountItem sharedAccount = null;
		if(databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				Cursor c = db.query("table_sharedaccount", requestedAccountColumns, null, null, null, null, null);
				if (c != null) {
					c.moveToFirst();
					// Each row replaces the previous object, so only the last row the cursor
					// returns survives; with two rows, the second wins.
					while (!c.isAfterLast()) {
						sharedAccount = new SharedAccountItem(c.getString(1), c.getDouble(2), c.getDouble(3), c.getDouble(4), c.getDouble(5), c.getString(6), c.getInt(7));
						sharedAccount.setLastInquiryDateString(c.getString(0));
						c.moveToNext();
					}
				}
				c.close();
			} 
			finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
		return sharedAccount;
	}
	
	/**
	 * Remove the saved shared account information.
	 * 
	 */
	public void removeSharedAccount() {
		if (databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				String deleteTableQuery = "DELETE FROM table_sharedaccount";
				// Clears all rows so that a following updateSharedAccount leaves exactly one row.
				db.execSQL(deleteTableQuery);
					
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
	}
	
	/**
	 * Return the number of records in table_sharedaccount.
	 * 
	 * @return
	 */
	public int getAccountCount() {
		int count = 0;
		if(databaseLock.tryLock()) {
			try {
				db.beginTransaction();
				Cursor c = db.query("table_sharedaccount", requestedAccountColumns, null, null, null, null, null);
				if (c != null) {
					// Row count of the whole shared-account table, or 0 when the lock is busy.
					count = c.getCount();
				}
				c.close();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			} 
			finally {
				db.endTransaction();
				databaseLock.unlock();
			}
		}
		return count;
	}
	
	/**
	 * Close the database connection.
	 * 
	 */
	public void closeDb() {
		// getInstance keeps returning this same instance after the handle is closed here.
		if (db != null) {
			db.close();
		}
	}
	
}
