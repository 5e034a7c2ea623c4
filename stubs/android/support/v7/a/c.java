/*
 * Stand-in for the support library's alert dialog under the shortened names that the app uses;
 * no served package holds them. Its builder c.a hands every call on to
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the title. */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Sets the message. */
        public a b(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        /** Sets the icon. */
        public a c(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        /** Sets the positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Sets the negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** Builds and shows the dialog. */
        public AlertDialog c() {
            return builder.show();
        }
    }
}
