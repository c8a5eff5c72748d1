/*
 * Finishes an asynchronous prepare. It marks the activity's player as prepared and applies any
 * seek queued while loading, clamped to the duration, with a negative duration counted as 0. It
 * then sets the stored playback speed and starts playback. Finally it restarts the position
 * updater on the progress handler and reports "playing". Resetting pendingSeekMs to -1 makes a
 * queued seek apply only once.
 */
package app.channel;

import android.media.MediaPlayer;
import android.os.Handler;

import playback.PositionUpdater;

import cn.clawchat.pocket.MainActivity;

import kotlin.ranges.RangesKt;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
  public final MainActivity activity;

  public AudioPreparedListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPrepared(MediaPlayer mediaPlayer) {
    MainActivity activity = this.activity;
    activity.audioPrepared = true;
    int pendingSeek = activity.pendingSeekMs;
    if (pendingSeek >= 0) {
      int duration = mediaPlayer.getDuration();
      if (duration < 0) {
        duration = 0;
      }
      mediaPlayer.seekTo(RangesKt.coerceAtMost(pendingSeek, duration));
      activity.pendingSeekMs = -1;
    }
    mediaPlayer.setPlaybackParams(
        mediaPlayer.getPlaybackParams().setSpeed(activity.playbackSpeed));
    mediaPlayer.start();
    Handler handler = activity.progressHandler;
    PositionUpdater positionUpdater = activity.positionUpdater;
    handler.removeCallbacks(positionUpdater);
    handler.post(positionUpdater);
    activity.sendAudioState("playing");
  }
}
