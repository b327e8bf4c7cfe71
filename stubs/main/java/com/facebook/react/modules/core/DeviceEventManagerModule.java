/*
 * Stand-in for React Native's DeviceEventManagerModule: only the emitter interface that hands an
 * event to JavaScript.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
