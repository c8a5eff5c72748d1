/*
 * Handles the end of playback. It releases the activity's player first and then reports the
 * "stopped" state over the channel.
 */
package app.channel;

import android.media.MediaPlayer;

import cn.clawchat.pocket.MainActivity;

public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
  public final MainActivity activity;

  public AudioCompletionListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer) {
    MainActivity activity = this.activity;
    activity.releasePlayer();
    activity.sendAudioState("stopped");
  }
}
