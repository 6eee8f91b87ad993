package com.welnevan.android.auth.model.authentication

import android.content.Context
import com.tozny.crypto.android.AesCbcWithIntegrity

/**
 * AES-CBC with an HMAC, from a key derived from a password (aes-crypto's AesCbcWithIntegrity).
 */
object Crypto {
    class CryptoKey(internal val keys: AesCbcWithIntegrity.SecretKeys)

    fun generateKeyFromPassword(password: String?, salt: String): CryptoKey =
        CryptoKey(AesCbcWithIntegrity.generateKeyFromPassword(requireNotNull(password), salt))

    fun encrypt(plainText: String, key: CryptoKey?): AesCbcWithIntegrity.CipherTextIvMac =
        AesCbcWithIntegrity.encrypt(plainText, requireNotNull(key).keys)

    /** Reads the text form that CipherTextIvMac.toString wrote. */
    fun CipherTextIvMac(text: String) = AesCbcWithIntegrity.CipherTextIvMac(text)

    fun decryptString(data: AesCbcWithIntegrity.CipherTextIvMac, key: CryptoKey?): String =
        AesCbcWithIntegrity.decryptString(data, requireNotNull(key).keys)

    /**
     * The app's salt: made once and kept in its own preferences, so that clearing the passcode
     * store keeps it.
     */
    object SaltProvider {
        operator fun get(context: Context): String {
            val prefs = context.getSharedPreferences("CryptoSalt", Context.MODE_PRIVATE)
            return prefs.getString("salt", null) ?: AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt())
                .also { prefs.edit().putString("salt", it).apply() }
        }
    }
}
