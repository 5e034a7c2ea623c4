/*
 * Stand-in for the support library's permission helper under the shortened name that the app
 * uses; no served package holds it. It hands on to the framework's own permission calls.
 */
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;

public class a {

    /** The result of the permission check, PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Asks for the permissions; the answer comes to the activity's callback. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
