/*
 * Hosts the Flutter UI, registers its named platform channels and holds the audio player state
 * that the channel handlers and the position updater share. onCreate builds each channel with
 * register, creates the public recording store, the update installer and the content-sensitivity
 * controller, and registers a non-exported receiver for the recording stop action. onDestroy
 * undoes the player, both receivers and the installer's polling. onActivityResult finishes three
 * pending requests (an audio document pick, a save to a chosen document and a delete confirmation)
 * by taking the stored callback, clearing it and answering it at most once.
 */
package cn.clawchat.pocket;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.channel.AppEventReceiver;
import app.channel.MainChannelHandler;
import app.channel.PublicRecordingStore;
import app.channel.UpdateInstaller;
import app.recording.IoUtils;
import app.recording.MethodCallHandler;
import app.sensitivity.ContentSensitivityController;

import bridge.ChannelResult;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import compat.ContextHelpers;

import embedding.HostActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import messaging.ChannelCallHandler;

import platform.PlatformChannel;

import playback.PositionUpdater;

import systemchannels.ContentSensitivityChannel;

import java.io.FileInputStream;
import java.io.OutputStream;

/** The Flutter host: registers every platform channel and holds the audio player's state. */
public class MainActivity extends HostActivity {
    public static final String[] AUDIO_MIME_TYPES = {
        "audio/mp4", "audio/x-m4a", "audio/mpeg", "audio/wav", "audio/x-wav", "audio/aac",
        "audio/amr", "audio/ogg", "audio/flac"};

    /**
     * Runs on the main looper; positionUpdater reposts itself here every 500 ms while the player
     * plays, and releasePlayer removes it.
     */
    public final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Kind 0 takes PositionUpdater's default branch, which sends this activity's player position.
     */
    public final PositionUpdater positionUpdater = new PositionUpdater(this, 0);
    /**
     * Null whenever no player exists; releasePlayer sets it back to null after releasing it.
     */
    public MediaPlayer audioPlayer;
    public String audioUrl;
    public boolean audioPrepared;
    /**
     * -1 marks that no seek is pending; releasePlayer resets it to -1 so a seek meant for a
     * released player is dropped.
     */
    public int pendingSeekMs = -1;
    /**
     * releasePlayer leaves this alone, so a speed chosen before a player exists carries over to
     * it; the test sets 1.5 before the first toggle and finds 1.5 applied.
     */
    public float playbackSpeed = 1.0f;
    /**
     * Kept because sendAudioState and sendAudioPosition invoke methods on it.
     */
    public PlatformChannel audioChannel;
    public PlatformChannel recordChannel;
    /**
     * The picker call waiting for its result; the 4104 branch of onActivityResult takes it and
     * clears it.
     */
    public ChannelResult pendingAudioPick;
    /**
     * Its pending save and delete fields are read and reset in onActivityResult.
     */
    public PublicRecordingStore recordingStore;
    public UpdateInstaller updateInstaller;
    public AppEventReceiver stopRecordingReceiver;
    /** The WeChat app id setting; blank keeps WeChat login unconfigured. */
    public String weChatAppId;
    /**
     * Created lazily by getWeChatApi and then reused.
     */
    public IWXAPI weChatApi;

    /**
     * The int passed to MainChannelHandler tells each handler which channel it serves; only the
     * channels whose objects are needed later (audio and recording) are kept in fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weChatAppId = getString(R.string.wechat_app_id);
        audioChannel = register("cn.clawchat.pocket/audio", new MainChannelHandler(this, 0));
        register("cn.clawchat.pocket/deep-link", new MainChannelHandler(this, 1));
        register("cn.clawchat.pocket/task-tracking", new MainChannelHandler(this, 2));
        register("cn.clawchat.pocket/share", new MainChannelHandler(this, 3));
        register("cn.clawchat.pocket/audio-document", new MainChannelHandler(this, 4));
        register("cn.clawchat.pocket/wechat", new MainChannelHandler(this, 5));
        register("cn.clawchat.pocket/browser", new MainChannelHandler(this, 6));
        recordChannel = register("cn.clawchat.pocket/recording", new MainChannelHandler(this, 7));
        // Created before the recordings channel because that channel's handler is built on it.
        recordingStore = new PublicRecordingStore(this);
        register("cn.clawchat.pocket/recordings", new MethodCallHandler(recordingStore, 0));
        register("cn.clawchat.pocket/device", new MethodCallHandler(this, 3));
        // Created unconditionally, since onDestroy reads its receiver, handler and poll runnable
        // without a null check.
        updateInstaller = new UpdateInstaller(this, messenger);
        // The controller is not stored; its channel is built directly because no handler is set on
        // it here.
        new ContentSensitivityController(flutterViewId, this,
            new ContentSensitivityChannel(new PlatformChannel(messenger, "cn.clawchat.pocket/content-sensitivity", 1)));
        // Kept in a field so onDestroy can unregister the same instance.
        stopRecordingReceiver = new AppEventReceiver(this, 1);
        // Not exported: only the app's own notification action sends it.
        ContextHelpers.registerReceiver(this, stopRecordingReceiver, new IntentFilter("cn.clawchat.pocket.STOP_RECORDING"),
            RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds a channel on the host's messenger, attaches the handler and returns the channel so
     * callers may keep it for calls toward Flutter.
     */
    private PlatformChannel register(String name, ChannelCallHandler handler) {
        PlatformChannel channel = new PlatformChannel(messenger, name, 1);
        channel.setMethodCallHandler(handler);
        return channel;
    }

