/*
 * Holds SDK credentials and builds short-lived signed tokens for requests. setSecret must be
 * called first: it Base64-decodes a JSON bundle into an RSA public key and an HS256 shared key.
 * setSessionToken then verifies a session JWT against that public key, copies the root URLs and
 * sdk id from its claims into the session, and stores the token. Each read of signedJwt wraps the
 * stored token in a new HS256 JWT that expires two minutes later. If the secret or the token is
 * missing, it posts an event to SdkSession and returns an empty string.
 */
package com.welnevan.androidsdk.session

import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.session.pojo.SdkSecret
import com.squareup.moshi.Moshi
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.MalformedJwtException
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.security.SignatureException
import org.joda.time.DateTime
import org.spongycastle.util.encoders.Base64
import org.spongycastle.util.io.pem.PemReader
import timber.log.Timber
import java.io.IOException
import java.io.StringReader
import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.spec.SecretKeySpec

internal class SessionTokenManager(session: CirrusSession? = null) {
	private var jwt: String? = null
	private var publicKey: RSAPublicKey? = null
	private var sharedSecret: Key? = null
	private var secret: String = ""
	/**
	 * A null constructor argument falls back to SdkSession, but the missing-secret and
	 * missing-token events always go to SdkSession.
	 */
	private val session = session ?: SdkSession

	/**
	 * clear(false) drops only the session token, so a new token can be set against the keys
	 * already loaded.
	 */
	fun clear(includeSecrets: Boolean = true) {
		jwt = null
		if (includeSecrets) {
			publicKey = null
			sharedSecret = null
			secret = ""
		}
	}

	/**
	 * Each read builds a fresh token with its own expiry; nothing is cached.
	 */
	val signedJwt: String
		get() = buildSignedJwt()

	@Throws(SignatureException::class, IllegalArgumentException::class, MalformedJwtException::class)
	fun setSessionToken(token: String?) {
		applySessionToken(token)
		// The token is stored only after verification succeeds, so a rejected token leaves the
		// previous one in place.
		jwt = token
	}

	@Throws(IOException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
	fun setSecret(secret: String) {
		// loadSecret nulls both keys before parsing, and the previous secret string is cleared
		// with them, so a failed load leaves no secret set.
		this.secret = ""
		loadSecret(secret)
		this.secret = secret
	}

	private fun buildSignedJwt(): String {
		if (secret.isEmpty()) {
			SdkSession.postEvent(CirrusEvents.MISSING_SECRET)
			return ""
		}

		if (jwt.isNullOrEmpty()) {
			SdkSession.postEvent(CirrusEvents.MISSING_JWT)
			return ""
		}

		// Example: a read at 10:00:00 carries an expiry of 10:02:00 and the stored session token
		// as its "token" claim.
		return Jwts.builder()
				.setExpiration(DateTime.now().plusMinutes(2).toDate())
				.claim("token", jwt)
				.signWith(sharedSecret, SignatureAlgorithm.HS256)
				.compact()
	}

	@Throws(IllegalArgumentException::class)
	private fun decodePublicKeySpec(value: String?): X509EncodedKeySpec {
		if (value == null) {
			throw IllegalArgumentException("There was a problem with the secret key")
		}
		return try {
			// Text with no PEM block makes readPemObject return null, so reading its content fails
			// and is also rethrown as IllegalArgumentException.
			val pemParser = PemReader(StringReader(value))
			val publicKeyInfo = pemParser.readPemObject()
			X509EncodedKeySpec(publicKeyInfo.content)
		} catch (ex: Exception) {
			Timber.d(ex)
			throw IllegalArgumentException(ex)
		}
	}

	@Throws(IllegalArgumentException::class, IOException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
	private fun loadSecret(value: String) {
		// Both keys are nulled before any check, so a failure anywhere below leaves the earlier
		// keys unusable.
		publicKey = null
		sharedSecret = null
		if (value.isBlank()) {
			throw IllegalStateException("The provided secret must not be blank")
		}

		// The Base64-decoded bytes are read as UTF-8 JSON of SdkSecret.
		val data = Base64.decode(value.toByteArray())
		val moshi: Moshi = Moshi.Builder().build()
		val sdkSecret = moshi.adapter(SdkSecret::class.java).fromJson(data.toString(Charsets.UTF_8))
		if (sdkSecret != null) {
			val keySpec = decodePublicKeySpec(sdkSecret.publicKey)
			val kf = KeyFactory.getInstance("RSA")
			// publicKey is set before the shared key, so a null or empty jwtSecret makes
			// SecretKeySpec throw with publicKey already set, while secret in setSecret stays
			// empty.
			publicKey = kf.generatePublic(keySpec) as RSAPublicKey
			val jwtSecret = sdkSecret.jwtSecret
			val secretBytes = jwtSecret?.toByteArray()
			val jcaName = SignatureAlgorithm.HS256.jcaName
			sharedSecret = SecretKeySpec(secretBytes, jcaName)
		} else {
			throw IllegalArgumentException("Unable to parse the secret")
		}
	}

	@Throws(SignatureException::class, IllegalArgumentException::class, MalformedJwtException::class)
	private fun applySessionToken(token: String?) {
		// setSecret must have loaded a public key first.
		if (publicKey == null) {
			throw IllegalStateException("No session secret set")
		}

		if (token.isNullOrBlank()) {
			throw IllegalArgumentException("The provided session token must not be blank")
		}

		// parseClaimsJws checks the signature against publicKey and rejects an expired token; any
		// such failure throws before a session setter runs.
		val body: Claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(token).body
			?: throw IllegalArgumentException("The provided access token is blank")

		val apiRootUrl = body.get("api_root_url", String::class.java)
		val websocketUrl = body.get("websocket_root_url", String::class.java)
		val sdkId = body.get("sdk_id", String::class.java)

		// The three setters run in order, and the caller stores the token only after all of them
		// return.
		session.setApiRootUrl(apiRootUrl)
		session.setWebsocketUrl(websocketUrl)
		session.setSdkId(sdkId)
	}
}
