/*
 * Builds an OkHttp CertificatePinner from a map of host pattern to pin string, adding one pin per
 * entry; an empty map yields a pinner with no pins.
 */
package com.vallerex.net.okhttp.ssl

import java.util.HashMap

import okhttp3.CertificatePinner

class MyCertificatePinner {
    companion object {
        val init by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MyCertificatePinner() }
    }

    fun getCertificatePinner(hashMap: HashMap<String, String>): CertificatePinner {
        val certificatePinnerBuild = CertificatePinner.Builder()
        hashMap.run {
            if (!this.isEmpty()) {
                this.forEach {
                    certificatePinnerBuild.add(it.key, it.value)
                }
            }
        }
        return certificatePinnerBuild.build()
    }
}
