/*
 * Reports either that an endpoint failed or that one is ready, with its string.
 */
package com.wireguard.android.app.interfaces

interface EndpointHandler {
    fun endpointFailed()
    fun endpointReady(endpoint: String)
}
