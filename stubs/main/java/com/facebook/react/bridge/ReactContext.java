/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge.ReactContext). There is no
 * JavaScript engine here: the JavaScript side of the device event emitter prints each event it
 * gets, as console.log in the app would, under React Native's log tag.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> Log.i("ReactNativeJS", eventName + " " + data);
        return jsInterface.cast(emitter);
    }
}
