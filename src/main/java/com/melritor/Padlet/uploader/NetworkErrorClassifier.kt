/*
 * Tells network failures that another try may get past (a dropped or refused connection, a
 * timeout) from those it won't (a server that fails its TLS check).
 */
package com.melritor.padlet.uploader

import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object NetworkErrorClassifier {
    fun isRetryable(error: IOException): Boolean =
        error !is SSLHandshakeException && error !is SSLPeerUnverifiedException
}
