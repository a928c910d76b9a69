package androidx.base.log;

/** SKELETON */
public class ErrorReporter {
    public static void report(String title, String detail) {
    }
}
