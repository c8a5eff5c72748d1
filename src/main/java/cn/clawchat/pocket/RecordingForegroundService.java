/*
 * Goes into the foreground with an ongoing, low-importance notification only when started with the
 * START action, and offers a stop action on that notification. The stop action is an immutable
 * broadcast limited to this package, matching the not-exported receiver MainActivity registers.
 * The notification is removed when the service is destroyed.
 */
package cn.clawchat.pocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while the Flutter side records; the notification's stop action
 * broadcasts STOP_RECORDING, which MainActivity hands on to the Flutter side.
 */
public class RecordingForegroundService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, leaves the service out of the foreground.
        if (intent != null && "cn.clawchat.pocket.recording.START".equals(intent.getAction())) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("recording", "录音", NotificationManager.IMPORTANCE_LOW));
            // setPackage keeps the broadcast inside this app, so the receiver registered as not
            // exported still gets it.
            PendingIntent stop = PendingIntent.getBroadcast(this, 0,
                new Intent("cn.clawchat.pocket.STOP_RECORDING").setPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, "recording")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("正在录音")
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "停止录音", stop).build())
                .build();
            startForeground(7201, notification);
        }
        // Not sticky: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Takes the ongoing notification away together with the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
