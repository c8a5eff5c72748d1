// Stand-in for Flutter's event sink: the app sends one event to the listening Flutter side.
package platform;

public interface EventEmitter {
    void success(Object event);
}
