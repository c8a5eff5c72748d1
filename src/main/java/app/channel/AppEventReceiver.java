/*
 * Handles broadcasts for one of two owners, chosen by kind. With kind 0 the owner is an
 * UpdateInstaller. When the completed download id matches the tracked one, the receiver stops
 * progress polling and clears the id. It then reads the final status from DownloadManager and
 * either reports failure or emits "verifying" and starts an ApkTask of kind 0 on a new thread.
 * With any other kind the owner is a MainActivity, and a matching stop-recording action is
 * forwarded to its record channel as "stopRecordingRequested".
 */
package app.channel;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.clawchat.pocket.MainActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlin.io.CloseableKt;

import platform.EventEmitter;
import platform.PlatformChannel;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class AppEventReceiver extends BroadcastReceiver {
    /**
     * 0 means owner is an UpdateInstaller, any other value a MainActivity; onReceive casts owner
     * by this value, so a mismatched pair throws ClassCastException.
     */
    public final int kind;
    public final Object owner;

    public AppEventReceiver(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        int kind = this.kind;
        Object target = this.owner;
        // 0 handles update download completion, any other kind handles the stop-recording action
        switch (kind) {
            case 0:
                UpdateInstaller updateInstaller = (UpdateInstaller) target;
                // Broadcasts for other downloads are ignored. A broadcast without the extra yields
                // -1, which matches only when no download is tracked; the downloadId check below
                // then returns early.
                if (Intrinsics.areEqual(intent != null ? Long.valueOf(intent.getLongExtra("extra_download_id", -1L)) : null, Long.valueOf(updateInstaller.downloadId))) {
                    updateInstaller.handler.removeCallbacks(updateInstaller.pollRunnable);
                    File file = updateInstaller.apkFile;
                    long downloadId = updateInstaller.downloadId;
                    // The id is reset before the status is queried, so a new downloadAndInstall
                    // call is accepted even if this download fails or fails verification.
                    updateInstaller.downloadId = -1L;
                    if (file == null || downloadId < 0) {
                        return;
                    }
                    Cursor cursor = updateInstaller.downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                    int status;
                    try {
                        // An empty cursor counts as STATUS_FAILED; otherwise the status column of
                        // the single matching row is read.
                        status = !cursor.moveToFirst() ? DownloadManager.STATUS_FAILED : cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    } catch (Throwable th) {
                        // Closes the cursor without losing the original exception, then rethrows
                        // it.
                        CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        updateInstaller.sendFailure("更新下载失败");
                        return;
                    }
                    EventEmitter eventSink = updateInstaller.eventSink;
                    if (eventSink != null) {
                        eventSink.success(MapsKt.mapOf(new Pair("state", "verifying"), new Pair("progress", Double.valueOf(1.0d))));
                    }
                    // Verification reads and hashes the whole file, so it runs on its own named
                    // thread rather than inside onReceive on the main thread.
                    Thread thread = new Thread(new ApkTask(updateInstaller, file, 0));
                    thread.setName("demo-apk-verifier");
                    thread.start();
                    return;
                }
                return;
            default:
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "cn.clawchat.pocket.STOP_RECORDING")) {
                    PlatformChannel channel = ((MainActivity) target).recordChannel;
                    // If the record channel has not been set up, the stop action is dropped.
                    if (channel != null) {
                        channel.invokeMethod("stopRecordingRequested", null, null);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
