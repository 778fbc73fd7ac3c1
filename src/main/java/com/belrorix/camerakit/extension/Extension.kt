/*
 * Extensions that other libraries plug into the camera kit. A Registry, found as a service on the
 * class path, may wrap a value by its type name; the Point it returns holds the value to use.
 */
package com.belrorix.camerakit.extension

import java.io.Closeable
import java.util.ServiceLoader

interface Extension {

    interface Registry {

        fun <T> extend(value: T, name: String, arguments: Any?): Point<T>

        interface Point<T> : Closeable {
            val value: T
        }

        companion object {
            /**
             * The first registry that a library on the class path provides, or null without one.
             */
            fun getOrNull(): Registry? = ServiceLoader.load(Registry::class.java).firstOrNull()
        }
    }
}
