// Stand-in for a Flutter engine message codec.
package codec;

public interface MessageCodec {
}
