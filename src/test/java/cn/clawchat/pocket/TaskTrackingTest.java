/*
 * Tests task tracking against a local TaskServer whose per-path status JSON the test changes
 * between polls. trackTask starts TaskTrackingService, which polls each task's status URL on its
 * own thread and posts progress and per-task result notifications from there. Later trackTask
 * calls are delivered to the same service instance. In these tests it stops itself only after both
 * tasks have ended.
 */
package cn.clawchat.pocket;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.TaskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskTrackingTest extends ChannelTestBase {
    TaskServer server;
    ServiceController<TaskTrackingService> service;

    @Before
    public void startServer() throws Exception {
        server = new TaskServer(0);
    }

    @After
    public void stop() {
        // The service is built only by track, so tests that never call it leave this null.
        if (service != null) {
            service.destroy();
        }
        server.http.stop(0);
    }

    /** Plays the system: runs the service with the intent that trackTask started. */
    private void track(String statusUrl) {
        assertEquals(true, call("task-tracking", "trackTask", "taskId", "t1", "baseUrl", server.baseUrl() + "/", "statusUrl", statusUrl).value);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(TaskTrackingService.class, started).create().startCommand(0, 1);
    }

    /** Waits for notification tag/id to show text, as the poller's thread posts it. */
    private Notification awaitNotification(String tag, int id, String text) throws InterruptedException {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Tries up to 200 times with 50 ms sleeps, about ten seconds, because the notification is
        // posted from another thread.
        for (int i = 0; i < 200; i++) {
            Notification notification = shadowOf(manager).getNotification(tag, id);
            // String.valueOf turns a missing text into "null", so an absent text simply fails the
            // match.
            if (notification != null && text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("notification " + id + " never showed " + text);
    }

    @Test
    public void trackedTasksEachEndInAResultNotification() throws Exception {
        server.statuses.put("/tasks/t1", "{\"status\":\"processing\"}");
        server.statuses.put("/tasks/t2", "{\"status\":\"done\"}");
        track("/tasks/t1");
        call("task-tracking", "trackTask", "taskId", "t2", "baseUrl", server.baseUrl(), "statusUrl", "/tasks/t2");
        // The second trackTask starts the service again; delivering that intent to the same
        // instance adds t2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        awaitNotification("t2", 7302, "文字、重点和摘要已经生成");
        // t2 has finished but t1 is still processing, so the service keeps running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        server.statuses.put("/tasks/t1", "{\"status\":\"done\"}");
        Notification result = awaitNotification("t1", 7302, "文字、重点和摘要已经生成");
        assertEquals("录音处理完成", result.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(result.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void missingArgumentsStartNothing() {
        assertEquals("missing_task", call("task-tracking", "trackTask", "taskId", "t1", "baseUrl", " ", "statusUrl", "/s").code);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pollerTellsStagesFailureAndNetworkTrouble() throws Exception {
        // Each processing stage has its own progress text; the service is destroyed after each
        // stage so the next track starts fresh.
        String[][] stages = {
            {"routing", "正在匹配专业机器人"}, {"transcribing", "正在把录音转成文字"},
            {"analyzing", "正在提炼重点和生成总结"}, {"queued", "录音正在后台处理中"}};
        for (String[] stage : stages) {
            server.statuses.put("/s", "{\"status\":\"processing\",\"processing_stage\":\"" + stage[0] + "\"}");
            track(server.baseUrl() + "/s");
            awaitNotification(null, 7301, stage[1]);
            service.destroy();
        }
        // The error text is trimmed and its inner whitespace run collapsed to one space, so the
        // padded, newline-split error shows as upload broken.
        server.statuses.put("/s", "{\"status\":\"failed\",\"error\":\"  upload\\n  broken \"}");
        track("s");
        awaitNotification("t1", 7302, "upload broken");

        // A status path with no entry on the server fails the fetch, and the progress notification
        // shows the retry text.
        track("/missing");
        awaitNotification(null, 7301, "网络波动，正在重新查询");
    }
}
