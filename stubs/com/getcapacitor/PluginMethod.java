// Stand-in for the Capacitor runtime's PluginMethod: marks a plugin method that the web layer may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Capacitor's PluginMethod also has a returnType element; this one has none.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
