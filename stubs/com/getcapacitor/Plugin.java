// Stand-in for the Capacitor runtime's Plugin: the base of a native plugin, with its listeners and permission requests.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

    static final int PERMISSION_REQUEST_CODE = 9538;

    private BridgeActivity activity;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
    private PluginCall permissionCall;
    private String permissionCallbackName;

    void setActivity(BridgeActivity activity) {
        this.activity = activity;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Web layer: addListener({ eventName }) — the call resolves once for each such event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), k -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
    }

    /** Asks Android for the permissions of the alias; its answer goes to the @PermissionCallback method callbackName. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) {
                permissionCall = call;
                permissionCallbackName = callbackName;
                // Uses Activity.requestPermissions with one fixed request code; Capacitor's
                // plugins launch their requests through a registered activity result launcher
                // instead.
                activity.requestPermissions(p.strings(), PERMISSION_REQUEST_CODE);
                return;
            }
        }
        call.reject("unknown permission alias: " + alias);
    }

    void handlePermissionResult() {
        PluginCall call = permissionCall;
        if (call == null) return;
        permissionCall = null;
        try {
            Method m = getClass().getDeclaredMethod(permissionCallbackName, PluginCall.class);
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject(e.toString());
        }
    }
}
