/*
 * Holds a key-to-value lookup table that is fetched encrypted from a server, cached in a private
 * file and reloaded on start. init loads the cached file either on the caller's thread or on a new
 * one. loadTable unwraps the stored AES key through AesKeyProtector, then decrypts, unzips and
 * parses the file into codeMap, and asks for an update when nothing was cached or the 12-hour
 * interval has passed. Updates run one at a time on a single-thread executor: a fresh AES key is
 * sent RSA-encrypted along with the current version, and a successful reply's table is saved, its
 * key wrapped, and the table loaded. getCodeValue reads the map under mapLock, returns the key
 * itself when it is unmapped, and also triggers update checks.
 */
package com.transsion.codetabletranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipInputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

import athena.core.internal.util.AthenaUtils;
import com.transsion.athena.config.data.model.AesUtil;

public class CodeTable {
    /**
     * These flags are static, so they apply to every instance; testMode is read on each interval
     * check and update, initSync only in init.
     */
    private static boolean testMode = false;
    private static boolean initSync = false;
    /**
     * Used only when testMode is true, in place of the built-in URL and public key in
     * updateCodeTable.
     */
    private static String testServerUrl = "https://test.codetable.example/OSCode/queryByVersion";
    private static String testPublicKey =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCKt6BtdKUWQwNxKc6cazafELq1kSdQXwS5LUBOJHAhSF+01lzSjWIeT5KBcq0oEvYvUAUdEbIfUfQzIDRyywgsESDY5rf9Q3qP8Jm4LwkzmBlR25Cerfvd40ilEsOIVyveNTnRpE3zhllhFTwcYqlEWZf7s0tN4qwWuNm3wX0ExQIDAQAB";
    private Context context = null;
    private HashMap<String, String> codeMap = new HashMap<>();
    private AesKeyProtector keyProtector = null;
    /**
     * A single worker thread, so queued update tasks run one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * mapLock guards codeMap, updateLock serializes whole update requests, and timeLock makes the
     * 30-second throttle check and its stamp one step.
     */
    private final Object mapLock = new Object();
    private final Object updateLock = new Object();
    private final Object timeLock = new Object();
    //update info
    private volatile long lastUpdateAttempt = 0L;

    /**
     * Creating the protector here opens the keystore and may generate the RSA pair on the calling
     * thread.
     */
    public CodeTable(Context context) {
        this.context = context;
        this.keyProtector = new AesKeyProtector(context);
    }

    public static void setTest(boolean test) {
        testMode = test;
    }

    public static void setInitSync(boolean init) {
        initSync = init;
    }

    /**
     * Points test mode at the given server URL, whose RSA public key is given as Base64 X.509.
     */
    public static void setTestServer(String url, String publicKey) {
        testServerUrl = url;
        testPublicKey = publicKey;
    }

    /**
     * Loads the cached table and requests a new one when none is saved or an update is due.
     */
    final void loadTable() {
        FileInputStream inputStream = null;
        BufferedReader reader = null;
        StringBuilder savedTable = new StringBuilder();
        try {
            String line;
            File codeTableFile = new File(context.getFilesDir(), "encryptcodetable");
            if (codeTableFile.exists()) {
                inputStream = context.openFileInput("encryptcodetable");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                // readLine drops line breaks, so a multi-line file is joined into one string
                // before decryption.
                while ((line = reader.readLine()) != null) {
                    savedTable.append(line);
                }
                // decryptAesKey returns Base64 text ending in a line break, and the first 16
                // characters are the key. An empty result makes substring throw, which the catch
                // below logs, and codeMap is left unchanged.
                String aesKey = keyProtector.decryptAesKey();
                decodeAndLoad(savedTable.toString(), aesKey.substring(0, 16));
            }
        } catch (Exception e) {
            AthenaUtils.logger.error(Log.getStackTraceString(e));
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                AthenaUtils.logger.error(Log.getStackTraceString(e));
            }
        }

