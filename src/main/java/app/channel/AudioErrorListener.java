/*
 * Handles a MediaPlayer error by releasing the activity's player and sending an audioError message
 * that carries the what and extra codes; for example, what 1 and extra 2 give "Audio playback
 * failed (1/2)". Returning true marks the error as handled, so MediaPlayer does not go on to call
 * the completion listener.
 */
package app.channel;

import android.media.MediaPlayer;

import cn.clawchat.pocket.MainActivity;

import platform.PlatformChannel;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
  public final MainActivity activity;

  public AudioErrorListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    MainActivity activity = this.activity;
    activity.releasePlayer();
    PlatformChannel audioChannel = activity.audioChannel;
    audioChannel.invokeMethod("audioError", "Audio playback failed (" + what + '/' + extra + ')', null);
    return true;
  }
}