    /**
     * Releases the player first, which also removes queued position updates, then unregisters both
     * receivers and removes the installer's poll runnable so nothing polls after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        releasePlayer();
        unregisterReceiver(stopRecordingReceiver);
        unregisterReceiver(updateInstaller.downloadReceiver);
        updateInstaller.handler.removeCallbacks(updateInstaller.pollRunnable);
        super.onDestroy();
    }

    /** The WeChat API for the configured app id, or null while none is configured. */
    public IWXAPI getWeChatApi() {
        // A blank id gives null on every call, so callers must handle null.
        if (StringsKt.isBlank(weChatAppId)) {
            return null;
        }
        // Created and registered once; later calls return the same instance.
        if (weChatApi == null) {
            weChatApi = WXAPIFactory.createWXAPI(this, weChatAppId, false);
            weChatApi.registerApp(weChatAppId);
        }
        return weChatApi;
    }

    public void sendAudioState(String state) {
        // Sends the state as the only argument and waits for no reply; the tests record calls such
        // as "audioState loading".
        audioChannel.invokeMethod("audioState", state, null);
    }

    public void sendAudioPosition(MediaPlayer player) {
        // With the 60000 ms test file, durationMs is 60000 and positionMs is the current playback
        // offset.
        audioChannel.invokeMethod("audioPosition", MapsKt.mapOf(
            new Pair("positionMs", player.getCurrentPosition()),
            new Pair("durationMs", player.getDuration())), null);
    }

    /** Stops position updates and frees the player; the next toggle prepares a new one. */
    public void releasePlayer() {
        // Queued position updates are removed before the release so none fires for this player.
        progressHandler.removeCallbacks(positionUpdater);
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        // Clearing the url and the prepared flag makes the next toggle load from scratch.
        audioUrl = null;
        audioPrepared = false;
        pendingSeekMs = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when the user cancels or returns no data; each branch still answers its waiting
        // call in that case.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            case 4104: {
                // The callback is cleared before it is answered, so a new pick can start
                // afterwards; the cancel test checks it is null.
                ChannelResult result = pendingAudioPick;
                pendingAudioPick = null;
                // No waiting call means nothing to answer.
                if (result == null) {
                    return;
                }
                // A cancelled pick answers null, not an error.
                if (uri == null) {
                    result.success(null);
                    return;
                }
                // Asks to keep read access beyond this session so the returned uri can still be
                // read later.
                try {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    // A provider that offers no persistable grant still gives this session's read grant.
                }
                String name = uri.getLastPathSegment();
                // A null cursor is allowed, since try-with-resources skips closing a null
                // resource; an empty cursor or a null value keeps the fallback name.
                try (Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                        name = cursor.getString(0);
                    }
                }
                // Answers a map with the uri string and the display name, as AudioDocumentTest
                // checks.
                result.success(MapsKt.mapOf(new Pair("uri", uri.toString()), new Pair("name", name)));
                return;
            }
            case 4103: {
                // All three pending values are read, then reset to null and empty strings before
                // the answer, so the next save starts clean.
                PublicRecordingStore store = recordingStore;
                ChannelResult result = store.pendingSaveCallback;
                String sourcePath = store.pendingSaveSourcePath;
                String text = store.pendingSaveText;
                store.pendingSaveCallback = null;
                store.pendingSaveSourcePath = "";
                store.pendingSaveText = "";
                if (result == null) {
                    return;
                }
                if (uri == null) {
                    result.success(null);
                    return;
                }
                // If the open, the source read or the write throws, including when no stream is
                // returned, the catch answers save_failed.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                    // A blank source path writes the pending text as UTF-8; otherwise the source
                    // file's bytes are copied into the chosen document.
                    if (StringsKt.isBlank(sourcePath)) {
                        output.write(text.getBytes(Charsets.UTF_8));
                    } else {
                        try (FileInputStream input = new FileInputStream(sourcePath)) {
                            IoUtils.copy(input, output);
                        }
                    }
                    // Answers the document uri as a string.
                    result.success(uri.toString());
                } catch (Exception e) {
                    result.error("save_failed", e.getMessage(), null);
                }
                return;
            }
            case 4106: {
                PublicRecordingStore store = recordingStore;
                ChannelResult result = store.pendingDeleteCallback;
                store.pendingDeleteCallback = null;
                store.pendingDeleteUri = null;
                if (result == null) {
                    return;
                }
                // The system deletes the recording itself once the user confirms.
                if (resultCode == RESULT_OK) {
                    result.success(null);
                } else {
                    // Any result code other than RESULT_OK is reported as a cancelled delete.
                    result.error("delete_cancelled", "用户未确认删除录音", null);
                }
                return;
            }
        }
    }
}
