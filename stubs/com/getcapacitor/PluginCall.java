// Stand-in for the Capacitor runtime's PluginCall: one call from the web layer, with its JSON data.
package com.getcapacitor;

public class PluginCall {

    /** Whoever made the call: gets each outcome, data on a resolve, the message on a reject. */
    public interface Callback {
        void answer(JSObject data, String error);
    }

    private final JSObject data;
    private final Callback callback;

    /**
     * Capacitor builds its PluginCall with a message handler and call ids; here data and a
     * callback are enough.
     */
    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve(JSObject result) {
        callback.answer(result, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        callback.answer(null, message);
    }
}
