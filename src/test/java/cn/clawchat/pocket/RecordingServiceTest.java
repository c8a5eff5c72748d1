/*
 * Drives the recording foreground service through a full round trip. The channel call starts the
 * service, and the test builds it from the captured start intent. Pressing the first action on its
 * ongoing notification must reach the Flutter side as a stopRecordingRequested call. The stop call
 * must then stop the service, and destroying it ends its foreground state.
 */
package cn.clawchat.pocket;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingServiceTest extends ChannelTestBase {
    @Test
    public void notificationStopReachesTheFlutterSide() throws Exception {
        assertEquals(true, call("recording", "startRecordingService").value);
        // Robolectric records the start instead of running the service, so the test builds the
        // service itself from this intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("cn.clawchat.pocket.recording.START", started.getAction());
        ServiceController<RecordingForegroundService> service =
            Robolectric.buildService(RecordingForegroundService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        notification.actions[0].actionIntent.send();
        idle();
        assertEquals("cn.clawchat.pocket/recording stopRecordingRequested null", flutterCalls.get(0));

        assertEquals(true, call("recording", "stopRecordingService").value);
        assertEquals(RecordingForegroundService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
