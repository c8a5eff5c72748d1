/*
 * Polls a task's status URL in a loop, turning each answer into an update of notification 7301
 * until the task ends. A done or failed status hands off to the service's result notification and
 * returns; other answers show a stage message. The loop also stops when the service sets
 * stopRequested or the thread is interrupted. It waits 5 seconds between polls, or 10 after a
 * failure.
 */
package app.channel;

import android.app.Notification;
import android.app.NotificationManager;

import cn.clawchat.pocket.TaskTrackingService;

import org.json.JSONObject;

public final class TaskStatusPoller implements Runnable {
    public final String taskId;
    public final TaskTrackingService service;
    public final String baseUrl;
    public final String endpoint;
    public final int requestCode;

    public TaskStatusPoller(TaskTrackingService service, String taskId, String baseUrl, String endpoint, int requestCode) {
        this.service = service;
        this.taskId = taskId;
        this.baseUrl = baseUrl;
        this.endpoint = endpoint;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        TaskTrackingService service = this.service;
        String taskId = this.taskId;
        String baseUrl = this.baseUrl;
        String endpoint = this.endpoint;
        int requestCode = this.requestCode;
        String url = endpoint;
        // A relative endpoint is joined to the base URL with a single slash between them
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            int baseEnd = baseUrl.length();
            while (baseEnd > 0 && baseUrl.charAt(baseEnd - 1) == '/') {
                baseEnd--;
            }
            int pathStart = 0;
            while (pathStart < endpoint.length() && endpoint.charAt(pathStart) == '/') {
                pathStart++;
            }
            // A base ending in api/ and the endpoint /tasks/7 join as api/tasks/7, however many
            // slashes each side carries.
            url = baseUrl.substring(0, baseEnd) + "/" + endpoint.substring(pathStart);
        }
        // Counts consecutive failed polls; any handled response resets it to 0.
        int failures = 0;
        while (!service.stopRequested && !Thread.currentThread().isInterrupted()) {
            try {
                JSONObject json = TaskTrackingService.fetchJson(url);
                try {
                    // optString yields an empty string for a missing key, so the switch below
                    // never sees null and falls to the generic message.
                    String status = json.optString("status");
                    String processingStage = json.optString("processing_stage");
                    if ("done".equals(status)) {
                        service.showResultNotification(taskId, true, "文字、重点和摘要已经生成", requestCode);
                        return;
                    }
                    if ("failed".equals(status)) {
                        String error = json.optString("error");
                        // The server's error text goes through cleanTranscript before it is shown.
                        String text = TaskTrackingService.cleanTranscript(error);
                        service.showResultNotification(taskId, false, text, requestCode);
                        return;
                    }
                    String text;
                    switch (processingStage) {
                        case "analyzing":
                            text = "正在提炼重点和生成总结";
                            break;
                        case "transcribing":
                            text = "正在把录音转成文字";
                            break;
                        case "routing":
                            text = "正在匹配专业机器人";
                            break;
                        default:
                            text = "录音正在后台处理中";
                            break;
                    }
                    NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
                    Notification notification = service.buildProgressNotification(taskId, text);
                    // Progress and the retry message share this id, so each update replaces the
                    // previous one.
                    notificationManager.notify(7301, notification);
                    failures = 0;
                } catch (Exception responseError) {
                    // A response that cannot be handled counts as a failure like a network error
                    throw responseError;
                }
            } catch (Exception e) {
                failures++;
                // Only the first failure in a run shows the retry message, so repeated failures do
                // not renotify on every poll.
                if (failures == 1) {
                    NotificationManager notificationManager2 = service.getSystemService(NotificationManager.class);
                    Notification notification2 = service.buildProgressNotification(taskId, "网络波动，正在重新查询");
                    notificationManager2.notify(7301, notification2);
                }
            }
            // Backs off to 10 seconds while the last poll failed, else 5 seconds.
            long j = failures > 0 ? 10000L : 5000L;
            try {
                Thread.sleep(j);
            } catch (InterruptedException unused) {
                return;
            }
        }
    }
}
