/*
 * Becomes the process-wide default handler for uncaught exceptions. It writes one report file per
 * crash and then passes the exception to the handler it replaced. init must run with a context
 * before a crash. Without one, saveReport throws, the report is lost, and the exception is still
 * passed on. sendPreviousReportsToServer later posts the saved files from a worker thread and
 * deletes each one the server accepts.
 */
package com.tornevex.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.drarilor.HttpComm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps a report of every uncaught exception in the app's files (crash-TIME.cr) and hands the
 * exception on to the handler that was there before; the kept reports are posted to the deals
 * server later and dropped once it has accepted them.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String URL = "http://www2.deals.example/wap/include/CrashReport.php";
	private static final String PREFIX = "crash-";
	private static final String SUFFIX = ".cr";
	/**
	 * A single instance is created eagerly, so every init call works on the same object.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler previous;
	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context ctx) {
		context = ctx;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// This guard stops a second init from recording the handler as its own previous one, which
		// would make uncaughtException call itself without end.
		if (current != this) {
			previous = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Any Throwable from writing the report is caught, so the original exception still
			// reaches the previous handler.
			saveReport(thread, ex);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}

	private void saveReport(Thread thread, Throwable ex) throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		pw.println("version=" + pi.versionName + " (" + pi.versionCode + ")");
		pw.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + ", android " + Build.VERSION.RELEASE);
		pw.println("thread=" + thread.getName());
		ex.printStackTrace(pw);
		pw.close();
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(),
				PREFIX + System.currentTimeMillis() + SUFFIX));
		out.write(sw.toString().getBytes("UTF-8"));
		out.close();
	}

	/* Posts every kept report (fields report and time) on a worker thread; "1" means kept. */
	public void sendPreviousReportsToServer() {
		if (context == null)
			return;
		// The file list is read on the calling thread, and the worker gets only that snapshot.
		final File[] files = context.getFilesDir().listFiles();
		if (files == null)
			return;
		new Thread() {
			@Override
			public void run() {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				for (File file : files) {
					String name = file.getName();
					if (!name.startsWith(PREFIX) || !name.endsWith(SUFFIX))
						continue;
					try {
						// The file size is cast to int. read may return fewer bytes than asked
						// for, so the loop keeps reading until the buffer is full or the stream
						// ends.
						byte[] buf = new byte[(int) file.length()];
						FileInputStream in = new FileInputStream(file);
						int n = 0;
						while (n < buf.length) {
							int r = in.read(buf, n, buf.length - n);
							// If the stream ends early, only the n bytes actually read are
							// decoded.
							if (r < 0)
								break;
							n += r;
						}
						in.close();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("report", new String(buf, 0, n, "UTF-8"));
						// The text between the prefix and suffix must be a number. A name that
						// doesn't parse throws, which is caught, and the file is kept.
						map.put("time", format.format(new Date(Long.parseLong(
								name.substring(PREFIX.length(), name.length() - SUFFIX.length())))));
						String result = new HttpComm().httpPost(URL, map);
						// Only a trimmed reply of exactly "1" deletes the file. A null or any
						// other reply keeps it for the next call.
						if (result != null && "1".equals(result.trim()))
							file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
