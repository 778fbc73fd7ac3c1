/*
 * Stand-ins (Robolectric shadows) for the JavaScript objects that Expo's shared objects are paired
 * with, which are native JSI handles: an object made by JsHost's `new` line keeps its defined
 * properties here, its weak reference locks to itself, and any other property is one of its
 * JavaScript functions, whose call is handed to the JavaScript side that JsBridge plays, as
 * `<name>.<function>(args)` (a shared object's `emit` among them). Their fbjni native part holds
 * nothing and loads no native library.
 */
package expo.modules.kotlin.jni

import com.facebook.jni.HybridData
import com.facebook.react.bridge.JsBridge
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(JavaScriptObject::class)
class ShadowJavaScriptObject {
  var name = ""
  val properties = HashMap<String, Any?>()

  @RealObject
  private lateinit var realObject: JavaScriptObject

  @Implementation
  protected fun hasProperty(name: String) = name in properties

  @Implementation
  protected fun getProperty(name: String): JavaScriptValue =
    make(JavaScriptValue::class.java).also { Shadow.extract<ShadowJavaScriptValue>(it).name = "${this.name}.$name" }

  @Implementation
  protected fun defineDoubleProperty(name: String, value: Double, options: Int) {
    properties[name] = value
  }

  @Implementation
  protected fun createWeak(): JavaScriptWeakObject =
    make(JavaScriptWeakObject::class.java).also { Shadow.extract<ShadowJavaScriptWeakObject>(it).target = realObject }

  companion object {
    /** A handle as the native side makes one, with a native part that holds nothing. */
    fun <T> make(type: Class<T>): T = type.getDeclaredConstructor(HybridData::class.java).let {
      it.isAccessible = true
      it.newInstance(HybridData())
    }

    /** A new JavaScript object, known to JavaScript as `name`. */
    fun create(name: String): JavaScriptObject =
      make(JavaScriptObject::class.java).also { Shadow.extract<ShadowJavaScriptObject>(it).name = name }
  }
}

@Implements(JavaScriptWeakObject::class)
class ShadowJavaScriptWeakObject {
  var target: JavaScriptObject? = null

  @Implementation
  protected fun lock(): JavaScriptObject = target!!
}

@Implements(JavaScriptValue::class)
class ShadowJavaScriptValue {
  var name = ""

  @Implementation
  protected fun jniGetFunction(): JavaScriptFunction<*> =
    ShadowJavaScriptObject.make(JavaScriptFunction::class.java).also { Shadow.extract<ShadowJavaScriptFunction>(it).name = name }
}

@Implements(JavaScriptFunction::class)
class ShadowJavaScriptFunction {
  var name = ""

  @Implementation
  protected fun invoke(thisValue: JavaScriptObject?, args: Array<Any?>, expectedReturnType: ExpectedType): Any? {
    JsBridge.callJs(name.substringBeforeLast('.'), name.substringAfterLast('.'), *args)
    return null
  }
}

@Implements(HybridData::class)
class ShadowHybridData {
  @Implementation
  protected fun __constructor__() {}

  @Implementation
  protected fun resetNative() {}

  companion object {
    @Implementation
    @JvmStatic
    fun __staticInitializer__() {}
  }
}
