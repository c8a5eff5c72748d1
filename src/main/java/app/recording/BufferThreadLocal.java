/*
 * A thread-local whose value is an 8192-element buffer, created once per thread on that thread's
 * first get. Kind 0 gives a byte array and any other kind gives a char array, matching
 * BufferSupplier's rule for the same kind.
 */
package app.recording;

import java.util.function.Supplier;

public final class BufferThreadLocal extends ThreadLocal {
    public final int kind;
    public final Supplier supplier;

    public BufferThreadLocal(Supplier supplier, int kind) {
        this.kind = kind;
        this.supplier = supplier;
    }

    @Override  // java.lang.ThreadLocal
    public final Object initialValue() {
        switch (this.kind) {
            case 0:
                BufferSupplier bufferSupplier = (BufferSupplier) this.supplier;
                bufferSupplier.getClass();
                return new byte[8192];
            default:
                BufferSupplier bufferSupplier2 = (BufferSupplier) this.supplier;
                bufferSupplier2.getClass();
                return new char[8192];
        }
    }
}
