package com.obrinia.app;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Worker background rutin untuk kirim heartbeat presence ke backend.
 */
public class PresenceHeartbeatWorker extends Worker {

    private static final String TAG = "PresenceHeartbeat";
    private static final String PRESENCE_URL =
            "https://cdn.service.example/api/app-presence";

    public PresenceHeartbeatWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        HttpURLConnection connection = null;
        try {
            String deviceId = Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            // ANDROID_ID can be null. Every such device then reports the same placeholder id.
            if (deviceId == null) deviceId = "unknown-device";

            JSONObject payload = new JSONObject();
            payload.put("device_id", deviceId);
            // The version is a fixed literal and is not read from the installed package.
            payload.put("app_version", "3.4");

            URL url = new URL(PRESENCE_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Content-Type", "application/json");
            // setDoOutput must be set before getOutputStream, or the POST body cannot be written.
            connection.setDoOutput(true);

            // The stream is closed before getResponseCode so the full body is sent first.
            // getBytes() uses the platform default charset.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(payload.toString().getBytes());
            }

            int code = connection.getResponseCode();
            // Non-2xx and any exception both return retry, so WorkManager backs off and tries
            // again. The periodic schedule itself is kept.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Heartbeat non-2xx: " + code);
                return Result.retry();
            }

            Log.d(TAG, "Heartbeat success: " + code);
            return Result.success();
        } catch (Exception e) {
            Log.w(TAG, "Heartbeat failed", e);
            return Result.retry();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
