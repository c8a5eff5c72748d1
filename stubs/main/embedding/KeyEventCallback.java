// Stand-in for the Flutter engine's key event callback: told whether the Flutter side handled a key.
package embedding;

public interface KeyEventCallback {
    void onKeyEventHandled(boolean handled);
}
