/*
 * Stand-in (Robolectric shadow) for Expo's JSI context, the native link between Expo's modules and
 * the JavaScript runtime: it holds no native part, and JsHost hands it to the app's AppContext
 * in place of the one Expo installs into a real runtime. A shared object's JavaScript object needs
 * no native state: ShadowJavaScriptObject stands for it.
 */
package expo.modules.kotlin.jni;

import com.facebook.jni.HybridData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JSIContext.class)
public class ShadowJSIContext {

  @Implementation
  protected HybridData initHybrid() {
    return null;
  }

  @Implementation
  protected void installJSIForTests(JNIDeallocator jniDeallocator) {}

  @Implementation
  protected void setNativeStateForSharedObject(int id, JavaScriptObject js) {}
}
