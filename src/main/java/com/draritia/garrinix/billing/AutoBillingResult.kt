/*
 * Lists the outcomes a license check can report and makes them Parcelable, so they can travel as
 * Intent extras such as the LICENSE broadcast result. Each value is written as its constant name
 * and read back with valueOf.
 */
package com.draritia.garrinix.billing

import android.os.Parcel
import android.os.Parcelable

enum class AutoBillingResult: Parcelable {
    Success,
    Fail,
	Error,
    Temporary,
    Canceled;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AutoBillingResult> = ParcelCreator()
    }

    class ParcelCreator: Parcelable.Creator<AutoBillingResult> {
        override fun createFromParcel(parcel: Parcel): AutoBillingResult {
            // A name that matches no constant throws IllegalArgumentException, and a null string
            // fails the !! check.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<AutoBillingResult?> {
            return arrayOfNulls<AutoBillingResult>(size)
        }
    }
}
