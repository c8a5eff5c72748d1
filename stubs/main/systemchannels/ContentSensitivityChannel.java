// Stand-in for Flutter's content sensitivity system channel: hands get and set calls to its handler.
package systemchannels;

import app.sensitivity.ContentSensitivityController;
import bridge.ChannelResult;
import calls.ChannelMethodCall;
import messaging.ChannelCallHandler;
import platform.PlatformChannel;

public final class ContentSensitivityChannel implements ChannelCallHandler {
    public ContentSensitivityController handler;

    public ContentSensitivityChannel(PlatformChannel channel) {
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(ChannelMethodCall call, ChannelResult result) {
        if ("getContentSensitivity".equals(call.method)) {
            result.success(handler.getContentSensitivity());
        } else if ("setContentSensitivity".equals(call.method)) {
            handler.setContentSensitivity(((Number) call.argument("sensitivity")).intValue());
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
