/*
 * One Runnable type does two repeating jobs, chosen by kind, and owner must be the matching type.
 * Kind 4 queries the download manager for the installer's download, sends the downloaded fraction
 * to the installer's event sink and always reposts itself 500 ms later on the installer's handler.
 * Any other kind sends the activity's player position and reposts 500 ms later only while that
 * player is playing. A pause or a release therefore ends the position ticks, and playback that
 * resumes must post the updater again.
 */
package playback;

import android.app.DownloadManager;
import android.database.Cursor;
import android.media.MediaPlayer;

import app.channel.UpdateInstaller;

import cn.clawchat.pocket.MainActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;

import platform.EventEmitter;

/**
 * Repeats itself on its owner's handler: kind 4 polls the update download's progress, any other
 * kind sends the audio position while the player plays.
 */
public final class PositionUpdater implements Runnable {
    public final int kind;
    public final Object owner;

    public PositionUpdater(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // A kind paired with the wrong owner type throws ClassCastException at the cast.
        switch (this.kind) {
            case 4:
                UpdateInstaller installer = (UpdateInstaller) this.owner;
                Cursor cursor = installer.downloadManager.query(new DownloadManager.Query().setFilterById(installer.downloadId));
                try {
                    EventEmitter eventSink = installer.eventSink;
                    // With no row for the download or no listener, nothing is sent, but polling
                    // still continues.
                    if (cursor.moveToFirst() && eventSink != null) {
                        long total = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                        long soFar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                        // The total is unknown (-1 or 0) until the server has answered.
                        if (total > 0) {
                            // Example: 2,500,000 of 10,000,000 bytes sends a progress of 0.25.
                            eventSink.success(MapsKt.mapOf(new Pair("state", "downloading"), new Pair("progress", Double.valueOf((double) soFar / total))));
                        }
                    }
                } catch (Throwable th) {
                    // Closes the cursor while keeping the original exception and rethrows it, so
                    // after a failed query the runnable is not reposted.
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
                // Polling goes on until the download-complete broadcast removes this runnable.
                installer.handler.postDelayed(this, 500L);
                return;
            default:
                MainActivity activity = (MainActivity) this.owner;
                MediaPlayer player = activity.audioPlayer;
                // A null or paused player ends the chain of updates here.
                if (player != null && player.isPlaying()) {
                    activity.sendAudioPosition(player);
                    activity.progressHandler.postDelayed(this, 500L);
                }
                return;
        }
    }
}
