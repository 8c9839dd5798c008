/*
 * Runs logcat in dump mode on its own thread, copies all of its output into a timestamped file
 * under the app's cache directory, then broadcasts that a log was saved. The constructor builds
 * the command from the chosen buffers, run creates the folder and the file, and the getters report
 * them once run has started.
 */
package com.selsavan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsavan.libcommon.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dumps the chosen logcat buffers (app: main, system, events) to a file in the Logs folder, then
 * sends Logger's saved broadcast.
 */
public class LogCatProcessor extends Thread {

	/**
	 * Application context, so the thread holds no reference to the activity.
	 */
	private final Context m_Context;
	private final List<String> m_Command = new ArrayList<String>();
	private File m_Logs_directory = null;
	private File m_FullPathLogFilename = null;

	public LogCatProcessor(Activity activity, boolean bApp, boolean bSystem, boolean bEvents) {
		m_Context = activity.getApplicationContext();
		m_Command.add("logcat");
		// -d makes logcat print the current buffers and exit, so the copy loop ends; with no
		// buffer chosen, only -d is passed and logcat uses its default buffers.
		m_Command.add("-d");
		if (bApp) {
			m_Command.add("-b");
			m_Command.add("main");
		}
		if (bSystem) {
			m_Command.add("-b");
			m_Command.add("system");
		}
		if (bEvents) {
			m_Command.add("-b");
			m_Command.add("events");
		}
	}

	@Override
	public void run() {
		m_Logs_directory = new File(m_Context.getCacheDir(), Logger.LOGCAT_FOLDER);
		m_Logs_directory.mkdirs();
		// kk is the hour of day from 01 to 24, so file names sort by creation time.
		File file = new File(m_Logs_directory, Logger.APPLICATION_NAME + "Logcat-"
				+ new SimpleDateFormat("yyyyMMdd-kkmmss", Locale.US).format(new Date()) + Logger.LOGCAT_FILENAME_EXT);
		m_FullPathLogFilename = file;

		try (OutputStream out = new FileOutputStream(file)) {
			// stderr is merged into stdout, so logcat's own error messages end up in the file.
			Process process = new ProcessBuilder(m_Command).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			process.waitFor();
		} catch (Exception e) {
			Log.e(Logger.APPLICATION_NAME, "Error when saving logcat: " + e.toString());
		}

		// Sent whether or not the dump succeeded.
		m_Context.sendBroadcast(new Intent(Logger.INTENT_EVENT_LOG_SAVED));
	}

	public File GetLogsDirectory() {
		return m_Logs_directory;
	}

	public File GetFullPathfilename() {
		return m_FullPathLogFilename;
	}

	/**
	 * True once run() has created its file and the file still exists.
	 */
	public Boolean LogFileExist() {
		return (m_FullPathLogFilename != null) && m_FullPathLogFilename.exists();
	}
}
