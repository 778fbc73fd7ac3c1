/*
 * Declares an empty class with an empty companion object, holding no state or behavior.
 */
package com.melritor.padlet.foundation.serialization

public class ReactCoder {
  public companion object
}
