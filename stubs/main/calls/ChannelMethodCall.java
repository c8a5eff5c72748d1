// Stand-in for Flutter's method call: a method name and its arguments (a Map or a JSONObject).
package calls;

import org.json.JSONObject;

import java.util.Map;

public final class ChannelMethodCall {
    public final String method;
    public final Object arguments;

    public ChannelMethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it is absent. */
    public Object argument(String key) {
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            Object value = ((JSONObject) arguments).opt(key);
            return value == JSONObject.NULL ? null : value;
        }
        // Flutter's MethodCall throws here; this stub gives null.
        return null;
    }
}
