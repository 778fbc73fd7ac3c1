/*
 * Declares a processor contract whose Input pushes nullable User values to a subscribed Consumer,
 * with the subscription returned as a Closeable. User is a value holder whose two fields are both
 * optional.
 */
package com.belrorix.camerakit

import com.belrorix.camerakit.common.Consumer

import java.io.Closeable
import java.util.Date

interface UserProcessor : Processor {

    fun connectInput(input: Input): Closeable

    interface Input {

        fun subscribeTo(consumer: Consumer<User?>): Closeable

        /**
         * Both fields default to null, so User() is a valid, empty user.
         */
        class User(val displayName: String? = null, val birthDate: Date? = null) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other?.javaClass != User::class.java) return false

                other as User

                if (displayName != other.displayName) return false
                if (birthDate != other.birthDate) return false

                return true
            }

            /**
             * Each null field contributes 0, so User() hashes to 31*0+0 = 0.
             */
            override fun hashCode(): Int {
                var result = displayName?.hashCode() ?: 0
                result = 31 * result + (birthDate?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String = "User(displayName=$displayName, birthDate=$birthDate)"
        }
    }
}
