/*
 * Writes an error title and its detail to the Android log under the tag ErrorReporter.
 */
package androidx.base.log;

import android.util.Log;

public class ErrorReporter {
    public static void report(String title, String detail) {
        Log.e("ErrorReporter", title + ": " + detail);
    }
}
