/*
 * Installs itself as the process-wide uncaught exception handler. It reports crashes, and handled
 * exceptions passed to trackException, as analytics events for the host app id, then hands the
 * crash to whatever handler was installed before it. install must run before getInstance, which
 * returns null until then. Both reporting paths send nothing when HostAppConfig.getHostAppId() is
 * 0, and both cut stack traces to 1024 characters.
 */
package com.transsion.ga;

import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.transsion.athena.data.HostAppConfig;
import com.transsion.athena.data.TrackData;
import com.transsion.core.CoreUtil;

import athena.core.internal.util.AthenaUtils;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured while the instance is built, before the constructor registers this object, so it
     * holds the previous default handler rather than this one.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static CrashHandler instance;

    private CrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void install() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
    }

    /**
     * Returns null until install has run.
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        final int trackId = HostAppConfig.getHostAppId();
        if (AthenaUtils.isDebug()) {
            AthenaUtils.logger.i("uncaughtException hostAppId = " + trackId + "," + Log.getStackTraceString(throwable));
        }
        if (trackId != 0) {
            final String expCls = throwable.getClass().getName();
            String detail = Log.getStackTraceString(throwable);

            // These three crash kinds skip tracking and the one-second wait and go straight to the
            // previous handler or to killing the process.
            if (("java.util.concurrent.TimeoutException".equals(expCls))
                    || ("android.app.RemoteServiceException".equals(expCls))
                    || (detail.startsWith("java.lang.RuntimeException: android.os.DeadSystemException"))) {

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                } else {
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
                return;
            }
            if (detail.length() > 1024) {
                detail = detail.substring(0, 1024);
            }
            // A crash sends two events: a counter through trackTimes, and a full record with pid,
            // OS release, model, message and the trimmed trace.
            AthenaAnalytics.getInstance(trackId).trackTimes(trackId, "athena_crash_simple");
            TrackData data = new TrackData().add("pid", Process.myPid())
                    .add("aver", Build.VERSION.RELEASE)
                    .add("model", Build.MODEL)
                    .add("message", throwable.getMessage())
                    .add("stackTrace", detail);
            AthenaAnalytics.getInstance(trackId).track("athena_crash_full", data, trackId);
        }
        // Pauses the crashing thread for one second before handing off, even when hostAppId is 0;
        // an interrupt only prints and continues.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Track a handled exception as an "ev_athena" event.
     *
     * @param e custom throwable exception
     */
    public void trackException(TrackException e) {
        final int trackId = HostAppConfig.getHostAppId();
        if (trackId == 0) {
            AthenaUtils.logger.d("trackException tid not configure");
            return;
        }
        final String eventCode = e.getEventName();
        // Event names containing addJSON are dropped without sending anything.
        if (eventCode.contains("addJSON")) {
            return;
        }
        TrackData data = new TrackData().add("count", 1, 1)
                .add("eid", eventCode)
                .add("pid", Process.myPid(), 2)
                .add("extra", e.getExtras(), 2);
        String exception = null;
        Throwable cause = e.getCause();
        // stackTrace stays null when there is no cause. Example: report("sql_insert", new
        // SQLiteFullException()) stores only the exception class name, and because the name
        // contains "sql" it also adds usableSpace.
        if (cause != null) {
            if (cause instanceof SQLiteFullException) {
                exception = cause.getClass().getName();
            } else {
                // For other causes, the trace of the cause's own cause is used when one exists.
                if (cause.getCause() != null) {
                    exception = Log.getStackTraceString(cause.getCause());
                } else {
                    exception = Log.getStackTraceString(cause);
                }
                if (exception.length() > 1024) {
                    exception = exception.substring(0, 1024);
                }
            }
        }
        data.add("stackTrace", exception);
        if (eventCode.contains("sql")) {
            long freeSize = 0;
            try {
                // usableSpace stays 0 if CoreUtil is not initialised or the lookup throws.
                if (CoreUtil.isInit()) {
                    freeSize = CoreUtil.getContext().getFilesDir().getUsableSpace();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
            data.add("usableSpace", freeSize);
        }
        AthenaAnalytics.getInstance(trackId).track("ev_athena", data, trackId);
    }
}
