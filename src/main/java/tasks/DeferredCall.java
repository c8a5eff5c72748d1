package tasks;

import app.channel.UpdateInstaller;

/** Runs a call later on a handler with a value captured now: kind 8 reports a failed update check. */
public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object value;

    public DeferredCall(Object owner, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kinds other than 8 do nothing.
        switch (this.kind) {
            case 8:
                ((UpdateInstaller) this.owner).sendFailure(((Exception) this.value).getMessage());
                return;
        }
    }
}
