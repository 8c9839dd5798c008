/*
 * Logging singleton that prints each message to standard output or standard error. While file
 * logging is enabled, it also appends a timestamped line to a temporary file in the app cache's
 * Logs folder. StartLogging sets that temporary path and the enable flag; until it runs the path
 * is empty, so file lines are dropped. SaveLog writes a device and package header, then copies the
 * temporary file into a new named file in the same folder and broadcasts an intent. It can
 * re-enable logging if RestartLogAfterSaved was called beforehand. The static flag, lock and path
 * are shared by every static log call.
 */
package com.selsavan.libcommon.log;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.selsavan.utils.UsageMeterUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public enum Logger {

	INSTANCE;

	public static final String APPLICATION_NAME = "ATTAPNWidget";

	/**
	 * When true, Logs also appends each message to the temporary file; StartLogging and SaveLog
	 * change it.
	 */
	public static boolean s_Log_Enable = false;

	/**
	 * Serializes appends to the temporary file when several threads log at once.
	 */
	private static Lock s_lock = new ReentrantLock();
	/**
	 * Absolute path of the temporary log; empty until StartLogging runs.
	 */
	private static String s_FullFileName = "";

	public static String LOGCAT_FOLDER = "Logs/";
	public static String LOGCAT_FILENAME_EXT = ".txt";

	private File m_Logs_directory = null;
	private File m_FullPathLogFilename = null;
	private String m_LogFilename = null;

	private boolean m_bIsTablet = false;
	private boolean m_bIsAdmin = false;

	/**
	 * Set by RestartLogAfterSaved and read once by the next SaveLog, which then resets it to
	 * false.
	 */
	private boolean m_bRestartLogAfterSaved = false;

	public final static String INTENT_EVENT_LOG_SAVED = "com.selsavan.Logger.saved";

	/**
	 * Only stores the two flags printed in the saved file's header, so call it before SaveLog for
	 * them to be accurate.
	 */
	public void Init(boolean bIsTablet, boolean bIsAdmin) {
		m_bIsTablet = bIsTablet;
		m_bIsAdmin = bIsAdmin;
	}

	private File getDirectory(Context context) {
		// The mkdirs result is ignored, because it returns false when the folder already exists,
		// which is fine.
		File directory = new File(context.getCacheDir(), LOGCAT_FOLDER);
		directory.mkdirs();
		return directory;
	}

	public void StartLogging(Context context, boolean bEnable, boolean bClearPrevFile){
		// Logged while the flag is still on, so the disabling notice reaches the file before
		// writing stops.
		if (s_Log_Enable && !bEnable) {
			Logger.i(APPLICATION_NAME, "Logger disabled.");
		}

		// Kept off during the reset so the deletion notice below goes only to the console and does
		// not recreate the file just deleted.
		s_Log_Enable = false;

		File file = new File(getDirectory(context), "tmp.log");
		s_FullFileName = file.getAbsolutePath();

		if (bClearPrevFile) {
			if (file.isFile() && file.exists()) {
				boolean result = file.delete();
				Logger.i(APPLICATION_NAME, "Previous log file deleted = "+result);
			}
		}

		// File logging is switched on only after the path above is set.
		s_Log_Enable = bEnable;
	}

	/**
	 * Writes device, user, memory, package and screen details as the saved file's header; any
	 * exception stops the header where it is and is printed rather than thrown.
	 */
	@SuppressLint("InlinedApi")
	private void addHeaderInfo(Context context, FileOutputStream StreamOut) {
		try {
			PackageInfo pckInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			long availableMegs = 0;

			if (actManager != null) {
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				actManager.getMemoryInfo(memoryInfo);
				// Holds bytes; it stays 0 without an ActivityManager, which skips the RAM line
				// below.
				availableMegs = memoryInfo.availMem;
			}

			WriteLogFile(StreamOut, "Manufacturer          : " + Build.MANUFACTURER);
			WriteLogFile(StreamOut, "Model                 : " + Build.MODEL);
			WriteLogFile(StreamOut, "Build ID              : " + Build.DISPLAY);
			WriteLogFile(StreamOut, "SDK Version           : " + Build.VERSION.SDK_INT);

			WriteLogFile(StreamOut, "Device is an          : " + ((m_bIsTablet == false ? "SmartPhone" : "Tablet")));
			WriteLogFile(StreamOut, "User is Admin         : " + m_bIsAdmin);

			if (availableMegs != 0) {
				WriteLogFile(StreamOut,
						"Available RAM Size    : " + UsageMeterUtils.bytesToReadableWithUnits(availableMegs, 2));
			}

			WriteLogFile(StreamOut, " ");

			WriteLogFile(StreamOut, "Package Name          : " + pckInfo.packageName);
			WriteLogFile(StreamOut, "Package Version Code  : " + pckInfo.versionCode);
			WriteLogFile(StreamOut, "Package Version Name  : " + pckInfo.versionName);
			WriteLogFile(StreamOut, " ");

			// The mask keeps only the screen-size bits; for example 3 maps to Large, and a value
			// outside 1–4 keeps the "Undefined : n" text.
			int layoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			String sSize = "Undefined : " + String.valueOf(layoutSize);

			switch (layoutSize) {
			case 4:
				sSize = "XLarge";
				break;

			case 3:
				sSize = "Large";
				break;

			case 2:
				sSize = "Normal";
				break;

			case 1:
				sSize = "Small";
				break;
			}

			WriteLogFile(StreamOut, "size of the screen   : " + sSize);

			Display display = null;

			try {

				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				if (wm != null) {
					display = wm.getDefaultDisplay();
				}

			} catch (Throwable e) {
				// Rethrown to the outer catch, which ends the header at this point.
				throw e;
			}

			int width = 0;
			int height = 0;

			if (display != null) {
				Point size = new Point();

				display.getSize(size);

				width = size.x;
				height = size.y;

				WriteLogFile(StreamOut, " ");
				WriteLogFile(StreamOut, "Screen width in px   : " + width);
				WriteLogFile(StreamOut, "Screen height in px  : " + height);

				WriteLogFile(StreamOut, " ");
				// Pixels divided by density give dp; for example 1080 px at density 3.0 gives
				// 360.0.
				WriteLogFile(StreamOut, "Screen width in dp   : "
						+ (width / context.getResources().getDisplayMetrics().density));
				WriteLogFile(StreamOut, "Screen height in dp  : "
						+ (height / context.getResources().getDisplayMetrics().density));

				WriteLogFile(StreamOut, " ");
			}

			WriteLogFile(StreamOut, "Size density   \t    : " +
					context.getResources().getDisplayMetrics().densityDpi + " dpi");

			WriteLogFile(StreamOut, "Scaling factor       : " + context.getResources().getDisplayMetrics().density);
			WriteLogFile(StreamOut, "----------------------------------------------------");
		} catch (Exception e) {
			System.out.println("Error when adding header infos: " + e.getMessage());
		}
	}

	/**
	 * Severity levels; toString gives the one-letter code used in file lines, with DEBUG and
	 * WARNING both written as W.
	 */
	public static enum SeverityLog{
		INFO, DEBUG, ERROR, WARNING;

		public static String toString(SeverityLog s){
			switch (s) {
			case INFO:
				return "I";
			case ERROR:
				return "E";
			case DEBUG:
			case WARNING:
			default:
				return "W";
			}
		}
	}

	/**
	 * The four short methods only pick a severity and pass the message to Logs.
	 */
	public static void d(String Tag, String msg) {
		Logs(SeverityLog.DEBUG, Tag, msg);
	}

	public static void i(String Tag, String msg) {
		Logs(SeverityLog.INFO, Tag, msg);
	}

	public static void e(String Tag, String msg) {
		Logs(SeverityLog.ERROR, Tag, msg);
	}

	public static void w(String Tag, String msg) {
		Logs(SeverityLog.WARNING, Tag, msg);
	}

	/**
	 * The console line is printed first; the file step sits in finally so it still runs if
	 * printing throws.
	 */
	public static void Logs(SeverityLog Severity, String Tag, String msg) {
		BufferedWriter fileOut = null;
		try {
			if (Severity == SeverityLog.ERROR) {
				System.err.println(String.format("[%s] %s", Tag, msg));
			} else {
				System.out.println(String.format("[%s] %s", Tag, msg));
			}
		} finally {
			if (s_Log_Enable) {
				s_lock.lock();
				try {
					int pid = android.os.Process.myPid();

					// Day/month/two-digit year, a hyphen, then 24-hour time; the pid and severity
					// letter follow in the line.
					String currentDateTimeString = new SimpleDateFormat("dd/MM/yy - HH:mm:ss", Locale.US)
							.format(Calendar.getInstance().getTime());

					String StringToLine = currentDateTimeString + " : " + pid + " "
							+ SeverityLog.toString(Severity) + " " + Tag + ": " + msg;

					// Opened in append mode and closed for each line, so every line is flushed
					// before the lock is released; any exception, including an empty path, drops
					// the line silently.
					fileOut = new BufferedWriter(new FileWriter(s_FullFileName, true));
					fileOut.write(StringToLine);
					fileOut.newLine();
					fileOut.flush();
				} catch (Exception e) {
				} finally {
					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (Exception e) {

						}
					}
				}
				// Released after the file work, which catches all Exceptions itself.
				s_lock.unlock();
			}
		}
	}

	// ----------------------------------------------------------------------------------

	@SuppressLint("SimpleDateFormat")
	public void SaveLog(Context context) {
		// The folder is created if needed, and the name is APPLICATION_NAME, "Log-", a
		// yyyyMMdd-kkmmss stamp and ".txt"; kk counts hours 1–24, so midnight shows as 24.
		m_Logs_directory = getDirectory(context);

		m_LogFilename = String.format("%s%s%s%s", APPLICATION_NAME, "Log-",
				new SimpleDateFormat("yyyyMMdd-kkmmss", Locale.US).format(new Date()), LOGCAT_FILENAME_EXT);

		m_FullPathLogFilename = new File(m_Logs_directory, m_LogFilename);

		FileOutputStream StreamOut = null;

		try {

			// Creates or truncates the target; if this throws, the copy is skipped but the
			// broadcast below is still sent.
			StreamOut = new FileOutputStream(m_FullPathLogFilename);

			SaveTmpLogToFile(context, new File(s_FullFileName), StreamOut);

		} catch (Exception e) {
			System.out.println("Error when writing log: " + e.getMessage());

		} finally {
			// Fermer absolument le flux
			if (StreamOut != null) {
				try {
					StreamOut.close();

				} catch (Exception e) {
					System.out.println("Error when writing log: " + e.getMessage());
				}
			}
		}

		// Sent whether or not the save succeeded.
		context.sendBroadcast(new Intent(INTENT_EVENT_LOG_SAVED));

		// [ Activation des logs lorsqu'on a demandé une sauvegarde arreter
		if(m_bRestartLogAfterSaved) {
			// Persists logMode as true and sets the flag directly; the temporary file is not
			// cleared, so new lines follow those already saved.
			SharedPreferences mPref = context.getSharedPreferences("selsavan_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = mPref.edit();
			prefsEditor.putBoolean("logMode", true);
			prefsEditor.apply();

			s_Log_Enable = true;
		}
		// One-shot: the request covers only this save.
		m_bRestartLogAfterSaved = false;
		// ]
	}

	/**
	 * Appends a newline and encodes with the platform default charset; a null stream is skipped,
	 * and write errors are printed so one bad line does not stop a copy.
	 */
	private void WriteLogFile(OutputStream StreamOut, String line) {
		String lineWithEndL = line.concat("\n");
		if (StreamOut != null) {
			byte[] b = lineWithEndL.getBytes();
			try {
				StreamOut.write(b);
			} catch (IOException e) {
				System.out.println("Error when writing line: " + e.getMessage());
			}
		}
	}

	/**
	 * Writes the header, then copies the temporary log line by line into the stream the caller
	 * opened and will close.
	 */
	private void SaveTmpLogToFile(Context context, File file, FileOutputStream StreamOut) {
		DataInputStream in = null;
		BufferedReader br = null;
		InputStream FileStream = null;

		try {

			// The header goes first. addHeaderInfo catches its own exceptions, so the temp log is
			// still copied if the header fails.
			addHeaderInfo(context, StreamOut);

			// A missing temporary file throws here, after the header, so the saved file then holds
			// only the header.
			FileStream = new FileInputStream(file);

			in = new DataInputStream(FileStream);
			br = new BufferedReader(new InputStreamReader(in));

			String strLine;
			/* read log line by line */
			while ((strLine = br.readLine()) != null) {
				WriteLogFile(StreamOut, strLine);
			}

		} catch (Exception e) {
			System.out.println("Error when saving log into file: " + e.getMessage());

		} finally {
			// Fermer absolument le flux
			if (br != null) {
				try {
					br.close();

				} catch (Exception e) {
					System.out.println("Error when saving log into file: " + e.getMessage());
				}
			}
			if (in != null) {
				try {
					in.close();

				} catch (Exception e) {
					System.out.println("Error when saving log into file: " + e.getMessage());
				}
			}

			/* close the streams */
			if (FileStream != null) {
				try {
					FileStream.close();

				} catch (Exception e) {
					System.out.println("Error when saving log into file: " + e.getMessage());
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------
	// Accesseurs

	public File GetLogsDirectory() {
		// Null until SaveLog runs.
		return this.m_Logs_directory;
	}

	public File GetFullPathfilename() {
		return this.m_FullPathLogFilename;
	}

	public String GetFilename() {
		return this.m_LogFilename;
	}

	/**
	 * True only after SaveLog has set a path and that file exists on disk.
	 */
	public Boolean LogFileExist() {
		if ((this.m_FullPathLogFilename != null) && (this.m_FullPathLogFilename.exists()))
			return true;

		return false;
	}

	/**
	 * Makes the next SaveLog turn file logging back on and store logMode as true.
	 */
	public void RestartLogAfterSaved() {
		m_bRestartLogAfterSaved = true;
	}
}
