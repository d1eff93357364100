/* Stand-in for the Flutter embedding, which no registry serves. */
package io.flutter.embedding.android;

public final class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }
}
