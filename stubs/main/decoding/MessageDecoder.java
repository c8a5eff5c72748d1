// Stand-in for the Flutter engine's message decoder: turns a message into what its codec reads.
package decoding;

import codec.Message;

public interface MessageDecoder {
    Object decode(Message message);
}
