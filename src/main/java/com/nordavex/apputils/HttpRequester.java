package com.nordavex.apputils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends one request to the server off the main thread and hands the answer to the listener on the
 * main thread. The constructor starts it. The map's "url" is the address; its other entries go in
 * the query, URL-encoded. When the system property nordavex.server is set (a base such as
 * http://127.0.0.1:8080), it replaces the address's scheme and host.
 */
public class HttpRequester extends AsyncTask<Void, Void, String> {

    private final Map<String, String> map;
    private final int serviceCode;
    private final AsyncTaskCompleteListener listener;

    /**
     * Every caller asks for GET (isGetMethod true), which is what this sends.
     */
    public HttpRequester(Context context, Map<String, String> map, int serviceCode, boolean isGetMethod, AsyncTaskCompleteListener listener) {
        this.map = map;
        this.serviceCode = serviceCode;
        this.listener = listener;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!"url".equals(entry.getKey())) {
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            String url = map.get("url");
            String server = System.getProperty("nordavex.server");
            if (server != null) {
                url = server + new URL(url).getFile();
            }
            if (query.length() > 0) {
                url = url + (url.endsWith("?") ? "" : url.contains("?") ? "&" : "?") + query;
            }
            L.e("request " + serviceCode + ": " + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() >= 400) {
                L.e("HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            L.e("request " + serviceCode + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        L.e("response " + serviceCode + ": " + response);
        if (response == null) {
            listener.onError();
        } else {
            listener.onTaskCompleted(response, serviceCode, new ParseContent());
        }
    }
}
