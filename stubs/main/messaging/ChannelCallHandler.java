// Stand-in for Flutter's method call handler; a handler may throw, and the messenger answers "error".
package messaging;

import bridge.ChannelResult;
import calls.ChannelMethodCall;

public interface ChannelCallHandler {
    void onMethodCall(ChannelMethodCall call, ChannelResult result) throws Exception;
}
