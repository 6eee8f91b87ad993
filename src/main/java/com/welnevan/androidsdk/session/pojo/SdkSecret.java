package com.welnevan.androidsdk.session.pojo;

/**
 * The SDK secret: Base64 of this JSON. publicKey is the PEM text of the RSA key that signs session
 * tokens; jwtSecret the HS256 key of the tokens the SDK signs. A Java class, so the plain Moshi of
 * SessionTokenManager reads it by reflection.
 */
public class SdkSecret {
    public String publicKey;
    public String jwtSecret;
}
