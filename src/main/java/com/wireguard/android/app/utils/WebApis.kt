package com.wireguard.android.app.utils

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class WebApis {
    companion object {
        /**
         * POSTs params as JSON and returns the answer's body, or null when the server answers with
         * an error. Blocks, so it runs off the main thread.
         */
        fun doPost(url: String, params: JSONObject): String? {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(params.toString().toByteArray()) }
                if (connection.responseCode / 100 != 2) return null
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
