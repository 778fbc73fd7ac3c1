/*
 * Hands React Native four native modules and one view manager, TextEditorViewManager. Every module
 * is constructed on the React context passed in, while the view manager takes no context at all.
 */
package com.melritor.RNUtils;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.melritor.padlet.audio.AudioRecorderManager;
import com.melritor.padlet.clipboard.ClipboardModule;
import com.melritor.padlet.texteditor.TextEditorViewManager;
import com.melritor.padlet.uploader.NativeFetchClient;
import com.melritor.padlet.uploader.NativeFileReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own PL… bridge modules and views that have no package of their own.
 */
public class RNUtilsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list: entries can be read or replaced, but adding or
        // removing one throws.
        return Arrays.<NativeModule>asList(
                new ClipboardModule(reactContext),
                new AudioRecorderManager(reactContext),
                new NativeFetchClient(reactContext),
                new NativeFileReader(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view manager is built without a context; React supplies one when it creates each
        // view.
        return Collections.<ViewManager>singletonList(new TextEditorViewManager());
    }
}
