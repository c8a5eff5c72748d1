/*
 * Tracks server tasks in a foreground service, one poller thread per start command. Each start
 * creates the notification channel, shows the progress notification under one fixed id, increments
 * pollingTasks under the service's lock and starts a TaskStatusPoller thread with the task id, the
 * base and status urls and the start id. showResultNotification posts a per-task outcome
 * notification, decrements the same count under the same lock and, when the count reaches zero,
 * leaves the foreground and stops the service. onDestroy sets the volatile stopRequested flag;
 * fetchJson and cleanTranscript are static helpers.
 */
package cn.clawchat.pocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.channel.TaskStatusPoller;
import app.recording.IoUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Follows server tasks in the foreground and tells each one's outcome in a notification. */
public class TaskTrackingService extends Service {
    public volatile boolean stopRequested;
    /** Tracked tasks whose poller has not shown a result yet. */
    public int pollingTasks;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String taskId = intent.getStringExtra("task_id");
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("task_tracking", "录音处理", NotificationManager.IMPORTANCE_LOW));
        // Every start posts under the same id, so the progress notification is replaced rather
        // than stacked.
        startForeground(7301, buildProgressNotification(taskId, "正在查询录音处理进度"));
        // The same lock showResultNotification takes, since both change the count.
        synchronized (this) {
            pollingTasks++;
        }
        // One thread per start command; the start id travels with it.
        Thread thread = new Thread(new TaskStatusPoller(this, taskId,
            intent.getStringExtra("base_url"), intent.getStringExtra("status_url"), startId));
        thread.setName("task-status-poller");
        thread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Volatile so that a poller thread reads the stop without any lock.
        stopRequested = true;
        super.onDestroy();
    }

    /** GETs the url and parses its body; a failed request throws. */
    public static JSONObject fetchJson(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and the read wait at most 15 seconds before throwing.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            // Integer division keeps only 2xx: 404 gives 4 and 301 gives 3, and -1, returned when
            // no valid HTTP response arrives, gives 0, so each of these throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                IoUtils.copy(input, body);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new JSONObject(new String(body.toByteArray(), Charsets.UTF_8));
        } finally {
            // Runs on success and on every throw.
            connection.disconnect();
        }
    }

    /** The failure text for the notification: the server's error on one line, or a general notice. */
    public static String cleanTranscript(String error) {
        // Collapses each run of whitespace to one space and trims, so "  timeout\n\nretry "
        // becomes "timeout retry"; null or blank input gives the fixed fallback text.
        String text = error == null ? "" : error.replaceAll("\\s+", " ").trim();
        return StringsKt.isBlank(text) ? "录音处理失败，请打开应用重试" : text;
    }

    public Notification buildProgressNotification(String taskId, String text) {
        // Ongoing, so the user cannot swipe it away while tracking runs.
        return new Notification.Builder(this, "task_tracking")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("录音处理中")
            .setContentText(text)
            .setOngoing(true)
            .build();
    }

    /**
     * Shows the task's outcome, opening the app with requestCode; after the last tracked task's
     * result the service leaves the foreground and stops.
     */
    public void showResultNotification(String taskId, boolean success, String text, int requestCode) {
        // A distinct request code keeps each task's PendingIntent separate; extras do not count
        // when PendingIntents are matched, so with FLAG_UPDATE_CURRENT a shared code would
        // overwrite an earlier task's task_id.
        PendingIntent open = PendingIntent.getActivity(this, requestCode,
            new Intent(this, MainActivity.class).putExtra("task_id", taskId),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "task_tracking")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(success ? "录音处理完成" : "录音处理失败")
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build();
        // The task id tag gives each task its own outcome notification; a second result for the
        // same task replaces it.
        getSystemService(NotificationManager.class).notify(taskId, 7302, notification);
        synchronized (this) {
            // A positive count means other tasks are still polling, so the service stays in the
            // foreground.
            if (--pollingTasks > 0) {
                return;
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
