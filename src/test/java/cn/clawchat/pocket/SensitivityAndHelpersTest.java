/*
 * Covers smaller pieces: the content-sensitivity channel reading and setting the Flutter view's
 * value, the key-event reply parser, the window insets reader, the stream helpers, and the listing
 * of local recordings in the public music folder.
 */
package cn.clawchat.pocket;

import android.os.Environment;
import android.view.WindowManager;

import app.channel.PublicRecordingStore;
import app.recording.IoUtils;
import app.recording.MethodCallHandler;
import app.sensitivity.ContentSensitivityController;
import app.windowinsets.WindowInsetsReader;

import embedding.KeyEventCallback;

import org.json.JSONObject;
import org.junit.Test;

import platform.PlatformChannel;

import systemchannels.ContentSensitivityChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SensitivityAndHelpersTest extends ChannelTestBase {
    @Test
    public void contentSensitivityIsReadAndSetOnTheFlutterView() {
        // Reads 0 before any set; after setting 1, both the view and the channel read 1.
        assertEquals(0, call("content-sensitivity", "getContentSensitivity").value);
        call("content-sensitivity", "setContentSensitivity", "sensitivity", 1);
        assertEquals(1, activity.findViewById(activity.flutterViewId).getContentSensitivity());
        assertEquals(1, call("content-sensitivity", "getContentSensitivity").value);

        // This controller is bound to view id -7, which the activity lacks, so its get answers an
        // error whose message names that id.
        new ContentSensitivityController(-7, activity,
            new ContentSensitivityChannel(new PlatformChannel(activity.messenger, "cn.clawchat.pocket/lost-view", 1)));
        assertEquals("FlutterView with ID -7not found", call("lost-view", "getContentSensitivity").message);
    }

    @Test
    public void keyEventReplyTellsWhetherFlutterHandledIt() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // Each reply reports handled only for a JSON boolean true, so the string reply and the
        // null reply both give false.
        MethodCallHandler reply = new MethodCallHandler(new MethodCallHandler((KeyEventCallback) handled::add, 0), 0);
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{\"handled\":\"maybe\"}"));
        reply.reply(null);
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void insetsAreTheCurrentWindows() {
        // The reader's insets must equal those the window manager reports for the current window.
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(),
            WindowInsetsReader.INSTANCE.readWindowInsets(activity).insets);
    }

    @Test
    public void ioHelpersCopyAndCloseQuietly() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // copy returns the byte count, 5 here, and writes the bytes in order.
        assertEquals(5, IoUtils.copy(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}), output));
        assertEquals(3, output.toByteArray()[2]);
        // closeQuietly accepts null and swallows an IOException from close; the test passes only
        // if neither call throws.
        IoUtils.closeQuietly(null);
        IoUtils.closeQuietly(() -> {
            throw new java.io.IOException("ignored");
        });
    }

    @Test
    public void localRecordingsAreListedNewestFirst() throws Exception {
        assertTrue(PublicRecordingStore.listLocalRecordings().isEmpty());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ClawChat");
        folder.mkdirs();
        // notes.txt is dropped as non-audio and upper-case .MP3 still counts. The rest sort by
        // modified time (3000, 1000, 0 past the base), and the id strips only the last extension
        // from a.b.m4a.
        String[] names = {"a.b.m4a", "new.MP3", "notes.txt", "mid.wav"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            file.createNewFile();
            file.setLastModified(1_700_000_000_000L + new long[]{0, 3000, 9000, 1000}[i]);
        }
        List<?> listed = PublicRecordingStore.listLocalRecordings();
        assertEquals(3, listed.size());
        assertEquals("new.MP3", ((Map<?, ?>) listed.get(0)).get("name"));
        assertEquals("mid.wav", ((Map<?, ?>) listed.get(1)).get("name"));
        assertEquals("local-file-a.b", ((Map<?, ?>) listed.get(2)).get("local_id"));
    }
}
