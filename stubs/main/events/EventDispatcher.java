// Stand-in for the Flutter plugin type of PublicRecordingStore.uploadClient (a field type only).
package events;

public interface EventDispatcher {
}
