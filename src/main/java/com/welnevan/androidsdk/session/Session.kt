package com.welnevan.androidsdk.session

/** Older names of the session contract and of the SDK session. */
typealias Session = CirrusSession

typealias SdkSession2 = SdkSession
