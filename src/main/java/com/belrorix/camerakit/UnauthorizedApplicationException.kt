/*
 * Unchecked exception whose message names the API token and package name; the two-argument
 * constructor supplies "n/a" as the token.
 */
package com.belrorix.camerakit

class UnauthorizedApplicationException(
    val applicationId: String,
    val apiToken: String,
    val packageName: String?,
) : RuntimeException(
    "The application with API token [$apiToken] and package name [$packageName] is not authorized to use CameraKit"
) {
    constructor(applicationId: String, packageName: String?) : this(applicationId, "n/a", packageName)

    /**
     * Equality and hash use only apiToken and packageName, so instances differing only in
     * applicationId compare equal; a null packageName hashes as 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UnauthorizedApplicationException

        if (apiToken != other.apiToken) return false
        if (packageName != other.packageName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = apiToken.hashCode()
        result = 31 * result + (packageName?.hashCode() ?: 0)
        return result
    }
}
