/*
 * Stand-in (Robolectric shadow) for Hermes, React Native's JavaScript engine, which is native:
 * no executor is made; JsBridge plays the JavaScript side.
 */
package com.facebook.hermes.reactexecutor;

import com.facebook.react.bridge.JavaScriptExecutor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HermesExecutorFactory.class)
public class ShadowHermesExecutorFactory {

  @Implementation
  protected JavaScriptExecutor create() {
    return null;
  }
}
