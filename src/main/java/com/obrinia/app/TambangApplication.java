package com.obrinia.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Application class global.
 * - Init Firebase, start PersistentService, dan pasang global crash handler.
 */
public class TambangApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // A Firebase failure is only logged, so the service start and crash handler below are
        // still set up.
        try {
            FirebaseApp.initializeApp(this);
        } catch (Throwable t) {
            Log.e(TAG, "Firebase init failed in Application", t);
        }

        // Start persistent foreground service segera.
        try {
            // startForegroundService on API 26+ requires the service to call startForeground soon
            // after, which PersistentService does in onCreate. Any start failure is only logged.
            Intent service = new Intent(this, PersistentService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to start PersistentService", t);
        }

        // Global crash handler supaya crash bisa tampil di CrashActivity
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // This replaces any earlier default handler and never passes the exception on to it.
            // The process is killed afterwards in every case.
            try {
                String trace = Log.getStackTraceString(e);
                Log.e(TAG, "Uncaught exception in thread: " + (t != null ? t.getName() : "unknown"), e);
                // The logs are written before launching CrashActivity, so the trace is kept even
                // if the launch fails.
                writeCrashLog(t, e, trace);

                Intent intent = new Intent(this, CrashActivity.class);
                // NEW_TASK is required when starting from the Application context. CLEAR_TASK
                // drops the existing back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("trace", trace);
                startActivity(intent);

                // Beri waktu untuk memastikan activity sempat start.
                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            } catch (Throwable ignored) {
            }

            // This runs even if every step above threw, so the process never keeps running after
            // an uncaught exception.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        });
    }

    private static final String TAG = "TAMBANG_CRASH";

    /**
     * The two writes are independent: the private crash.log is appended to on every crash, while
     * the Downloads copy is replaced each time.
     */
    private void writeCrashLog(Thread t, Throwable e, String trace) {
        // 1) Write ke private storage
        try {
            // External app storage is preferred, with internal files as the fallback.
            File baseDir = getExternalFilesDir(null);
            if (baseDir == null) baseDir = getFilesDir();
            if (baseDir != null) {
                File logFile = new File(baseDir, "crash.log");
                try (PrintWriter pw = new PrintWriter(new FileWriter(logFile, true))) {
                    pw.println("==== CRASH ====");
                    pw.println("thread=" + (t != null ? t.getName() : "unknown"));
                    pw.println("time=" + System.currentTimeMillis());
                    if (e != null) e.printStackTrace(pw);
                    else pw.println("throwable=null");
                    pw.println();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to write private crash log", ex);
        }

        // 2) Write ke Downloads (publicly accessible)
        try {
            writeCrashLogToDownloads(t, trace);
        } catch (Throwable ex) {
            Log.e(TAG, "Failed to write public crash log", ex);
        }
    }

    private void writeCrashLogToDownloads(Thread t, String trace) throws Exception {
        String fileName = "obrinia-crash.txt";
        StringBuilder body = new StringBuilder();
        body.append("==== CRASH ====\n");
        body.append("thread=").append(t != null ? t.getName() : "unknown").append("\n");
        body.append("time=").append(System.currentTimeMillis()).append("\n");
        body.append(trace != null ? trace : "trace=null").append("\n\n");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING=1 hides the entry from other apps until the write completes and the flag
            // is set back to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri item = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (item == null) {
                throw new IllegalStateException("Failed to create MediaStore download entry");
            }
            try (OutputStream out = getContentResolver().openOutputStream(item, "wt")) {
                if (out == null) {
                    throw new IllegalStateException("Failed opening MediaStore output stream");
                }
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(item, values, null, null);
            return;
        }

        // Before Android Q the file is written directly into public Downloads, overwriting any
        // earlier copy.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads == null) {
            throw new IllegalStateException("Downloads directory unavailable");
        }
        if (!downloads.exists() && !downloads.mkdirs()) {
            throw new IllegalStateException("Failed to create Downloads directory");
        }
        File out = new File(downloads, fileName);
        try (FileWriter writer = new FileWriter(out, false)) {
            writer.write(body.toString());
            writer.flush();
        }
    }
}
