/*
 * Stand-in for androidx.core's ActivityCompat (not served as a jar): the permission check, handed
 * on to the platform.
 */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
