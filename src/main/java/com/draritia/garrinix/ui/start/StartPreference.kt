/*
 * Describes one setting shown on a start page: an id, a key, optional title and summary, entries
 * and entryValues arrays, a selected index and a default text. The with* methods and
 * selectIndexFromBoolean mutate this instance and return it, so calls chain after construction,
 * loading text and arrays through AutoAppHolder. It is Parcelable so StartActivity can receive a
 * list of these in its intent.
 */
package com.draritia.garrinix.ui.start

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import com.draritia.garrinix.AutoAppHolder

data class StartPreference(val id: Int,
						   val preferenceKey: String,
						   var title: CharSequence? = null,
						   var summary: CharSequence? = null,
						   var entries: Array<String>? = null,
						   var entryValues: Array<String>? = null,
						   var selectedIndex: Int = 0,
						   var defaultText: String = "") : Parcelable {

	/**
	 * Equality depends only on preferenceKey, so instances with a different id, title or selection
	 * still compare equal.
	 */
	override fun equals(other: Any?): Boolean {
		val other = other as StartPreference
		return preferenceKey == other.preferenceKey
	}

	/**
	 * For id 2 the result is 62 plus the key's hash code.
	 */
	override fun hashCode(): Int {
		var result = id
		result = 31 * result + preferenceKey.hashCode()
		return result
	}

	fun selectIndexFromBoolean(isEnabled: Boolean): StartPreference {
		// true selects index 0 and false index 1, so selectIndexFromBoolean(false) sets
		// selectedIndex to 1.
		selectedIndex = if (isEnabled) 0 else 1

		return this
	}

	fun withEntryResources(@ArrayRes entriesStringResourceId: Int, @ArrayRes entryValuesStringResourceId: Int): StartPreference {
		// Both arrays come from array resources and replace any entries set earlier.
		this.entries = AutoAppHolder.get().resource.getStringArray(entriesStringResourceId)
		this.entryValues = AutoAppHolder.get().resource.getStringArray(entryValuesStringResourceId)

		return this
	}

	fun withEntries(entries: Array<String>, entryValues: Array<String>): StartPreference {
		this.entries = entries
		this.entryValues = entryValues

		return this
	}

	fun withSummaryResource(@StringRes summaryStringResourceId: Int): StartPreference {
		// The resource is resolved to a String at call time and stored as fixed text.
		this.summary = AutoAppHolder.get().context.getString(summaryStringResourceId)

		return this
	}

	fun withTitleResource(@StringRes stringResourceId: Int): StartPreference {
		this.title = AutoAppHolder.get().context.getString(stringResourceId)

		return this
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The order here must match createFromParcel: id, key, title, summary, entries, entryValues,
	 * selectedIndex, defaultText; TextUtils keeps styled spans in title and summary.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(this.id)
		dest.writeString(this.preferenceKey)
		TextUtils.writeToParcel(this.title, dest, 0)
		TextUtils.writeToParcel(this.summary, dest, 0)
		dest.writeStringArray(this.entries)
		dest.writeStringArray(this.entryValues)
		dest.writeInt(this.selectedIndex)
		dest.writeString(this.defaultText)
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<StartPreference> = object : Parcelable.Creator<StartPreference> {
			override fun createFromParcel(source: Parcel): StartPreference {
				// Reads fields in write order; the two !! hold because key and defaultText are
				// non-null types and are always written.
				return StartPreference(source.readInt(),
						source.readString()!!,
						TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),
						TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),
						source.createStringArray(),
						source.createStringArray(),
						source.readInt(),
						source.readString()!!)
			}

			override fun newArray(size: Int): Array<StartPreference?> {
				return arrayOfNulls(size)
			}
		}
	}
}
