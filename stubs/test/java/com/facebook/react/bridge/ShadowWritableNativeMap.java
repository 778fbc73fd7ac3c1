/*
 * Stand-in (Robolectric shadow) for React Native's WritableNativeMap, whose storage is native (C++).
 * The map lives in ReadableNativeMap's own Java-side caches (mKeys, mLocalMap, mLocalTypeMap), which
 * every reading method of ReadableNativeMap already serves from once they are filled.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap {

  @RealObject private WritableNativeMap realMap;

  @Implementation
  protected void __constructor__() {
    ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mLocalMap", new LinkedHashMap<String, Object>());
    ReflectionHelpers.setField(
        ReadableNativeMap.class, realMap, "mLocalTypeMap", new HashMap<String, ReadableType>());
    ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mKeys", new String[0]);
  }

  /** A null string, map or array is stored as null, as React Native stores it. */
  private void put(String key, Object value, ReadableType type) {
    if (value == null) {
      type = ReadableType.Null;
    }
    HashMap<String, Object> values = ReflectionHelpers.getField(realMap, "mLocalMap");
    HashMap<String, ReadableType> types = ReflectionHelpers.getField(realMap, "mLocalTypeMap");
    values.put(key, value);
    types.put(key, type);
    ReflectionHelpers.setField(
        ReadableNativeMap.class, realMap, "mKeys", values.keySet().toArray(new String[0]));
  }

  @Implementation
  protected void putBoolean(String key, boolean value) {
    put(key, value, ReadableType.Boolean);
  }

  @Implementation
  protected void putDouble(String key, double value) {
    put(key, value, ReadableType.Number);
  }

  @Implementation
  protected void putInt(String key, int value) {
    put(key, (double) value, ReadableType.Number);
  }

  @Implementation
  protected void putNull(String key) {
    put(key, null, ReadableType.Null);
  }

  @Implementation
  protected void putString(String key, String value) {
    put(key, value, ReadableType.String);
  }

  /**
   * Any ReadableMap is kept as given, where React Native's putMap asserts that a non-null value is
   * a ReadableNativeMap; putArray below likewise takes any ReadableArray.
   */
  @Implementation
  protected void putMap(String key, ReadableMap value) {
    put(key, value, ReadableType.Map);
  }

  @Implementation
  protected void putArray(String key, ReadableArray value) {
    put(key, value, ReadableType.Array);
  }

  /**
   * Reads any ReadableMap through its keys and types, where React Native's merge asserts that the
   * source is a ReadableNativeMap.
   */
  @Implementation
  protected void merge(ReadableMap source) {
    ReadableMapKeySetIterator keys = source.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      switch (source.getType(key)) {
        case Null: putNull(key); break;
        case Boolean: putBoolean(key, source.getBoolean(key)); break;
        case Number: putDouble(key, source.getDouble(key)); break;
        case String: putString(key, source.getString(key)); break;
        case Map: putMap(key, source.getMap(key)); break;
        case Array: putArray(key, source.getArray(key)); break;
      }
    }
  }

  @Implementation
  protected WritableMap copy() {
    WritableNativeMap copy = new WritableNativeMap();
    copy.merge(realMap);
    return copy;
  }
}
