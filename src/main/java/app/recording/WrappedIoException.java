/*
 * An IOException that wraps another IOException, keeps its message and cause, and adds a
 * Serializable payload. getCause is narrowed to IOException.
 */
package app.recording;

import java.io.IOException;
import java.io.Serializable;

public final class WrappedIoException extends IOException {
    public static final int FORMAT_VERSION = 0;
    public final Serializable payload;

    public WrappedIoException(IOException cause, Serializable payload) {
        super(cause.getMessage(), cause);
        this.payload = payload;
    }

    @Override  // java.lang.Throwable
    public final synchronized IOException getCause() {
        return (IOException) super.getCause();
    }
}
