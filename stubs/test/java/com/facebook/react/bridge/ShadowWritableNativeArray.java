/*
 * Stand-in (Robolectric shadow) for React Native's WritableNativeArray, whose storage is native
 * (C++). The array lives in ReadableNativeArray's own Java-side caches (mLocalArray,
 * mLocalTypeArray), which every reading method of ReadableNativeArray already serves from.
 */
package com.facebook.react.bridge;

import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray {

  @RealObject private WritableNativeArray realArray;

  @Implementation
  protected void __constructor__() {
    ReflectionHelpers.setField(ReadableNativeArray.class, realArray, "mLocalArray", new Object[0]);
    ReflectionHelpers.setField(
        ReadableNativeArray.class, realArray, "mLocalTypeArray", new ReadableType[0]);
  }

  /** A null string, map or array is stored as null, as React Native stores it. */
  private void push(Object value, ReadableType type) {
    if (value == null) {
      type = ReadableType.Null;
    }
    Object[] values = ReflectionHelpers.getField(realArray, "mLocalArray");
    ReadableType[] types = ReflectionHelpers.getField(realArray, "mLocalTypeArray");
    values = Arrays.copyOf(values, values.length + 1);
    types = Arrays.copyOf(types, types.length + 1);
    values[values.length - 1] = value;
    types[types.length - 1] = type;
    ReflectionHelpers.setField(ReadableNativeArray.class, realArray, "mLocalArray", values);
    ReflectionHelpers.setField(ReadableNativeArray.class, realArray, "mLocalTypeArray", types);
  }

  @Implementation
  protected void pushNull() {
    push(null, ReadableType.Null);
  }

  @Implementation
  protected void pushBoolean(boolean value) {
    push(value, ReadableType.Boolean);
  }

  @Implementation
  protected void pushDouble(double value) {
    push(value, ReadableType.Number);
  }

  @Implementation
  protected void pushInt(int value) {
    push((double) value, ReadableType.Number);
  }

  @Implementation
  protected void pushString(String value) {
    push(value, ReadableType.String);
  }

  @Implementation
  protected void pushArray(ReadableArray value) {
    push(value, ReadableType.Array);
  }

  @Implementation
  protected void pushMap(ReadableMap value) {
    push(value, ReadableType.Map);
  }
}
