/*
 * Downloads, checks and installs an app update requested over a method channel, and reports
 * progress as maps on an event channel. A "downloadAndInstall" call validates the URL, hash and
 * size, enqueues a DownloadManager request into a fixed file and starts polling. downloadId is the
 * shared state that marks a download as in flight. The AppEventReceiver registered here handles
 * completion, stops polling and resets the id. ApkTask instances then verify size and hash on a
 * worker thread and launch the installer. Events are sent only while eventSink is set, which
 * happens between onListen and onCancel.
 */
package app.channel;

import messaging.ChannelCallHandler;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.clawchat.pocket.MainActivity;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import compat.ContextHelpers;

import calls.ChannelMethodCall;

import bridge.ChannelResult;

import platform.PlatformChannel;

import platform.EventEmitter;

import platform.StreamListener;

import playback.PositionUpdater;

import engine.PlatformMessenger;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class UpdateInstaller implements StreamListener, ChannelCallHandler {
    /**
     * Posted to the handler when a download starts and removed by the completion receiver.
     */
    public final PositionUpdater pollRunnable;
    public final Context context;
    public final DownloadManager downloadManager;
    public final Handler handler;
    public final PlatformChannel eventChannel;
    public final AppEventReceiver downloadReceiver;
    /**
     * Destination of the current download; set in onMethodCall and read by the receiver on
     * completion.
     */
    public File apkFile;
    public EventEmitter eventSink;
    /**
     * -1 while idle; any value of zero or above makes onMethodCall refuse new requests until the
     * completion receiver resets it.
     */
    public long downloadId;
    public long expectedSize;
    public boolean ready;
    /**
     * Stored in uppercase so it compares directly with the HexByteFormatter(0) output in
     * verifyApk.
     */
    public String expectedSha256;
    public final PlatformChannel methodChannel;

    public UpdateInstaller(MainActivity context, PlatformMessenger messenger) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.context = context;
        this.downloadManager = context.getSystemService(DownloadManager.class);
        this.handler = new Handler(Looper.getMainLooper());
        this.methodChannel = new PlatformChannel(messenger, "cn.clawchat.pocket/app-installer", 1);
        this.eventChannel = new PlatformChannel(messenger, "cn.clawchat.pocket/app-installer-events", 0);
        this.downloadId = -1L;
        this.expectedSha256 = "";
        this.pollRunnable = new PositionUpdater(this, 4);
        AppEventReceiver appEventReceiver = new AppEventReceiver(this, 0);
        this.downloadReceiver = appEventReceiver;
        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel.setStreamHandler(this);
        // Listens to every DOWNLOAD_COMPLETE broadcast; the receiver itself filters by downloadId.
        ContextHelpers.registerReceiver(context, appEventReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), Context.RECEIVER_EXPORTED);
        this.ready = true;
    }

    /**
     * Emits a "failed" event with progress 0 and the given message; does nothing when no listener
     * is attached.
     */
    public final void sendFailure(String message) {
        EventEmitter eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.success(MapsKt.mapOf(new Pair("state", "failed"), new Pair("progress", Double.valueOf(0.0d)), new Pair("message", message)));
        }
    }

    public final void verifyApk(File file) throws IOException, NoSuchAlgorithmException {
        // Size is checked before hashing, so a file of the wrong length is rejected cheaply; for
        // example, expectedSize 5000000 against a 4999000-byte file throws here.
        if (!file.isFile() || file.length() != this.expectedSize) {
            throw new IllegalStateException("更新文件大小校验失败");
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // Hashes in 1 MiB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1048576];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                } else {
                    messageDigest.update(buffer, 0, read);
                }
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(fileInputStream, th);
            throw th;
        }
        fileInputStream.close();
        byte[] digest = messageDigest.digest();
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        // Hex-encodes the 32-byte digest into 64 uppercase characters with no separator (limit -1
        // means no truncation) and requires an exact match with expectedSha256.
        if (!Intrinsics.areEqual(ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteFormatter(0)), this.expectedSha256)) {
            throw new IllegalStateException("更新文件安全校验失败");
        }
    }

    @Override // StreamListener
    public final void onCancel() {
        this.eventSink = null;
    }

    @Override // StreamListener
    public final void onListen(EventEmitter eventSink) {
        this.eventSink = eventSink;
    }

    @Override // ChannelCallHandler
    public final void onMethodCall(ChannelMethodCall call, ChannelResult result) {
        Intrinsics.checkNotNullParameter(call, "call");
        // Only "downloadAndInstall" is handled; every other method name gets notImplemented.
        if (!Intrinsics.areEqual(call.method, "downloadAndInstall")) {
            result.notImplemented();
            return;
        }
        if (this.downloadId >= 0) {
            result.error("download_in_progress", "An update is already downloading", null);
            return;
        }
        String url = (String) call.argument("url");
        if (url == null) {
            url = "";
        }
        String sha256 = (String) call.argument("sha256");
        // Uppercasing with Locale.ROOT lets callers send the hash in either case; a missing hash
        // becomes "" and is rejected below.
        String upperCase = (sha256 != null ? sha256 : "").toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        this.expectedSha256 = upperCase;
        Number number = (Number) call.argument("fileSize");
        // A missing fileSize becomes 0, which the check below rejects; longValue truncates any
        // fraction.
        this.expectedSize = number != null ? number.longValue() : 0L;
        // Rejects non-HTTPS URLs, blank hashes and non-positive sizes before the target file or
        // downloadId change.
        if (!url.startsWith("https://") || StringsKt.isBlank(this.expectedSha256) || this.expectedSize <= 0) {
            result.error("invalid_update", "Update metadata is incomplete", null);
            return;
        }
        File externalFilesDir = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (externalFilesDir == null) {
            result.error("storage_unavailable", "Update storage is unavailable", null);
            return;
        }
        File file = new File(externalFilesDir, "demo-update.apk");
        // Deletes any file left at the fixed destination, so a leftover from an earlier attempt is
        // not verified in place of this download.
        if (file.exists()) {
            file.delete();
        }
        this.apkFile = file;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle("演示助手更新").setDescription("正在下载安全更新").setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationUri(Uri.fromFile(file));
        // From here on downloadId marks the download as in flight, and completion broadcasts are
        // matched against it.
        this.downloadId = this.downloadManager.enqueue(request);
        EventEmitter eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.success(MapsKt.mapOf(new Pair("state", "downloading"), new Pair("progress", Double.valueOf(0.0d))));
        }
        this.handler.post(this.pollRunnable);
        // Returns the DownloadManager id right away; progress and completion are reported only
        // through events.
        result.success(Long.valueOf(this.downloadId));
    }

}
