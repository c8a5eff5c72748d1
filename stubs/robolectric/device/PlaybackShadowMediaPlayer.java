// Stand-in for the device's playback speed: Robolectric's MediaPlayer answers getPlaybackParams()
// with null; this shadow keeps the params set on the player. robolectric.properties applies it.
package device;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class PlaybackShadowMediaPlayer extends ShadowMediaPlayer {
    public PlaybackParams playbackParams = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }
}
