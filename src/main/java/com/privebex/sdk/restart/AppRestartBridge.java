/*
 * Static helper that cannot be instantiated. restartApp returns false, with no side effects, when
 * the activity is missing, finishing or destroyed, or when the package has no launch intent.
 */
package com.privebex.sdk.restart;

import android.app.Activity;
import android.content.Intent;

/** Restarts the host app: its launch activity in a new task, then this process ends. */
public final class AppRestartBridge {
    private AppRestartBridge() {
    }

    public static boolean restartApp(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        Intent launch = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        if (launch == null) {
            return false;
        }
        // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task and drops
        // the old back stack.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(launch);
        activity.finishAffinity();
        // This process ends here, so the true result below is normally never seen by the caller.
        android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }
}
