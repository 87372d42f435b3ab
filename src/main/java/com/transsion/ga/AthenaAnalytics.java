/*
 * Events go from track into the "events" table, then submitAll's single-thread executor posts them
 * to the server as one JSON request per track id. Rows are deleted only after a "success" reply.
 * The database, server URL and context are statics set by init and shared by every instance, so
 * init must run before track, trackSystemEvent or submitAll. getInstance caches one instance per
 * track id, delayed system events run through the main looper's handler, and the session token is
 * taken from SessionConfig.
 */
package com.transsion.ga;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.config.data.model.SessionConfig;
import com.transsion.athena.data.HostAppConfig;
import com.transsion.athena.data.TrackData;
import com.transsion.codetabletranslator.JsonHttpClient;
import com.transsion.core.CoreUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import athena.core.internal.util.AthenaUtils;

/**
 * The analytics SDK's start: init wires page, session, broadcast and crash tracking, events are
 * kept in the app's private SQLite database "athena.db" and submitAll sends them to the server.
 */
public class AthenaAnalytics {
    /**
     * One instance per track id; getInstance guards the map with the map's own monitor.
     */
    private static final Map<Long, AthenaAnalytics> instances = new HashMap<>();
    private static final Set<Class<?>> excludedActivities = new HashSet<>();
    /**
     * A single thread runs submit batches one after another, so two submitAll calls never read and
     * post the same rows at the same time.
     */
    private static final ExecutorService submitExecutor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because init writes it on the caller's thread while submitAll reads it on the
     * executor thread.
     */
    private static volatile SQLiteDatabase database;
    private static volatile String serverUrl;

    /**
     * Used only by trackSystemEvent; track takes its track id as an argument instead.
     */
    private final long trackId;

    private AthenaAnalytics(long trackId) {
        this.trackId = trackId;
    }

    /**
     * Starts the SDK for the host app.
     *
     * @param context   any context of the host app
     * @param appId     the host app's track id
     * @param serverUrl where submitAll posts the stored events
     */
    public static void init(Context context, int appId, String serverUrl) {
        // Must come first, because every later line reads the application context that CoreUtil
        // stores.
        CoreUtil.init(context);
        Context app = CoreUtil.getContext();
        HostAppConfig.setHostAppId(appId);
        AthenaAnalytics.serverUrl = serverUrl;
        SQLiteDatabase db = app.openOrCreateDatabase("athena.db", Context.MODE_PRIVATE, null);
        // Each row keeps tid, event name, data and fields as JSON text, and time in milliseconds.
        // IF NOT EXISTS keeps stored rows when init runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, tid INTEGER,"
                + " name TEXT, data TEXT, fields TEXT, time INTEGER)");
        // Published only after the table exists, so track and submitAll never see a database
        // without it.
        database = db;
        CrashHandler.install();

