package com.welnevan.androidsdk.shared.certpinning

import okhttp3.CertificatePinner
import okhttp3.ResponseBody
import org.spongycastle.util.encoders.Base64
import timber.log.Timber
import java.io.InputStream
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec

/**
 * The key is decoded on every call. A malformed encoding throws here rather than returning false.
 */
fun loadPublicKey(): PublicKey {
    // Base64 text of an RSA public key in X.509 SubjectPublicKeyInfo form. It must match the key
    // that signs the downloaded signature files.
    val publicKeyBase64 = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA0l3smh6bVmlW+TUn0lixxv5hinzyFVcd+aOvlsLAS4rKRLGZpLYeJ2uAd8wrNy4rjUd/6NGJhM8sErmVJ27lKaWBAnpebtMmuW5zh4EflXWffIFf/q0BQKj5XYQmH5zB9nkgAAzAeBmXyD5uVvwDWdazzsUveYqvL6xm53iNVuLm9hdqyZBiuiDXdjhD32RSEnWJP1HQW5arYa9NYCP85gxJHQOhC/gE3e2TvIviePL9uydajgH1UiucbVj/X/Ih/rIP4e4CB4aoDCtDbgGBu4C370P+1gKP/9EjFA5h7lviUE9rxjri1AJTqg5vhqedeexjy/YNtRGT5ssjE5plco0aRDgC7JVZb7HifpxjPGzyDLPcdUghkqMNA361QqzZbtbH2iEX2fcPQVsd0v4RtgqV6mdhXcNMUOyDg/NDhS6U7jVUYywfErOxLRFQto5rRPZR2T1NCVUerKIxzwl1DbKEFO+ntAvRSa2jtQB4AZbtDSwrIk9tN2oBDhd0+n26GIV2n8xUk9ptlAofYbrgpI0gcQl3PzBhiPP6HBdS69JG+wP/zlUh8h1FE21sPtK8R+Kqk7txYkQMzbQsudaifpQdnfagONqo6tBxmfM02zSABYOLAfc01Qeux7fYAr6cnpt9B48WgxTYDSkHbKW6pFzpk4lZfb3wvRkkzZtnyr0CAwEAAQ==".toByteArray()
    val decodedKey = Base64.decode(publicKeyBase64)
    val publicKeySpec = X509EncodedKeySpec(decodedKey)
    val keyFactory = KeyFactory.getInstance("RSA")

    return keyFactory.generatePublic(publicKeySpec)
}

/**
 * Pins a downloaded certificate
 *
 * @return: SHA fingerprint
 */
internal fun X509Certificate.pinCertificate(): String {
    // Hashes the public key info, not the whole certificate. A renewed certificate with the same
    // key therefore keeps the same pin.
    return CertificatePinner.pin(this)
}

/**
 * Convert the downloaded recovery certificate to X509 format
 *
 * @return X509Certificate The recovery certificate
 */
internal fun parseCertificate(body: ResponseBody): X509Certificate? {
    var cert: X509Certificate? = null
    try {
        // Only the first certificate in the stream is read. A non-X.509 result becomes null
        // through the safe cast.
        cert = CertificateFactory.getInstance("X.509").generateCertificate(body.byteStream()) as? X509Certificate
    } catch (e: CertificateException) {
        Timber.e(e, "Error parsing recovery certificate")
    }
    return cert
}

/**
 * Verify that the back up cert is signed with the trusted key
 * @param publicKey public key the signature file was signed with
 * @param cert recovery certificate that's downloaded
 * @return True if verified else false
 */
internal fun verifySignature(
    publicKey: PublicKey,
    signatureStream: InputStream,
    cert: X509Certificate
): Boolean {
    // The signature covers the complete DER encoding of the certificate. Any change to it makes
    // verification fail.
    val isVerified = try {
        // create signature object
        val signature: Signature = Signature.getInstance("SHA256withRSA")

        //initialize the signature with the trusted public key
        signature.initVerify(publicKey)

        // add the data to the signature object
        signature.update(cert.encoded)
        // Reads the whole signature body into memory. A wrong signature returns false, a malformed
        // one throws SignatureException. Read errors such as IOException are not caught here.
        signature.verify(signatureStream.readBytes())
    } catch (e: CertificateException) {
        Timber.e(e, "Could not verify back up cert")
        false
    } catch (e: NoSuchAlgorithmException) {
        Timber.e(e, "Could not verify back up cert")
        false
    } catch (e: InvalidKeyException) {
        Timber.e(e, "Could not verify back up cert")
        false
    } catch (e: NoSuchProviderException) {
        Timber.e(e, "Could not verify back up cert")
        false
    } catch (e: SignatureException) {
        Timber.e(e, "Could not verify back up cert")
        false
    }

    return isVerified
}
