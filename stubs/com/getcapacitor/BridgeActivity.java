// Stand-in for the Capacitor runtime's BridgeActivity: hosts the registered plugins and takes the web layer's calls.
// The real one shows the web layer in a WebView; here callPlugin is the web layer's way in.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.setActivity(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + c.getName(), e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != Plugin.PERMISSION_REQUEST_CODE) return;
        for (Plugin plugin : plugins.values()) plugin.handlePermissionResult();
    }

    /** The web layer calls plugin pluginName's @PluginMethod methodName with data; the outcome goes to callback. */
    public void callPlugin(String pluginName, String methodName, JSObject data, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(data, callback);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin not found: " + pluginName);
            return;
        }
        try {
            Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The method runs at once on the caller's thread; Capacitor's bridge runs plugin calls
            // on its own background thread.
            m.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            call.reject("method not found: " + pluginName + "." + methodName);
        }
    }
}
