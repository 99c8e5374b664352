// Stand-in for Flutter's Android embedding (no registry serves it): a method name and its
// arguments, a Map when argument(key) is used.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter's MethodCall, this stub does not read JSONObject arguments.
        return arguments == null ? null : ((Map<String, T>) arguments).get(key);
    }
}
