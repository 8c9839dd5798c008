/*
 * Stores named counters in a SQLite table of type, name and value rows and posts them all in one
 * sendReporting request, then subtracts what was sent once the gateway answers with response code
 * 0. getInstance must run once with a Context before the methods without one, because it creates
 * the database helper they use. Writers and Sync serialise on that helper object, and Sync also
 * runs under m_SyncLock, so a periodic run and a ForceSync never send at the same time.
 */
package com.selsavan.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsavan.libcommon.log.Logger;
import com.selsavan.usagemeter.SimAPIHelper;
import com.selsavan.utils.UsageMeterUtils;

import org.w3c.dom.Element;

import java.util.ArrayList;

// Event and error counters in SQLite, sent to the MAG gateway (sendReporting) daily while started
public enum ReportingManager {

	/**
	 * The single enum constant; getInstance fills in its context and database helper on first use.
	 */
	INSTANCE;

	private static final String TAG = "ReportingManager";
	private static final String TABLE = "logs";
	/**
	 * 86,400,000 ms, one day between periodic syncs.
	 */
	private static final long SYNC_PERIOD = 24 * 60 * 60 * 1000L;

	private static final String c_strReportingRequest = "<gat:sendReporting>   <gat:request>      <gat:CTN>%1$s</gat:CTN>%2$s   </gat:request></gat:sendReporting>";
	private static final String c_strLogItem = "      <gat:log><gat:type>%1$s</gat:type><gat:name>%2$s</gat:name><gat:value>%3$d</gat:value></gat:log>";

	private Context m_Context = null;
	private SQLiteOpenHelper m_DbHelper = null;
	private Thread m_SyncThread = null;
	private final Object m_SyncLock = new Object();

	public static synchronized ReportingManager getInstance(Context context) {
		if (INSTANCE.m_DbHelper == null) {
			Context appContext = context.getApplicationContext();
			// The application context is kept when available, so the stored context outlives the
			// caller.
			INSTANCE.m_Context = appContext != null ? appContext : context;
			INSTANCE.m_DbHelper = new SQLiteOpenHelper(INSTANCE.m_Context, "reporting", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (type TEXT, name TEXT, value INTEGER)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return INSTANCE;
	}

	public void AddGlobalLog(Context context, String name, long value, boolean increment) {
		getInstance(context).AddGlobalLog(name, value, increment);
	}

	public void ForceSync(Context context) {
		getInstance(context).ForceSync();
	}

	// increment adds value to the counter, otherwise value replaces it
	public void AddGlobalLog(String name, long value, boolean increment) {
		AddLog("global", name, value, increment);
	}

	public void AddErrorLog(String error) {
		// Errors are counted by message: each call adds 1 to the row named after the error text.
		AddLog("error", error, 1L, true);
	}

	private void AddLog(String type, String name, long value, boolean increment) {
		InsertUpdateQuery query = new InsertUpdateQuery(TABLE);
		query.AddColumnValue("type", type, true, false);
		query.AddColumnValue("name", name, true, false);
		query.AddColumnValue("value", value, false, increment);
		synchronized (m_DbHelper) {
			try {
				// Database errors are logged and that count is dropped rather than thrown to the
				// caller.
				query.Perform(m_DbHelper.getWritableDatabase());
			} catch (Exception e) {
				Logger.e(TAG, "AddLog(" + name + "): " + e.getMessage());
			}
		}
	}

	public synchronized void Start() {
		// A second Start while the thread is alive does nothing, so repeated calls do not stack
		// periodic threads.
		if (m_SyncThread != null && m_SyncThread.isAlive())
			return;
		m_SyncThread = new Thread() {
			@Override
			public void run() {
				// The first sync happens at once, then one per SYNC_PERIOD; Stop's interrupt
				// breaks the sleep and the thread returns.
				while (!isInterrupted()) {
					Sync();
					try {
						sleep(SYNC_PERIOD);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		m_SyncThread.start();
	}

	public synchronized void Stop() {
		if (m_SyncThread != null) {
			m_SyncThread.interrupt();
			m_SyncThread = null;
		}
	}

	public void ForceSync() {
		new Thread() {
			@Override
			public void run() {
				Sync();
			}
		}.start();
	}

	// Sends every counter, then takes off what the gateway has received
	private void Sync() {
		synchronized (m_SyncLock) {
			try {
				ArrayList<Object[]> logs = new ArrayList<Object[]>();
				StringBuilder items = new StringBuilder();
				synchronized (m_DbHelper) {
					Cursor c = m_DbHelper.getReadableDatabase().rawQuery("SELECT type, name, value FROM " + TABLE, null);
					while (c.moveToNext()) {
						// The value comes first to match the order of the UPDATE placeholders
						// below: value - ?, type = ?, name = ?.
						logs.add(new Object[] { c.getLong(2), c.getString(0), c.getString(1) });
						items.append(String.format(c_strLogItem, SimAPIHelper.escapeXml(c.getString(0)), SimAPIHelper.escapeXml(c.getString(1)), c.getLong(2)));
					}
					c.close();
				}
				if (logs.isEmpty())
					return;

				String ctn = UsageMeterUtils.getCustomerNumber(m_Context);
				Element response = SimAPIHelper.ExecuteMagRequest(m_Context, "sendReporting",
						String.format(c_strReportingRequest, SimAPIHelper.escapeXml(ctn == null ? "" : ctn), items));
				// Any answer other than response code 0 keeps all counters for the next sync.
				if (response == null || !SimAPIHelper.GetElementText(response, "responseCode").equals("0")) {
					Logger.d(TAG, "Sync(): reporting not sent");
					return;
				}

				synchronized (m_DbHelper) {
					SQLiteDatabase db = m_DbHelper.getWritableDatabase();
					for (Object[] log : logs)
						db.execSQL("UPDATE " + TABLE + " SET value = value - ? WHERE type = ? AND name = ?", log);
					// Counters that were fully sent are now 0 and are removed.
					db.execSQL("DELETE FROM " + TABLE + " WHERE value = 0");
				}
				Logger.d(TAG, "Sync(): " + logs.size() + " logs sent");
			} catch (Exception e) {
				Logger.e(TAG, "Sync(): " + e.getMessage());
			}
		}
	}
}
