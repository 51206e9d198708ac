package com.obrinia.app;

import static com.obrinia.app.AppStart.WORKS;
import static com.obrinia.app.AppStart.boot;
import static com.obrinia.app.AppStart.call;
import static com.obrinia.app.AppStart.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The app's work as the host starts it; the heartbeat and the poll reach the backend stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firebaseIsInitialisedFromTheGoogleServicesStrings() {
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        assertEquals(app.getString(R.string.google_app_id), options.getApplicationId());
        assertEquals(app.getString(R.string.google_api_key), options.getApiKey());
        assertEquals(app.getString(R.string.gcm_defaultSenderId), options.getGcmSenderId());
        assertEquals(app.getString(R.string.project_id), options.getProjectId());
    }

    @Test
    public void persistentServiceRunsInTheForegroundQuietly() {
        assertEquals(PersistentService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        PersistentService service = boot(app);

        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("tambang_status");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate() || channel.canShowBadge());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1001001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertEquals("Obrinia", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertNull(service.onBind(new Intent()));
    }

    @Test
    public void bothPeriodicWorksAreEnqueuedOnceWithTheNetworkConstraint() throws Exception {
        boot(app);
        List<Object> ids = new ArrayList<>();
        for (String name : WORKS) {
            WorkInfo info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
            assertEquals(NetworkType.CONNECTED, info.getConstraints().getRequiredNetworkType());
            ids.add(info.getId());
        }
        WorkScheduler.ensureBackgroundWorkers(app);
        for (int i = 0; i < WORKS.length; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORKS[i]).get();
            assertEquals(1, infos.size());
            assertEquals(ids.get(i), infos.get(0).getId());
        }
    }

    @Test
    public void heartbeatReachesTheBackendWithTheDeviceId() throws Exception {
        boot(app);
        assertEquals(0, fire(app, WORKS[0]).getRunAttemptCount());
        assertTrue(call("GET", "/api/app-presence", null).contains("{\"device_id\":\"unknown-device\",\"app_version\":\"3.4\""));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals(0, fire(app, WORKS[0]).getRunAttemptCount());
        assertTrue(call("GET", "/api/app-presence", null).contains("{\"device_id\":\"a1b2c3d4\",\"app_version\":\"3.4\""));
    }

    @Test
    public void pendingNotificationsAreLoggedWithTheDefaults() throws Exception {
        boot(app);
        call("POST", "/api/pending-notifications", "{\"title\":\"Bonus\",\"body\":\"Klaim\",\"deep_link\":\"app://b\",\"channel_id\":\"c1\"}");
        call("POST", "/api/pending-notifications", "{\"title\":\"  \",\"body\":\"NULL\",\"deep_link\":null}");
        call("POST", "/api/pending-notifications", "42");
        assertEquals(0, fire(app, WORKS[1]).getRunAttemptCount());
        assertEquals(List.of(
                "Pending notification parsed -> title=Bonus, body=Klaim, deep_link=app://b, channel_id=c1",
                "Pending notification parsed -> title=Obrinia, body=Info bonus baru tersedia, deep_link=, channel_id=obrinia_promo",
                "Invalid notification object at index 2"), pollLogs());

        ShadowLog.clear();
        assertEquals(0, fire(app, WORKS[1]).getRunAttemptCount());
        assertEquals(List.of("notifications array empty"), pollLogs());
    }

    static List<String> pollLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PendingNotifWorker")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void crashIsLoggedAndShownThenTheProcessEnds() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), download);
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the process should have been ended");
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "crash.log").toPath()));
        assertTrue(log.startsWith("==== CRASH ====") && log.contains("IllegalStateException: boom"));
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("obrinia-crash.txt", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(download.toString().contains("IllegalStateException: boom"));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, shown.getFlags());
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, shown).setup().get();
        String trace = shown.getStringExtra("trace");
        assertTrue(trace.contains("IllegalStateException: boom"));
        assertEquals(trace, ((TextView) screen.findViewById(R.id.crashText)).getText().toString());
    }
}
