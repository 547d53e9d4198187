/*
 * Describes one setup wizard step and carries it between activities as a Parcelable. The chainable
 * with* methods fill the title, summary and list entries from resources or arrays and return the
 * same instance. title, summary, entries and entryValues can only be changed through those methods
 * or the constructor. writeToParcel and CREATOR write and read the fields in the same order, and
 * that order must stay matched. Equality depends on preferenceKey alone.
 */
package com.draritia.garrinix.ui.setup

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.draritia.garrinix.App

class SetupStep(
        val type: Int,
        val preferenceKey: String,
        title: CharSequence? = null,
        summary: CharSequence? = null,
        entries: Array<String>? = null,
        entryValues: Array<String>? = null,
        var defaultPosition: Int = 0,
        var defaultText: String = ""
) : Parcelable {
    var title: CharSequence? = title
        private set
    var summary: CharSequence? = summary
        private set
    var entries: Array<String>? = entries
        private set
    var entryValues: Array<String>? = entryValues
        private set

    fun withEntryResources(entriesRes: Int, entryValuesRes: Int): SetupStep {
        // The string arrays are read through the App singleton's resources, not a passed context.
        entries = App.getInstance().getResources().getStringArray(entriesRes)
        entryValues = App.getInstance().getResources().getStringArray(entryValuesRes)
        return this
    }

    fun withSummaryResource(resid: Int): SetupStep {
        summary = App.getInstance().getContext().getString(resid)
        return this
    }

    fun withTitleResource(resid: Int): SetupStep {
        title = App.getInstance().getContext().getString(resid)
        return this
    }

    fun withEntries(entries: Array<String>, entryValues: Array<String>): SetupStep {
        this.entries = entries
        this.entryValues = entryValues
        return this
    }

    fun withDefaultChecked(defaultCheck: Boolean): SetupStep {
        // true maps to entry position 0 and false to position 1.
        defaultPosition = if (defaultCheck) 0 else 1
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(preferenceKey)
        // TextUtils keeps spans of a styled title or summary and writes null safely;
        // CHAR_SEQUENCE_CREATOR reads them back in the same order.
        TextUtils.writeToParcel(title, dest, flags)
        TextUtils.writeToParcel(summary, dest, flags)
        dest.writeStringArray(entries)
        dest.writeStringArray(entryValues)
        dest.writeInt(defaultPosition)
        dest.writeString(defaultText)
    }

    override fun equals(other: Any?): Boolean {
        // Only preferenceKey is compared; type, title and the other fields are ignored.
        return preferenceKey == (other as SetupStep).preferenceKey
    }

    override fun hashCode(): Int {
        // For example, type 2 with a key whose hash is h gives 62 + h, wrapping on Int overflow.
        return type * 31 + preferenceKey.hashCode()
    }

    companion object CREATOR : Parcelable.Creator<SetupStep> {
        override fun createFromParcel(parcel: Parcel): SetupStep {
            // The two !! match preferenceKey and defaultText, which are non-null when written.
            return SetupStep(parcel.readInt(), parcel.readString()!!,
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
                    parcel.createStringArray(),
                    parcel.createStringArray(),
                    parcel.readInt(),
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SetupStep?> {
            return arrayOfNulls(size)
        }
    }
}
