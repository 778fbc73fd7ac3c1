/*
 * Stand-in (Robolectric shadow) for the native JavaScript object of an Expo module: an event the
 * module emits is handed to the JavaScript side that JsBridge plays, as `<Module>.emit(name, body)`.
 */
package expo.modules.kotlin.jni;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JsBridge;
import com.facebook.react.bridge.ReadableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(JavaScriptModuleObject.class)
public class ShadowJavaScriptModuleObject {

  @RealObject private JavaScriptModuleObject realObject;

  @Implementation
  protected HybridData initHybrid() {
    return null;
  }

  @Implementation
  protected void emitEvent(JSIContext jsiContext, String eventName, ReadableNativeMap eventBody) {
    JsBridge.callJs(realObject.getName(), "emit", eventName, eventBody);
  }
}
