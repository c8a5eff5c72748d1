/*
 * Serves platform-channel method calls for audio recordings. Calls are routed by name to do five
 * things: scan MediaStore, publish a recorded file into public Music storage, delete by content
 * URI or by path, create the recordings directory, and open the system create-document picker. One
 * kind answers a device-id call instead, by hashing the Android ID with the package name. The two
 * save methods share the store's pendingSaveCallback, pendingSaveText and pendingSaveSourcePath
 * fields. They set those fields before launching request code 4103 and reset them if the launch
 * fails. reply unpacks a JSON "handled" flag and forwards it to a key event callback reached
 * through another handler.
 */
package app.recording;

import embedding.KeyEventCallback;

import bridge.ChannelResult;

import messaging.BinaryListener;

import messaging.ChannelCallHandler;

import calls.ChannelMethodCall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import app.channel.HexByteFormatter;
import app.channel.PublicRecordingStore;

import compat.ActivityCompat;

import decoding.MessageDecoder;

import kotlin.text.StringsKt;

import codec.Message;
import codec.MessageCodec;

import kotlin.io.CloseableKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches by kind. For kind 3, target is the Context. For
 * every other kind, target is a PublicRecordingStore. decode and reply ignore kind.
 */
public final class MethodCallHandler implements MessageDecoder, BinaryListener, ChannelCallHandler {
    /**
     * Kind 3 runs the device-id branch of onMethodCall. Every other value runs the
     * recording-method branch.
     */
    public final int kind;
    /**
     * Each method casts target to a different type: decode casts it to MessageCodec, reply to
     * MethodCallHandler, and onMethodCall to Context or PublicRecordingStore.
     */
    public final Object target;

    public MethodCallHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override  // decoding.MessageDecoder
    public final Object decode(Message message) {
        // The message is never read; the target itself is returned. This throws ClassCastException
        // if the target is not a MessageCodec.
        return (MessageCodec) this.target;
    }

