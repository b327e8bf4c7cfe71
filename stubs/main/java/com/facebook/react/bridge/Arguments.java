/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge.Arguments): createMap gives a plain
 * Java map in place of the native one, which cannot load on the JVM.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap() {
            private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                values.put(key, value);
            }

            @Override
            public java.util.HashMap<String, Object> toHashMap() {
                return new java.util.HashMap<>(values);
            }

            @Override
            public String toString() {
                return values.toString();
            }
        };
    }
}
