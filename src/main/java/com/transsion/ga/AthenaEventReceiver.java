/*
 * Reacts to system and in-app broadcasts. Screen on and off update the shared
 * AthenaUtils.isScreenOn flag. A custom track_event action forwards an event carried in the intent
 * extras to AthenaAnalytics. Connectivity changes flush pending data, but only while that screen
 * flag is on, and location provider changes emit a system event.
 */
package com.transsion.ga;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.transsion.athena.data.TrackData;

import athena.core.internal.util.AthenaUtils;

/**
 * Handles screen, track event, connectivity and location provider broadcasts.
 */

@TargetApi(17)
class AthenaEventReceiver extends BroadcastReceiver {

    AthenaEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            AthenaUtils.isScreenOn = false;
            // Screen-off also records a system event through the instance obtained with id 9999.
            AthenaAnalytics.getInstance(9999).trackSystemEvent(501, 0L);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            AthenaUtils.isScreenOn = true;
        } else if ("com.transsion.athena.track_event".equals(action)) {
            AthenaUtils.logger.i("Athena receive action = " + action);
            try {
                // A missing tid becomes 0. A missing trackData makes the put or track call throw,
                // and the catch only prints it, so the event is dropped.
                final long trackId = intent.getLongExtra("tid", 0L);
                final String eventName = intent.getStringExtra("eventName");
                final TrackData trackData = intent.getParcelableExtra("trackData");
                final String sessionId = intent.getStringExtra("sessionId");
                // A non-empty sessionId is copied into the event data under the key scode before
                // tracking.
                if (!TextUtils.isEmpty(sessionId)) {
                    trackData.getData().put("scode", sessionId);
                }
                AthenaAnalytics.getInstance(trackId).track(eventName, trackData, trackId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // 网络监听
            try {
                // Submits everything only when a network is up and the screen is on; a reconnect
                // while the screen is off sends nothing.
                if (AthenaUtils.isNetworkAvailable(context) && AthenaUtils.isScreenOn) {
                    AthenaAnalytics.submitAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            //定位开关监听
            if (AthenaUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                try {
                    LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    // Requires fine location permission; the event is sent when either the GPS or
                    // the network provider is enabled after the change.
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        AthenaAnalytics.getInstance(9999).trackSystemEvent(502, 3000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
