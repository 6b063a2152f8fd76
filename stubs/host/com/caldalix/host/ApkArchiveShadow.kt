/*
 * Stand-in for Android's APK parsing on Robolectric, whose getPackageArchiveInfo can't read signer
 * certificates on the JVM. Package and versionCode come from Robolectric's own parsing, as the
 * framework reads them; with a signing flag the APK's signature is verified and its signers (and
 * their rotation lineage) read with the served apksig. An APK that fails verification gives null.
 */
package com.caldalix.host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkArchiveShadow : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
        if (flags and (PackageManager.GET_SIGNING_CERTIFICATES or @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES) == 0) {
            return info
        }
        val result = runCatching { ApkVerifier.Builder(File(archiveFilePath)).build().verify() }.getOrNull()
        if (result == null || !result.isVerified) return null
        val signers = result.signerCertificates.map { Signature(it.encoded) }
        val history = result.signingCertificateLineage?.certificatesInLineage?.map { Signature(it.encoded) } ?: signers
        info.signingInfo = signingInfo(signers, history)
        return info
    }

    companion object {
        fun signingInfo(signers: List<Signature>, history: List<Signature> = signers): SigningInfo =
            SigningInfo().also {
                shadowOf(it).setSignatures(signers.toTypedArray())
                shadowOf(it).setPastSigningCertificates(history.toTypedArray())
            }
    }
}
