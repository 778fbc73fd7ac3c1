/*
 * Hands React Native one native module, RNAppIndex, built on the given React context, and an empty
 * list of view managers.
 */
package com.melritor.RNAppIndex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the app-indexing module. No views are provided.
 */
public class RNAppIndexPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // singletonList is immutable, and a new module is built on every call.
        return Collections.<NativeModule>singletonList(
                new RNAppIndex(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This list is immutable and shared, so callers cannot add to it.
        return Collections.emptyList();
    }
}
