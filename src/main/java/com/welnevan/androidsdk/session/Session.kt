package com.welnevan.androidsdk.session

/** Older name of the session contract. */
typealias Session = CirrusSession
