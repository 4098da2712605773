/*
 * Keeps a parental-control PIN as a SHA-256 hex digest in encrypted shared preferences, along with
 * the time it was set. Every public method opens the store through prefs. setParentalPin and
 * verifyParentalPin both go through hashPin, so a stored value and a checked value match only
 * while the hashing input stays the same.
 */
package de.evdavio.phone.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

/**
 * Encrypted key-value storage for secrets like the parental-control PIN.
 * Backed by EncryptedSharedPreferences with an Android Keystore-bound master key.
 */
object SecurePrefs {
    private const val FILE_NAME = "checktv_secure"
    private const val KEY_PIN_HASH = "parental_pin_hash"
    private const val KEY_PIN_SET_AT = "parental_pin_set_at"

    /**
     * Builds the master key and opens the encrypted file on every call; nothing is cached between
     * calls.
     */
    private fun prefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context.applicationContext,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Stores a salted hash; the PIN itself never persists. */
    fun setParentalPin(context: Context, pin: String) {
        val hash = hashPin(pin)
        prefs(context).edit()
            .putString(KEY_PIN_HASH, hash)
            .putLong(KEY_PIN_SET_AT, System.currentTimeMillis())
            .apply()
    }

    fun verifyParentalPin(context: Context, pin: String): Boolean {
        // With no PIN stored, any input fails.
        val stored = prefs(context).getString(KEY_PIN_HASH, null) ?: return false
        return stored == hashPin(pin)
    }

    fun hasParentalPin(context: Context): Boolean =
        prefs(context).contains(KEY_PIN_HASH)

    fun clearParentalPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SET_AT)
            .apply()
    }

    private fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("checktv:$pin".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // string; a byte of -1 formats as ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
