/*
 * Sends GET and JSON POST requests over HttpURLConnection and returns the parsed JSON body,
 * reporting each step through an HttpInterceptor. Every call first asks interceptor.canRequest,
 * and a refusal returns null without opening a connection. After the request, readResponse hands a
 * 2xx body to onSuccess and an error body to onFail. Any exception is logged and turned into null,
 * and the connection is disconnected in both the success and error paths, so callers only handle a
 * JSONObject or null.
 */
package com.dorberio.knowhow.sdk.api;

import android.util.Log;

import com.dorberio.knowhow.sdk.logging.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class HttpClient {
    public static JSONObject httpGet(String urlString, Map<String, String> headers, HttpInterceptor interceptor) {
        // GET has no request body, so null is passed here where httpPost passes its data.
        if (interceptor.canRequest(null)) {
            Logger.log("[HttpClient]:post url=" + urlString + ",headers=" + headers);
        } else {
            return null;
        }
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Caller headers are applied before setUserAgent, so a "User-Agent" entry in headers
            // is overwritten. httpPost uses the reverse order, so there a caller's User-Agent
            // wins.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            setUserAgent(urlConnection);
            // getResponseCode inside readResponse is what actually sends the request and waits for
            // the reply.
            return readResponse(urlConnection, null, interceptor);
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[HttpClient ERROR]:Get error when request url [" + urlString + "]  error:" + e.getLocalizedMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    public static JSONObject httpPost(String urlString, final Map<String, Object> data, Map<String, String> headers, HttpInterceptor interceptor) {
        if (interceptor.canRequest(data)) {
            Logger.log("[HttpClient]:post url=" + urlString + ",body=" + data + ",headers=" + headers);
        } else {
            return null;
        }
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Enabling output allows a request body. Calling getOutputStream below commits the
            // connection, so every header must be set before that call.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            setUserAgent(urlConnection);
            // These are set after Content-Type and User-Agent, so caller headers can override
            // either default.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(urlConnection.getOutputStream()));
            // The map becomes JSON through JSONObject's map constructor. Closing the writer
            // flushes the bytes before readResponse asks for the status.
            JSONObject requestBody = new JSONObject(data);
            out.write(requestBody.toString());
            out.close();
            return readResponse(urlConnection, data, interceptor);
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[HttpClient ERROR]:Post error when request url [" + urlString + "]  error:" + e.getLocalizedMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    private static JSONObject readResponse(HttpURLConnection urlConnection, final Map<String, Object> body, HttpInterceptor interceptor) throws IOException, JSONException {
        // Success means a status from 200 to 299, that is HTTP_OK up to but not including
        // HTTP_MULT_CHOICE. For example, 201 counts as success and 304 does not.
        final boolean success = urlConnection.getResponseCode() >= HttpURLConnection.HTTP_OK
                && urlConnection.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE;
        JSONObject responseJson;
        if (success) {
            InputStream in = urlConnection.getInputStream();
            String response = readStream(in);
            // A 2xx body that is not a JSON object throws JSONException here. The caller logs it
            // and returns null, and onSuccess is not called.
            responseJson = new JSONObject(response);
            interceptor.onSuccess(responseJson, body);
        } else {
            int errorCode = urlConnection.getResponseCode();
            InputStream errStream = urlConnection.getErrorStream();
            // onFail only runs when an error stream exists, so a non-2xx reply without a body
            // returns null with no interceptor callback.
            if (errStream != null) {
                String errorResponse = readStream(errStream);
                interceptor.onFail(errorCode, errorResponse);
            }
            responseJson = null;
        }
        return responseJson;
    }

    private static void setUserAgent(HttpURLConnection connection) {
        // Appends the SDK tag and the session's SDK version to the system http.agent string,
        // separated by a space.
        String ua = System.getProperty("http.agent");
        ua = ua + " " + String.format("XM_ANDROID_SDK/%s", Dorberio.sdkSession.getSdkVersion());
        connection.setRequestProperty("User-Agent", ua);
    }

    private static String readStream(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        // Reads the whole stream as UTF-8 in chunks of 4096 chars; a null stream yields an empty
        // string.
        StringBuilder sb = new StringBuilder(4096);
        InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
        char[] buf = new char[4096];
        int len;
        while ((len = reader.read(buf)) != -1) {
            sb.append(buf, 0, len);
        }
        return sb.toString();
    }
}
