/*
 * Builds MainActivity with Robolectric, replaces the messenger's Flutter side with a recorder and
 * sends method calls to the activity's channels as the Flutter side would. call packs its key and
 * value arguments into a map and sends them on "cn.clawchat.pocket/" followed by the channel
 * suffix, with an Answer that records what the handler replied. idle runs the main looper's
 * pending tasks.
 */
package cn.clawchat.pocket;

import bridge.ChannelResult;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity and talks to it as the Flutter side does, through its messenger. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What the app invoked on the Flutter side: "channel method arguments". */
    protected final List<String> flutterCalls = new ArrayList<>();

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Replaced after setup, once onCreate has registered the channels; a recorded entry reads
        // like "cn.clawchat.pocket/audio audioState loading".
        activity.messenger.flutterSide = (channel, call) -> flutterCalls.add(channel + " " + call.method + " " + call.arguments);
    }

    /** Sends a call with arguments given as key, value pairs and returns its answer. */
    protected Answer call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments go in pairs; an odd count reads past the end of the array and throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Answer answer = new Answer();
        // Handlers may answer later, so tests read the answer's fields after idling when needed.
        activity.messenger.send("cn.clawchat.pocket/" + channel, method, arguments, answer);
        return answer;
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * count lets tests check that a reply came exactly once; notImplemented stores its own code so
     * tests can assert it.
     */
    public static final class Answer implements ChannelResult {
        public int count;
        public Object value;
        public String code;
        public String message;

        public void success(Object result) {
            count++;
            value = result;
        }

        public void error(String code, String message, Object details) {
            count++;
            this.code = code;
            this.message = message;
        }

        public void notImplemented() {
            count++;
            code = "notImplemented";
        }
    }
}
