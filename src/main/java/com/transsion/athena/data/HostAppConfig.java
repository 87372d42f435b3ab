package com.transsion.athena.data;

/**
 * The host app's track id, set by init.
 */
public class HostAppConfig {
    /**
     * Stays 0 until init sets it.
     */
    private static int hostAppId;

    public static int getHostAppId() {
        return hostAppId;
    }

    public static void setHostAppId(int appId) {
        hostAppId = appId;
    }
}
