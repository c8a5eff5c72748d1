/*
 * Checks three small channels. deep-link returns the launching intent's data, or null for a plain
 * launch. task-tracking's permission call returns false and requests the notification permission
 * while it is missing, then true once it is granted. browser opens https urls with a view intent
 * and refuses others.
 */
package cn.clawchat.pocket;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LinkPermissionBrowserTest extends ChannelTestBase {
    @Test
    public void initialLinkIsTheLaunchIntentsData() {
        assertNull(call("deep-link", "getInitialLink").value);
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/memo/7"));
        // call uses the activity field, so reassigning it sends the next call to the new activity.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("https://example.com/memo/7", call("deep-link", "getInitialLink").value);
    }

    @Test
    public void notificationPermissionIsRequestedOnlyWhenMissing() {
        assertEquals(false, call("task-tracking", "requestNotificationPermission").value);
        // The permission request is made with request code 4102.
        assertEquals(4102, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals(true, call("task-tracking", "requestNotificationPermission").value);
    }

    @Test
    public void browserOpensHttpsOnly() {
        assertNull(call("browser", "open", "url", "https://example.com").value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com", started.getDataString());
        // An http url is refused with invalid_url and starts no activity.
        assertEquals("invalid_url", call("browser", "open", "url", "http://example.com").code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