        ActivityTracker tracker = new ActivityTracker();
        tracker.setTrackId(appId);
        ((Application) app).registerActivityLifecycleCallbacks(tracker);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.transsion.athena.track_event");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The RECEIVER_EXPORTED flag exists from API 33, where it lets broadcasts from other apps,
        // such as the track_event action, reach the receiver. Older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(new AthenaEventReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(new AthenaEventReceiver(), filter);
        }

        // Each init with sessions enabled starts a new token; otherwise the token keeps whatever
        // value it had.
        if (SessionConfig.isSessionEnabled()) {
            SessionConfig.setSessionToken(AthenaUtils.getTrackToken());
        }
    }

    /**
     * Leaves the given Activity class out of page tracking.
     */
    public static void excludeActivity(Class<?> activityClass) {
        synchronized (excludedActivities) {
            excludedActivities.add(activityClass);
        }
    }

    static boolean isExcluded(Class<?> activityClass) {
        synchronized (excludedActivities) {
            return excludedActivities.contains(activityClass);
        }
    }

    /**
     * Created lazily, and later calls with the same id return the same object.
     */
    public static AthenaAnalytics getInstance(long trackId) {
        synchronized (instances) {
            AthenaAnalytics instance = instances.get(trackId);
            if (instance == null) {
                instance = new AthenaAnalytics(trackId);
                instances.put(trackId, instance);
            }
            return instance;
        }
    }

    /**
     * Stores one event under the given track id, with the session token as "scode" when one is
     * set and the data has none.
     */
    public void track(String eventName, TrackData data, long trackId) {
        // Any failure is only logged, so the caller can't tell whether the row was stored.
        try {
            JSONObject values = data.getData();
            String token = SessionConfig.getSessionToken();
            // Adds to the TrackData's live JSON, so the caller's object gains "scode" too. An
            // "scode" the data already has, such as one carried by a remote event, is kept.
            if (!TextUtils.isEmpty(token) && !values.has("scode")) {
                values.put("scode", token);
            }
            ContentValues row = new ContentValues();
            row.put("tid", trackId);
            row.put("name", eventName);
            row.put("data", values.toString());
            row.put("fields", data.getFields().toString());
            row.put("time", System.currentTimeMillis());
            database.insert("events", null, row);
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }
    }

    public void trackTimes(int trackId, String eventName) {
        // For example, trackTimes(7, "open") stores "open" under tid 7 with data {"count":1} and
        // fields {"count":1}.
        track(eventName, new TrackData().add("count", 1, 1), trackId);
    }

    /**
     * Tracks "system_event" with the given id under this instance's track id after the delay.
     */
    public void trackSystemEvent(final int id, long delay) {
        // Runs on the main thread once the delay has passed; a delay of 0 still waits for the next
        // looper turn.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                track("system_event", new TrackData().add("id", id), trackId);
            }
        }, delay);
    }

    /**
     * Sends the stored events off the caller's thread, one request per track id. The rows sent
     * are deleted once the server answers "success"; otherwise they stay for the next call.
     */
    public static void submitAll() {
        submitExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = database;
                // Each distinct tid leads to its own submit call and so its own HTTP request.
                Cursor tids = db.rawQuery("SELECT DISTINCT tid FROM events", null);
                try {
                    while (tids.moveToNext()) {
                        submit(db, tids.getLong(0));
                    }
                } finally {
                    tids.close();
                }
            }
        });
    }

    private static void submit(SQLiteDatabase db, long tid) {
        try {
            JSONArray events = new JSONArray();
            // lastId holds the highest _id read. Rows inserted while the request is in flight get
            // larger ids and survive the delete below.
            long lastId = 0;
            Cursor cursor = db.rawQuery("SELECT _id, name, data, fields, time FROM events WHERE tid = ? ORDER BY _id",
                    new String[]{String.valueOf(tid)});
            try {
                while (cursor.moveToNext()) {
                    lastId = cursor.getLong(0);
                    // A row whose JSON fails to parse throws into the outer catch, which abandons
                    // this tid's whole batch and leaves all its rows in place.
                    events.put(new JSONObject().put("name", cursor.getString(1))
                            .put("data", new JSONObject(cursor.getString(2)))
                            .put("fields", new JSONObject(cursor.getString(3)))
                            .put("time", cursor.getLong(4)));
                }
            } finally {
                cursor.close();
            }
            // Example body:
            // {"tid":55,"events":[{"name":"second","data":{"n":2},"fields":{},"time":<ms>}]}.
            JSONObject body = new JSONObject().put("tid", tid).put("events", events);
            String response = new JsonHttpClient(serverUrl).postJson(body);
            // Anything other than message "success" keeps the rows. A null or empty reply is
            // logged as a failure, and a reply that isn't JSON throws and is logged by the catch.
            if (!TextUtils.isEmpty(response) && "success".equals(new JSONObject(response).optString("message"))) {
                db.delete("events", "tid = ? AND _id <= ?", new String[]{String.valueOf(tid), String.valueOf(lastId)});
            } else {
                AthenaUtils.logger.d("submit tid " + tid + " failed, events kept");
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }
    }
}
