// Stand-in for Flutter's method and event channels: kind 1 is a method channel, 0 an event channel.
package platform;

import bridge.ChannelResult;
import calls.ChannelMethodCall;
import engine.PlatformMessenger;
import messaging.ChannelCallHandler;

public final class PlatformChannel {
    public final PlatformMessenger messenger;
    public final String name;
    public final int kind;

    public PlatformChannel(PlatformMessenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
    }

    public void setMethodCallHandler(ChannelCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void setStreamHandler(StreamListener listener) {
        messenger.streams.put(name, listener);
    }

    /** Sends a call to the Flutter side; the stand-in's Flutter side sends no reply to result. */
    public void invokeMethod(String method, Object arguments, ChannelResult result) {
        messenger.flutterSide.accept(name, new ChannelMethodCall(method, arguments));
    }
}
