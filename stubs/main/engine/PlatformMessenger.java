// Stand-in for the Flutter engine's binary messenger: routes channel traffic by channel name
// between the app's handlers and the Flutter side (a test, or the calls-file start).
package engine;

import bridge.ChannelResult;
import calls.ChannelMethodCall;
import messaging.ChannelCallHandler;
import platform.EventEmitter;
import platform.StreamListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class PlatformMessenger {
    public final Map<String, ChannelCallHandler> handlers = new HashMap<>();
    public final Map<String, StreamListener> streams = new HashMap<>();
    /** The Flutter side: receives each call the app invokes, with its channel name. */
    public BiConsumer<String, ChannelMethodCall> flutterSide = (channel, call) -> { };

    /** The Flutter side sends a call to a channel; an exception the handler throws answers "error". */
    public void send(String channel, String method, Object arguments, ChannelResult result) {
        ChannelCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new ChannelMethodCall(method, arguments), result);
        } catch (Exception e) {
            // Flutter also sends the stack trace as details; this stub sends null.
            result.error("error", e.getMessage(), null);
        }
    }

    /** The Flutter side starts listening on an event channel. */
    public void listen(String channel, EventEmitter sink) {
        streams.get(channel).onListen(sink);
    }
}
