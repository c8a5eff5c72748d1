// Stand-in for a Flutter engine message, passed to a decoder.
package codec;

public interface Message {
}
