package com.dallalor.source;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Hands events of the native screens to the React Native app's JavaScript. React Native builds
 * this module with its context when it builds the app's modules.
 */
public class RNEmitterHelper {
    private static ReactContext reactContext;

    public RNEmitterHelper(ReactContext context) {
        reactContext = context;
    }

    public static void sendEvent(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
