package com.welnevan.androidsdk.session.storage

/**
 * The session's server-held data. refresh() fetches the profile again (dependents, streams);
 * reload() fetches the profile and the customer settings.
 */
class DataStore(private val fetchProfile: () -> Unit, private val fetchCustomer: () -> Unit) {
    fun refresh() = fetchProfile()

    fun reload() {
        fetchProfile()
        fetchCustomer()
    }
}
