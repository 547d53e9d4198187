/*
 * Retrofit declaration of the GET notices call, sending locale, user type and an optional last id
 * as query parameters.
 */
package com.garrinix.notice.data

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface NoticeRemoteInterface {

    @GET("notices")
    fun getNoticesRes(
            @Query("locale") locale: String,
            @Query("userType") userType: String,
            @Query("lastId") lastId: Long?
    ): Single<V1GetNotices>

}
