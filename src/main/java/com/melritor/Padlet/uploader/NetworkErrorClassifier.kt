/*
 * Tells network failures that another try may get past (a dropped or refused connection, a
 * timeout) from those it won't (a server that fails its TLS check, a call cancelled on purpose).
 */
package com.melritor.padlet.uploader

import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object NetworkErrorClassifier {
    fun isRetryable(error: IOException): Boolean = when (error) {
        is SSLHandshakeException, is SSLPeerUnverifiedException -> false
        else -> error.message != "Canceled"
    }
}
