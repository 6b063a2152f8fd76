/*
 * Issues and checks one-use proofs that a notification's launch intent was built by this app for
 * the current account. seal reads six "taw_" extras and checks them. It then stores a random token
 * under a "launch:" key, together with an expiry and a SHA-256 digest of those values, and tags
 * the intent with the token. consume recomputes the digest from the arriving intent, compares it
 * with the stored one and deletes the entry. The proofs live in the "taw_push" preferences shared
 * with TawPushBridge.
 */
package com.caldalix.app

import android.content.Context
import android.content.Intent
import java.security.MessageDigest
import java.security.SecureRandom

object TawNotificationActions {
    /**
     * Extra that carries the token; consume removes it after a successful match.
     */
    private const val PROOF = "taw_notification_proof"
    private const val PREFIX = "launch:"
    /**
     * Seven days in milliseconds (604,800,000), used for message proofs only.
     */
    private const val MESSAGE_LIFETIME = 7L * 24L * 60L * 60L * 1000L
    private const val MAX_PENDING = 256
    /**
     * The order matters because values indexes this list: 0 is the type, 1 the recipient, 3 the
     * call id and 5 the expiry.
     */
    private val keys = listOf(
        "push_type", "to", "from", "call_id", "action", "expires_at"
    )
    private val random = SecureRandom()

    /**
     * Returns true only when the username differs. Clearing the preferences also drops the
     * previous account's proofs, its "notified" ids and its ended-call markers.
     */
    @Synchronized
    fun setAccount(context: Context, username: String): Boolean {
        val preferences = TawPushBridge.preferences(context)
        if (preferences.getString("username", "") == username) return false
        check(preferences.edit().clear().putString("username", username).commit())
        return true
    }

    @Synchronized
    fun seal(context: Context, intent: Intent) {
        // error throws, so callers may only seal intents whose extras pass values.
        val values = values(intent) ?: error("Invalid notification action")
        val preferences = TawPushBridge.preferences(context)
        check(preferences.getString("username", "") == values[1])
        val now = System.currentTimeMillis()
        // Example: an expires_at 60 s ahead gives now + 45,000. An expires_at already in the past
        // makes expiry <= now, and the check below throws.
        val expiry = if (values[0] == "incoming_call") {
            minOf(values[5].toLong(), now + 45_000)
        } else now + MESSAGE_LIFETIME
        check(expiry > now)

        val token = ByteArray(32).also(random::nextBytes).hex()
        val existing = preferences.all.filterKeys { it.startsWith(PREFIX) }
        val editor = preferences.edit()
        // Drop expired proofs, then the oldest ones so that the new proof stays within the limit
        existing
            .mapNotNull { (key, value) ->
                val exp = (value as? String)?.substringBefore(':')?.toLongOrNull() ?: 0L
                // Entries with a missing or unparsable expiry count as 0 and are removed.
                if (exp <= now) {
                    editor.remove(key)
                    null
                } else key to exp
            }
            .sortedBy { it.second }
            .let { it.take((it.size - MAX_PENDING + 1).coerceAtLeast(0)) }
            .forEach { editor.remove(it.first) }
        // Stored as "<expiry>:<hex digest>". With 256 live proofs the pruning above drops the one
        // that expires first, leaving 256 after this put. With 10 live proofs it drops none.
        editor.putString(PREFIX + token, "$expiry:${digest(values)}")
        check(editor.commit())
        intent.putExtra(PROOF, token)
        // A distinct action per token stops Intent.filterEquals from treating two sealed intents
        // as the same.
        intent.action = "${context.packageName}.notification.$token"
    }

    /**
     * Returns true at most once per token, only for the current account, before expiry, and with
     * the same six values used when the intent was sealed.
     */
    @Synchronized
    fun consume(context: Context, intent: Intent?): Boolean {
        intent ?: return false
        val token = intent.getStringExtra(PROOF) ?: return false
        // seal produces exactly this format: 64 lowercase hex characters from 32 random bytes.
        if (!token.matches(Regex("[0-9a-f]{64}"))) return false
        val values = values(intent) ?: return false
        val preferences = TawPushBridge.preferences(context)
        if (preferences.getString("username", "") != values[1]) return false
        val stored = preferences.getString(PREFIX + token, null) ?: return false
        val expiry =
            stored.substringBefore(':').toLongOrNull() ?: return false
        // Expired proofs are deleted here. A digest mismatch below leaves the entry in place.
        if (expiry <= System.currentTimeMillis()) {
            preferences.edit().remove(PREFIX + token).commit()
            return false
        }
        // A call proof also fails once the call's own expiry has passed, or while the ended marker
        // set by dismissCallAlert is still in the future.
        if (
            values[0] == "incoming_call" &&
            (values[5].toLong() <= System.currentTimeMillis() ||
                preferences.getLong("ended:${values[3]}", 0) >
                System.currentTimeMillis())
        ) return false
        if (!MessageDigest.isEqual(
                stored.substringAfter(':').toByteArray(Charsets.US_ASCII),
                digest(values).toByteArray(Charsets.US_ASCII)
            )
        ) return false
        // The entry is removed before returning true, so replaying the intent fails at the lookup
        // above.
        if (!preferences.edit().remove(PREFIX + token).commit()) return false
        intent.removeExtra(PROOF)
        return true
    }

    /**
     * Returns null if any extra is absent or a rule fails. Calls need an id of 8 to 80 characters
     * and a numeric expires_at of at most 16 characters. Messages need action "open", an empty
     * call id and expires_at "0".
     */
    private fun values(intent: Intent): List<String>? = keys
        .map { intent.getStringExtra("taw_$it") ?: return null }
        .takeIf {
            it[0] in listOf("incoming_call", "private_message") &&
                it[1].isNotEmpty() && it[1].length <= 100 &&
                it[2].isNotEmpty() && it[2].length <= 100 &&
                it[4] in listOf("open", "accept") &&
                if (it[0] == "incoming_call") it[3].matches(Regex("[a-zA-Z0-9_-]{8,80}")) &&
                    it[5].length <= 16 && it[5].toLongOrNull() != null
                else it[4] == "open" && it[3].isEmpty() && it[5] == "0"
        }

    // Each value is length-prefixed so that different splits never hash alike
    private fun digest(values: List<String>) = MessageDigest.getInstance("SHA-256")
        .run {
            // Example: ["ab", "c"] hashes as "2:ab1:c".
            values.forEach {
                val bytes = it.toByteArray()
                update("${bytes.size}:".toByteArray(Charsets.US_ASCII))
                update(bytes)
            }
            digest().hex()
        }

    /**
     * Two lowercase hex digits per byte, so 32 bytes become 64 characters.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
