/*
 * Turns an SDK access token into the app's token model, and works as an RxJava mapping function,
 * for example in map().
 */
package com.welnevan.android.auth.view

import com.welnevan.android.auth.model.token.AccessTokenModel
import com.welnevan.android.auth.model.pojo.oauth.SdkAccessToken

import io.reactivex.functions.Function

internal class AccessTokenMapper private constructor(): Function<SdkAccessToken, AccessTokenModel> {

    companion object {
        /**
         * Built on first access and then shared; the private constructor makes this the only
         * instance.
         */
        val instance by lazy { AccessTokenMapper() }
    }

    override fun apply(token: SdkAccessToken): AccessTokenModel {
        return AccessTokenModel(token)
    }
}
