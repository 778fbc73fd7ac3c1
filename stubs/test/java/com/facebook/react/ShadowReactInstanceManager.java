/*
 * Stand-in (Robolectric shadow) for the part of React Native's ReactInstanceManager that starts the
 * native JavaScript engine: the React context is made by JsBridge instead, from the instance
 * manager's own packages, through its own processPackages.
 */
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.JsBridge;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {

  @RealObject private ReactInstanceManager realManager;

  @Implementation
  protected ReactApplicationContext createReactContext(
      JavaScriptExecutor jsExecutor, JSBundleLoader jsBundleLoader) {
    Context applicationContext = ReflectionHelpers.getField(realManager, "mApplicationContext");
    List<ReactPackage> packages = ReflectionHelpers.getField(realManager, "mPackages");
    return JsBridge.createReactContext(
        applicationContext,
        context ->
            ReflectionHelpers.<NativeModuleRegistry>callInstanceMethod(
                realManager,
                "processPackages",
                ClassParameter.from(ReactApplicationContext.class, context),
                ClassParameter.from(List.class, packages)));
  }
}
