/*
 * Retrofit interface that fetches and stores recording preferences at the relative path
 * preferences, and both calls return a RecordingPreference.
 */
package com.draritia.garrinix

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PreferencesApi {
  /**
   * Retrofit leaves null arguments out of the query string.
   */
  @GET(value = "preferences")
  fun fetchPreferences(
    @Query(value = "deviceModel") deviceModel: String?
    , @Query(value = "sdkVersion") sdkVersion: String?
    , @Query(value = "buildId") buildId: String?
  ): Call<RecordingPreference>

  /**
   * The arguments are sent as a URL-encoded form body, and Retrofit omits null fields, while the
   * non-null boolean succeeded is always sent.
   */
  @FormUrlEncoded
  @POST(value = "preferences")
  fun savePreferences(
    @Field(value = "deviceModel") deviceModel: String?
    , @Field(value = "sdkVersion") sdkVersion: String?
    , @Field(value = "buildId") buildId: String?
    , @Field(value = "resolution") resolution: String?
    , @Field(value = "succeeded") succeeded: Boolean
    , @Field(value = "hardwareLevel") hardwareLevel: Int?
  ): Call<RecordingPreference>
}
