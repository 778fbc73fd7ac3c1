/*
 * Gives React Native a single native module, RNSendIntent, made on the supplied React context, and
 * no view managers at all.
 */
package com.melritor.RNSendIntent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the sharing module (SendIntentAndroid). No views are provided.
 */
public class RNSendIntentPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module is built on each call and wrapped in an immutable one-element list.
        return Collections.<NativeModule>singletonList(
                new RNSendIntent(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The shared immutable empty list, so no view managers can be added through it.
        return Collections.emptyList();
    }
}
