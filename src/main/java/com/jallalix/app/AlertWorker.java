/*
 * Polls a server for new alerts in the background and posts each one as a notification, using
 * WorkManager. A chain of one-time requests under one unique name re-queues itself five minutes
 * after each run. A fifteen-minute periodic backstop re-enqueues the chain if it has stopped. The
 * token, base URL and "since" cursor come from the shared preferences the plugin writes, and a 401
 * response clears them and cancels both works. Every run returns success, so repeat runs come only
 * from the chain or the backstop, never from WorkManager's retry policy.
 */
package com.jallalix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertWorker extends Worker {
    /**
     * Unique work name used by schedule, queueNext, cancel and the backstop, so all of them
     * address the same chain.
     */
    static final String CHAIN = "sumfolio-alerts";
    static final String BACKSTOP = "sumfolio-alerts-backstop";
    /**
     * WorkManager periodic work cannot run more often than every fifteen minutes, so this
     * five-minute cadence comes from chained one-time requests instead.
     */
    static final long INTERVAL_MINUTES = 5;
    static final String CHANNEL = "alerts";

    public AlertWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static Constraints constraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /**
     * REPLACE drops any queued or running chain request and starts a fresh one as soon as a
     * network is available, while KEEP leaves an existing backstop and its period untouched on
     * repeated registration.
     */
    static void schedule(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        wm.enqueueUniqueWork(CHAIN, ExistingWorkPolicy.REPLACE,
            new OneTimeWorkRequest.Builder(AlertWorker.class).setConstraints(constraints()).build());
        wm.enqueueUniquePeriodicWork(BACKSTOP, ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(BackstopWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints()).build());
    }

    /**
     * Both names must be cancelled; cancelling only the chain would let the backstop revive it
     * within fifteen minutes.
     */
    static void cancel(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        wm.cancelUniqueWork(CHAIN);
        wm.cancelUniqueWork(BACKSTOP);
    }

    /**
     * Called from inside a running chain request, so APPEND_OR_REPLACE puts the delayed request
     * behind it; if the existing chain had failed or been cancelled, a new chain is started
     * instead of inheriting that state.
     */
    private void queueNext() {
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(CHAIN,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            new OneTimeWorkRequest.Builder(AlertWorker.class)
                .setConstraints(constraints())
                .setInitialDelay(INTERVAL_MINUTES, TimeUnit.MINUTES).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = SumfolioNativePlugin.prefs(ctx);
        String token = prefs.getString("token", null);
        String base = prefs.getString("baseUrl", null);
        // Returning here skips queueNext, which ends the chain until the plugin registers again.
        if (token == null || base == null) return Result.success();
        HttpURLConnection conn = null;
        try {
            // Defaults to 0 only if never stored; registerAlerts stores the registration time, so
            // the first poll asks only for later alerts.
            long since = prefs.getLong("since", 0L);
            URL url = new URL(base + "/api/device/alerts?since=" + since);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            // Clears every stored key, not just the token, and returns before queueNext so nothing
            // re-queues.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                prefs.edit().clear().apply();
                cancel(ctx);
                return Result.success();
            }
            if (code == HttpURLConnection.HTTP_OK) {
                JSONObject res = new JSONObject(read(conn.getInputStream()));
                JSONArray alerts = res.optJSONArray("alerts");
                if (alerts != null) {
                    for (int i = 0; i < alerts.length(); i++) notify(ctx, alerts.getJSONObject(i));
                }
                // Advances the cursor to the server's "now", or the device clock if absent, only
                // after all alerts were posted; on a non-200 code or an exception the same window
                // is asked again next run.
                prefs.edit().putLong("since", res.optLong("now", System.currentTimeMillis())).apply();
            }
        } catch (Exception e) {
            // Best effort; the next scheduled/backstop run retries.
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Reached after a success, a non-200 code or a caught exception alike; only the two early
        // returns end the chain.
        queueNext();
        return Result.success();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void notify(Context ctx, JSONObject alert) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created lazily on the first alert on API 26 and up; after that its
        // importance is fixed by the system, and setPriority below matters only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Admin alerts", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent that
        // brings MainActivity forward.
        PendingIntent tap = PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Severity defaults to "warning" and only "critical" gets high priority; for example
        // severity "critical" and kind "price" give the title "Sumfolio critical: price".
        String severity = alert.optString("severity", "warning");
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_sumfolio)
            .setContentTitle("Sumfolio " + severity + ": " + alert.optString("kind", "alert"))
            .setContentText(alert.optString("message"))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(alert.optString("message")))
            .setPriority("critical".equals(severity) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(tap)
            .setAutoCancel(true);
        try {
            // The id's hash is the notification id, so an alert with an id already shown replaces
            // that notification; alerts with no id all share one id and replace each other.
            NotificationManagerCompat.from(ctx).notify(alert.optString("id").hashCode(), b.build());
        } catch (SecurityException ignored) {
            // Notification permission not granted; the alert is dropped.
        }
    }

    /** Revives the alert chain if it is no longer queued. */
    public static class BackstopWorker extends Worker {
        public BackstopWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context ctx = getApplicationContext();
            // An unregistered app gets no revived chain.
            if (SumfolioNativePlugin.prefs(ctx).getString("token", null) == null) return Result.success();
            // KEEP does nothing while a chain request is queued or running, so a live chain's
            // timing is not reset.
            WorkManager.getInstance(ctx).enqueueUniqueWork(CHAIN, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(AlertWorker.class).setConstraints(constraints()).build());
            return Result.success();
        }
    }
}
