/*
 * Keeps a session's access token and its expiry encrypted in private shared preferences, unlocked
 * by a user passcode. On construction it makes sure an RSA key pair exists in the Android
 * keystore, and it wipes the stored preferences whenever it has to create a new pair. setPasscode
 * derives a key from the passcode and salt, stores an RSA signature of it as AUTH_DATA, and writes
 * the encrypted token and expiry. verifyPasscode derives the key again, checks it against that
 * signature and, only on success, decrypts the saved values back into the SessionManager.
 * storeEncrypted does nothing until one of those two has set the in-memory derived key, and clear
 * drops that state along with every stored value.
 */
package com.welnevan.android.session

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import com.welnevan.android.auth.model.authentication.Crypto
import com.welnevan.android.auth.model.authentication.PasscodeKeyDeriver
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import javax.security.auth.x500.X500Principal
import org.joda.time.DateTime
import timber.log.Timber

private const val ALIAS: String = "com.welnevan.vahealthchat"
private const val AUTH_DATA: String = "auth_data"
private const val SDK_ACCESS_TOKEN: String = "sdk_access_token"
private const val SDK_AUTH_DATA_EXPIRES: String = "sdk-authData-expires"

class PasscodeSessionStore(context: Context, private val session: SessionManager) {
    /**
     * Holds AUTH_DATA, the encrypted token and expiry, and any values written by storeEncrypted;
     * clear empties all of them.
     */
    private val sharedPreferences = context.getSharedPreferences("PasscodeHandler",  Context.MODE_PRIVATE)
    /**
     * The same salt feeds both derivation steps, so the derived key only matches the stored
     * signature if this value is the same as when the passcode was set.
     */
    private val salt = Crypto.SaltProvider[context]
    /**
     * Holds the key derived from the passcode, not the passcode itself; it is null until
     * setPasscode or a successful verifyPasscode sets it.
     */
    private var generatedPasscode: String? = null
    /**
     * Symmetric key derived from generatedPasscode; storeEncrypted rebuilds it lazily if it is
     * missing.
     */
    private var encryptionKey: Crypto.CryptoKey? = null

    init {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        // With a new key pair, an AUTH_DATA signed by an earlier key would not verify, so the old
        // preferences are cleared first.
        if (!ks.containsAlias(ALIAS)) {
            sharedPreferences.edit().clear().apply()
            // The pair stays in the keystore under ALIAS, valid from now for 100 years, and
            // signData and verifyData load it again from there.
            val spec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(X500Principal("CN=$ALIAS"))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(DateTime.now().toGregorianCalendar().time)
                    .setEndDate(DateTime.now().plusYears(100).toGregorianCalendar().time)
                    .build()
            val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            keyPairGenerator.initialize(spec)
            val keyPair = keyPairGenerator.genKeyPair()
            Timber.d("Public Key: %s", keyPair.public.toString())
        }
    }

    /**
     * After this, hasAuthData is false and storeEncrypted does nothing until a passcode is set
     * again; the keystore key pair is left in place.
     */
    fun clear() {
        generatedPasscode = null
        encryptionKey = null
        sharedPreferences?.edit()?.clear()?.apply()
    }

    fun hasAuthData(): Boolean = sharedPreferences?.contains(AUTH_DATA) ?: false

    fun hasSdkAccessToken(): Boolean = sharedPreferences?.contains(SDK_ACCESS_TOKEN) ?: false

    /**
     * The work runs on the subscribing thread at each subscription and emits a single Boolean,
     * false for a wrong passcode or any exception, without calling onComplete; a blank passcode
     * arrives as onError.
     */
    fun verifyPasscode(passcode: String): Observable<Boolean> = Observable.create { e -> verifyPasscodeTask(passcode, this, e) }

    /**
     * Emits true on success; an empty passcode or any failure arrives as onError instead of false.
     */
    fun setPasscode(passcode: String): Observable<Boolean> = Observable.create { e -> initializeStore(passcode, this, e) }

    /**
     * Stores the string form of the ciphertext under storageIdentifier; failures are logged and
     * rethrown as IllegalStateException.
     */
    fun storeEncrypted(storageIdentifier: String, value: String) {
        if (generatedPasscode != null) {
            try {
                // ensure key is available for use
                if (encryptionKey == null) encryptionKey = Crypto.generateKeyFromPassword(generatedPasscode!!, salt)
                sharedPreferences.edit().putString(storageIdentifier, Crypto.encrypt(value, encryptionKey).toString()).apply()
            } catch (ex : Exception) {
                Timber.e(ex, "An error occurred storing encrypted data...")
                throw IllegalStateException("An error occurred storing encrypted data...", ex)
            }
        }
    }

    /**
     * Signs the UTF-8 bytes with the keystore private key and returns Base64 text; with no key
     * under ALIAS it returns an empty string, which verifyData rejects.
     */
    private fun signData(data: String): String {
        val bytes = data.toByteArray(Charsets.UTF_8)
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val privateKey = keyStore.getKey(ALIAS, null) as PrivateKey?
        privateKey ?: run {
            Timber.d("No key found under alias: %s", ALIAS)
            Timber.v("Exiting signData()...")
            return ""
        }
        val s = Signature.getInstance("SHA256withRSA")
        s.initSign(privateKey)
        s.update(bytes)
        return Base64.encodeToString(s.sign(), Base64.DEFAULT)
    }

