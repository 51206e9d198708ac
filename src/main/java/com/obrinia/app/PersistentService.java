package com.obrinia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Foreground service ringan untuk menjaga proses push tetap hidup.
 * Non-blocking: hanya startForeground + WorkManager seeding.
 */
public class PersistentService extends Service {

    public static final String CHANNEL_ID = "tambang_status";
    private static final String CHANNEL_NAME = "Status Obrinia";
    private static final int FOREGROUND_ID = 1001001;

    /**
     * The channel must exist before startForeground on API 26+, because the notification uses
     * CHANNEL_ID. Calling startForeground in onCreate also meets the deadline that
     * startForegroundService sets.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createStatusChannel();
        startForeground(FOREGROUND_ID, buildForegroundNotification());

        // Pastikan worker heartbeat / pending-notif selalu aktif.
        WorkScheduler.ensureBackgroundWorkers(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY supaya service dicoba hidup lagi jika dibunuh sistem.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is not bindable: returning null turns away every bind request.
        return null;
    }

    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Obrinia")
                .setContentText("Obrinia siap menerima info bonus 🎁")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .build();
    }

    /**
     * Below API 26 no channel is needed and this does nothing. Low importance plus no vibration,
     * sound or badge keeps the ongoing status notification quiet.
     */
    private void createStatusChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Status service untuk menjaga push Obrinia tetap aktif");
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
            channel.setSound(null, null);
            channel.setShowBadge(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
