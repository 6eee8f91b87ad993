/*
 * A Timber tree that drops every log call it receives.
 */
package com.welnevan.androidsdk.session

import timber.log.Timber

class NoOpLogTree: Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Do nothing
    }
}
