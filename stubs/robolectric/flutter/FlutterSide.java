// The start: launches MainActivity under Robolectric and plays the Flutter side. It sends each call
// of the file named by -Dcalls (a line: channel method {json arguments}) through the messenger and
// prints each answer, and each call or event the app sends back. Run as the README says.
package flutter;

import android.os.Looper;
import android.provider.Settings;

import bridge.ChannelResult;

import cn.clawchat.pocket.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlutterSide {
    @Test
    public void run() throws Exception {
        // The system's part: the MediaStore provider, every audio source playing for a minute, and
        // the device's ANDROID_ID.
        Robolectric.setupContentProvider(system.MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a7e21d04b86");
        activity.messenger.flutterSide = (channel, call) -> System.out.println("<- " + channel + " " + call.method + " " + call.arguments);
        for (String channel : activity.messenger.streams.keySet()) {
            activity.messenger.listen(channel, event -> System.out.println("<- " + channel + " event " + event));
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            String call = parts[0] + " " + parts[1];
            System.out.println("-> " + call);
            // A JSONObject, as Flutter's JSONMethodCodec gives; StandardMethodCodec would give a
            // Map.
            activity.messenger.send(parts[0], parts[1], parts.length > 2 ? new JSONObject(parts[2]) : null, new ChannelResult() {
                public void success(Object result) {
                    System.out.println("   " + call + " = " + result);
                }

                public void error(String code, String message, Object details) {
                    System.out.println("   " + call + " error " + code + ": " + message);
                }

                public void notImplemented() {
                    System.out.println("   " + call + " not implemented");
                }
            });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
