package com.transsion.ga;

import android.os.Bundle;

/**
 * Names a handled error by its event name, with an optional cause or extras. It is sent as an
 * "ev_athena" event through CrashHandler.
 */
public class TrackException extends Exception {

    private String eventName;
    private Bundle extras;

    /**
     * Exception tracking during runtime.
     *
     * @param eventName as message key
     * @param cause     the cause
     */
    public TrackException(String eventName, Throwable cause) {
        super(eventName, cause);
        this.eventName = eventName;
        this.extras = null;
    }

    /**
     * Exception with extra data.
     *
     * @param eventName the eventName
     * @param extras    the extras
     */
    public TrackException(String eventName, Bundle extras) {
        // With no cause, the tracked "stackTrace" is null.
        super(eventName, null);
        this.eventName = eventName;
        this.extras = extras;
    }

    /**
     * track exception.
     *
     * @param e the Exception
     */
    public static void report(TrackException e) {
        // CrashHandler.install must have run first. The event is dropped when no host app id is
        // configured.
        CrashHandler.getInstance().trackException(e);
    }

    /**
     * track exception.
     *
     * @param eventName  name to be tracked
     * @param throwable exception
     */
    public static void report(String eventName, Throwable throwable) {
        CrashHandler.getInstance().trackException(new TrackException(eventName, throwable));
    }

    String getEventName() {
        return eventName;
    }

    Bundle getExtras() {
        return extras;
    }
}
