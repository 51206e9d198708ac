package com.obrinia.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Single source of truth untuk schedule background worker.
 */
public final class WorkScheduler {

    private static final String PRESENCE_WORK_NAME = "tambang_presence_heartbeat";
    private static final String PENDING_NOTIF_WORK_NAME = "tambang_pending_notification_poll";

    private WorkScheduler() {
    }

    /**
     * KEEP leaves any already-enqueued work of the same name as it is, so calling this on every
     * service start does not reset timing. Changed intervals or constraints here do not reach
     * existing work.
     */
    public static void ensureBackgroundWorkers(Context context) {
        // Both workers run only while a network connection is available.
        Constraints netConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 15 minutes is WorkManager's minimum periodic interval, and shorter values are raised to
        // it.
        PeriodicWorkRequest presenceHeartbeat = new PeriodicWorkRequest.Builder(
                PresenceHeartbeatWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(netConstraints)
                .build();

        PeriodicWorkRequest pendingNotifPoll = new PeriodicWorkRequest.Builder(
                PendingNotifWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(netConstraints)
                .build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        wm.enqueueUniquePeriodicWork(
                PRESENCE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                presenceHeartbeat
        );
        wm.enqueueUniquePeriodicWork(
                PENDING_NOTIF_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                pendingNotifPoll
        );
    }
}
