// Stand-in for androidx's WindowInsetsCompat (not on Maven Central): holds the platform insets.
package insets;

import android.view.WindowInsets;

public final class InsetsWrapper {
    public final WindowInsets insets;

    public InsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }
}
