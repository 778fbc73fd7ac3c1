/*
 * Stand-in for React Native's bridge to its JavaScript engine (CatalystInstanceImpl and Hermes),
 * which are native and cannot load on a JVM. It builds the React context in Java from the host's
 * own packages, through React Native's own module registry, and plays the JavaScript side: calls
 * into JavaScript modules and callbacks are handed to a listener, and bridge module methods are
 * invoked through React Native's own JavaMethodWrapper, as the bridge would invoke them.
 */
package com.facebook.react.bridge;

import android.content.Context;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public final class JsBridge implements InvocationHandler {

  /** What the native side sends to JavaScript. */
  public interface Listener {
    void onJsCall(String module, String method, Object[] args);

    void onCallback(int callbackId, ReadableArray args);
  }

  private static volatile Listener listener;

  public static void setListener(Listener value) {
    listener = value;
  }

  /** Hands a call into JavaScript made outside the bridge (through JSI) to the listener. */
  public static void callJs(String module, String method, Object... args) {
    if (listener != null) {
      listener.onJsCall(module, method, args);
    }
  }

  private final NativeModuleRegistry registry;
  private final ReactQueueConfigurationImpl queues;
  private final CatalystInstance instance;
  private boolean destroyed;

  private JsBridge(NativeModuleRegistry registry) {
    this.registry = registry;
    this.queues =
        ReactQueueConfigurationImpl.create(
            ReactQueueConfigurationSpec.createDefault(),
            e -> {
              throw new RuntimeException(e);
            });
    this.instance =
        (CatalystInstance)
            Proxy.newProxyInstance(
                CatalystInstance.class.getClassLoader(), new Class<?>[] {CatalystInstance.class}, this);
  }

  /**
   * Makes the React context as ReactInstanceManager does, with this stand-in as its instance.
   * The registry is built from the host's packages by the caller.
   */
  public static ReactApplicationContext createReactContext(
      Context applicationContext, Function<ReactApplicationContext, NativeModuleRegistry> packages) {
    ReactApplicationContext context = new ReactApplicationContext(applicationContext);
    JsBridge bridge = new JsBridge(packages.apply(context));
    context.initializeWithInstance(bridge.instance);
    return context;
  }

  /** Hands out the ids by which JavaScript would know its callbacks ("callback", "resolve", "reject"). */
  public interface CallbackIds {
    int next(String role);
  }

  /**
   * Invokes a bridge module's @ReactMethod as the bridge does: JavaScript's arguments, with a
   * callback id in place of each Callback and two (resolve, reject) for a Promise.
   */
  public static void callNativeMethod(
      ReactContext context, String moduleName, String methodName, List<Object> jsArgs,
      CallbackIds ids) {
    JsBridge bridge = (JsBridge) Proxy.getInvocationHandler(context.getCatalystInstance());
    for (JavaModuleWrapper wrapper : bridge.registry.getJavaModules(bridge.instance)) {
      if (!wrapper.getName().equals(moduleName)) {
        continue;
      }
      // The class whose @ReactMethods React Native exports: a module's spec, where it has one.
      Class<?> exported = wrapper.getModule().getClass();
      if (TurboModule.class.isAssignableFrom(exported.getSuperclass())) {
        exported = exported.getSuperclass();
      }
      for (Method method : exported.getDeclaredMethods()) {
        if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) {
          continue;
        }
        List<Object> args = new ArrayList<>();
        Iterator<Object> given = jsArgs.iterator();
        for (Class<?> type : method.getParameterTypes()) {
          if (type == Callback.class) {
            args.add((double) ids.next("callback"));
          } else if (type == Promise.class) {
            args.add((double) ids.next("resolve"));
            args.add((double) ids.next("reject"));
          } else {
            args.add(given.hasNext() ? given.next() : null);
          }
        }
        new JavaMethodWrapper(wrapper, method, false).invoke(bridge.instance, JavaOnlyArray.from(args));
        return;
      }
    }
    throw new IllegalArgumentException("No method " + moduleName + "." + methodName);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    switch (method.getName()) {
      case "getReactQueueConfiguration":
        return queues;
      case "getJSModule":
        return jsModule((Class<?>) args[0]);
      case "invokeCallback":
        if (listener != null) {
          listener.onCallback((Integer) args[0], (ReadableArray) args[1]);
        }
        return null;
      case "hasNativeModule":
        return args[0] instanceof String
            ? registry.hasModule((String) args[0])
            : registry.hasModule((Class<? extends NativeModule>) args[0]);
      case "getNativeModule":
        return args[0] instanceof String
            ? registry.getModule((String) args[0])
            : registry.getModule((Class<? extends NativeModule>) args[0]);
      case "getNativeModules":
        return registry.getAllModules();
      case "initialize":
        queues.getNativeModulesQueueThread().runOnQueue(registry::notifyJSInstanceInitialized);
        return null;
      case "extendNativeModules":
        registry.registerModules((NativeModuleRegistry) args[0]);
        return null;
      case "destroy":
        destroyed = true;
        registry.notifyJSInstanceDestroy();
        queues.destroy();
        return null;
      case "isDestroyed":
        return destroyed;
      case "hasRunJSBundle":
        return true;
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      case "toString":
        return "JsBridge";
      default:
        return defaultValue(method.getReturnType());
    }
  }

  private Object jsModule(Class<?> type) {
    return Proxy.newProxyInstance(
        type.getClassLoader(),
        new Class<?>[] {type},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
          }
          if (listener != null) {
            listener.onJsCall(
                type.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
          }
          return null;
        });
  }

  private static Object defaultValue(Class<?> type) {
    if (type == boolean.class) return false;
    if (type == int.class) return 0;
    if (type == long.class) return 0L;
    return null;
  }
}
