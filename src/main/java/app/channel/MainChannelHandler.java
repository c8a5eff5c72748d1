/*
 * Answers method calls from platform channels, with the kind value choosing the branch: audio
 * playback, the launch link, notification permission and task tracking, sharing, picking and
 * copying audio documents, WeChat authorization, opening HTTPS links, or the recording foreground
 * service. Audio calls share state on MainActivity with the three MediaPlayer listeners, which
 * take over after prepareAsync. That state is the player, URL, prepared flag, pending seek, speed
 * and progress handler. Most paths answer the ChannelResult at once. The audio picker and
 * authorization paths instead park it on the activity or PendingResultHolder, to be answered
 * outside this method. Unknown methods get notImplemented.
 */
package app.channel;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import cn.clawchat.pocket.MainActivity;
import cn.clawchat.pocket.RecordingForegroundService;
import cn.clawchat.pocket.TaskTrackingService;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import compat.ForegroundStarter;

import calls.ChannelMethodCall;

import messaging.ChannelCallHandler;

import playback.PositionUpdater;

import kotlin.ranges.RangesKt;

import kotlin.io.CloseableKt;

import bridge.ChannelResult;

import app.recording.IoUtils;
import compat.ActivityCompat;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 处理各平台通道的方法调用，kind 决定对应的通道。
 */
public final class MainChannelHandler implements ChannelCallHandler {
  /**
   * Selects the branch in onMethodCall: 0 to 6 each have a case, and any other value falls to the
   * recording-service branch.
   */
  public final int kind;
  /**
   * Gives every branch its context and holds the audio fields, the launch intent and the pending
   * picker result that the branches read and write.
   */
  public final MainActivity activity;

  public MainChannelHandler(MainActivity activity, int i) {
    this.kind = i;
    this.activity = activity;
  }

