/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge.WritableMap), whose native maps
 * cannot load on the JVM. Only what this project calls.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    HashMap<String, Object> toHashMap();
}
