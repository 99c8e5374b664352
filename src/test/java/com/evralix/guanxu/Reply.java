/*
 * Test helper that sends a method call on a channel as the Dart side and records whichever of
 * success, error or notImplemented comes back.
 */
package com.evralix.guanxu;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/** What the Java side answered to a call made as the Dart side. */
public final class Reply implements MethodChannel.Result {
    /**
     * At most one of these three is set per call; if none is set, the handler had not answered
     * when call returned.
     */
    public Object value;
    public String errorCode;
    public boolean notImplemented;

    public static Reply call(BinaryMessenger messenger, String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        // Fields are read as soon as send returns, so this only captures answers given
        // synchronously.
        messenger.send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    public static BinaryMessenger messengerOf(MainActivity activity) {
        // The engine's Dart executor messenger is the one MainActivity registers its channels on.
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        // Only the code is kept; the message and the details are dropped.
        errorCode = code;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
