/*
 * Holds a promotion's id and date range, each field marked @Expose so Gson includes it.
 */
package com.draritia.garrinix.model

import com.google.gson.annotations.Expose

import java.util.Date

class Promotion {
    @Expose
    var id: String? = null
    @Expose
    var startDate: Date? = null
    @Expose
    var endDate: Date? = null
}
