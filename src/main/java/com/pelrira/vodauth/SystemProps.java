/*
 * Wraps the hidden android.os.SystemProperties get and set through reflection, looking the method
 * up again on every call. Callers therefore need no compile-time access to that class.
 */
package com.pelrira.vodauth;

import java.lang.reflect.Method;

/**
 * Reads and writes system properties through android.os.SystemProperties, which is hidden from
 * apps. Any failure gives the default (get) or is ignored (set).
 */
public class SystemProps {

    public static String get(String key, String def) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) method.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static void set(String key, String value) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
            method.invoke(null, key, value);
        } catch (Exception e) {
        }
    }
}
