/*
 * A singleton that reads the insets of the current window from the context's WindowManager and
 * wraps them in an InsetsWrapper. getCurrentWindowMetrics requires API 30, so callers must run on
 * that level or later.
 */
package app.windowinsets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

import insets.InsetsWrapper;

public final class WindowInsetsReader {
    public static final WindowInsetsReader INSTANCE = new WindowInsetsReader();

    public final InsetsWrapper readWindowInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        return new InsetsWrapper(windowInsets);
    }
}