        // savedTable holds the raw file text, so a file that reads but fails to decrypt still
        // counts as saved, and only the interval check can then trigger an update.
        if(savedTable.toString().equals("") || this.isUpdateDue()) {
            // Request a new table when none is saved or an update is due
            this.scheduleUpdate();
        }
    }

    //<editor-fold desc="Update logic">
    private boolean isUpdateDue() {
        long now = System.currentTimeMillis();

        long lastCheck =
                context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE)
                        .getLong("lastUpdateTime", 0L);
        long interval;

        if(testMode) {
            interval = 1000 * 60 * 60 * 12L;

            try {
                Class<?> sysPropCls = Class.forName("android.os.SystemProperties");
                Method getMethod = sysPropCls.getMethod("get", String.class);
                String property = (String)getMethod.invoke(null, "debug.codetable.update_interval");
                if(property != null && !property.equals("")) {
                    interval = Long.parseLong(property);
                }
            } catch (Exception e) {
                AthenaUtils.logger.error(Log.getStackTraceString(e));
            }
        } else {
            interval = 1000 * 60 * 60 * 12L;
        }

        return now - lastCheck > interval;
    }

    /**
     * Queues one update unless another was queued within the last 30 seconds. The check and the
     * stamp share timeLock, so two callers racing past the check cannot both queue. The stamp is
     * taken before the task runs, so a failing request still blocks retries for 30 seconds.
     */
    private void scheduleUpdate() {
        synchronized (timeLock) {
            if(System.currentTimeMillis() - lastUpdateAttempt < 1000 * 30L) {
                return;
            }

            lastUpdateAttempt = System.currentTimeMillis();
        }
        executor.execute(updateTask);
    }

    /**
     * A package-visible task that the executor runs; each run performs one full update.
     */
    Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            CodeTable.this.updateCodeTable();
        }
    };

    /**
     * Returns true once a reply with message success has had its version and data read and
     * handled. The whole request runs under updateLock, so overlapping calls wait for one another.
     */
    private boolean updateCodeTable() {
        boolean updateOrNot = false;
        synchronized (updateLock) {
            Log.i("CodeTable", "begin updateCodeTable request");
            try {
                String aesKeyRawStr = generateAesKeyHex();
                // The 128-bit key gives 32 hex characters, and only the first 16 are used; they
                // serve as the key string sent to the server and later wrapped, matching the
                // 16-character cut in loadTable.
                String aesKey = aesKeyRawStr.substring(0, 16);
                String publicKeyStr;
                if (testMode) {
                    publicKeyStr = testPublicKey;
                } else {
                    publicKeyStr =
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuidJErgPItSRXpyO3LUDWHvfMgOY+bEszsLIvDK+Us3i4aviftWJlV1hLaJ8+pH3LNE40GRtGjH27mzLmfmirvaiyTCQYyowh4xz0clWYxwsEVTz9Wt6ulwUHt6VgDGErhmi1Zb6Aq4IcPPVy6W8Ls5TQ+0Fs/fUcIqqkn+ueywIDAQAB";
                }
                byte[] publicKeyBytes = Base64Util.decode(publicKeyStr);
                RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                // The server receives the AES key only in this RSA-encrypted form, together with
                // the version it should compare against; "default" is sent when no version is
                // stored.
                String encryptedAesKey = RsaEncryptor.encrypt(aesKey, publicKey);
                JSONObject bodyObj = new JSONObject();
                String curVersion = context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE)
                        .getString("tableVersion", "default");
                bodyObj.put("version", curVersion);
                bodyObj.put("password", encryptedAesKey);
                String url = "https://api.codetable.example/OSCode/queryByVersion";
                if(testMode) {
                    url = testServerUrl;
                }
                String responseStr = new JsonHttpClient(url).postJson(bodyObj);
                // A null or empty reply saves no update time, so the next due check tries again
                // once the 30-second throttle has passed.
                if (null == responseStr || responseStr.equals("")) {
                    Log.w("CodeTable", "get code table fail");
                } else {
                    JSONObject responseObj = new JSONObject(responseStr);
                    // get throws when message, version or data is missing, which ends in the catch
                    // below and a false result.
                    String retMsg = responseObj.get("message").toString();
                    if (retMsg.equals("success")) {
                        String newVersion = responseObj.get("version").toString();
                        Log.i("CodeTable", "get new version code table:" + newVersion);
                        SharedPreferences.Editor editor =
                                context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE).edit();
                        // Order is version, table file, update time, wrapped key, then the
                        // in-memory load. The stored table and key must match for loadTable to
                        // decrypt on the next start, so the time and key are kept only once the
                        // table file is saved.
                        editor.putString("tableVersion", newVersion);
                        editor.apply();
                        String newCodeTable = responseObj.get("data").toString();
                        if (saveTable(newCodeTable)) {
                            saveLastUpdateTime();
                            keyProtector.encryptAesKey(aesKey);
                        }
                        // The table is loaded even when saving failed, so the map may hold data
                        // that the next start cannot restore.
                        decodeAndLoad(newCodeTable, aesKey);
                        updateOrNot = true;
                    } else {
                        // Any other message still stamps the update time, so the next request
                        // waits a full interval.
                        saveLastUpdateTime();
                        Log.w("CodeTable", "get code table:" + retMsg);
                    }
                }
            } catch (Exception e) {
                AthenaUtils.logger.error(Log.getStackTraceString(e));
                Log.w("CodeTable", "updateCodeTableByHttp Exception");
            }
            return updateOrNot;
        }
    }

    private void saveLastUpdateTime() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor =
                context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE).edit();
        editor.putLong("lastUpdateTime", now);
        editor.apply();
    }

    /**
     * Returns the bytes of a new 128-bit AES key as 32 uppercase hex characters, two per byte.
     * Masking with 0xFF turns a negative byte into 0..255; for example, -1 becomes 255 and then
     * "FF", while a byte of 10 gives "a", which is padded to "0a" and uppercased to "0A".
     */
    private String generateAesKeyHex() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey secretKey = keyGenerator.generateKey();
        byte[] rawBytes = secretKey.getEncoded();

        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < rawBytes.length; index++) {
            String hexStr = Integer.toHexString(rawBytes[index] & 0xFF);
            if (hexStr.length() == 1) {
                hexStr = '0' + hexStr;
            }
            buffer.append(hexStr.toUpperCase());
        }
        return buffer.toString();
    }

    /**
     * Overwrites the encryptcodetable file with the reply's data and returns whether both the
     * write and the close succeeded. A failed close sets the result back to false, because the
     * buffered text is flushed there.
     */
    private boolean saveTable(String encodeCodeTable) {
        FileOutputStream outputStream = null;
        BufferedWriter writer = null;
        boolean saved = false;

        try {
            outputStream = context.openFileOutput("encryptcodetable", Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            writer.write(encodeCodeTable);
            saved = true;
        } catch (Exception e) {
            AthenaUtils.logger.error(Log.getStackTraceString(e));
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                saved = false;
                AthenaUtils.logger.error(Log.getStackTraceString(e));
            }
        }
        return saved;
    }

    /**
     * Reverses the server's packing: it AES-decrypts with the 16-character key, Base64-decodes the
     * result, and reads the first zip entry's bytes as text, which parseCodeTable turns into map
     * entries. Only one entry is read, and failures before parsing are logged and leave codeMap
     * unchanged.
     */
    private void decodeAndLoad(String encryptContent, String aesKey) {
        try {
            String plainText = AesUtil.decrypt(aesKey, encryptContent);
            if (null != plainText && plainText.length() != 0) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] compressedBytes = Base64.decode(plainText.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(compressedBytes);
                ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                zipInputStream.getNextEntry();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = zipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                // toString decodes the bytes with the platform default charset.
                plainText = outputStream.toString();
            }
            Log.w("CodeTable", "unzip str:" + plainText);
            if (null != plainText && !plainText.equals("")) {
                parseCodeTable(plainText);
            }
        } catch (Exception e) {
            Log.w("CodeTable", "updateCodeTableMap exception");
            AthenaUtils.logger.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Expects a JSON array of objects whose keys, with values read by getString, become map
     * entries; a later duplicate key overwrites an earlier one. The map is cleared only when the
     * array has items, so an empty array keeps the old table, and a parse error after the clear
     * leaves only the entries added so far.
     */
    private void parseCodeTable(String tableJson) {
        try {
            synchronized (mapLock) {
                JSONArray dataArr = new JSONArray(tableJson);
                if (dataArr.length() > 0) {
                    codeMap.clear();
                }
                for (int i = 0; i < dataArr.length(); i++) {
                    JSONObject item = dataArr.getJSONObject(i);
                    Iterator<String> it = item.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = item.getString(key);
                        codeMap.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            AthenaUtils.logger.error(Log.getStackTraceString(e));
        }
    }
    //</editor-fold>

    public void init() {
        // Sync mode blocks the caller through file reading and decryption. Async mode returns at
        // once, and getCodeValue returns keys unchanged until the load finishes.
        if(initSync) {
            Log.i("CodeTable", "init table in sync mode");
            loadTable();
        } else {
            // Load table on a sub thread
            Log.i("CodeTable", "init table in async mode");
            new Thread(new LoadTableTask(this)).start();
        }
    }

    /**
     * Returns the mapped value, or the key itself when no entry exists, including before any table
     * is loaded. Each call also runs the interval check, so lookups can trigger periodic updates
     * after start.
     */
    public String getCodeValue(String key) {
        String value = key;
        if(this.isUpdateDue()) {
            this.scheduleUpdate();
        }

        synchronized (mapLock) {
            if (codeMap.containsKey(key)) {
                value = codeMap.get(key);
            }
        }
        return value;
    }
}
