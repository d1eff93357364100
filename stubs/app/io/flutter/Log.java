/* Stand-in for the Flutter embedding, which no registry serves. */
package io.flutter;

public final class Log {
    public static void e(String tag, String message) { android.util.Log.e(tag, message); }
}
