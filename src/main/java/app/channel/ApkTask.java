/*
 * Runs one step of an update install, either on a worker thread or posted to the installer's
 * handler. Kind 0 checks the downloaded file through UpdateInstaller.verifyApk. On success it
 * posts a kind 1 task to the handler. On failure it deletes the file and posts a deferred call
 * carrying the exception. The install step emits an "installing" event at progress 1.0, then hands
 * the file to the system package installer through a FileProvider content URI.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import platform.EventEmitter;

import tasks.DeferredCall;

import java.io.File;

public final class ApkTask implements Runnable {
    /**
     * Selects the step: 0 verifies the file, any other value installs it.
     */
    public final int kind;
    public final UpdateInstaller installer;
    public final File apkFile;

    public ApkTask(UpdateInstaller updateInstaller, File file, int kind) {
        this.kind = kind;
        this.installer = updateInstaller;
        this.apkFile = file;
    }

    @Override
    public final void run() {
        // 0 verifies the downloaded file, any other kind launches the package installer
        switch (this.kind) {
            case 0:
                final UpdateInstaller updateInstaller = this.installer;
                Handler handler = updateInstaller.handler;
                final File file = this.apkFile;
                try {
                    updateInstaller.verifyApk(file);
                    // The install step is posted as a new task rather than run here, so the
                    // activity start happens on the handler's main looper and not on the verifier
                    // thread.
                    handler.post(new ApkTask(updateInstaller, file, 1));
                    return;
                } catch (Exception e) {
                    // A file that failed the size or hash check is removed before the failure is
                    // reported.
                    file.delete();
                    handler.post(new DeferredCall(updateInstaller, e, 8));
                    return;
                }
            default:
                UpdateInstaller target = this.installer;
                EventEmitter eventSink = target.eventSink;
                if (eventSink != null) {
                    eventSink.success(MapsKt.mapOf(new Pair("state", "installing"), new Pair("progress", Double.valueOf(1.0d))));
                }
                Context context = target.context;
                // The authority is the package name plus ".fileprovider" and has to match a
                // FileProvider declared for this package; otherwise getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", this.apkFile);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // FLAG_ACTIVITY_NEW_TASK and FLAG_GRANT_READ_URI_PERMISSION
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Gives the installer activity temporary read access to the content URI; without
                // it the installer cannot open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
                return;
        }
    }
}
