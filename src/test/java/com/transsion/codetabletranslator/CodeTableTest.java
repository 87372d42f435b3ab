/*
 * Tests CodeTable against a CodeTableServer over HTTPS. The cases cover sync and async init,
 * translation from the cached table after the server stops, and a non-success reply or an
 * unreachable server leaving keys untranslated. The server's request count shows when no new
 * download happened, and lastUpdateTime in the "codeTableParams" preferences shows whether a reply
 * was handled.
 */
package com.transsion.codetabletranslator;

import android.content.Context;

import com.transsion.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import javax.net.ssl.HttpsURLConnection;

import stub.AndroidKeyStoreProvider;
import stub.CodeTableServer;
import stub.HttpsStub;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CodeTableTest {
    /**
     * Two JSON objects, so the tests also check that a key from the second one, k3, translates.
     */
    private static final String TABLE = "[{\"k1\":\"v1\",\"k2\":\"v2\"},{\"k3\":\"v3\"}]";
    private final Context context = RuntimeEnvironment.getApplication();
    private CodeTableServer server;

    @Before
    public void setUp() throws Exception {
        // The provider list is process-wide, so the provider is added only when no test has added
        // it yet.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(HttpsStub.sslContext().getSocketFactory());
        CodeTable.setTest(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServer(String version) throws Exception {
        server = new CodeTableServer(TABLE, version);
        server.start();
        // Points CodeTable at this test's server and public key; it must run before the table is
        // built.
        CodeTable.setTestServer(server.url("/OSCode/queryByVersion"), server.publicKey());
    }

    private CodeTable initTable(boolean sync) {
        CodeTable.setInitSync(sync);
        CodeTable table = new CodeTable(context);
        table.init();
        return table;
    }

    private static void awaitValue(CodeTable table, String key, String value) throws InterruptedException {
        Await.until(key + " -> " + value, () -> value.equals(table.getCodeValue(key)));
    }

    @Test
    public void syncInitTranslatesThroughDownloadedTable() throws Exception {
        // Sync init: the test waits for k1 to translate, then expects k3 from the second object,
        // and "unmapped" comes back as itself.
        startServer("v1");
        CodeTable table = initTable(true);
        awaitValue(table, "k1", "v1");
        assertEquals("v3", table.getCodeValue("k3"));
        assertEquals("unmapped", table.getCodeValue("unmapped"));
    }

    @Test
    public void restartTranslatesFromCachedTableWithServerGone() throws Exception {
        startServer("v1");
        awaitValue(initTable(true), "k2", "v2");
        // Stopping the server forces the restarted table to use what the first load cached.
        server.stop();

        CodeTable restarted = initTable(true);
        assertEquals("v2", restarted.getCodeValue("k2"));
        // Still one request, so the restarted table translated k2 without contacting the server.
        assertEquals(1, server.requests());
    }

    @Test
    public void asyncInitAnswersAtOnceThenTranslates() throws Exception {
        startServer("v1");
        CodeTable table = initTable(false);
        // The first lookup after async init returns immediately, and its result isn't checked
        // because the table may not be loaded yet.
        table.getCodeValue("k1");
        awaitValue(table, "k1", "v1");
        assertEquals("v3", table.getCodeValue("k3"));
    }

    @Test
    public void nonSuccessReplyLoadsNothingAndWaitsAnInterval() throws Exception {
        // With this version the test expects a non-success reply.
        startServer("default");
        CodeTable table = initTable(true);
        // A non-zero lastUpdateTime shows the reply was handled, yet k1 is still returned
        // untranslated.
        Await.until("update time recorded", () -> context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE)
                .getLong("lastUpdateTime", 0L) != 0L);
        assertEquals("k1", table.getCodeValue("k1"));

        // A fresh CodeTable's lookup inside the update interval is expected to send no request.
        // The 500 ms sleep gives it time before the count is checked.
        new CodeTable(context).getCodeValue("k1");
        Thread.sleep(500);
        assertEquals(1, server.requests());
    }

    @Test
    public void unreachableServerLeavesKeysUnchanged() throws Exception {
        startServer("v1");
        // The server is stopped before init, so the fetch can't connect. The 1000 ms sleep gives
        // the attempt time to fail.
        server.stop();
        CodeTable table = initTable(true);
        Thread.sleep(1000);
        assertEquals("k1", table.getCodeValue("k1"));
        // lastUpdateTime stays 0, so a failed connection is not recorded as an update.
        assertEquals(0L, context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE)
                .getLong("lastUpdateTime", 0L));
    }
}
