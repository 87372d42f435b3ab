/*
 * Process-wide static session settings. AthenaAnalytics.init reads the enabled flag to decide
 * whether to create a token, and track copies a non-empty token into each event as "scode".
 */
package com.transsion.athena.config.data.model;

/**
 * Session settings and the current session token.
 */
public class SessionConfig {
    private static boolean sessionEnabled = false;
    private static long sessionTimeout = 30000L;
    /**
     * Volatile, so a token set on one thread is seen by the next read on any thread; the empty
     * string means no session.
     */
    private static volatile String sessionToken = "";

    public static boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public static void setSessionEnabled(boolean enabled) {
        sessionEnabled = enabled;
    }

    /**
     * @return the timeout in milliseconds
     */
    public static long getSessionTimeout() {
        return sessionTimeout;
    }

    public static void setSessionTimeout(long timeout) {
        sessionTimeout = timeout;
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    public static void setSessionToken(String token) {
        sessionToken = token;
    }
}
