package com.transsion.core;

import android.content.Context;

/**
 * Holds the host app's context, set once by init.
 */
public class CoreUtil {
    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context, so the static field holds no Activity alive.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInit() {
        return context != null;
    }
}
