/*
 * Tests the update flow. downloadAndInstall checks its arguments, enqueues a DownloadManager
 * request and reports states on the installer events channel. A main-looper poll reports progress
 * until the activity is destroyed. The completion broadcast hands the file to a verifier thread
 * that checks size and SHA-256. It then either starts an install intent or deletes the file and
 * reports failed.
 */
package cn.clawchat.pocket;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UpdateInstallerTest extends ChannelTestBase {
    static final byte[] APK = "apk bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Every event posted to the events channel, in order.
     */
    final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void listen() {
        activity.messenger.listen("cn.clawchat.pocket/app-installer-events", event -> events.add((Map<?, ?>) event));
    }

    /**
     * Lower-case hex digest, the form in which the sha256 argument is given.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Answer download(String url, String sha256, long size) {
        return call("app-installer", "downloadAndInstall", "url", url, "sha256", sha256, "fileSize", size);
    }

    /** Plays DownloadManager: the request's status and sizes, then the file and the broadcast. */
    private DownloadManager.Request request(long id) {
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id);
    }

    private void complete(long id, int status, byte[] written) throws Exception {
        shadowOf(request(id)).setStatus(status);
        // Writes the downloaded bytes itself at the installer's target path before the completion
        // broadcast, then idles so the receiver runs.
        Files.write(activity.updateInstaller.apkFile.toPath(), written);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** Waits for the verifier thread's result to be posted and run on the main looper. */
    private Map<?, ?> awaitEvent(String state) throws InterruptedException {
        // Up to 100 rounds of idling and 20 ms sleeps, since the verifier thread posts its result
        // back to the main looper.
        for (int i = 0; i < 100; i++) {
            idle();
            Map<?, ?> last = events.get(events.size() - 1);
            if (state.equals(last.get("state"))) {
                return last;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + state + " event in " + events);
    }

    @Test
    public void goodUpdateIsDownloadedVerifiedAndInstalled() throws Exception {
        // The answer is the download id, and the first event is downloading at progress 0.0.
        long id = (Long) download("https://example.com/app.apk", sha256(APK), APK.length).value;
        assertEquals("downloading", events.get(0).get("state"));
        assertEquals(0.0, events.get(0).get("progress"));
        assertEquals(new File(activity.getExternalFilesDir("Download"), "demo-update.apk"), activity.updateInstaller.apkFile);
        shadowOf(request(id)).setTotalSize(100);
        shadowOf(request(id)).setBytesSoFar(40);
        // After 600 ms of looper time the poll has run and reports 40 of 100 bytes as 0.4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0.4, events.get(events.size() - 1).get("progress"));

        complete(id, DownloadManager.STATUS_SUCCESSFUL, APK);
        // The broadcast moves the state to verifying at once; installing follows from the verifier
        // thread.
        assertEquals("verifying", events.get(events.size() - 1).get("state"));
        awaitEvent("installing");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.clawchat.pocket.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void updateArgumentsAreCheckedAndThePollEndsWithTheActivity() {
        // A non-https URL, a blank hash and a zero size are rejected, while a short hash like ab
        // still passes.
        assertEquals("invalid_update", download("http://example.com/app.apk", "ab", 5).code);
        assertEquals("invalid_update", download("https://example.com/app.apk", " ", 5).code);
        assertEquals("invalid_update", download("https://example.com/app.apk", "ab", 0).code);
        assertEquals(0L, download("https://example.com/app.apk", "ab", 5).value);
        assertEquals("download_in_progress", download("https://example.com/app.apk", "ab", 5).code);
        shadowOf(request(0)).setTotalSize(100);
        // The total size was set just before, so a poll tick would have something to report, yet a
        // second of looper time after destroy adds no event.
        controller.destroy();
        int sent = events.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sent, events.size());
    }

    @Test
    public void failedDownloadOrCheckSendsFailed() throws Exception {
        complete((Long) download("https://example.com/app.apk", sha256(APK), APK.length).value, DownloadManager.STATUS_FAILED, APK);
        assertEquals("更新下载失败", events.get(events.size() - 1).get("message"));

        // A size one byte larger than the file fails the size check, and a hash of nine zero bytes
        // fails the hash check; both delete the file.
        complete((Long) download("https://example.com/app.apk", sha256(APK), APK.length + 1).value, DownloadManager.STATUS_SUCCESSFUL, APK);
        assertEquals("更新文件大小校验失败", awaitEvent("failed").get("message"));
        assertFalse(activity.updateInstaller.apkFile.exists());

        complete((Long) download("https://example.com/app.apk", sha256(new byte[9]), APK.length).value, DownloadManager.STATUS_SUCCESSFUL, APK);
        assertEquals("更新文件安全校验失败", awaitEvent("failed").get("message"));
        assertFalse(activity.updateInstaller.apkFile.exists());
    }
}
