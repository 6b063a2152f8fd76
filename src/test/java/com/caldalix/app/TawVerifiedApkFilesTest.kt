package com.caldalix.app

import com.caldalix.app.TawVerifiedApkFiles.Identity
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TawVerifiedApkFilesTest {
    private val installed = Identity("com.caldalix.app", 1, setOf("k1"), setOf("k1"))

    private fun permits(candidate: Identity, expectedBuild: Int? = null, from: Identity = installed) =
        TawVerifiedApkFiles.permits(from, candidate, expectedBuild)

    @Test
    fun permitsOnlyANewerBuildOfThisAppFromTheSameSigners() {
        assertTrue(permits(installed.copy(build = 2)))
        assertTrue(permits(installed.copy(build = 2), expectedBuild = 2))
        assertFalse(permits(installed.copy(packageName = "other", build = 2)))
        assertFalse(permits(installed))
        assertFalse(permits(installed.copy(build = 0)))
        assertFalse(permits(installed.copy(build = 3), expectedBuild = 2))
        assertFalse(permits(installed.copy(build = 2, signers = setOf("k2"), history = setOf("k2"))))
    }

    @Test
    fun emptySignersNeverMatch() {
        val unsigned = installed.copy(signers = emptySet(), history = emptySet())
        assertFalse(permits(unsigned.copy(build = 2), from = unsigned))
        assertFalse(permits(unsigned.copy(build = 2)))
        assertFalse(permits(installed.copy(build = 2), from = unsigned))
    }

    @Test
    fun aRotatedSingleSignerPassesThroughItsHistory() {
        assertTrue(permits(Identity("com.caldalix.app", 2, setOf("k2"), setOf("k1", "k2"))))
        assertFalse(permits(Identity("com.caldalix.app", 2, setOf("k2"), setOf("k3", "k2"))))
    }

    @Test
    fun severalSignersMustMatchExactly() {
        val both = installed.copy(signers = setOf("k1", "k2"), history = setOf("k1", "k2"))
        assertTrue(permits(both.copy(build = 2), from = both))
        assertFalse(permits(both.copy(build = 2, signers = setOf("k1", "k3")), from = both))
        assertFalse(permits(installed.copy(build = 2, history = setOf("k1", "k2")), from = both))
        assertFalse(permits(both.copy(build = 2)))
    }

    private val root = File(Files.createTempDirectory("stage").toFile(), "updates")
    private val bytes = "apk bytes".toByteArray()
    private val sha256 = TawVerifiedApkFiles.hashStream(ByteArrayInputStream(bytes))

    private fun stage(
        name: String = "taw-2-$sha256.apk",
        size: Long = bytes.size.toLong(),
        sha: String = sha256,
        content: ByteArray = bytes,
        valid: Boolean = true,
    ) = TawVerifiedApkFiles.stage(root, name, size, sha, { ByteArrayInputStream(content) }) { valid }

    @Test
    fun stageCommitsOnlyAVerifiedCopy() {
        val staged = stage()
        assertEquals(File(root, "taw-2-$sha256.apk"), staged)
        assertTrue(TawVerifiedApkFiles.matches(staged, bytes.size.toLong(), sha256))
        assertEquals(staged, stage(content = ByteArray(0)))
        assertEquals(listOf(staged.name), root.list()!!.toList())
    }

    @Test
    fun stageRefusesWrongSizeHashNameOrIdentity() {
        assertThrows(Exception::class.java) { stage(size = bytes.size - 1L) }
        assertThrows(Exception::class.java) { stage(size = bytes.size + 1L) }
        assertThrows(Exception::class.java) { stage(content = "other bytes".toByteArray()) }
        assertThrows(Exception::class.java) { stage(sha = "0".repeat(64)) }
        assertThrows(Exception::class.java) { stage(sha = sha256.uppercase()) }
        assertThrows(Exception::class.java) { stage(name = "../taw-2-$sha256.apk") }
        assertThrows(Exception::class.java) { stage(name = "taw-2-$sha256.zip") }
        assertThrows(Exception::class.java) { stage(valid = false) }
        assertEquals(listOf<String>(), root.list()!!.toList())
    }
}
