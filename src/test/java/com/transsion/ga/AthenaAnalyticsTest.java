/*
 * Robolectric tests of the analytics SDK. They read the "events" table of "athena.db" directly to
 * see what page, session, broadcast and crash tracking store, and use an EventCollector to see
 * what submitAll posts. Before each test, setUp inits with track id 1234, sessions enabled and a
 * 1000 ms timeout. A static block installs a recording default handler, which the crash test
 * expects to receive crashes passed on by the SDK.
 */
package com.transsion.ga;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.transsion.Await;
import com.transsion.athena.config.data.model.SessionConfig;
import com.transsion.athena.data.TrackData;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import stub.EventCollector;
import stub.HttpsStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AthenaAnalyticsTest {
    /** Stands for the process's handler that CrashHandler passes crashes on to. */
    private static final List<Throwable> previousHandler = Collections.synchronizedList(new ArrayList<>());

    static {
        // Runs when the class loads, so this handler is already the default before setUp calls
        // init.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previousHandler.add(throwable));
    }

    public static class ExcludedActivity extends Activity {
    }

    /**
     * Given a 1x1 window before start, and the test expects no page_enter for it.
     */
    public static class TinyActivity extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private EventCollector collector;

    @Before
    public void setUp() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(HttpsStub.sslContext().getSocketFactory());
        collector = new EventCollector();
        collector.start();
        SessionConfig.setSessionEnabled(true);
        // With 1000 ms, idle(500) keeps the session and idle(1500) ends it.
        SessionConfig.setSessionTimeout(1000L);
        AthenaAnalytics.init(app, 1234, collector.url("/collect"));
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    /** The stored events, oldest first, as {tid, name, data, fields}. */
    private List<JSONObject> stored() {
        List<JSONObject> events = new ArrayList<>();
        // Opens its own handle to the same database; try-with-resources closes both the cursor and
        // the handle.
        try (SQLiteDatabase db = app.openOrCreateDatabase("athena.db", Context.MODE_PRIVATE, null);
             Cursor cursor = db.rawQuery("SELECT tid, name, data, fields FROM events ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                events.add(new JSONObject().put("tid", cursor.getLong(0)).put("name", cursor.getString(1))
                        .put("data", new JSONObject(cursor.getString(2)))
                        .put("fields", new JSONObject(cursor.getString(3))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return events;
    }

    private List<JSONObject> stored(String name) {
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject event : stored()) {
            if (name.equals(event.optString("name"))) {
                named.add(event);
            }
        }
        return named;
    }

    private void idle(long millis) {
        // Advances Robolectric's main-looper clock and runs every task due by then, so delayed
        // posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // idle(0) runs only the work the receiver has already queued.
        idle(0);
    }

    @Test
    public void firstTrackableActivityStartStoresPageEnter() throws Exception {
        // Excluding the class before it starts keeps its page out; the test expects zero
        // page_enter rows from it and from TinyActivity.
        AthenaAnalytics.excludeActivity(ExcludedActivity.class);
        Robolectric.buildActivity(ExcludedActivity.class).setup();
        ActivityController<TinyActivity> tiny = Robolectric.buildActivity(TinyActivity.class).create();
        tiny.get().getWindow().setLayout(1, 1);
        tiny.start();
        assertEquals(0, stored("page_enter").size());

        // The plain Activity is the first trackable one, giving exactly one page_enter with tid
        // 1234 and purl "Activity".
        Robolectric.buildActivity(Activity.class).setup();
        List<JSONObject> pages = stored("page_enter");
        assertEquals(1, pages.size());
        assertEquals(1234, pages.get(0).getLong("tid"));
        assertEquals("Activity", pages.get(0).getJSONObject("data").getString("purl"));
    }

    @Test
    public void resumeAfterSessionTimeoutStartsNewSession() throws Exception {
        // init made a token because sessions were enabled in setUp.
        String first = SessionConfig.getSessionToken();
        assertNotEquals("", first);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        // 500 ms paused is under the 1000 ms timeout, so resume keeps the first token.
        idle(500);
        activity.resume();
        assertEquals(first, SessionConfig.getSessionToken());

        activity.pause();
        // 1500 ms paused passes the timeout, so the token is cleared to "" while paused, and
        // resume then creates a different one.
        idle(1500);
        assertEquals("", SessionConfig.getSessionToken());
        activity.resume();
        String second = SessionConfig.getSessionToken();
        assertNotEquals("", second);
        assertNotEquals(first, second);

        // track copies the current token into data as "scode".
        AthenaAnalytics.getInstance(1234).track("after_resume", new TrackData().add("k", "v"), 1234);
        assertEquals(second, stored("after_resume").get(0).getJSONObject("data").getString("scode"));
    }

    @Test
    public void receiverTracksScreenOffAndRemoteEvents() throws Exception {
        // The test expects screen-off to store a system_event with tid 9999 and id 501.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JSONObject screenOff = stored("system_event").get(0);
        assertEquals(9999, screenOff.getLong("tid"));
        assertEquals(501, screenOff.getJSONObject("data").getInt("id"));

        Intent remoteIntent = new Intent("com.transsion.athena.track_event").putExtra("tid", 77L)
                .putExtra("eventName", "remote_event").putExtra("sessionId", "remote-session")
                .putExtra("trackData", new TrackData().add("k", "v"));
        // it comes from another process, so it crosses as a parcel
        Parcel parcel = Parcel.obtain();
        // The round trip through a Parcel makes TrackData go through writeToParcel and CREATOR, as
        // it would between processes.
        remoteIntent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        broadcast(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        JSONObject remote = stored("remote_event").get(0);
        assertEquals(77, remote.getLong("tid"));
        // The sessionId extra is expected to become "scode", and the tid extra the row's tid.
        assertEquals("remote-session", remote.getJSONObject("data").getString("scode"));
        assertEquals("v", remote.getJSONObject("data").getString("k"));
    }

    @Test
    public void connectivityWithScreenOnSubmitsStoredEvents() throws Exception {
        // With the screen off, a connectivity change is expected to post nothing, checked after
        // 500 ms.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Thread.sleep(500);
        assertEquals(0, collector.requests());

        // Once the screen is on, a connectivity change is expected to submit the stored rows. Only
        // one event is stored at that point, the earlier screen-off system_event, and the table is
        // emptied after the success reply.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Await.until("events sent", () -> collector.events().size() == 1);
        Await.until("table emptied", () -> stored().isEmpty());
        JSONObject sent = collector.events().get(0);
        assertEquals("system_event", sent.getString("name"));
        assertEquals(9999, sent.getLong("tid"));
    }

    @Test
    public void locationProviderChangeNeedsPermissionAndTracksAfterDelay() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(3000);
        assertEquals(0, stored("system_event").size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(2900);
        assertEquals(0, stored("system_event").size());
        idle(100);
        assertEquals(502, stored("system_event").get(0).getJSONObject("data").getInt("id"));
    }

    @Test
    public void uncaughtExceptionIsStoredThenPassedOn() throws Exception {
        // The crash happens on its own thread, and join waits until the default handler has
        // finished with it.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertEquals("boom", previousHandler.get(0).getMessage());
        // A crash is expected to store athena_crash_simple with fields count 1, plus
        // athena_crash_full whose data has the message and the stack trace.
        assertEquals(1, stored("athena_crash_simple").get(0).getJSONObject("fields").getInt("count"));
        JSONObject full = stored("athena_crash_full").get(0).getJSONObject("data");
        assertEquals("boom", full.getString("message"));
        assertTrue(full.getString("stackTrace").startsWith("java.lang.IllegalStateException: boom"));

        TimeoutException timeout = new TimeoutException("late");
        // A TimeoutException sent straight to the installed default handler is expected to be
        // passed on but stored nowhere, so the table still holds only the two crash rows.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), timeout);
        assertEquals(timeout, previousHandler.get(1));
        assertEquals(2, stored().size());
    }

    @Test
    public void reportedExceptionsAreStoredAsEvAthena() throws Exception {
        // Three reports lead to two ev_athena rows: "addJSON_failed" is expected to be left out.
        TrackException.report("db_sql_error", new RuntimeException(new IllegalStateException("disk")));
        Bundle extras = new Bundle();
        extras.putString("table", "events");
        TrackException.report(new TrackException("custom", extras));
        TrackException.report("addJSON_failed", new RuntimeException("ignored"));

        List<JSONObject> events = stored("ev_athena");
        assertEquals(2, events.size());
        JSONObject sql = events.get(0).getJSONObject("data");
        assertEquals("db_sql_error", sql.getString("eid"));
        assertTrue(sql.getString("stackTrace").startsWith("java.lang.IllegalStateException: disk"));
        // The db_sql_error row is expected to carry the cause's stack trace first, a positive
        // usableSpace and a pid field of 2.
        assertTrue(sql.getLong("usableSpace") > 0);
        assertEquals(2, events.get(0).getJSONObject("fields").getInt("pid"));

        JSONObject custom = events.get(1).getJSONObject("data");
        // A TrackException built with a Bundle is expected to store it as "extra" and to have no
        // usableSpace.
        assertEquals("events", custom.getJSONObject("extra").getString("table"));
        assertTrue(!custom.has("usableSpace"));
    }

    @Test
    public void submitAllSendsEventsAndKeepsThemWhenServerIsDown() throws Exception {
        // Two track ids give two requests, one per tid, matching submit's per-tid batches; the int
        // 1 and the long 2L both store as JSON numbers.
        AthenaAnalytics.getInstance(1234).track("first", new TrackData().add("n", 1), 1234);
        AthenaAnalytics.getInstance(55).track("second", new TrackData().add("n", 2L), 55);
        AthenaAnalytics.submitAll();
        Await.until("both sent", () -> collector.events().size() == 2);
        assertEquals(2, collector.requests());
        Await.until("table emptied", () -> stored().isEmpty());

        // With the collector stopped, the post fails, so the new row must still be there after the
        // 1000 ms wait.
        collector.stop();
        AthenaAnalytics.getInstance(1234).track("third", new TrackData(), 1234);
        AthenaAnalytics.submitAll();
        Thread.sleep(1000);
        assertEquals(1, stored("third").size());
    }
}
