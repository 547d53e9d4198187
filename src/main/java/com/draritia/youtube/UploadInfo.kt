/*
 * Describes one video upload: the video and optional thumbnail URIs, tags, title, description and
 * an Options bundle. Only Options is Parcelable, and CREATOR rebuilds it from a parcel.
 * PrivacyStatus pairs each constant with a lowercase string value.
 */
package com.draritia.youtube

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class UploadInfo(
    val videoUri: Uri,
    val thumbnail: Uri?,
    val tags: List<String>,
    val title: String,
    val description: String,
    val options: Options
) {
    class Options(
        val notifySubscribers: Boolean = true,
        val madeForKids: Boolean = false,
        var privacyStatus: PrivacyStatus,
    ) : Parcelable {
        override fun describeContents(): Int = 0
        /**
         * Fields must be written in the same order createFromParcel reads them, and booleans go in
         * as 1 or 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (notifySubscribers) 1 else 0)
            parcel.writeInt(if (madeForKids) 1 else 0)
            // Writes the enum name, such as "UNLISTED", not its value, so valueOf can read it
            // back.
            parcel.writeString(privacyStatus.name)
        }

        class OptionsCreator : Parcelable.Creator<Options> {
            override fun createFromParcel(parcel: Parcel): Options {
                return Options(
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    PrivacyStatus.valueOf(parcel.readString()!!)
                )
            }

            override fun newArray(size: Int): Array<Options?> = arrayOfNulls(size)

        }

        companion object {
            /**
             * Exposes CREATOR as a static field on the Java side, where the Parcelable mechanism
             * expects to find it.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<Options> = OptionsCreator()
        }
    }

    enum class PrivacyStatus(val value: String) {
        PRIVATE("private"), PUBLIC("public"), UNLISTED("unlisted");

        companion object PrivacyStatusParser {
            // Unknown values fall back to PUBLIC
            fun fromValue(value: String): PrivacyStatus = when (value) {
                // The match is exact, so "Private" yields PUBLIC.
                UNLISTED.value -> UNLISTED
                PRIVATE.value -> PRIVATE
                else -> PUBLIC
            }
        }
    }
}
