/*
 * Checks and stores downloaded update APKs for the running app. stage copies a source stream into
 * a temporary file in a private directory, counting and SHA-256-hashing the bytes as it goes. It
 * then checks the size, the digest and a caller-supplied validate callback before renaming the
 * file into place, and it reuses an existing file that already passes all three checks.
 * validIdentity reads an archive's package info and passes it, with the installed package's info,
 * to permits, which decides whether the archive may replace the installed package.
 */
package com.caldalix.app

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

object TawVerifiedApkFiles {

    @Suppress("DEPRECATION")
    fun validIdentity(context: Context, apk: File, expectedBuild: Int?): Boolean {
        // API 28 and later read signing certificates, including rotation history; older releases
        // read only the plain signature list.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                    else PackageManager.GET_SIGNATURES
        val pending = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: return false
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        return permits(identity(installed), identity(pending), expectedBuild)
    }

    @Suppress("DEPRECATION")
    private fun identity(info: PackageInfo): Identity {
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each signer becomes the lowercase hex SHA-256 of its certificate bytes; missing
            // signing info gives an empty set, which permits later rejects.
            info.signingInfo?.apkContentsSigners.orEmpty().map { hash(it.toByteArray()) }.toSet()
        } else {
            info.signatures.orEmpty().map { hash(it.toByteArray()) }.toSet()
        }
        // Rotation history is only meaningful for a single-signer lineage.
        val lineage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo?.hasMultipleSigners() == false) {
            info.signingInfo?.signingCertificateHistory.orEmpty().map { hash(it.toByteArray()) }.toSet()
        } else {
            emptySet()
        }
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        // History always includes the current signers, so a candidate with no rotation still
        // contains its own signer.
        return Identity(info.packageName.orEmpty(), version, current, lineage + current)
    }

    fun permits(installed: Identity, candidate: Identity, expectedBuild: Int?): Boolean {
        if (candidate.packageName != installed.packageName) return false
        // Reinstalls and downgrades fail, for example installed build 41 with candidate build 41.
        if (candidate.build <= installed.build) return false
        if (expectedBuild != null && candidate.build != expectedBuild.toLong()) return false
        if (installed.signers.isEmpty() || candidate.signers.isEmpty()) return false
        // A single signer may have been rotated; multiple signers must match exactly.
        return if (installed.signers.size <= 1 && candidate.signers.size <= 1) {
            // Example: installed signer {A} and a candidate rotated from A to B give signers {B}
            // and history {A, B}, which contains A, so the candidate is accepted.
            candidate.history.containsAll(installed.signers)
        } else {
            installed.signers == candidate.signers
        }
    }

    data class Identity(
        val packageName: String,
        val build: Long,
        val signers: Set<String>,
        val history: Set<String>,
    )

    /**
     * The lock is the object itself, so concurrent calls cannot interleave their checks, deletes
     * and renames.
     */
    @Synchronized
    fun stage(
        root: File,
        name: String,
        expectedSize: Long,
        expectedSha256: String,
        source: () -> InputStream?,
        validate: (File) -> Boolean,
    ): File {
        /**
         * The name pattern leaves no room for path separators or "..", so the name cannot leave
         * root.
         */
        require(Regex("taw-[0-9]+-[0-9a-f]{64}\\.apk").matches(name))
        require(expectedSize > 0L)
        require(expectedSha256.matches(Regex("[0-9a-f]{64}")))
        if (!root.exists() && !root.mkdirs()) {
            throw IOException("Unable to create private update directory")
        }
        /**
         * Root must resolve directly under its parent's canonical location, so a root that points
         * elsewhere is refused.
         */
        require(root.isDirectory && root.canonicalFile.parentFile == root.parentFile.canonicalFile)
        val target = File(root, name)
        /**
         * This refuses a target whose canonical path differs from the plain name under the
         * canonical root.
         */
        require(target.canonicalFile == File(root.canonicalFile, name))
        if (target.isFile && matches(target, expectedSize, expectedSha256) && validate(target)) {
            return target
        }
        /**
         * A file that fails the checks is removed before a fresh copy is made.
         */
        if (target.exists() && !target.delete()) {
            throw IOException("Unable to replace invalid private update")
        }

        /**
         * The temporary file lives in root so the final rename stays within one directory.
         */
        val temporary = File.createTempFile("pending-", ".apk", root)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            source()?.use { input -> FileOutputStream(temporary).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    copied += read
                    // The copy stops as soon as it passes expectedSize, instead of reading the
                    // whole oversized stream.
                    if (copied > expectedSize) throw IOException("Update size differs")
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
                // The data is flushed to disk before it can be renamed into place.
                output.fd.sync()
            } } ?: throw IOException("Missing update source")
            if (copied != expectedSize || !digest.digest().hex().equalHash(expectedSha256) ||
                !validate(temporary)) {
                throw IOException("Update integrity or identity differs")
            }
            if (!temporary.renameTo(target)) throw IOException("Unable to commit private update")
            return target
        } finally {
            // This runs on every path; after a successful rename the temporary name no longer
            // exists.
            temporary.delete()
        }
    }

    fun matches(file: File, size: Long, sha256: String): Boolean {
        if (!file.isFile || file.length() != size) return false
        return file.inputStream().use { hashStream(it).equalHash(sha256) }
    }

    fun hashStream(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) digest.update(buffer, 0, read)
        }
        return digest.digest().hex()
    }

    private fun hash(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value).hex()

    private fun String.equalHash(other: String) =
        MessageDigest.isEqual(toByteArray(Charsets.US_ASCII), other.toByteArray(Charsets.US_ASCII))

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives the 64 characters that
     * stage's patterns expect.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