    /**
     * Returns true only when the signature is non-null, non-empty, valid Base64 and verifies
     * against the certificate under ALIAS; every other path returns false.
     */
    private fun verifyData(data: String, signature: String?): Boolean {
        val bytes = data.toByteArray(Charsets.UTF_8)
        signature?.let {
            if (it.isEmpty()) {
                Timber.d("Invalid signature.")
                Timber.v("Exiting verifyData()...")
                return false
            }
            // Malformed Base64 counts as a failed check rather than propagating an exception.
            val signatureBytes = try {
                Base64.decode(signature, Base64.DEFAULT)
            } catch (ex: IllegalArgumentException) {
                return false
            }
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val certificate = keyStore.getCertificate(ALIAS)
            certificate ?: run {
                Timber.d("No key found under alias: %s", ALIAS)
                Timber.v("Exiting verifyData()...")
                return false
            }
            val s = Signature.getInstance("SHA256withRSA")
            s.initVerify(certificate)
            s.update(bytes)
            return s.verify(signatureBytes)
        }
        Timber.d("Invalid signature.")
        Timber.v("Exiting verifyData()...")
        return false
    }

    companion object {

        /**
         * Any exception during derivation, verification or decryption becomes a false emission
         * rather than onError.
         */
        private fun verifyPasscodeTask(passcode: String, store: PasscodeSessionStore, e : ObservableEmitter<Boolean>) {
            var verified = false
            try {
                if (passcode.isBlank()) {
                    e.onError(java.lang.IllegalArgumentException("Passcode required to initialize encrypted storage."))
                    return
                }
                val derivedKey = PasscodeKeyDeriver.derive(passcode, store.salt)
                // A missing AUTH_DATA reads as an empty string, which verifyData rejects, so
                // verification fails until setPasscode has run.
                verified = store.verifyData(derivedKey, store.sharedPreferences.getString(AUTH_DATA, ""))

                if (verified) {
                    // Kept only once verified, so a wrong passcode leaves no key for storeEncrypted.
                    store.generatedPasscode = derivedKey
                    store.encryptionKey = Crypto.generateKeyFromPassword(store.generatedPasscode, store.salt)

                    // Each stored value is optional; if one is missing it is skipped and the other
                    // is still restored.
                    val sdkAccessToken = store.sharedPreferences.getString(SDK_ACCESS_TOKEN, null)
                    sdkAccessToken?.let {
                        // Parses the stored text back into CipherTextIvMac, reversing the toString
                        // used when the value was written.
                        val data = Crypto.CipherTextIvMac(it)
                        val sdkSessionToken = Crypto.decryptString(data, store.encryptionKey)
                        store.session.setAccessToken(sdkSessionToken)
                        Timber.d("Sdk Access Token restored")
                    }

                    val sdkSessionExpiration = store.sharedPreferences.getString(SDK_AUTH_DATA_EXPIRES, null)
                    sdkSessionExpiration?.let {
                        val data = Crypto.CipherTextIvMac(it)
                        val decryptedSessionExpiration = Crypto.decryptString(data, store.encryptionKey)
                        Timber.d("Sdk Session Expires: %s", decryptedSessionExpiration)
                        // The expiry was stored as the text form of tokenExpiration and is parsed
                        // back here with the DateTime string constructor.
                        store.session.setTokenExpiration(DateTime(decryptedSessionExpiration))
                    }
                }
            } catch (ex : Exception) {
                Timber.e(ex, "Exception caught in passcode verification...")
                verified = false
            }
            // Emitted after the catch, so a decryption failure after a matching signature still
            // reports false, though generatedPasscode and encryptionKey may already be set.
            e.onNext(verified)
        }

        /**
         * Replaces any earlier passcode: the new signature and the re-encrypted token overwrite
         * the stored ones in a single editor.
         */
        private fun initializeStore(passcode: String, store: PasscodeSessionStore, e : ObservableEmitter<Boolean>) {
            if (passcode.isEmpty()) {
                e.onError(java.lang.IllegalArgumentException("Passcode required to initialize encrypted storage"))
                return
            }
            try {
                val derivedKey = PasscodeKeyDeriver.derive(passcode, store.salt)
                // Set before writing, so storeEncrypted works as soon as this emits true.
                store.generatedPasscode = derivedKey
                store.encryptionKey = Crypto.generateKeyFromPassword(store.generatedPasscode, store.salt)
                val editor = store.sharedPreferences.edit()
                editor.putString(AUTH_DATA, store.signData(derivedKey))
                editor.putString(SDK_ACCESS_TOKEN, Crypto.encrypt(store.session.sessionToken, store.encryptionKey).toString())
                // When there is no expiry, any expiry entry stored earlier is left as it is.
                if (store.session.tokenExpiration != null) {
                    editor.putString(SDK_AUTH_DATA_EXPIRES, Crypto.encrypt(store.session.tokenExpiration.toString(),
                            store.encryptionKey).toString())
                }
                // apply writes asynchronously, so true can be emitted before the values reach
                // disk.
                editor.apply()
                Timber.d("Pin successfully set")
                e.onNext(true)
            } catch (ex : Exception) {
                Timber.e(ex, "An error occurred initializing store...")
                e.onError(IllegalStateException("An error occurred initializing store...", ex))
            }
        }
    }
}
