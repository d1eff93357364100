/* Stand-in for the Flutter embedding, which no registry serves. */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.platformHandlers.put(name, handler);
    }

    /** Sends a call to the Dart side; without a Dart handler it is dropped, as with no listener. */
    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler dart = messenger.dartHandlers.get(name);
        if (dart == null) return;
        // Runs the Dart handler at once on the calling thread; Flutter's MethodChannel hands the
        // call to the engine, and Dart handles it later.
        dart.onMethodCall(new MethodCall(method, arguments), new Result() {
            public void success(Object result) { }
            public void error(String errorCode, String errorMessage, Object errorDetails) { }
            public void notImplemented() { }
        });
    }
}
