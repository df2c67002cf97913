/*
 * RCFetcher.fetch calls one of these two methods when its fetch task completes.
 */
package com.wireguard.android.app.interfaces

interface RCFetchListner {
    fun RCFetchFailed()
    fun RCFetchSuccess()
}
