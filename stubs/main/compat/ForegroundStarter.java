// Stand-in for androidx's ContextCompat.startForegroundService (not on Maven Central).
package compat;

import android.content.Context;
import android.content.Intent;

public final class ForegroundStarter {
    public static void startForegroundService(Context context, Intent intent) {
        // Unlike ContextCompat, no startService fallback below API 26.
        context.startForegroundService(intent);
    }
}
