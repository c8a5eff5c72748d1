/*
 * Static stream helpers. One closes a resource and swallows any failure from close. The other
 * pumps one stream into another and reports how many bytes were moved. The static initializer sets
 * up a shared empty byte array.
 */
package app.recording;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public abstract class IoUtils {
    public static final byte[] EMPTY_BYTES;

    static {
        char separatorChar = File.separatorChar;
        EMPTY_BYTES = new byte[0];
        System.lineSeparator();
        LineSeparator.LF.getClass();
        LineSeparator.CRLF.getClass();
        BufferSupplier bufferSupplier = new BufferSupplier(0);
        new BufferThreadLocal(bufferSupplier, 0);
        BufferSupplier bufferSupplier2 = new BufferSupplier(1);
        new BufferThreadLocal(bufferSupplier2, 1);
    }

    /**
     * A null argument does nothing. Any Exception thrown by close is discarded, so callers get no
     * sign that the close failed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static int copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        Objects.requireNonNull(inputStream, "inputStream");
        Objects.requireNonNull(outputStream, "outputStream");
        // The total is kept as a long so that streams larger than 2 GiB do not wrap the count.
        long count = 0;
        while (true) {
            int read = inputStream.read(buffer);
            if (-1 == read) {
                break;
            }
            outputStream.write(buffer, 0, read);
            count += read;
        }
        // When the total passes Integer.MAX_VALUE, all bytes have still been copied but -1 is
        // returned. For example, 3,000,000,000 bytes copied gives -1.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }
}