  @Override
  public final void onMethodCall(ChannelMethodCall call, ChannelResult result) {
    switch (this.kind) {
      case 0: {
        MainActivity activity = this.activity;
        String method = call.method;
        if (method != null) {
          switch (method) {
            case "toggle": {
              // A missing url becomes "", so the blank check below rejects missing and
              // whitespace-only URLs alike.
              String url = (String) call.argument("url");
              if (url == null) {
                url = "";
              }
              PositionUpdater positionUpdater = activity.positionUpdater;
              Handler handler = activity.progressHandler;
              if (StringsKt.isBlank(url)) {
                result.error("missing_url", "Audio URL is empty", null);
                return;
              }
              MediaPlayer mediaPlayer = activity.audioPlayer;
              // Pause or resume happens in place only for the same URL on a prepared player. A
              // second toggle for the same URL while it is still loading does not match here; it
              // releases the loading player and starts loading again.
              if (mediaPlayer != null && Objects.equals(activity.audioUrl, url) && activity.audioPrepared) {
                if (mediaPlayer.isPlaying()) {
                  mediaPlayer.pause();
                  // Stops the progress ticks while paused, and sends the final position once so
                  // the listener sees where playback stopped.
                  handler.removeCallbacks(positionUpdater);
                  activity.sendAudioPosition(mediaPlayer);
                  activity.sendAudioState("paused");
                  result.success("paused");
                  return;
                }
                mediaPlayer.start();
                // Removing before posting leaves a single queued run of the updater instead of
                // adding one per resume.
                handler.removeCallbacks(positionUpdater);
                handler.post(positionUpdater);
                activity.sendAudioState("playing");
                result.success("playing");
                return;
              }
              // Resets the state before the new player exists. With audioPrepared false, seek and
              // setSpeed will not touch the player until AudioPreparedListener sets it true. A
              // pendingSeekMs of -1 means no seek is queued.
              activity.releasePlayer();
              activity.audioUrl = url;
              activity.audioPrepared = false;
              activity.pendingSeekMs = -1;
              MediaPlayer newPlayer = new MediaPlayer();
              activity.audioPlayer = newPlayer;
              newPlayer.setAudioAttributes(
                  new AudioAttributes.Builder()
                      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                      .setUsage(AudioAttributes.USAGE_MEDIA)
                      .build());
              try {
                if (url.startsWith("content://")) {
                  newPlayer.setDataSource(activity, Uri.parse(url));
                } else {
                  newPlayer.setDataSource(url);
                }
              } catch (IOException e) {
                // A source that cannot be opened releases the failed player and answers the call
                // with an error.
                activity.releasePlayer();
                result.error("load_failed", e.getMessage(), null);
                return;
              }
              // From here the listeners drive the player: onPrepared applies the queued seek and
              // the speed and then starts playback, while completion and error both release the
              // player.
              newPlayer.setOnPreparedListener(new AudioPreparedListener(activity));
              newPlayer.setOnCompletionListener(new AudioCompletionListener(activity));
              newPlayer.setOnErrorListener(new AudioErrorListener(activity));
              // prepareAsync returns at once, so the call answers "loading"; the "playing" state
              // arrives later from AudioPreparedListener.
              newPlayer.prepareAsync();
              activity.sendAudioState("loading");
              result.success("loading");
              return;
            }
            case "stop":
              activity.releasePlayer();
              result.success("stopped");
              return;
            case "seek": {
              Integer num = (Integer) call.argument("positionMs");
              // A missing positionMs counts as 0.
              int intValue = num == null ? 0 : num.intValue();
              MediaPlayer mediaPlayer = activity.audioPlayer;
              if (mediaPlayer == null) {
                result.error("player_unavailable", "Audio player is not ready", null);
                return;
              }
              // Negative positions become 0, so -500 seeks to 0.
              int position = Math.max(intValue, 0);
              if (activity.audioPrepared) {
                int duration = mediaPlayer.getDuration();
                // The position is clamped to the duration, and a negative duration counts as 0.
                // For example, 90000 with a duration of 60000 seeks to 60000, while any position
                // with a duration of -1 seeks to 0.
                int clamped = RangesKt.coerceAtMost(position, duration >= 0 ? duration : 0);
                mediaPlayer.seekTo(clamped);
                activity.sendAudioPosition(mediaPlayer);
                result.success(Integer.valueOf(clamped));
                return;
              }
              // 播放器尚未就绪，记下位置，准备完成后再跳转
              activity.pendingSeekMs = position;
              // Answers with the requested position unclamped, because the duration is not known
              // yet; onPrepared clamps it when it applies the seek.
              result.success(Integer.valueOf(position));
              return;
            }
            case "setSpeed": {
              Double d = (Double) call.argument("speed");
              // A missing speed counts as 1.0.
              float speed = (float) (d == null ? 1.0d : d.doubleValue());
              // Clamps the speed to the range 0.75 to 2.0: 0.5 becomes 0.75, 3.0 becomes 2.0, and
              // 1.25 is kept.
              float limit = 0.75f;
              if (!(speed < 0.75f)) {
                limit = 2.0f;
                if (speed > 2.0f) {
                  speed = limit;
                }
              } else {
                speed = limit;
              }
              // The speed is stored even when no player is prepared, so AudioPreparedListener
              // applies it to the next load.
              activity.playbackSpeed = speed;
              MediaPlayer mediaPlayer = activity.audioPlayer;
              // Only a prepared player gets new playback params now; a loading player picks up the
              // stored speed in onPrepared.
              if (mediaPlayer != null && activity.audioPrepared) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
              }
              result.success(Double.valueOf(speed));
              return;
            }
            default:
              break;
          }
        }
        // Reached for a null method name or any name not matched above.
        result.notImplemented();
        return;
      }
      case 1: {
        Activity activity = this.activity;
        if (Objects.equals(call.method, "getInitialLink")) {
          Intent intent = activity.getIntent();
          // Answers with the data string of the launching intent, or null when there is no intent
          // or it has no data.
          result.success(intent != null ? intent.getDataString() : null);
          return;
        }
        result.notImplemented();
        return;
      }
      case 2: {
        MainActivity activity = this.activity;
        String method = call.method;
        if (Objects.equals(method, "requestNotificationPermission")) {
          int sdk = Build.VERSION.SDK_INT;
          // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so it counts as
          // granted.
          boolean granted = sdk < 33
              || ActivityCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
          // The request dialog is started with request code 4102, but the call answers with the
          // state before the dialog, so a first request answers false whatever the user then
          // chooses.
          if (!granted && sdk >= 33) {
            ActivityCompat.requestPermissions(activity,
                new String[]{"android.permission.POST_NOTIFICATIONS"},
                4102);
          }
          result.success(Boolean.valueOf(granted));
        } else if (Objects.equals(method, "trackTask")) {
          String taskId = (String) call.argument("taskId");
          if (taskId == null) {
            taskId = "";
          }
          String baseUrl = (String) call.argument("baseUrl");
          if (baseUrl == null) {
            baseUrl = "";
          }
          String statusUrl = (String) call.argument("statusUrl");
          if (statusUrl == null) {
            statusUrl = "";
          }
          // All three arguments must be non-blank; otherwise no service is started.
          if (StringsKt.isBlank(taskId) || StringsKt.isBlank(baseUrl) || StringsKt.isBlank(statusUrl)) {
            result.error("missing_task", "Task tracking arguments are incomplete", null);
          } else {
            Intent intent = new Intent(
                activity,
                TaskTrackingService.class);
            intent.putExtra("task_id", taskId);
            intent.putExtra("base_url", baseUrl);
            intent.putExtra("status_url", statusUrl);
            // From API 26 the service is started through ForegroundStarter.startForegroundService,
            // and earlier versions use plain startService.
            if (Build.VERSION.SDK_INT >= 26) {
              ForegroundStarter.startForegroundService(activity, intent);
            } else {
              activity.startService(intent);
            }
            result.success(Boolean.TRUE);
          }
        } else {
          result.notImplemented();
        }
        return;
      }
      case 3: {
        Context context = this.activity;
        String method = call.method;
        if (method != null) {
          switch (method) {
            case "shareFile": {
                // A blank or missing title and file name fall back to fixed defaults, but a blank
                // path is an error.
                String title = (String) call.argument("title");
                if (title == null) {
                  title = "";
                }
                if (StringsKt.isBlank(title)) {
                  title = "分享录音";
                }
                String fileName = (String) call.argument("fileName");
                if (fileName == null) {
                  fileName = "";
                }
                if (StringsKt.isBlank(fileName)) {
                  fileName = "录音.m4a";
                }
                String path = (String) call.argument("path");
                if (path == null) {
                  path = "";
                }
                if (StringsKt.isBlank(path)) {
                  result.error("recording_missing", "录音文件不存在", null);
                  return;
                }
                try {
                  // A content URI is shared as it is. Any other value is taken as a file path,
                  // must exist, and is wrapped by FileProvider under the authority made of the
                  // package name plus ".fileprovider".
                  Uri uri = Uri.parse(path);
                  if (!Objects.equals(uri.getScheme(), "content")) {
                    File file = new File(path);
                    if (!file.exists()) {
                      result.error("recording_missing", "录音文件不存在", null);
                      return;
                    } else {
                      uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    }
                  }
                  // The extension is taken after the last dot of fileName and lowercased, so
                  // "Note.M4A" gives "m4a" and a name with no dot gives "".
                  String extension = StringsKt.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
                  String type = context.getContentResolver().getType(uri);
                  if (type == null) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (type == null) {
                      type = "audio/*";
                    }
                  }
                  Intent intent = new Intent("android.intent.action.SEND");
                  intent.setType(type);
                  intent.putExtra("android.intent.extra.SUBJECT", title);
                  intent.putExtra("android.intent.extra.STREAM", uri);
                  // The ClipData and the read-grant flag together let the chosen app read the URI.
                  intent.setClipData(ClipData.newRawUri(fileName, uri));
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  context.startActivity(Intent.createChooser(intent, title));
                  // Answers as soon as the chooser starts, not after the user picks a target, and
                  // returns the shared URI as a string.
                  result.success(uri.toString());
                  return;
                } catch (Exception e) {
                  // Any exception raised here, including one from FileProvider for a path outside
                  // its roots, is answered as share_failed.
                  result.error("share_failed", e.getMessage(), null);
                  return;
                }
              }
            case "shareText": {
                String title = (String) call.argument("title");
                if (title == null) {
                  title = "";
                }
                String text = (String) call.argument("text");
                if (text == null) {
                  text = "";
                }
                // Unlike the other share calls, an empty title or text is sent as it is, with no
                // default.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.SUBJECT", title);
                intent.putExtra("android.intent.extra.TEXT", text);
                context.startActivity(Intent.createChooser(intent, title));
                result.success(null);
                return;
              }
            case "shareTextFile": {
                String title = (String) call.argument("title");
                if (title == null) {
                  title = "";
                }
                if (StringsKt.isBlank(title)) {
                  title = "录音整理结果";
                }
                String rawName = (String) call.argument("fileName");
                if (rawName == null) {
                  rawName = "";
                }
                if (StringsKt.isBlank(rawName)) {
                  rawName = "VoiceMemo-录音整理结果.txt";
                }
                // Every character outside ASCII letters, digits, dot, underscore, hyphen and the
                // CJK range U+4E00 to U+9FFF becomes "_". So "my notes/1.txt" becomes
                // "my_notes_1.txt", and the name cannot carry a path separator.
                String safeName = Pattern.compile("[^A-Za-z0-9._\\-\\u4e00-\\u9fff]").matcher(rawName)
                    .replaceAll("_");
                // The suffix check ignores case: "a.TXT" is kept, while "a.md" becomes "a.md.txt".
                if (!StringsKt.endsWith(safeName, ".txt", true)) {
                  safeName = safeName.concat(".txt");
                }
                String text = (String) call.argument("text");
                if (text == null) {
                  text = "";
                }
                try {
                  // Files go under cache/shared-results, and a later share with the same safe name
                  // overwrites the earlier file.
                  File dir = new File(context.getCacheDir(), "shared-results");
                  dir.mkdirs();
                  File file = new File(dir, safeName);
                  Charset charset = Charsets.UTF_8;
                  FileOutputStream stream = new FileOutputStream(file);
                  // On a failed write, closeFinally closes the stream while keeping the original
                  // throwable, which is then rethrown; the normal path closes the stream before
                  // building the URI.
                  try {
                    stream.write(text.getBytes(charset));
                  } catch (Throwable e) {
                    CloseableKt.closeFinally(stream, e);
                    throw e;
                  }
                  stream.close();
                  // The URI is built only after the stream is closed, so the receiving app reads
                  // the complete text.
                  Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                  Intent intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.SUBJECT", title);
                  intent.putExtra("android.intent.extra.STREAM", uri);
                  intent.setClipData(ClipData.newRawUri(safeName, uri));
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  context.startActivity(
                      Intent.createChooser(intent, title));
                  result.success(uri.toString());
                  return;
                } catch (Exception e) {
                  result.error("share_failed", e.getMessage(), null);
                  return;
                }
              }
          }
        }
        result.notImplemented();
        return;
      }
      case 4: {
        MainActivity activity = this.activity;
        String method = call.method;
        if (Objects.equals(method, "pickAudioDocument")) {
          // Only one pick may be open at a time. The parked result blocks further picks until it
          // is cleared outside this method.
          if (activity.pendingAudioPick != null) {
            result.error("pick_in_progress", "Another audio picker is open", null);
          } else {
            activity.pendingAudioPick = result;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("audio/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", MainActivity.AUDIO_MIME_TYPES);
            // 读写授权，并允许持久保留
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
              // If the picker cannot start, the parked result is cleared so later picks are not
              // blocked, and the call is answered with an error.
              activity.startActivityForResult(intent, 4104);
            } catch (Exception e) {
              activity.pendingAudioPick = null;
              result.error("pick_unavailable", e.getMessage(), null);
            }
          }
        } else if (Objects.equals(method, "materializeAudioDocument")) {
          String uriString = (String) call.argument("uri");
          if (uriString == null) {
            uriString = "";
          }
          String name = (String) call.argument("name");
          if (name == null) {
            name = "";
          }
          if (StringsKt.isBlank(name)) {
            name = "audio.bin";
          }
          if (!uriString.startsWith("content://")) {
            result.error("invalid_uri", "Audio document URI is invalid", null);
          } else {
            // 把所选文档复制到缓存目录，返回本地路径
            try {
              InputStream input = activity.getContentResolver().openInputStream(Uri.parse(uriString));
              if (input == null) {
                // A null stream is turned into FileNotFoundException so that it maps to
                // source_missing below.
                throw new FileNotFoundException(uriString);
              }
              // Uses the same character filter as shareTextFile, so "a/b.m4a" becomes "a_b.m4a".
              String safeName = Pattern.compile("[^A-Za-z0-9._\\-\\u4e00-\\u9fff]")
                  .matcher(name)
                  .replaceAll("_");
              File dir = new File(activity.getCacheDir(), "upload-sources");
              dir.mkdirs();
              // A millisecond timestamp prefix such as "<millis>-a_b.m4a" keeps repeated copies of
              // the same name apart.
              File target = new File(dir, System.currentTimeMillis() + "-" + safeName);
              // The output stream is closed before the input stream. Either close goes through
              // closeFinally on failure and the throwable is rethrown to the handlers below.
              try {
                FileOutputStream output = new FileOutputStream(target);
                try {
                  IoUtils.copy(input, output);
                } catch (Throwable e) {
                  CloseableKt.closeFinally(output, e);
                  throw e;
                }
                output.close();
              } catch (Throwable e) {
                CloseableKt.closeFinally(input, e);
                throw e;
              }
              input.close();
              // Answers with the absolute path of the cached copy.
              result.success(target.getAbsolutePath());
            } catch (FileNotFoundException e) {
              result.error("source_missing", "源文件已不存在，请重新选择", null);
            } catch (SecurityException e) {
              result.error("source_missing", "源文件已不存在，请重新选择", null);
            } catch (Exception e) {
              result.error("source_read_failed", e.getMessage(), null);
            }
          }
        } else {
          result.notImplemented();
        }
        return;
      }
      case 5: {
        MainActivity activity = this.activity;
        String method = call.method;
        if (Objects.equals(method, "isAvailable")) {
          IWXAPI api = activity.getWeChatApi();
          // Answers true only when the API object exists and the app is installed; a missing API
          // answers false rather than an error.
          result.success(Boolean.valueOf(api != null && api.isWXAppInstalled()));
        } else if (Objects.equals(method, "authorize")) {
          IWXAPI api = activity.getWeChatApi();
          if (api == null) {
            result.error("wechat_not_configured", "微信登录尚未配置完成", null);
          } else if (!api.isWXAppInstalled()) {
            result.error("wechat_not_installed", "请先安装微信", null);
          } else {
            boolean claimed;
            // The pending callback is claimed under a lock on PendingResultHolder.INSTANCE, so
            // only one authorize can hold it and a concurrent second call gets
            // wechat_auth_in_progress.
            synchronized (PendingResultHolder.INSTANCE) {
              claimed = PendingResultHolder.pendingCallback == null;
              if (claimed) {
                PendingResultHolder.pendingCallback = result;
              }
            }
            if (!claimed) {
              result.error("wechat_auth_in_progress", "微信登录正在进行", null);
              return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // Each request carries a fresh random state string.
            req.state = UUID.randomUUID().toString();
            // If sendReq fails, the slot is freed so a later authorize can proceed. If it
            // succeeds, this call stays unanswered here and waits on the stored callback.
            if (!api.sendReq(req)) {
              synchronized (PendingResultHolder.INSTANCE) {
                PendingResultHolder.pendingCallback = null;
              }
              result.error("wechat_auth_failed", "无法启动微信登录", null);
            }
          }
        } else {
          result.notImplemented();
        }
        return;
      }
      case 6: {
        Context context = this.activity;
        if (Objects.equals(call.method, "open")) {
          String url = (String) call.argument("url");
          if (url == null) {
            url = "";
          }
          if (!url.startsWith("https://")) {
            result.error("invalid_url", "Only HTTPS links are allowed", null);
          } else {
            try {
              // startActivity can throw, for example when no app handles the link; that failure is
              // answered as open_failed.
              context.startActivity(new Intent("android.intent.action.VIEW",
                  Uri.parse(url)));
              result.success(null);
            } catch (Exception e) {
              result.error("open_failed", e.getMessage(), null);
            }
          }
        } else {
          result.notImplemented();
        }
        return;
      }
      default: {
        Context context = this.activity;
        String method = call.method;
        // This branch covers kind 7 and any value not matched above.
        if (Objects.equals(method, "startRecordingService")) {
          Intent intent = new Intent(context, RecordingForegroundService.class);
          // The START action is set on the intent for RecordingForegroundService; the stop call
          // below sends a plain stopService instead.
          intent.setAction("cn.clawchat.pocket.recording.START");
          if (Build.VERSION.SDK_INT >= 26) {
            ForegroundStarter.startForegroundService(context, intent);
          } else {
            context.startService(intent);
          }
          result.success(Boolean.TRUE);
        } else if (Objects.equals(method, "stopRecordingService")) {
          // Answers true whether or not the service was running.
          context.stopService(
              new Intent(context,
                  RecordingForegroundService.class));
          result.success(Boolean.TRUE);
        } else {
          result.notImplemented();
        }
        return;
      }
    }
  }
}
