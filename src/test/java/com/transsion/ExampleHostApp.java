/*
 * Runs a whole host-app flow under Robolectric. It starts an EventCollector and a CodeTableServer,
 * inits analytics with sessions enabled, then produces page, screen-off and reported-error events
 * and submits them. Next it loads a code table through the server and prints translations, the
 * events the collector received and DeviceHelper values. Work done on other threads is waited for
 * with Await.
 */
package com.transsion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.transsion.athena.config.data.model.SessionConfig;
import com.transsion.codetabletranslator.CodeTable;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.DeviceHelper;
import com.transsion.ga.TrackException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import javax.net.ssl.HttpsURLConnection;

import stub.AndroidKeyStoreProvider;
import stub.CodeTableServer;
import stub.EventCollector;
import stub.HttpsStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: a host app that starts the library against the stand-ins and prints what comes
 * back. Run it with: mvn -B -q test -Dtest=ExampleHostApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Added without a check, unlike CodeTableTest, which first looks for a provider named
        // "AndroidKeyStore".
        Security.addProvider(new AndroidKeyStoreProvider());
        EventCollector collector = new EventCollector();
        collector.start();
        CodeTableServer codeTableServer = new CodeTableServer("[{\"greeting\":\"hello\",\"farewell\":\"goodbye\"}]", "7");
        codeTableServer.start();
        // Process-wide, so every HTTPS connection, including the code-table download, uses
        // HttpsStub's SSL context.
        HttpsURLConnection.setDefaultSSLSocketFactory(HttpsStub.sslContext().getSocketFactory());

        // Must precede init, which creates a session token only when sessions are enabled.
        SessionConfig.setSessionEnabled(true);
        AthenaAnalytics.init(app, 1001, collector.url("/collect"));
        // Drives one Activity through setup, pause and stop so page tracking has a lifecycle to
        // record.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the main-looper work queued by the broadcast before the error report and the
        // submit.
        shadowOf(Looper.getMainLooper()).idle();
        TrackException.report("example_error", new IllegalStateException("handled"));
        // Returns at once, and the post happens on the SDK's executor, which is why events are
        // awaited further down.
        AthenaAnalytics.submitAll();

        CodeTable.setTest(true);
        CodeTable.setInitSync(true);
        CodeTable.setTestServer(codeTableServer.url("/OSCode/queryByVersion"), codeTableServer.publicKey());
        CodeTable table = new CodeTable(app);
        table.init();
        // A key that comes back unchanged means the table isn't loaded yet, since unmapped keys
        // are returned as themselves.
        Await.until("table loaded", () -> !"greeting".equals(table.getCodeValue("greeting")));
        for (String key : new String[]{"greeting", "farewell", "unmapped"}) {
            System.out.println(key + " = " + table.getCodeValue(key));
        }

        // submitAll is asynchronous, so this waits until the collector holds at least three events
        // before printing them.
        Await.until("events received", () -> collector.events().size() >= 3);
        for (JSONObject event : collector.events()) {
            System.out.println("event " + event.getString("name") + " tid=" + event.getLong("tid")
                    + " data=" + event.getJSONObject("data"));
        }

        System.out.println("androidId = " + DeviceHelper.getAndroidId());
        System.out.println("osVersion = " + DeviceHelper.getOsVersion());
        System.out.println("isMainProcess = " + DeviceHelper.isMainProcess(app));
        System.out.println("wifiList = " + DeviceHelper.getWifiList(app).size() + " networks");
        collector.stop();
        codeTableServer.stop();
    }
}
