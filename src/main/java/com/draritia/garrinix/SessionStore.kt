/*
 * Process-wide map from string key to JSON object, safe for concurrent access through
 * ConcurrentHashMap. Putting an existing key replaces its value; a missing key yields null.
 */
package com.draritia.garrinix

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object SessionStore {
    private val sessions = ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun getSession(accessToken: String): JSONObject? {
        return sessions[accessToken]
    }

    @JvmStatic
    fun putSession(key: String, value: JSONObject) {
        sessions[key] = value
    }
}
