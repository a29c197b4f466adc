// Stand-in for the Capacitor runtime's CapacitorPlugin: the name the web layer calls a plugin by, and its permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Capacitor's CapacitorPlugin also declares requestCodes, which this one lacks.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions() default {};
}
