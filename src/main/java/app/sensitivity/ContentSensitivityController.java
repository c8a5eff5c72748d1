/*
 * Reads and sets the content sensitivity of one view in the host activity, found by viewId, and
 * installs itself as the channel's handler. Both operations depend on API 35. Below that level the
 * getter reports not sensitive, while the setter throws, so callers check support before setting.
 */
package app.sensitivity;

import embedding.HostActivity;

import systemchannels.ContentSensitivityChannel;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class ContentSensitivityController {

    public final ContentSensitivityChannel channel;
    public Activity activity;
    public final int viewId;


    public ContentSensitivityController(int viewId, HostActivity binding, ContentSensitivityChannel channel) {
        this.activity = binding;
        this.viewId = viewId;
        this.channel = channel;
        // The handler is assigned in the constructor, so the channel refers to this controller as
        // soon as it is built.
        channel.handler = this;
    }

    public final int getContentSensitivity() {
        if (Build.VERSION.SDK_INT >= 35) {
            Activity activity = this.activity;
            int viewId = this.viewId;
            View viewById = activity.findViewById(viewId);
            if (viewById == null) {
                throw new IllegalArgumentException("FlutterView with ID " + viewId + "not found");
            }
            return viewById.getContentSensitivity();
        }
        // Content sensitivity is unsupported here, so report "not sensitive"
        return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
    }

    public final void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT < 35) {
            throw new IllegalStateException("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
        }


        Activity activity = this.activity;
        int viewId = this.viewId;
        View findViewById = activity.findViewById(viewId);
        if (findViewById == null) {
            throw new IllegalArgumentException("FlutterView with ID " + viewId + "not found");
        }


        // Skips both the update and the redraw when the value is already the requested one.
        if (findViewById.getContentSensitivity() == sensitivity) {
            return;
        }

        findViewById.setContentSensitivity(sensitivity);
        // Requests a redraw after the change.
        findViewById.invalidate();
    }
}
