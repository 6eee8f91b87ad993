package com.welnevan.android.auth.model.token

import com.welnevan.android.auth.model.pojo.oauth.SdkAccessToken

data class AccessTokenModel(val token: SdkAccessToken)
