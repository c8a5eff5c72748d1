// Stand-in for Flutter's stream handler on an event channel.
package platform;

public interface StreamListener {
    void onListen(EventEmitter sink);

    void onCancel();
}
