/*
 * Stand-in for Flutter's BinaryMessenger, which no registry serves: an in-memory link between the
 * platform channels and a Dart side that a test or the start command drives. The Dart side calls
 * platform methods and reads their replies (callFromDart), listens on event channels (listenFromDart,
 * cancelFromDart) and answers the platform's invokeMethod (setDartHandler).
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    /** Dart calls a platform method; reply gets the platform's answer. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    /** Dart starts listening on an event channel; sink gets each event. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        // A second listen calls onListen again with no onCancel first; Flutter's EventChannel
        // cancels the active stream before it starts a new one.
        if (handler != null) handler.onListen(arguments, sink);
    }

    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    /** The Dart side's handler for the platform's invokeMethod on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }
}
