/*
 * Buffers formatted log lines in memory and appends them to a private log file from one background
 * thread, so callers never wait on disk I/O. Every public entry point goes through a lazily
 * created shared instance: `log` formats and queues a line, and the writer thread drains the
 * queue. The writer sets up the file on its first message, moving an oversized log to a ".1"
 * archive first. `fileUri` joins the archive and the current log into one file in the caches
 * directory and returns a shareable Uri for it.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.sharing.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log
{
	private static final byte [] spaceBytes   = new byte[] { ' ' };
	private static final byte [] newLineBytes = new byte[] { '\n' };

	/**
	 * Only the writer thread formats with this, and writeToFile sets it to UTC before the first
	 * line, so every timestamp is in UTC.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	private static Log sharedInstance = null;

	private final String logName;
	/**
	 * Unbounded queue that hands lines from any calling thread to the single writer thread; offer
	 * on it never blocks the caller.
	 */
	private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	private FileOutputStream logFileStream = null;
	/**
	 * Touched only by the writer thread, and set before the header is written so the recursive
	 * header call skips setup.
	 */
	private boolean initialised    = false;
	private boolean echoToSysLogs  = false;
	/**
	 * Path of the combined export file, guarded by this instance's lock because both the writer
	 * thread and exportUri set it.
	 */
	private String shareFile       = null;

	private Log(@NonNull String logName)
	{
		if (logName.isEmpty()) throw new IllegalArgumentException("Log file name cannot be empty");

		this.logName = logName;

		// The logger thread exits only when interrupted, so it lives as long as the process.
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				Thread.currentThread().setName("KGLogger");

				try
				{
					while (true)
					{
						// Lines stay queued until the app files directory exists, checked every
						// 100 ms; after that take() blocks until a line arrives.
						if (Application.filesDir() != null)
							writeToFile(messages.take());
						else
							Thread.sleep(100);
					}
				}
				catch (InterruptedException e)
				{
					// Done.
				}
			}
		}).start();
	}

	/**
	 * Appends the named log from the files directory to the end of shareFile. If the source is
	 * missing or any copy step fails, nothing is appended and no error reaches the caller.
	 */
	private void appendLogFileToShareFile(String logName)
	{
		try
		{
			FileChannel inChannel = new FileInputStream(StringUtils.stringByAppendingPathComponent(Application.context().getFilesDir().getAbsolutePath(), logName)).getChannel();

			try
			{
				FileChannel outChannel = new FileOutputStream(shareFile, true).getChannel();

				try
				{
					// Writing at the end keeps the order set by exportUri: archived lines first,
					// current lines after them.
					outChannel.position(outChannel.size());
					inChannel.transferTo(0, inChannel.size(), outChannel);
				}
				finally
				{
					try { inChannel.close();  } catch (IOException e) {/**/}
					try { outChannel.close(); } catch (IOException e) {/**/}
				}
			}
			catch (FileNotFoundException e) { try { inChannel.close(); } catch (IOException ce) {/**/} }
		}
		catch (IOException e) {/**/}
	}

	public static void echoToSystemLogs(boolean write)
	{
		sharedManager().echoToSysLogs = write;
	}

	/**
	 * Rebuilds the export file on each call by deleting it and copying the ".1" archive and then
	 * the live log into it, so the oldest entries come first.
	 */
	private synchronized Uri exportUri()
	{
		if (shareFile == null) shareFile = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library/PugpigLog.txt");
		FileManager.removeItemAtPath(shareFile);
		appendLogFileToShareFile(logName + ".1");
		appendLogFileToShareFile(logName);
		return FileProvider.externalUriForURL(URLUtils.fileURLWithPath(shareFile));
	}

	public static Uri fileUri()
	{
		return sharedManager().exportUri();
	}

	public static void log(String format, Object ... args)
	{
		sharedManager().logFormatted(format, args);
	}

	/**
	 * Every argument that is not a Number becomes a string before formatting, and null becomes
	 * "(null)". Numeric conversions such as %d still get their Number, but a %d given a
	 * non-numeric object fails, because that object is now a String.
	 */
	private void logFormatted(String format, Object ... args)
	{
		// Ensure that there are no null arguments.

		for (int i = 0; i < args.length; i += 1) if (!(args[i] instanceof Number)) args[i] = args[i] == null ? "(null)" : args[i].toString();

		String formattedString = String.format(format, args);

		if (echoToSysLogs) android.util.Log.w("PugpigProducts", formattedString);

		// Queued after the optional system log echo, so the echo appears even before the files
		// directory exists.
		messages.offer(formattedString);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance and start only one
	 * logger thread.
	 */
	private static synchronized Log sharedManager()
	{
		if (sharedInstance == null) sharedInstance = new Log("KGLogAnalytics.log");

		return sharedInstance;
	}

	/**
	 * Writes one line as "timestamp message". The first call also opens the file and writes a
	 * header line through a recursive call.
	 */
	private void writeToFile(String message)
	{
		if (!initialised)
		{
			initialised = true;

			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			synchronized (this)
			{
				if (shareFile == null)
				{
					shareFile = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library/PugpigLog.txt");
					FileManager.removeItemAtPath(shareFile);
				}
			}

			File logFile = new File(Application.context().getFilesDir(), logName);

			String versionMessage;

			if (logFile.exists())
			{
				versionMessage = "(" + logFile.length() + " bytes)";

				// Rotation threshold is 1024 * 512 = 524288 bytes; for example a 600000-byte log
				// gives the header "(600000 bytes) (rotated)" and becomes the ".1" archive,
				// replacing any older one.
				if (logFile.length() > (1024 * 512))
				{
					File archivedFile = new File(Application.context().getFilesDir(), logName + ".1");

					if (archivedFile.exists()) archivedFile.delete();
					logFile.renameTo(archivedFile);

					versionMessage += " (rotated)";
				}

				// After a rotation the live file no longer exists, so opening in append mode
				// starts an empty one.
				try { logFileStream = Application.context().openFileOutput(logName, Context.MODE_APPEND); }
				catch (FileNotFoundException fe) {/**/}
			}
			else
			{
				try { logFileStream = Application.context().openFileOutput(logName, Context.MODE_PRIVATE); }
				catch (FileNotFoundException fe) {/**/}

				versionMessage = "(created)";
			}

			writeToFile("=== Log started " + versionMessage);
		}

		// Stays null when the file could not be opened; lines are then dropped without any error.
		if (logFileStream != null)
		{
			try
			{
				logFileStream.write(dateFormat.format(new Date()).getBytes());
				logFileStream.write(spaceBytes);
				logFileStream.write(message.getBytes());
				logFileStream.write(newLineBytes);
			}
			catch (Exception e)
			{
				// Log file is not available; there is little we can do.
			}
		}
	}
}
