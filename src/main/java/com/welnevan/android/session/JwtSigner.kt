package com.welnevan.android.session

import android.util.Base64
import com.welnevan.android.auth.model.authentication.AppSession
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import org.joda.time.DateTime
import org.json.JSONObject
import javax.crypto.spec.SecretKeySpec

/**
 * Wraps the session's SDK access token in a short-lived JWT signed with the SDK secret's
 * shared key (claim "token"). Empty while either is missing.
 */
class JwtSigner {
    fun createSdkToken(): String {
        val token = AppSession.sessionToken
        val jwtSecret = sdkSecret?.let { JSONObject(String(Base64.decode(it, Base64.DEFAULT))).optString("jwtSecret") }
        if (token.isBlank() || jwtSecret.isNullOrEmpty()) return ""
        return Jwts.builder()
            .setExpiration(DateTime.now().plusMinutes(2).toDate())
            .claim("token", token)
            .signWith(SignatureAlgorithm.HS256, SecretKeySpec(jwtSecret.toByteArray(), SignatureAlgorithm.HS256.jcaName))
            .compact()
    }

    companion object {
        /** The app's SDK secret (setting sdk_secret), set at start. */
        var sdkSecret: String? = null
    }
}
