/*
 * Keeps the app's recordings in the shared Music/ClawChat folder and describes each one as a map
 * for a channel callback. Listing scans that folder directly, while publishing copies a private
 * file into MediaStore and returns the new content URI. Both build their entries through
 * buildRecordingMap. A delete that needs user consent launches a system prompt with request code
 * 4106 and keeps the callback and URI in fields meanwhile, allowing one such request at a time.
 */
package app.channel;

import android.app.RecoverableSecurityException;
import android.content.ContentValues;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import bridge.ChannelResult;

import cn.clawchat.pocket.MainActivity;

import embedding.HostActivity;

import events.EventDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PublicRecordingStore {
    /**
     * Holds lower-case extensions only; listing lowercases each file's extension before the
     * lookup, so MEMO.M4A also matches.
     */
    public static final Set AUDIO_EXTENSIONS =
        new LinkedHashSet<>(Arrays.asList("m4a", "mp3", "wav"));
    public final HostActivity context;
    public EventDispatcher uploadClient;
    public ChannelResult pendingSaveCallback;
    public String pendingSaveText;
    public String pendingSaveSourcePath;
    public Uri pendingDeleteUri;
    /**
     * Non-null means a delete confirmation is outstanding; requestDelete rejects any further
     * request until it is cleared.
     */
    public ChannelResult pendingDeleteCallback;

    public PublicRecordingStore(MainActivity mainActivity) {
        this.context = mainActivity;
        this.pendingSaveText = "";
        this.pendingSaveSourcePath = "";
    }

    /**
     * Fills the same nine keys in a fixed insertion order; source, upload policy and status are
     * constants, so every entry looks like a recorded file that has not been uploaded.
     */
    public static Map buildRecordingMap(String absolutePath, String name, String localId, long size, long durationMs, String createdAt) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("local_id", localId);
        map.put("path", absolutePath);
        map.put("name", name);
        map.put("size", Long.valueOf(size));
        map.put("duration_ms", Long.valueOf(durationMs));
        map.put("source", "recorded");
        map.put("upload_policy", "automatic");
        map.put("created_at", createdAt);
        map.put("status", "localOnly");
        return map;
    }

    public static List listLocalRecordings() {
        List recordings = null;
        // listFiles returns null when the folder is missing or unreadable, which falls through to
        // an empty list rather than null.
        File[] filesListFiles = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ClawChat").listFiles();
        if (filesListFiles != null) {
            ArrayList arrayList = new ArrayList();
            for (File file : filesListFiles) {
                if (file.isFile()) {
                    String name = file.getName();
                    // Extension after the last dot, or empty when there is none
                    int dotIndex = name.lastIndexOf('.');
                    String lowerCase = (dotIndex == -1 ? "" : name.substring(dotIndex + 1)).toLowerCase(Locale.ROOT);
                    if (AUDIO_EXTENSIONS.contains(lowerCase)) {
                        arrayList.add(file);
                    }
                }
            }
            Object[] sortedFiles = arrayList.toArray();
            Arrays.sort(sortedFiles, new FileModifiedComparator());
            ArrayList arrayList2 = new ArrayList(sortedFiles.length);
            for (Object sortedFile : sortedFiles) {
                File file2 = (File) sortedFile;
                String absolutePath = file2.getAbsolutePath();
                String name2 = file2.getName();
                String name3 = file2.getName();
                // Strips only the last extension for the id: a.b.m4a gives local-file-a.b, and a
                // name with no dot is used whole.
                int iLastIndexOf = name3.lastIndexOf(".", name3.length() - 1);
                if (iLastIndexOf != -1) {
                    name3 = name3.substring(0, iLastIndexOf);
                }
                // Duration is 0 because only file metadata is read; created_at is the modified
                // time in the device's default time zone with a numeric offset, or Z at UTC.
                arrayList2.add(buildRecordingMap(absolutePath, name2, "local-file-" + name3, file2.length(), 0L, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(file2.lastModified()))));
            }
            recordings = arrayList2;
        }
        return recordings == null ? Collections.emptyList() : recordings;
    }

    public final void publishRecording(File file, String displayName, String localId, long duration, String createdAt, ChannelResult result) throws IOException {
        ContentValues contentValues = new ContentValues();
        // These keys are MediaStore columns; is_pending 1 keeps the new entry hidden from other
        // apps until the copy finishes. The type is always audio/mp4, whatever the source
        // extension.
        contentValues.put("_display_name", displayName);
        contentValues.put("mime_type", "audio/mp4");
        contentValues.put("relative_path", "Music/ClawChat");
        contentValues.put("is_pending", 1);
        Uri uriInsert = this.context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (uriInsert == null) {
            // Thrown before the try, so there is no inserted row to roll back.
            throw new IllegalStateException("Unable to create public recording");
        }
        try {
            OutputStream outputStreamOpenOutputStream = this.context.getContentResolver().openOutputStream(uriInsert, "w");
            if (outputStreamOpenOutputStream == null) {
                throw new IllegalStateException("Unable to write public recording");
            }
            try (OutputStream outputStream = outputStreamOpenOutputStream) {
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    // Copies in 8 KB chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[8192];
                    int read = fileInputStream.read(buffer);
                    while (read >= 0) {
                        outputStream.write(buffer, 0, read);
                        read = fileInputStream.read(buffer);
                    }
                }
            }
            contentValues.clear();
            contentValues.put("is_pending", 0);
            this.context.getContentResolver().update(uriInsert, contentValues, null, null);
            // The size is read before the private copy is deleted, after which length would report
            // 0.
            long length = file.length();
            file.delete();
            // The returned path is the content URI, not a file path as in listed recordings.
            result.success(buildRecordingMap(uriInsert.toString(), displayName, localId, length, duration, createdAt));
        } catch (Exception e) {
            // Drop the half-written public entry before reporting the failure
            this.context.getContentResolver().delete(uriInsert, null, null);
            // The caller receives the exception; result is not called on this path.
            throw e;
        }
    }

    public final void requestDelete(Uri uri, ChannelResult result, SecurityException securityException) {
        IntentSender action;
        ChannelResult channelResult;
        String str;
        if (this.pendingDeleteCallback != null) {
            result.error("delete_in_progress", "已有录音正在等待删除确认", null);
            return;
        }
        // From API 30 the system builds its own confirmation request, so the passed exception is
        // not used.
        if (Build.VERSION.SDK_INT >= 30) {
            action = MediaStore.createDeleteRequest(this.context.getContentResolver(), Collections.singletonList(uri)).getIntentSender();
        } else {
            // On API 29 only a RecoverableSecurityException carries a user action to launch; older
            // versions or any other exception end with an error and leave no pending state.
            if (Build.VERSION.SDK_INT < 29 || !(securityException instanceof RecoverableSecurityException)) {
                channelResult = result;
                str = "delete_permission_required";
                channelResult.error(str, "系统未授予删除该录音的权限", null);
                return;
            }
            action = ((RecoverableSecurityException) securityException).getUserAction().getActionIntent().getIntentSender();
        }
        // Stored before launching so the state is in place when the prompt's result arrives;
        // undone below if launching throws, letting a later request proceed.
        this.pendingDeleteCallback = result;
        this.pendingDeleteUri = uri;
        try {
            this.context.startIntentSenderForResult(action, 4106, null, 0, 0, 0);
        } catch (Exception e) {
            this.pendingDeleteCallback = null;
            this.pendingDeleteUri = null;
            channelResult = result;
            str = "delete_permission_failed";
            channelResult.error(str, e.getMessage(), null);
        }
    }
}
