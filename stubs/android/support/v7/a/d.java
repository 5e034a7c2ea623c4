/*
 * Stand-in for the support library's activity base class under the shortened name that the app
 * uses; no served package holds it. It is a plain android.app.Activity.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
