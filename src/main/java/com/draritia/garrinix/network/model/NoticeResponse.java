/*
 * Parcelable holder for a list of Notice objects plus an integer interval. writeToParcel writes
 * the list and then the interval, and the private parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package com.draritia.garrinix.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.draritia.garrinix.model.Notice;

import java.util.ArrayList;

public class NoticeResponse implements Parcelable {
    ArrayList<Notice> notices = new ArrayList<>();

    public ArrayList<Notice> getNotices() {
        return notices;
    }

    public void setNotices(ArrayList<Notice> notices) {
        this.notices = notices;
    }

    private NoticeResponse(Parcel in) {
        // readList appends into the empty list made by the field initializer, so after
        // unparcelling the list is non-null even when it has no elements.
        in.readList(this.notices, Notice.class.getClassLoader());
        this.interval = in.readInt();
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Default of 2 applies only to instances not built from a parcel; the parcel constructor
     * overwrites it.
     */
    int interval = 2;

    public static final Creator<NoticeResponse> CREATOR = new Creator<NoticeResponse>() {
        @Override
        public NoticeResponse createFromParcel(Parcel source) {
            return new NoticeResponse(source);
        }

        @Override
        public NoticeResponse[] newArray(int size) {
            return new NoticeResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.notices);
        dest.writeInt(this.interval);
    }
}
