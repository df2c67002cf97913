/*
 * Callback that receives the title and content text for a notification.
 */
package com.wireguard.android.app.interfaces

interface WGNotificationUpdater {
    fun updateNotifications(title: String, content: String)
}
