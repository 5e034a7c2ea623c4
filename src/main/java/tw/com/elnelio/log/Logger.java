/*
 * Static logging helpers that print to standard output or to the Android log only while their flag
 * is true, and both flags start false.
 */
package tw.com.elnelio.log;

import android.util.Log;

public class Logger {
    private static boolean androidLogEnabled = false;
    private static boolean consoleEnabled = false;

    public static void printConsole(String message) {
        if (consoleEnabled) {
            System.out.println(message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (androidLogEnabled) {
            Log.w(tag, message);
        }
    }
}
