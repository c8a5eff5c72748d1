/*
 * Drives the audio channel through ChannelTestBase against Robolectric's shadow MediaPlayer, which
 * is given a 60-second entry for one path before each test. Tests advance the main looper with
 * idle or idleFor so that preparation completes and the 500 ms position updates fire, then read
 * flutterCalls for what the app sent back. They cover the play, pause, resume and stop cycle,
 * speed clamping and retention, seek clamping and seeks made before preparation, and releasing the
 * player on completion, error and a failed load.
 */
package cn.clawchat.pocket;

import android.media.MediaPlayer;
import android.os.Looper;

import device.PlaybackShadowMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioChannelTest extends ChannelTestBase {
    static final String URL = "/sdcard/memo.m4a";

    @Before
    public void audioFile() {
        // The media is 60000 ms long and has no preparation delay, so one idle is enough to
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void idleFor(long ms) {
        // Runs every main-looper task due within the given time and moves the clock on, so
        // postDelayed updates fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long positions() {
        // Counts the position calls recorded so far.
        return flutterCalls.stream().filter(c -> c.contains("audioPosition")).count();
    }

    private static float speedOf(MediaPlayer player) {
        // Reads the playback params stored on the project's shadow for this player.
        return ((PlaybackShadowMediaPlayer) Shadow.extract(player)).playbackParams.getSpeed();
    }

    @Test
    public void togglePlaysPausesResumesAndStops() {
        // A toggle on a new url answers "loading" before preparation; the idle that follows lets
        // playback start.
        assertEquals("loading", call("audio", "toggle", "url", URL).value);
        idle();
        MediaPlayer player = activity.audioPlayer;
        assertTrue(player.isPlaying());
        assertTrue(flutterCalls.contains("cn.clawchat.pocket/audio audioState loading"));
        assertTrue(flutterCalls.contains("cn.clawchat.pocket/audio audioState playing"));
        idleFor(1000);
        // Three position calls within one second of playback.
        assertEquals(3, positions());

        assertEquals("paused", call("audio", "toggle", "url", URL).value);
        assertFalse(player.isPlaying());
        long paused = positions();
        idleFor(2000);
        // No updates arrive while paused, because the updater stops reposting when the player is
        // not playing.
        assertEquals(paused, positions());

        assertEquals("playing", call("audio", "toggle", "url", URL).value);
        idleFor(1000);
        assertTrue(player.isPlaying());
        // Resuming starts the updates again: three more in the next second.
        assertEquals(paused + 3, positions());

        assertEquals("stopped", call("audio", "stop").value);
        assertNull(activity.audioPlayer);
    }

    @Test
    public void speedIsClampedKeptAndApplied() {
        // A blank url " " is rejected with missing_url.
        assertEquals("missing_url", call("audio", "toggle", "url", " ").code);
        // Worked clamps: 3.0 becomes 2.0, 0.5 becomes 0.75 and a missing speed gives 1.0, so
        // speeds stay within 0.75 to 2.0.
        assertEquals(2.0, call("audio", "setSpeed", "speed", 3.0).value);
        assertEquals(0.75, call("audio", "setSpeed", "speed", 0.5).value);
        assertEquals(1.0, call("audio", "setSpeed").value);
        call("audio", "setSpeed", "speed", 1.5);
        // The 1.5 chosen before any player exists is applied to the player this toggle creates.
        call("audio", "toggle", "url", URL);
        idle();
        assertEquals(1.5f, speedOf(activity.audioPlayer), 0f);
        // A change while playing reaches the live player at once.
        call("audio", "setSpeed", "speed", 1.25);
        assertEquals(1.25f, speedOf(activity.audioPlayer), 0f);
    }

    @Test
    public void seekNeedsAPlayerIsKeptBeforePrepareAndClamped() {
        assertEquals("player_unavailable", call("audio", "seek", "positionMs", 1000).code);
        call("audio", "toggle", "url", URL);
        // A seek made before preparation is answered with the clamped position and applied once
        // the player is ready.
        assertEquals(5000, call("audio", "seek", "positionMs", 5000).value);
        idle();
        assertEquals(5000, activity.audioPlayer.getCurrentPosition());
        // Positions are clamped into 0 to 60000: 90000 gives 60000 and -5 gives 0.
        assertEquals(60000, call("audio", "seek", "positionMs", 90000).value);
        assertEquals(0, call("audio", "seek", "positionMs", -5).value);
    }

    @Test
    public void completionAndErrorReleaseThePlayer() {
        call("audio", "toggle", "url", URL);
        idle();
        // Completion releases the player, and "stopped" is the last state sent.
        shadowOf(activity.audioPlayer).invokeCompletionListener();
        assertNull(activity.audioPlayer);
        assertEquals("cn.clawchat.pocket/audio audioState stopped", flutterCalls.get(flutterCalls.size() - 1));

        call("audio", "toggle", "url", URL);
        idle();
        // An error releases the player and sends audioError with both codes in its message.
        shadowOf(activity.audioPlayer).invokeErrorListener(1, -1004);
        assertNull(activity.audioPlayer);
        assertEquals("cn.clawchat.pocket/audio audioError Audio playback failed (1/-1004)", flutterCalls.get(flutterCalls.size() - 1));

        // Makes loading this path throw, so the toggle answers load_failed and leaves no player to
        // seek.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp3"), new IOException("missing"));
        assertEquals("load_failed", call("audio", "toggle", "url", "/sdcard/missing.mp3").code);
        assertEquals("player_unavailable", call("audio", "seek", "positionMs", 1000).code);
    }
}
