package app.channel;

import bridge.ChannelResult;

/**
 * Holds one channel callback shared across the process, waiting for a later result.
 */
public final class PendingResultHolder {
    public static final PendingResultHolder INSTANCE = new PendingResultHolder();
    public static ChannelResult pendingCallback;

    // Reports the error to the waiting callback, if any, and forgets it.
    public synchronized void deliverAndClear(String code, String message) {
        ChannelResult channelResult = pendingCallback;
        if (channelResult != null) {
            channelResult.error(code, message, null);
        }
        pendingCallback = null;
    }
}
