// Stand-in of the backend that cannot be had here: its keys, access tokens, recovery-certificate signature and the
// JVM trust set-up for its self-signed TLS certificate.
package com.welnevan.backend

import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import javax.crypto.spec.SecretKeySpec

/** Outcome of checking a bearer token: the user it names, or why it was refused. */
internal sealed class Auth {
    data class Ok(val userId: Int) : Auth()
    object Missing : Auth()
    object Invalid : Auth()
    object Expired : Auth()
}

/** The fixed keys of the seed: RS256 access tokens, the HS256 short-JWT secret, the recovery signing key. */
internal class Tokens(keys: Map<String, Any?>, private val sdkId: String) {
    private val rsa = KeyFactory.getInstance("RSA")
    private val jwtPrivate: PrivateKey = rsa.generatePrivate(PKCS8EncodedKeySpec(b64(keys["jwt_private_pkcs8"])))
    val jwtPublic: PublicKey = rsa.generatePublic(X509EncodedKeySpec(b64(keys["jwt_public_x509"])))
    val jwtSecret = keys["jwt_secret"] as String
    private val recoveryPrivate: PrivateKey = rsa.generatePrivate(PKCS8EncodedKeySpec(b64(keys["recovery_private_pkcs8"])))
    val recoveryPublicBase64 = keys["recovery_public_x509"] as String

    private fun b64(value: Any?): ByteArray = Base64.getDecoder().decode(value as String)

    fun publicKeyPem(): String =
        "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(jwtPublic.encoded) +
            "\n-----END PUBLIC KEY-----\n"

    /** Base64 of UTF-8 JSON {"publicKey","jwtSecret"}: what the app's `sdk_secret` setting holds. */
    fun sdkSecret(): String = Base64.getEncoder().encodeToString(
        Json.write(mapOf("publicKey" to publicKeyPem(), "jwtSecret" to jwtSecret)).toByteArray(Charsets.UTF_8))

    fun accessToken(userId: Int, apiRoot: String, wsRoot: String, lifetimeSeconds: Long): String = Jwts.builder()
        .setSubject(userId.toString())
        .setIssuedAt(Date())
        .setExpiration(Date(System.currentTimeMillis() + lifetimeSeconds * 1000))
        .claim("api_root_url", apiRoot)
        .claim("websocket_root_url", wsRoot)
        .claim("sdk_id", sdkId)
        .signWith(SignatureAlgorithm.RS256, jwtPrivate)
        .compact()

    /**
     * Checks `Authorization: Bearer <token>`. Accepted: the RS256 access token itself, or the SDK's short HS256 JWT
     * (signed with jwtSecret) whose claim "token" carries that access token. Signature, expiry and sdk_id are checked.
     */
    fun check(header: String?): Auth {
        val token = header?.removePrefix("Bearer")?.trim()
        if (token.isNullOrEmpty() || token == "null") return Auth.Missing
        return try {
            val alg = String(Base64.getUrlDecoder().decode(token.substringBefore('.')))
            if (alg.contains("HS256")) {
                val inner = Jwts.parser().setSigningKey(SecretKeySpec(jwtSecret.toByteArray(), "HmacSHA256"))
                    .parseClaimsJws(token).body.get("token", String::class.java) ?: return Auth.Invalid
                checkAccess(inner)
            } else checkAccess(token)
        } catch (e: ExpiredJwtException) {
            Auth.Expired
        } catch (e: Exception) {
            Auth.Invalid
        }
    }

    private fun checkAccess(token: String): Auth {
        val claims = Jwts.parser().setSigningKey(jwtPublic).parseClaimsJws(token).body
        if (claims["sdk_id"] != sdkId) return Auth.Invalid
        val id = claims.subject?.toIntOrNull() ?: return Auth.Invalid
        return Auth.Ok(id)
    }

    /** SHA256withRSA over [data] with the recovery signing key (the `mobile.signature` file). */
    fun signRecovery(data: ByteArray): ByteArray = Signature.getInstance("SHA256withRSA").run {
        initSign(recoveryPrivate)
        update(data)
        sign()
    }

    companion object {
        /** A self-signed certificate for localhost and 127.0.0.1, made once per JVM. */
        val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .duration(7, java.util.concurrent.TimeUnit.DAYS)
                .build()
        }

        /**
         * Writes a PKCS12 trust store holding [certificate] and points javax.net.ssl.trustStore(Password/Type) at it,
         * as the device's trust store would trust the backend: OkHttp's default trust manager then accepts it.
         */
        fun trustCertificate(cert: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            store.setCertificateEntry("welnevan-backend", cert.certificate)
            val file = File.createTempFile("welnevan-backend-trust", ".p12")
            file.deleteOnExit()
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
