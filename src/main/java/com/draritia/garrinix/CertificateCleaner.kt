/*
 * Abstracts cleaning a peer certificate chain for a hostname; create asks the current Platform for
 * the implementation tied to a trust manager.
 */
package com.draritia.garrinix

import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

abstract class CertificateCleaner {

    @Throws(SSLPeerUnverifiedException::class)
    abstract fun cleanCertificates(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {

        fun create(trustManager: X509TrustManager): CertificateCleaner = Platform.get().buildCertificateChainCleaner(trustManager)
    }

}
