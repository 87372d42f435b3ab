package athena.core.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.transsion.core.CoreUtil;

import java.util.Locale;
import java.util.UUID;

/**
 * Helpers shared by the analytics SDK and the code-table translator.
 */
public class AthenaUtils {

    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking.
     */
    public static volatile boolean isScreenOn = true;

    public static final Logger logger = new Logger("Athena");

    public static class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void d(String msg) {
            Log.d(tag, msg);
        }

        public void i(String msg) {
            Log.i(tag, msg);
        }

        public void e(String msg) {
            Log.e(tag, msg);
        }

        /**
         * Same as e: both log at error level.
         */
        public void error(String msg) {
            Log.e(tag, msg);
        }

        /**
         * Logs at warning level.
         */
        public void log(String msg) {
            Log.w(tag, msg);
        }
    }

    /**
     * A new random token, used as a session code.
     */
    public static String getTrackToken() {
        // A random version 4 UUID of 36 characters, new on every call.
        return UUID.randomUUID().toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasPermission(Context context, String permission) {
        // During an incoming IPC call this checks the caller's permission, otherwise this
        // process's own.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the host app is debuggable; false before init.
     */
    public static boolean isDebug() {
        // Checks init first so the null context before CoreUtil.init is never dereferenced.
        return CoreUtil.isInit()
                && (CoreUtil.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * An operator code (mcc or mnc) as a decimal of at least two digits, e.g. 1 becomes "01".
     */
    public static String formatOperatorCode(int code) {
        // Locale.US keeps ASCII digits whatever the device locale. Wider values keep all their
        // digits, and -5 gives "-5".
        return String.format(Locale.US, "%02d", code);
    }
}
