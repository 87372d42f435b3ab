/*
 * Sends a JSON object as the body of an HTTPS POST to the URL given at construction and returns
 * the response body as text. The constructor parses the URL once; if it is malformed, the error is
 * logged and the URL field stays null, so every later postJson call fails inside its try block and
 * returns "". postJson gives back the response lines only on HTTP 200, and an empty string for any
 * other status or any exception.
 */
package com.transsion.codetabletranslator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import athena.core.internal.util.AthenaUtils;

public class JsonHttpClient {
    private URL serverUrl;

    public JsonHttpClient(String url) {
      try {
        serverUrl = new URL(url);
      } catch (MalformedURLException e) {
        AthenaUtils.logger.log(Log.getStackTraceString(e));
      }
    }

    public String postJson(JSONObject json) {
      OutputStream dataOutput = null;
      StringBuilder result = new StringBuilder();
      String line = null;
      HttpsURLConnection conn = null;
      try {
          String dataToSend = String.valueOf(json);
          // The bytes use the platform default charset, and Content-Length is set from this byte
          // count, not from the string's character count.
          byte[] postdata = dataToSend.getBytes();

          // A plain http URL yields a non-HTTPS connection, so this cast throws, and the general
          // catch turns that into "".
          conn = (HttpsURLConnection) serverUrl.openConnection();
          conn.setConnectTimeout(20000);
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.setRequestMethod("POST");
          conn.setUseCaches(false);

          conn.setRequestProperty("Content-Type", "application/json");
          conn.setRequestProperty("Content-Length",
                  String.valueOf(postdata.length));

          conn.connect();
          dataOutput = conn.getOutputStream();
          dataOutput.write(postdata, 0, postdata.length);
          // Reading the status code completes the request, so the body must already be fully
          // written at this point.
          int code = conn.getResponseCode();
          if(code == 200) {
              Log.i("HttpUtils", "recv HTTP 200");
              InputStreamReader resRead = new InputStreamReader(conn.getInputStream());
              BufferedReader in = new BufferedReader(resRead);

              while ((line = in.readLine()) != null) {
                // Every line gets a trailing "\n" whatever the server's line ending was, so a body
                // of "a\r\nb" comes back as "a\nb\n".
                result.append(line).append("\n");
              }
              resRead.close();
          } else {
              Log.w("HttpUtils", "recv HTTP code:" + code);
          }
      } catch (UnsupportedEncodingException e) {
        Log.w("HttpUtils", "UnsupportedEncodingException in HttpUtils");
        AthenaUtils.logger.log(Log.getStackTraceString(e));
        return "";
      } catch (Exception e) {
        Log.w("HttpUtils", "exception in HttpUtils");
        AthenaUtils.logger.log(Log.getStackTraceString(e));
        return "";
      } finally {
          // This block also runs after the catch blocks return "", so the connection is released
          // on every path.
          try {
            if (conn != null) {
                conn.disconnect();
            }
            if (dataOutput != null) {
                dataOutput.close();
            }
          } catch (IOException e) {
            AthenaUtils.logger.log(Log.getStackTraceString(e));
          }
      }
      return result.toString();

    }
}
