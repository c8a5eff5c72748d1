// Stand-in for the Flutter engine's reply callback on a message sent to the Flutter side.
package messaging;

public interface BinaryListener {
    void reply(Object reply);
}
