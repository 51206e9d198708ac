package com.obrinia.app;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Poll endpoint pending-notifications dengan fallback mock payload.
 */
public class PendingNotifWorker extends Worker {

    private static final String TAG = "PendingNotifWorker";
    private static final String PENDING_NOTIF_URL =
            "https://cdn.service.example/api/pending-notifications";

    private static final String MOCK_RESPONSE =
            "{\"notifications\":[{\"title\":\"Bonus Harian\",\"body\":\"Ada bonus menunggumu!\",\"deep_link\":\"https://promo.example/linklogin\",\"channel_id\":\"obrinia_promo\"}]}";

    public PendingNotifWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A null or blank fetch result, from a non-2xx status, an exception or an empty body, is
        // replaced by MOCK_RESPONSE so there is always a payload to parse.
        String payload = fetchPendingNotificationPayload();
        if (payload == null || payload.trim().isEmpty()) {
            payload = MOCK_RESPONSE;
        }

        // A fetched payload that is not a JSON object or has no "notifications" array gets one
        // more try with MOCK_RESPONSE. Retry is returned only if that fails too.
        boolean parseOk = parseAndLogNotifications(payload);
        if (!parseOk) {
            Log.w(TAG, "Primary payload invalid, retrying with mock fallback");
            parseOk = parseAndLogNotifications(MOCK_RESPONSE);
        }

        return parseOk ? Result.success() : Result.retry();
    }

    /**
     * Returns the response body, or null on any non-2xx status or exception, and always
     * disconnects. Connect and read timeouts are 8000 ms each, so one stalled call can block the
     * worker for about 8 s per phase.
     */
    private String fetchPendingNotificationPayload() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(PENDING_NOTIF_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Pending notif endpoint non-2xx: " + code + ", using mock fallback");
                return null;
            }

            return readAll(conn.getInputStream());
        } catch (Exception e) {
            Log.w(TAG, "Pending notif fetch failed, using mock fallback", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns false only for unparsable JSON or a missing array. An empty array, or one with
     * non-object entries that are skipped, still counts as success. Entries are only logged here,
     * not shown as notifications.
     */
    private boolean parseAndLogNotifications(String payload) {
        try {
            JSONObject root = new JSONObject(payload);
            JSONArray notifications = root.optJSONArray("notifications");
            if (notifications == null) {
                Log.w(TAG, "No notifications array in payload");
                return false;
            }
            if (notifications.length() == 0) {
                Log.d(TAG, "notifications array empty");
                return true;
            }

            for (int i = 0; i < notifications.length(); i++) {
                JSONObject item = notifications.optJSONObject(i);
                if (item == null) {
                    Log.w(TAG, "Invalid notification object at index " + i);
                    continue;
                }

                // Missing, blank or "null" fields take these defaults. deep_link defaults to the
                // empty string.
                String title = safeString(item, "title", "Obrinia");
                String body = safeString(item, "body", "Info bonus baru tersedia");
                String deepLink = safeString(item, "deep_link", "");
                String channelId = safeString(item, "channel_id", "obrinia_promo");

                Log.d(TAG, "Pending notification parsed -> title=" + title
                        + ", body=" + body
                        + ", deep_link=" + deepLink
                        + ", channel_id=" + channelId);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse pending notif payload", e);
            return false;
        }
    }

    /**
     * A missing key, whitespace-only text, or the text "null" in any case all give the fallback.
     * For example, " NULL " returns the fallback.
     */
    private String safeString(JSONObject obj, String key, String fallback) {
        String value = obj.optString(key, fallback);
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return fallback;
        }
        return value;
    }

    /**
     * readLine strips line breaks, so a multi-line body is joined with no separator. This is
     * harmless for JSON, where breaks are only whitespace. The reader uses the platform default
     * charset.
     */
    private String readAll(InputStream stream) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
