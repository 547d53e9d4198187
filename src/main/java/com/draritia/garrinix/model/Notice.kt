/*
 * Holds a notice (id, optional title and content, update time) that can be passed between Android
 * components as a Parcelable. Two notices count as the same when their ids match.
 */
package com.draritia.garrinix.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class Notice(
    var id: Long = 0,
    var title: String? = null,
    var content: String? = null,
    var updatedAt: Date
) : Parcelable {

    /**
     * Only the id is compared, so two notices with the same id but different text or dates are
     * equal, and hashCode agrees with this.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Notice -> id == other.id
            else -> super.equals(other)

        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Notice> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written as long, string, string, serializable date, and createFromParcel reads
     * them back in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeSerializable(updatedAt)
    }

    class Creator : Parcelable.Creator<Notice> {
        override fun createFromParcel(parcel: Parcel): Notice {
            return Notice(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readSerializable() as Date)
        }

        override fun newArray(size: Int): Array<Notice?> {
            return arrayOfNulls(size)
        }
    }
}
