// Stand-in for androidx's ActivityCompat (not on Maven Central): runtime permission check and request.
package compat;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
