// Stand-in for Flutter's method call result: the one answer to a call.
package bridge;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
