// Stand-in for Flutter's Android embedding (no registry serves it). The messenger also plays the
// Dart side, in memory and without a codec: send delivers a MethodCall to the handler set on a
// channel and hands its Result back, and received lists what the Java side sent with invokeMethod.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete class in this stub, whereas Flutter's BinaryMessenger is an interface that carries
 * encoded ByteBuffer messages.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invokeMethod(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** Calls a method as Dart would; a channel with no handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** What the Java side sent on the channel with invokeMethod, oldest first. */
    public List<MethodCall> received(String channel) {
        return sentToDart.getOrDefault(channel, new ArrayList<>());
    }
}
