package com.obrinia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): Robolectric creates TambangApplication from the manifest and runs its onCreate.
 * This does only the device's part that Robolectric leaves out, as the tests do through {@link #boot}:
 * it initialises WorkManager (the manifest's startup provider), creates the service the app asked to
 * start, and fires each periodic work once as the system would with the network up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final String BACKEND = "https://cdn.service.example";
    static final String[] WORKS = {"tambang_presence_heartbeat", "tambang_pending_notification_poll"};

    /** Initialises WorkManager, then creates and starts the service whose start the app requested. */
    static PersistentService boot(Application app) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(PersistentService.class, started).create().startCommand(0, 1).get();
    }

    /** Fires the unique periodic work once, as the system does when its period and network are met. */
    static WorkInfo fire(Application app, String name) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        WorkInfo info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0);
        driver.setAllConstraintsMet(info.getId());
        driver.setPeriodDelayMet(info.getId());
        return WorkManager.getInstance(app).getWorkInfoById(info.getId()).get();
    }

    /** Sends a request to the backend stand-in; returns the body of a GET. */
    static String call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            if (c.getResponseCode() / 100 != 2) throw new IllegalStateException(method + " " + path + ": " + c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("[firebase] " + FirebaseApp.getInstance().getOptions());
        System.out.println("[service] start requested: " + shadowOf(app).peekNextStartedService());

        PersistentService service = boot(app);
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("[service] foreground notification " + shadowOf(service).getLastForegroundNotificationId()
                + ": channel=" + n.getChannelId() + " title=" + n.extras.getString(Notification.EXTRA_TITLE)
                + " ongoing=" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0));

        call("POST", "/api/pending-notifications", "{\"title\":\"Bonus Mingguan\",\"body\":\"Klaim bonus mingguanmu\","
                + "\"deep_link\":\"https://promo.example/weekly\",\"channel_id\":\"obrinia_weekly\"}");
        call("POST", "/api/pending-notifications", "{\"title\":\"Event Baru\"}");
        for (String name : WORKS) {
            WorkInfo before = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0);
            System.out.println("[work] enqueued " + name + ": " + before.getState() + " " + before.getConstraints());
            WorkInfo after = fire(app, name);
            System.out.println("[work] fired once -> " + after.getState() + ", run attempts " + after.getRunAttemptCount()
                    + (after.getRunAttemptCount() == 0 ? " (success)" : " (retry)"));
        }
        print("[heartbeat]", ShadowLog.getLogsForTag("PresenceHeartbeat"));
        System.out.println("[heartbeat] stand-in holds: " + call("GET", "/api/app-presence", null));
        print("[poll]", ShadowLog.getLogsForTag("PendingNotifWorker"));
    }

    private static void print(String label, List<ShadowLog.LogItem> logs) {
        for (ShadowLog.LogItem item : logs) {
            System.out.println(label + " " + item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
    }
}
