/*
 * Tests the recordings channel against Robolectric's MediaStore. Publishing moves a local file
 * into MediaStore, and scanning lists entries once the audio media permission is granted. Deleting
 * works directly for the app's own entries but waits for a user confirmation for another package's
 * entries. Saving goes through the create-document picker with one save pending at a time, and
 * activity results complete the pending answer.
 */
package cn.clawchat.pocket;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingsChannelTest extends ChannelTestBase {
    @Before
    public void mediaStore() {
        // Registers the provider under the media authority before each test, so MediaStore URIs
        // resolve inside the test.
        Robolectric.setupContentProvider(system.MediaStoreProvider.class, "media");
    }

    private File recording(String name, String content) throws Exception {
        File file = new File((String) call("recordings", "getRecordingsDirectory").value, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Another app's entry in the same MediaStore folder. */
    private Uri othersEntry(String name, long dateAdded, String folder) {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("relative_path", folder);
        values.put("date_added", dateAdded);
        values.put("owner_package_name", "com.other");
        return activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private String read(Object uri) throws Exception {
        // Paths the channel returns are content URI strings, so they are read through the resolver
        // rather than as files.
        try (InputStream input = activity.getContentResolver().openInputStream(Uri.parse((String) uri))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void grantMedia() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
    }

    @Test
    public void publishThenScanThenDelete() throws Exception {
        File source = recording("memo.m4a", "abc");
        Map<?, ?> published = (Map<?, ?>) call("recordings", "publishRecording", "sourcePath", source.getPath(),
            "displayName", "周会.m4a", "localId", "L1", "durationMs", 1500, "createdAt", "2026-12-13T05:00:00Z").value;
        // Publishing moves the file: the source is gone and its three bytes now sit in the
        // MediaStore entry.
        assertFalse(source.exists());
        assertEquals("abc", read(published.get("path")));
        assertEquals(3L, published.get("size"));
        assertEquals("L1", published.get("local_id"));

        grantMedia();
        // One other-app entry is in the same folder and one is in the similarly named backup
        // folder; only the first is scanned, so the scan gives two results with the published one.
        othersEntry("old.m4a", 1000, "Music/ClawChat");
        othersEntry("backup.m4a", 2000, "Music/ClawChatBackup");
        List<?> scanned = (List<?>) call("recordings", "scanRecordings").value;
        assertEquals(2, scanned.size());
        Map<?, ?> newest = (Map<?, ?>) scanned.get(0);
        assertEquals(published.get("path"), newest.get("path"));
        assertEquals("周会.m4a", newest.get("name"));
        // Scanned entries get an id derived from the MediaStore row, so the L1 id given at publish
        // is not kept.
        assertEquals("local-media-" + Uri.parse((String) newest.get("path")).getLastPathSegment(), newest.get("local_id"));
        assertEquals(3L, newest.get("size"));

        // Deleting the app's own entry answers at once (count 1), and the next scan has only
        // old.m4a left.
        assertEquals(1, call("recordings", "deleteRecording", "path", published.get("path")).count);
        assertEquals(1, ((List<?>) call("recordings", "scanRecordings").value).size());
        File local = recording("local.m4a", "x");
        // A plain file path is deleted from disk, and deleting it again still answers without an
        // error code.
        assertNull(call("recordings", "deleteRecording", "path", local.getPath()).code);
        assertFalse(local.exists());
        assertNull(call("recordings", "deleteRecording", "path", local.getPath()).code);
    }

    @Test
    public void publishAndScanNeedTheirPreconditions() {
        assertEquals("recording_missing", call("recordings", "publishRecording", "sourcePath", "/no/such.m4a").code);
        // Without the permission, the scan both answers an error and asks for the permission with
        // request code 4105.
        assertEquals("media_permission_required", call("recordings", "scanRecordings").code);
        assertEquals(4105, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void othersRecordingIsDeletedAfterTheUsersConfirmation() {
        Uri uri = othersEntry("other.m4a", 1000, "Music/ClawChat");
        // The entry belongs to another package, so the call is not answered yet (count 0) and a
        // confirmation is started through an intent sender.
        Answer answer = call("recordings", "deleteRecording", "path", uri.toString());
        assertEquals(0, answer.count);
        assertEquals(4106, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Only one confirmation may be pending; a second delete is refused while the first waits.
        assertEquals("delete_in_progress", call("recordings", "deleteRecording", "path", uri.toString()).code);
        activity.onActivityResult(4106, Activity.RESULT_OK, null);
        assertEquals(1, answer.count);
        assertNull(answer.code);

        Answer refused = call("recordings", "deleteRecording", "path", uri.toString());
        // A cancelled confirmation answers delete_cancelled and clears the pending callback.
        activity.onActivityResult(4106, Activity.RESULT_CANCELED, null);
        assertEquals("delete_cancelled", refused.code);
        assertNull(activity.recordingStore.pendingDeleteCallback);
    }

    @Test
    public void savedDocumentsGetTheFileOrTheText() throws Exception {
        File source = recording("memo.m4a", "audio");
        // The save is answered only after the picker result arrives; the picker is a
        // create-document intent for audio/mp4 titled with the suggested name.
        Answer file = call("recordings", "saveFileDocument", "sourcePath", source.getPath(), "suggestedName", "memo.m4a");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(4103, picker.requestCode);
        assertEquals("audio/mp4", picker.intent.getType());
        assertEquals("memo.m4a", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // While a save picker is open, any other save, even of text, is refused.
        assertEquals("save_in_progress", call("recordings", "saveTextDocument", "text", "t").code);
        Uri target = othersEntry("saved.m4a", 1, "Music/ClawChat");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals(target.toString(), file.value);
        assertEquals("audio", read(file.value));

        Answer cancelled = call("recordings", "saveTextDocument", "suggestedName", "总结.txt", "text", "总结");
        // Cancelling the picker still answers once, with a null value rather than an error.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.count);
        assertNull(cancelled.value);

        Answer text = call("recordings", "saveTextDocument", "suggestedName", "总结.txt", "text", "总结");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(target));
        // The text is written to the same picked URI, and the stored save callback is cleared
        // afterwards.
        assertEquals("总结", read(text.value));
        assertNull(activity.recordingStore.pendingSaveCallback);
    }
}
