/*
 * Exercises the audio document channel against a test provider under the media authority, into
 * which documents are inserted with a display name and bytes. pick starts pickAudioDocument,
 * captures the picker intent the activity started, checks it and feeds a result back, so
 * MainActivity's onActivityResult answers the first call. The tests check the picked uri and name,
 * the copy that materializeAudioDocument makes in the cache, a cancelled pick answered with null,
 * and rejection of non-content uris and missing documents.
 */
package cn.clawchat.pocket;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioDocumentTest extends ChannelTestBase {
    @Before
    public void documentsProvider() {
        // The authority "media" matches MediaStore's, so inserts to the external audio uri reach
        // this provider.
        Robolectric.setupContentProvider(system.MediaStoreProvider.class, "media");
    }

    /** A document the picker can offer: an audio entry with its bytes. */
    private Uri document(String name, byte[] bytes) throws Exception {
        // The display name stored here is what onActivityResult queries for the picked name.
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
            output.write(bytes);
        }
        return uri;
    }

    /** Plays the system's document picker: answers the picker the app started. */
    private Answer pick(int resultCode, Intent data) {
        // Returns the first call's answer, which is filled only once the result is delivered.
        Answer answer = call("audio-document", "pickAudioDocument");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        assertArrayEquals(MainActivity.AUDIO_MIME_TYPES, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Pins the picker intent's exact flag bits.
        assertEquals(67, picker.getFlags());
        // While a pick is waiting, a second request is refused with pick_in_progress.
        assertEquals("pick_in_progress", call("audio-document", "pickAudioDocument").code);
        shadowOf(activity).receiveResult(picker, resultCode, data);
        return answer;
    }

    @Test
    public void pickedDocumentIsCopiedToTheCache() throws Exception {
        byte[] audio = {1, 2, 3, 4};
        Uri uri = document("周会 memo.m4a", audio);
        Map<?, ?> picked = (Map<?, ?>) pick(Activity.RESULT_OK, new Intent().setData(uri)).value;
        assertEquals(uri.toString(), picked.get("uri"));
        // The name comes from the provider row, not from the uri's last path segment.
        assertEquals("周会 memo.m4a", picked.get("name"));

        String path = (String) call("audio-document", "materializeAudioDocument", "uri", picked.get("uri"), "name", picked.get("name")).value;
        File copy = new File(path);
        assertEquals(new File(activity.getCacheDir(), "upload-sources"), copy.getParentFile());
        // The copy's name ends with "-" followed by the given name with its space replaced by an
        // underscore.
        assertTrue(copy.getName().endsWith("-周会_memo.m4a"));
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelledPickAnswersNullAndFreesThePicker() {
        Answer answer = pick(Activity.RESULT_CANCELED, null);
        // A count of 1 shows the cancelled pick was answered exactly once.
        assertEquals(1, answer.count);
        assertNull(answer.value);
        assertNull(activity.pendingAudioPick);
    }

    @Test
    public void materializeNeedsAnExistingContentDocument() {
        // A plain path is refused as invalid_uri; a content uri with no row behind it gives
        // source_missing.
        assertEquals("invalid_uri", call("audio-document", "materializeAudioDocument", "uri", "/sdcard/a.m4a").code);
        assertEquals("source_missing", call("audio-document", "materializeAudioDocument", "uri", "content://media/external/audio/media/99").code);
    }
}
