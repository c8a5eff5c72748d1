/*
 * Tests the share channel. Files are shared as FileProvider content URIs in a chooser that wraps a
 * SEND intent with read permission granted. Plain text goes as a text/plain extra. Text files are
 * first written under the cache's shared-results folder with a sanitized name.
 */
package cn.clawchat.pocket;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ShareChannelTest extends ChannelTestBase {
    /** The SEND intent inside the chooser that the call started. */
    private Intent sent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Reads a shared URI back as the receiving app does. */
    private String readBack(Object uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(Uri.parse((String) uri))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareFileSendsAContentUriTheReceiverCanRead() throws Exception {
        File memo = new File(activity.getFilesDir(), "memo.m4a");
        Files.write(memo.toPath(), "audio".getBytes(StandardCharsets.UTF_8));
        Object uri = call("share", "shareFile", "path", memo.getPath(), "fileName", "memo.m4a", "title", "T").value;
        assertEquals("content", Uri.parse((String) uri).getScheme());
        assertEquals("cn.clawchat.pocket.fileprovider", Uri.parse((String) uri).getAuthority());
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The URI goes both in EXTRA_STREAM and in the clip data, and the grant flag lets the
        // receiving app open it.
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(uri, send.getClipData().getItemAt(0).getUri().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading through the resolver shows the URI maps back to the original file.
        assertEquals("audio", readBack(uri));

        // A path that is already a content URI is shared as is, and with no title the subject
        // falls back to the default text.
        assertEquals(uri, call("share", "shareFile", "path", uri).value);
        assertEquals("分享录音", sent().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareFileNeedsAnExistingRecording() {
        // Blank and nonexistent paths both fail before any chooser is started.
        assertEquals("recording_missing", call("share", "shareFile", "path", " ").code);
        assertEquals("recording_missing", call("share", "shareFile", "path", "/no/such.m4a").code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareTextSendsPlainText() {
        assertNull(call("share", "shareText", "title", "T", "text", "hello").value);
        Intent send = sent();
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextFileWritesUnderASafeName() throws Exception {
        // The slash and the space both become underscores and .txt is appended, so a/b c gives
        // a_b_c.txt.
        Object uri = call("share", "shareTextFile", "title", "T", "fileName", "a/b c", "text", "总结").value;
        assertEquals("总结", readBack(uri));
        assertEquals("总结", new String(Files.readAllBytes(new File(activity.getCacheDir(), "shared-results/a_b_c.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(uri, sent().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        // A name already ending in .TXT keeps it without a second .txt.
        call("share", "shareTextFile", "fileName", "NOTE.TXT", "text", "x");
        assertEquals("x", new String(Files.readAllBytes(new File(activity.getCacheDir(), "shared-results/NOTE.TXT").toPath()), StandardCharsets.UTF_8));
    }
}
