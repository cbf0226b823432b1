/*
 * Catches uncaught exceptions for the whole process, saves a crash record when the stack trace
 * contains the search token, and uploads saved records later. getInstance creates one shared
 * handler. install must run with a non-null context before it takes effect: it registers this
 * handler as the default and keeps the previous one. On a crash, uncaughtException starts a
 * CrashReportTask thread, which fills a CrashInfo with device details, saves it through
 * CrashStorage, then hands the throwable to the previous handler or exits. Separately, sendReports
 * reads one saved record, builds JSON with CrashJsonBuilder and posts it with ReportUploader.
 */
package com.admarvel.android.ads.internal.crash;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.admarvel.android.ads.internal.AdErrorMessages;
import com.admarvel.android.ads.internal.Version;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Makes install run only once; a second run would store this handler as its own previous
	 * handler, and every crash would then loop back into it.
	 */
	public boolean installed = false;
	/**
	 * Handler that was registered before install; each crash path forwards to it, or exits the
	 * process when it is null.
	 */
	public Thread.UncaughtExceptionHandler defaultHandler;
	public java.io.File crashDir;
	public static CrashHandler instance;
	/**
	 * When set, this shared record is filled in place for each crash; otherwise each crash gets a
	 * fresh CrashInfo.
	 */
	public static CrashInfo crashInfo;
	public static String deviceUniqueId;
	/**
	 * Copied into supportedAdNetworks of each record; stays "NA" until install runs, and install
	 * also maps an empty version string to "NA".
	 */
	public static String sdkVersion = "NA";
	public Context context;

	/**
	 * Only the first call's context is kept; later calls return the same instance whatever context
	 * they pass.
	 */
	public static CrashHandler getInstance(Context context){
		if(instance == null){
			synchronized(CrashHandler.class){
				if(instance == null){
					instance = new CrashHandler(context);
				}
			}
		}
		return instance;
	}

	public CrashHandler(Context context) {
		super();
		// A null context leaves this.context null, so install and CrashReportTask.run return
		// without doing anything.
		if(context == null)
		{
			return;
		}
		this.context = context;
	}

	synchronized public void install() {
		if(context==null)
		{
			return;
		}

		if (!installed) {
			installed = true;
			// Save the default exception handler
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// Set the handler to call when an unhandled uncaughtException happens
			Thread.setDefaultUncaughtExceptionHandler(this);
			String sdkVersionStringTemp = null;
			sdkVersionStringTemp = Version.getSDKSupported(true);
			if("".equals(sdkVersionStringTemp))
			{
				sdkVersionStringTemp = "NA";
			}
			sdkVersion = sdkVersionStringTemp;
			java.io.File dir = null;
			dir = context.getDir("adm_assets", Context.MODE_PRIVATE);
			try {
				java.io.File file = new java.io.File(dir.getAbsoluteFile(),
						"admarvel_crashes");
				crashDir = file;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads at most one saved record per call, because loadLatest returns a single record and
	 * deletes its file.
	 */
	public void sendReports(){
		// Reporting occurs on a background worker thread
		new Thread(new Runnable(){
			public void run()
			{
				CrashInfo info = CrashStorage.loadLatest(context);
				JSONObject payload = CrashJsonBuilder.build(context, info);
				// Null when nothing is saved, when the saved file fails to deserialize, or when
				// JSON building fails; the thread then ends without a request.
				if(payload==null){
					return;
				}
				try
				{
					ReportUploader uploader = new ReportUploader(new URL("https://crash-metrics.example/metrics"));
					// Upload errors are swallowed, and loadLatest has already deleted the file, so
					// a failed upload is not retried.
					uploader.postReport(payload.toString());
				}catch(Exception e){
				}
			}
		}).start();
	}

	@Override
	/*
	 * Caught an uncaught exception; start a worker thread to log it and deal with it.
	 * The exception is then handed on to the previous default handler.
	 */
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The crashing thread only starts the worker and returns; the hand-off to the previous
		// handler happens later in CrashReportTask.run, after saving.
		try {
			// start worker thread to handle this uncaughtException (so that we can return on this thread ASAP)
			CrashReportTask workerRunnable = new CrashReportTask(thread, throwable, this);
			Thread workerThread = new Thread(workerRunnable);
			workerThread.start();
		} catch (Exception e) {
			// Well, that didn't go as planned. Bail out and hope that whatever is listening to the 'real'
			// exceptionHandler can handle it (hopefully it can!).
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, throwable);
			}else{
				System.exit(1); // die
			}
		}
	}

	/**
	 * Handles one crash on its own thread: it records details only when the trace contains the
	 * token, then passes the throwable on.
	 */
	public static class CrashReportTask implements Runnable {
		public final Thread thread;
		public final Throwable throwable;
		public final CrashHandler handler;

		public CrashReportTask(Thread thread, Throwable throwable, CrashHandler handler) {
			this.handler = handler;
			this.thread = thread;
			this.throwable = throwable;
		}

		// Get the stacktrace from the throwable as a string
		private String getStackTrace(Throwable aThrowable) {
			// Gives the full printStackTrace text, causes included, or null for a null throwable
			// or a failure while printing.
			try {
				if (aThrowable!=null) {
					final Writer result = new StringWriter();
					final PrintWriter printWriter = new PrintWriter(result);
					aThrowable.printStackTrace(printWriter);
					return result.toString();
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		/**
		 * Case-sensitive substring search over the whole trace text, so any frame or message
		 * containing the token counts.
		 */
		private boolean containsAdmarvel(String stackTrace){
			if(stackTrace==null){
				return false;
			}
             // just look for "admarvel" in the stack trace
             int tokenIndex = stackTrace.indexOf("admarvel");
             if(tokenIndex != -1){ //-1 means couldn't find that token in the stackTrace...
                     return true;
             }
             else {
				 return false;
			 }
     }

		@Override
		/*
		 * Saves a crash report and passes the exception on.
		 */
		public void run() {
			CrashInfo info = null;
			Context context = null;
			try {
				if(this.handler==null)
				{
					return;
				}
				context = CrashHandler.getContext(this.handler);
				if(context==null)
				{
					return;
				}
				if(crashInfo!=null)
				{
					info = crashInfo;
				}
				else
				{
					info = new CrashInfo();
				}
				String stackTrace = getStackTrace(this.throwable);
				if(stackTrace!=null && this.containsAdmarvel(stackTrace)) {
					info.stackTrace = stackTrace;

					try{
						// Joins the first two entries with an underscore, e.g. {80, 2} gives
						// "80_2"; a shorter array throws and leaves batteryStatus unset.
						int[] batteryInfo = AdErrorMessages.getBatteryStatus(context);
						info.batteryStatus = String.valueOf(batteryInfo[0] + "_" + batteryInfo[1]);
					}
					catch (IndexOutOfBoundsException e)
					{
					}

					info.networkType = AdErrorMessages.getNetworkType(context);
					info.userAgent = AdErrorMessages.getUserAgent(context);

					if (deviceUniqueId != null) {
						info.deviceUniqueId = deviceUniqueId;
					}

					info.screenHeight = String.valueOf(AdErrorMessages.getScreenHeight(context));
					info.screenWidth = String.valueOf(AdErrorMessages.getScreenWidth(context));

					// Any value other than landscape is recorded as portrait.
					if (AdErrorMessages.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
						info.currentOrientation = "landscape";
					} else
						info.currentOrientation = "portrait";

					info.bundleIdentifier = context.getPackageName();
					info.supportedAdNetworks = sdkVersion;
					// Supported orientations are read only from an Activity context; otherwise the
					// field keeps its previous value.
					if (context instanceof Activity) {
						String orientationTemp = AdErrorMessages.getSupportedOrientations(((Activity) context));
						// Longer tokens go first, since "90" occurs in "-90", "180" in "-180", and
						// "0" in both; e.g. "0,90,-90" becomes
						// "portrait,landscape,reverselandscape".
						orientationTemp = orientationTemp.replace("-90", "reverselandscape");
						orientationTemp = orientationTemp.replace("90", "landscape");
						orientationTemp = orientationTemp.replace("-180", "portrait");
						orientationTemp = orientationTemp.replace("180", "reverseportrait");
						orientationTemp = orientationTemp.replace("0", "portrait");
						info.supportedOrientations = orientationTemp;
					}
					CrashStorage.save(info, context);
				}
				// Runs whether or not the trace matched, so the earlier handling or the process
				// exit still happens.
				if (CrashHandler.getDefaultHandler(this.handler) != null) {
					CrashHandler.getDefaultHandler(this.handler).uncaughtException(thread, throwable);
				} else {
					System.exit(1); // die
				}

			} catch (Exception e) {
				// An error while collecting or saving still passes the crash on.
				if (CrashHandler.getDefaultHandler(this.handler) != null) {
					CrashHandler.getDefaultHandler(this.handler).uncaughtException(thread, throwable);
				} else {
					System.exit(1); // die
				}
			}
		}
	}

	public static Context getContext(CrashHandler handler)
	{
		return handler.context;
	}

	public static Thread.UncaughtExceptionHandler getDefaultHandler(CrashHandler handler)
	{
		return handler.defaultHandler;
	}
}
