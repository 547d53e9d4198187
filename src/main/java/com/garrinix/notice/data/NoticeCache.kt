/*
 * Keeps the last fetched notice list in SharedPreferences as Gson JSON, alongside its fetch time,
 * user type and first notice's id. saveNotices writes all four in one edit, and isTimeToFetch and
 * getLastId read them back.
 */
package com.garrinix.notice.data

import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

internal class NoticeCache(val preferences: SharedPreferences) {

    private val gson = GsonBuilder().create()

    private val keyFetchedTime = "KEY_FETCHED_TIME"
    private val keyData = "KEY_DATA"
    private val keyUserType = "KEY_USER_TYPE"
    private val keyLastId = "KEY_LAST_ID"

    fun clear() {
        // Removes every key in these preferences, not only the four below.
        preferences.edit().clear().apply()
    }

    fun getLastId(): Long? {
        // A stored id of 0 reads as null, the same as no id.
        val id = preferences.getLong(keyLastId, 0)
        return if (id == 0L) null else id
    }

    fun isTimeToFetch(userType: String): Boolean {

        val now = System.currentTimeMillis()
        val lastUpdatedTime = preferences.getLong(keyFetchedTime, 0)

        // With nothing saved the time is 0, so the gap is far past the interval and a fetch is
        // due.
        if (now - lastUpdatedTime > FETCH_INTERVAL) return true

        return preferences.getString(keyUserType, "") != userType

    }

    fun loadNotices(): List<V1Notice> {
        val jsonString = preferences.getString(keyData, null)
        jsonString?.let {
            val listType = object : TypeToken<List<V1Notice?>?>() {}.type
            return gson.fromJson(jsonString, listType)
        }
        return arrayListOf()
    }

    fun saveNotices(notices: List<V1Notice>, userType: String) {
        // An empty list leaves all stored values unchanged, including the fetch time.
        if (notices.isEmpty()) return
        preferences.edit()
                .putLong(keyLastId, notices[0].id)
                .putString(keyData, gson.toJson(notices))
                .putLong(keyFetchedTime, System.currentTimeMillis())
                .putString(keyUserType, userType)
                .apply()
    }


}