    @Override  // messaging.BinaryListener
    public final void reply(Object reply) {
        boolean handled;
        // The chain target.target must implement KeyEventCallback, so this handler's target has to
        // be a second MethodCallHandler built around that callback.
        MethodCallHandler keyEventChannel = (MethodCallHandler) this.target;
        // A null reply reports false. A JSONObject with a missing or non-boolean "handled" key
        // also reports false, after the JSONException is logged. A reply that is not a JSONObject
        // throws ClassCastException, which is not caught.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                handled = false;
            }
        } else {
            handled = false;
        }
        ((KeyEventCallback) keyEventChannel.target).onKeyEventHandled(handled);
    }

    @Override  // messaging.ChannelCallHandler
    public final void onMethodCall(ChannelMethodCall methodCall, ChannelResult result) throws NoSuchAlgorithmException {
        switch (this.kind) {
            default:
                final PublicRecordingStore publicRecordingStore = (PublicRecordingStore) this.target;
                final Activity activity = publicRecordingStore.context;
                // This throws if methodCall is null, before any argument is read.
                Intrinsics.checkNotNullParameter(methodCall, "call");
                String method = methodCall.method;
                // A null method name skips the switch. Like any unrecognised name, it ends in
                // notImplemented at the bottom.
                if (method != null) {
                    switch (method) {
                        case "scanRecordings":
                            final int sdkInt = Build.VERSION.SDK_INT;
                            // The permission depends on the API level. For example, SDK 32 checks
                            // READ_EXTERNAL_STORAGE and SDK 33 checks READ_MEDIA_AUDIO.
                            String permission = sdkInt >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
                            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                                // The permission request is fired and the call fails at once.
                                // Nothing here reruns the scan after a grant, so the caller must
                                // call scanRecordings again.
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, 4105);
                                result.error("media_permission_required", "\u8bf7\u5141\u8bb8\u8bbf\u95ee\u97f3\u9891\u4ee5\u6062\u590d\u672c\u5730\u5f55\u97f3", null);
                                return;
                            }
                            try {
                                // The relative_path column used in the query exists only from API
                                // 29, so older devices take the store's own listing instead.
                                if (sdkInt < 29) {
                                    result.success(PublicRecordingStore.listLocalRecordings());
                                    return;
                                }
                                final String[] projection = {"_id", "_display_name", "_size", "duration", "date_added"};
                                final ArrayList recordings = new ArrayList();
                                // Only audio under Music/ClawChat and its subfolders matches,
                                // newest first. A null cursor yields an empty success list.
                                final Cursor query = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "relative_path LIKE ?", new String[]{"Music/ClawChat/%"}, "date_added DESC");
                                if (query != null) {
                                    try {
                                        // getColumnIndexOrThrow throws IllegalArgumentException if
                                        // the provider lacks a column. The catch below closes the
                                        // cursor and rethrows, and the outer catch turns that into
                                        // scan_failed.
                                        final int idColumn = query.getColumnIndexOrThrow("_id");
                                        final int nameColumn = query.getColumnIndexOrThrow("_display_name");
                                        final int sizeColumn = query.getColumnIndexOrThrow("_size");
                                        final int durationColumn = query.getColumnIndexOrThrow("duration");
                                        final int dateAddedColumn = query.getColumnIndexOrThrow("date_added");
                                        while (query.moveToNext()) {
                                            final long mediaId = query.getLong(idColumn);
                                            // The item URI is the collection URI plus the row id.
                                            // For example, id 42 gives the audio external content
                                            // URI followed by "/42".
                                            final String uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId)).toString();
                                            Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
                                            String displayName = query.getString(nameColumn);
                                            if (displayName == null) {
                                                displayName = "";
                                            }
                                            // Scanned items get a local id built from the media
                                            // id. For example, id 42 gives "local-media-42".
                                            final String mediaLocalId = "local-media-" + mediaId;
                                            final long size = query.getLong(sizeColumn);
                                            final long duration = query.getLong(durationColumn);
                                            final long dateAdded = query.getLong(dateAddedColumn);
                                            // date_added is in seconds, so it is scaled to
                                            // milliseconds for Date. For example, 5 becomes 5000.
                                            final long dateAddedMillis = dateAdded * 1000L;
                                            // The output is ISO 8601 with a numeric zone offset in
                                            // the device's default time zone. Locale.US keeps the
                                            // digits ASCII whatever the device language.
                                            final String createdAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(dateAddedMillis));
                                            Intrinsics.checkNotNullExpressionValue(createdAt, "format(...)");
                                            recordings.add(PublicRecordingStore.buildRecordingMap(uri, displayName, mediaLocalId, size, duration, createdAt));
                                        }
                                    }
                                    catch (final Throwable t) {
                                        // closeFinally closes the cursor without losing t, and
                                        // then t is rethrown. The cursor is closed exactly once,
                                        // here on failure or just below on success.
                                        CloseableKt.closeFinally(query, t);
                                        throw t;
                                    }
                                }
                                if (query != null) {
                                    query.close();
                                }
                                result.success(recordings);
                            }
                            catch (final Exception ex) {
                                // Any Exception from the scan is reported as scan_failed with its
                                // message, including a SecurityException from the query or a
                                // rethrown column error.
                                result.error("scan_failed", ex.getMessage(), null);
                            }
                            return;
                        case "publishRecording":
                            final String sourcePath = (String)methodCall.argument("sourcePath");
                            // A missing sourcePath becomes File(""), which does not exist, so it
                            // is reported as recording_missing.
                            final File file = new File((sourcePath != null) ? sourcePath : "");
                            if (!file.exists()) {
                                result.error("recording_missing", "The recorded file no longer exists", null);
                                return;
                            }
                            String requestedName = (String)methodCall.argument("displayName");
                            String name;
                            if (requestedName == null) {
                                requestedName = "";
                            }
                            // A blank displayName falls back to the source file's name, and then
                            // to a timestamped .m4a name. For example, "  " with source /x/a.m4a
                            // gives "a.m4a".
                            if (StringsKt.isBlank(requestedName)) {
                                name = file.getName();
                                if (StringsKt.isBlank(name)) {
                                    name = "pocket-" + System.currentTimeMillis() + ".m4a";
                                }
                            }
                            else {
                                name = requestedName;
                            }
                            final String localIdArgument = (String)methodCall.argument("localId");
                            String localId;
                            // A missing localId is passed on as an empty string rather than null.
                            if (localIdArgument == null) {
                                localId = "";
                            }
                            else {
                                localId = localIdArgument;
                            }
                            final Number durationArgument = (Number)methodCall.argument("durationMs");
                            long durationMs;
                            // Any Number type is accepted and widened. For example, Integer 1500
                            // becomes 1500L, and a missing value becomes 0.
                            if (durationArgument != null) {
                                durationMs = durationArgument.longValue();
                            }
                            else {
                                durationMs = 0L;
                            }
                            String createdAt = (String)methodCall.argument("createdAt");
                            if (createdAt == null) {
                                createdAt = "";
                            }
                            try {
                                // On API 29 and up, the store's publishRecording receives the
                                // result and answers it. The return skips the direct file copy
                                // below.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    Intrinsics.checkNotNull(name);
                                    publicRecordingStore.publishRecording(file, name, localId, durationMs, createdAt, result);
                                    return;
                                }
                                // Before API 29, the file is copied into a fixed subfolder of the
                                // public Music directory.
                                final File musicDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ClawChat");
                                // The result of mkdirs is not checked. A directory that cannot be
                                // created shows up as a failure in copyTo.
                                musicDirectory.mkdirs();
                                final File publishedFile = new File(musicDirectory, name);
                                // The trailing separator makes the prefix test match only paths
                                // inside the folder, not a sibling whose name merely starts the
                                // same way.
                                final String musicRoot = musicDirectory.getCanonicalPath() + File.separator;
                                // Canonical paths resolve "..". For example, a name of "../x.m4a"
                                // lands outside musicRoot and is rejected as publish_failed.
                                if (!publishedFile.getCanonicalPath().startsWith(musicRoot)) {
                                    throw new IllegalArgumentException("Invalid recording name: " + name);
                                }
                                // Because overwrite is false, an existing file of the same name
                                // makes copyTo throw. That is reported as publish_failed and
                                // leaves the source in place.
                                FilesKt.copyTo(file, publishedFile, false, 8192);
                                // The size is read from the copy, and the source is deleted only
                                // after the copy has succeeded.
                                final long length = publishedFile.length();
                                file.delete();
                                final String absolutePath = publishedFile.getAbsolutePath();
                                Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                                Intrinsics.checkNotNull(name);
                                // On this path the copy's absolute path is passed to
                                // buildRecordingMap in the position where the scan passes the
                                // content URI.
                                result.success(PublicRecordingStore.buildRecordingMap(absolutePath, name, localId, length, durationMs, createdAt));
                            }
                            catch (final Exception ex) {
                                result.error("publish_failed", ex.getMessage(), null);
                            }
                            return;
                        case "getRecordingsDirectory":
                            // The directory is private to the app and created on demand. Its
                            // absolute path is returned even if mkdirs did not succeed.
                            final File recordingsDirectory = new File(activity.getFilesDir(), "recordings");
                            if (!recordingsDirectory.exists()) {
                                recordingsDirectory.mkdirs();
                            }
                            result.success(recordingsDirectory.getAbsolutePath());
                            return;
                        case "deleteRecording":
                            final String pathArgument = (String)methodCall.argument("path");
                            try {
                                String path;
                                if (pathArgument != null) {
                                    path = pathArgument;
                                }
                                else {
                                    path = "";
                                }
                                if (path.startsWith("content://")) {
                                    final Uri contentUri = Uri.parse(path);
                                    try {
                                        activity.getContentResolver().delete(contentUri, null, null);
                                    }
                                    catch (final SecurityException ex) {
                                        Intrinsics.checkNotNull(contentUri);
                                        publicRecordingStore.requestDelete(contentUri, result, ex);
                                        return;
                                    }
                                }
                                else if (!StringsKt.isBlank(path)) {
                                    final File recordingFile = new File(path);
                                    // A file that does not exist counts as deleted. Only an
                                    // existing file that delete fails to remove raises an error.
                                    if (recordingFile.exists() && !recordingFile.delete()) {
                                        throw new IllegalStateException("\u65e0\u6cd5\u5220\u9664\u624b\u673a\u4e2d\u7684\u5f55\u97f3\u6587\u4ef6");
                                    }
                                }
                                // After a content delete, success is sent whatever number of rows
                                // the resolver reports.
                                result.success(null);
                                return;
                            }
                            catch (final Exception ex) {
                                result.error("delete_recording_failed", ex.getMessage(), null);
                                return;
                            }
                        case "saveFileDocument":
                            // A non-null pendingSaveCallback marks a pending save. Both save methods
                            // share it and request code 4103, so only one document save can be in
                            // flight.
                            if (publicRecordingStore.pendingSaveCallback != null) {
                                result.error("save_in_progress", "Another document is being saved", null);
                                return;
                            }
                            final String sourceArgument = (String)methodCall.argument("sourcePath");
                            final String recordingPath = (sourceArgument != null) ? sourceArgument : "";
                            // A blank path fails before any pending-save field is touched, so an
                            // earlier state is left as it was.
                            if (StringsKt.isBlank(recordingPath)) {
                                result.error("recording_missing", "The recording path is empty", null);
                                return;
                            }
                            String suggestedName = (String)methodCall.argument("suggestedName");
                            if (suggestedName == null) {
                                suggestedName = "";
                            }
                            if (StringsKt.isBlank(suggestedName)) {
                                // A missing or blank suggested name falls back to a fixed .m4a
                                // title.
                                suggestedName = "ClawChat-录音.m4a";
                            }
                            // For a file save, pendingSaveSourcePath carries the source path and
                            // pendingSaveText is cleared. The text save below does the reverse.
                            publicRecordingStore.pendingSaveText = "";
                            publicRecordingStore.pendingSaveSourcePath = recordingPath;
                            // The callback is stored before the picker opens, which makes the
                            // in-progress guard take effect from this point.
                            publicRecordingStore.pendingSaveCallback = result;
                            final Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            String mimeType = (String)methodCall.argument("mimeType");
                            if (mimeType == null) {
                                mimeType = "";
                            }
                            if (StringsKt.isBlank(mimeType)) {
                                // A missing or blank mimeType defaults to audio/mp4.
                                mimeType = "audio/mp4";
                            }
                            intent.setType(mimeType);
                            intent.putExtra("android.intent.extra.TITLE", suggestedName);
                            try {
                                activity.startActivityForResult(intent, 4103);
                                return;
                            }
                            catch (final Exception ex) {
                                publicRecordingStore.pendingSaveCallback = null;
                                publicRecordingStore.pendingSaveSourcePath = "";
                                result.error("save_unavailable", ex.getMessage(), null);
                                return;
                            }
                        case "saveTextDocument":
                            if (publicRecordingStore.pendingSaveCallback != null) {
                                result.error("save_in_progress", "Another document is being saved", null);
                                return;
                            }
                            String textName = (String)methodCall.argument("suggestedName");
                            if (textName == null) {
                                textName = "";
                            }
                            // A missing or blank suggested name falls back to a fixed .txt title.
                            if (StringsKt.isBlank(textName)) {
                                textName = "ClawChat-录音整理结果.txt";
                            }
                            final String text = (String)methodCall.argument("text");
                            String pendingText;
                            if (text == null) {
                                pendingText = "";
                            }
                            else {
                                pendingText = text;
                            }
                            // For a text save, pendingSaveText carries the text to write, and a
                            // missing text becomes an empty document.
                            publicRecordingStore.pendingSaveText = pendingText;
                            // The source path is cleared so that a file path left over from
                            // earlier is not used for this text save.
                            publicRecordingStore.pendingSaveSourcePath = "";
                            String textMimeType = (String)methodCall.argument("mimeType");
                            if (textMimeType == null) {
                                textMimeType = "";
                            }
                            if (StringsKt.isBlank(textMimeType)) {
                                // A missing or blank mimeType defaults to text/plain.
                                textMimeType = "text/plain";
                            }
                            // The callback is set only after the text and the source path are in
                            // place, so the in-progress guard never sees a half-set state.
                            publicRecordingStore.pendingSaveCallback = result;
                            final Intent textIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                            textIntent.addCategory("android.intent.category.OPENABLE");
                            textIntent.setType(textMimeType);
                            textIntent.putExtra("android.intent.extra.TITLE", textName);
                            try {
                                activity.startActivityForResult(textIntent, 4103);
                                return;
                            }
                            catch (final Exception ex) {
                                // All three pending fields are reset, which leaves the store as if
                                // no save had started.
                                publicRecordingStore.pendingSaveCallback = null;
                                publicRecordingStore.pendingSaveText = "";
                                publicRecordingStore.pendingSaveSourcePath = "";
                                result.error("save_unavailable", ex.getMessage(), null);
                                return;
                            }
                    }
                }
                // Reached for a null or unrecognised method name in the default branch.
                result.notImplemented();
                break;
            case 3:
                final Object contextHolder = this.target;
                Intrinsics.checkNotNullParameter(methodCall, "call");
                // getStableMobileDeviceId is the only method this kind answers. Every other name
                // gets notImplemented.
                if (Intrinsics.areEqual(methodCall.method, "getStableMobileDeviceId")) {
                    Context context = (Context) contextHolder;
                    // Settings.Secure supplies the ANDROID_ID value. If it is null or blank, no
                    // hash is computed and the empty deviceId is returned as success.
                    String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                    String deviceId = "";
                    if (androidId == null) {
                        androidId = "";
                    }
                    if (!StringsKt.isBlank(androidId)) {
                        // The hash input is the package name, a colon and the Android ID, encoded
                        // as UTF-8. The same app on the same device therefore always yields the
                        // same id.
                        byte[] bytes = (context.getPackageName() + ":" + androidId).getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        // SHA-256 produces 32 bytes, and getInstance can throw
                        // NoSuchAlgorithmException, which this method declares.
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                        Intrinsics.checkNotNull(digest);
                        // At most the first 12 bytes of the digest form the id
                        List digestPrefix;
                        // With a 32-byte digest this first branch always runs, and the loop stops
                        // once count reaches 12. The other branches cover shorter arrays, which
                        // get all of their bytes.
                        if (12 < digest.length) {
                            ArrayList taken = new ArrayList<>(12);
                            int count = 0;
                            for (int index = 0; index < digest.length; index++) {
                                taken.add(Byte.valueOf(digest[index]));
                                if (++count == 12) {
                                    break;
                                }
                            }
                            digestPrefix = taken;
                        } else if (digest.length == 0) {
                            digestPrefix = EmptyList.INSTANCE;
                        } else if (digest.length == 1) {
                            digestPrefix = CollectionsKt.listOf(digest[0]);
                        } else {
                            ArrayList all = new ArrayList<>(digest.length);
                            for (int index = 0; index < digest.length; index++) {
                                all.add(Byte.valueOf(digest[index]));
                            }
                            digestPrefix = all;
                        }
                        // The bytes are joined with no separator, prefix or postfix and no limit,
                        // each formatted by HexByteFormatter(1), after a "mobile-" prefix.
                        deviceId = "mobile-" + CollectionsKt.joinToString(digestPrefix, "", "", "", -1, "...", new HexByteFormatter(1));
                    }
                    result.success(deviceId);
                } else {
                    result.notImplemented();
                }
                return;
        }
    }
}
