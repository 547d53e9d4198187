/*
 * Holds one recorded video's metadata: start and stop times, file and URI references, type, keep
 * and selection flags, and a summary of its route. Views register change listeners, and the
 * setters and toggles that call dispatchVideoUpdates notify them. The toggles then persist through
 * save, which only succeeds when VideosManager's video map already holds an entry keyed by
 * startAt; it replaces that entry right away and writes to the video DAO on a new thread. Route
 * helpers query locations by startAt, cache the first point and the bearing, and may call save
 * themselves. The object travels between components as a Parcel, and writeToParcel and the Parcel
 * constructor must use the same field order.
 */
package com.draritia.garrinix.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.draritia.garrinix.R;
import com.draritia.garrinix.App;
import com.draritia.garrinix.PrefReader;
import com.draritia.garrinix.StringUtils;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.PrefKeys;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

public class Video implements Comparable<Video>, Parcelable {
    public static final String TAG = Video.class.getSimpleName();

    /**
     * Defaults to the creation time and is also the key that save and getAnotherVideo use in
     * VideosManager's map, so after setStartAt, save only succeeds if the map already has an entry
     * under the new value.
     */
    public long startAt = System.currentTimeMillis();
    public int groupId;
    public Type type = Type.NORMAL;
    public long stopAt;
    public long fileSize;
    public boolean isKept;
    public String address;
    public float distance;
    @Deprecated
    public String filePath;
    public String youtubeUrl;

    public Uri uri;
    public Uri thumbnailUri;
    public Uri subtitlesUri;

    public int imageCount;
    public int locationCount;
    /**
     * Lazily computed cache for getBearing, where null means not computed yet; it is not written
     * to the Parcel, so a copy made from a Parcel computes it again.
     */
    public Float bearing;
    /**
     * A null value, or both values being zero, means the start point is unknown; getLatLngStart
     * then fills both from the first stored location.
     */
    public Double latStart, lonStart;
    /**
     * Entries are keyed weakly, so a registration lasts only while the caller still holds a strong
     * reference to its key object.
     */
    private final WeakHashMap<Object, VideoChangeListener> listeners = new WeakHashMap<Object, VideoChangeListener>();
    public interface VideoChangeListener {
        void onVideoChanged(Video video);
    }

    public boolean isSelected;

    /**
     * Notifies listeners but does not persist; the change reaches storage only through a later
     * save or a toggle.
     */
    public Video setIsKept(boolean isKept) {
        this.isKept = isKept;
        dispatchVideoUpdates();
        return this;
    }

    /**
     * Plain setters from here down do not notify listeners, so views bound to this object will not
     * refresh on their own.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public Video setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
        dispatchVideoUpdates();
        return this;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setThumbnailUri(Uri uri) {
        this.thumbnailUri = uri;
    }

    public void setSubtitlesUri(Uri uri) {
        this.subtitlesUri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    public Uri getSubtitlesUri() {
        return subtitlesUri;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean getIsKept() {
        return isKept;
    }

    /**
     * True for a video that has no local file path but does have a YouTube URL.
     */
    public boolean isYoutubeOnlyType() {
        return StringUtils.isEmpty(filePath) && !StringUtils.isEmpty(youtubeUrl);
    }

    /**
     * If the key is already registered this returns false and keeps the old listener; otherwise
     * put returns null and the call reports true.
     */
    public boolean addOnVideoChangedListener(Object key, VideoChangeListener listener) {
        return !listeners.containsKey(key) && listeners.put(key, listener) == null;
    }

    /**
     * A null key returns false without touching the map.
     */
    public boolean removeOnVideoChangedListener(Object key) {
        return key != null && listeners.remove(key) != null;
    }

    /**
     * Callbacks run on the calling thread over a live view of the map, so a listener must not add
     * or remove listeners while inside onVideoChanged.
     */
    public void dispatchVideoUpdates() {
        if (App.isDebug()) {
            Logger2.debug(TAG, "dispatchVideoUpdates() listener count: " + listeners.size());
        }
        for (VideoChangeListener listener : listeners.values()) {
            if (listener != null) {
                listener.onVideoChanged(this);
            }
        }
    }

    /**
     * Listeners are told about the flip before save runs, so they see the new state even when save
     * returns false because the video is not in the manager's map.
     */
    public boolean toggleVideoIsKept() {
        isKept = !isKept;
        dispatchVideoUpdates();
        return save();
    }

    public enum Type {
        NORMAL("N"), ACCIDENT("A");
        public String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Maps a stored code back to a Type: "N" gives NORMAL and "A" gives ACCIDENT, while any
         * other value, including null, falls through to the final line.
         */
        public static Type get(String value) {
            for (Type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return "C".equals(value) ? ACCIDENT : NORMAL; // "C" is read as an accident too
        }
    }


    public Video() {
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Only the unit suffix depends on the preference, and the number is printed as stored, so with
     * the default preference a distance of 3.456 becomes "3.5mile", with the decimal separator
     * taken from the default locale.
     */
    public String getDistanceString() {
        String unitStr = PrefReader.getString(PrefKeys.speedUnitPref, "2.237");
        return String.format(Locale.getDefault(), "%.1f", distance)
                + ("2.237".equals(unitStr) ? "mile" : "km");
    }

    /**
     * compose a fully qualified video object.
     *
     * @param startAt       video start timestamp
     * @param groupId       video group id
     * @param type          video type (normal or accident)
     * @param endAt         video end timestamp
     * @param address       video start address
     * @param locationCount location count
     */
    public Video(long startAt, int groupId, Type type, long endAt, String address, String filePath, Uri uri, Uri thumbnailUri, Uri subtitlesUri, long fileSize, boolean isKept, int imageCount, int locationCount, float totalDistance, String youtubeUrl, Double latStart, Double lonStart) {
        // endAt is stored as stopAt and totalDistance as distance; isSelected and bearing keep
        // their defaults.
        this.startAt = startAt;
        this.groupId = groupId;
        this.type = type;
        this.stopAt = endAt;
        this.address = address;
        this.filePath = filePath;
        this.uri = uri;
        this.thumbnailUri = thumbnailUri;
        this.subtitlesUri = subtitlesUri;
        this.fileSize = fileSize;
        this.isKept = isKept;
        this.imageCount = imageCount;
        this.locationCount = locationCount;
        this.distance = totalDistance;
        this.youtubeUrl = youtubeUrl;
        this.latStart = latStart;
        this.lonStart = lonStart;
    }

    /**
     * Because stopAt defaults to 0, this is negative until a stop time has been set.
     */
    public long getDuration() {
        return stopAt - startAt;
    }

    public String getAddress() {
        return address;
    }

    public long getStartAt() {
        return startAt;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getStopAt() {
        return stopAt;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public int compareTo(Video other) {
        if (this.startAt > other.startAt) {
            return -1;
        } else if (this.startAt == other.startAt) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * get Video object other from this video, not this video.
     *
     * @param left use video from the left.
     * @return right or left video
     */
    public Video getAnotherVideo(boolean left) {
        // Works on a sorted copy of the manager's videos, newest first, so "left" means the next
        // newer video and "right" the next older one, wrapping at both ends. For start times [300,
        // 200, 100] and this video at 300, left gives 100 and right gives 200. With a single video
        // it returns itself, and it returns null if this start time is not in the map.
        VideosManager videoManager = VideosManager.INSTANCE;
        List<Video> videoList = new ArrayList<>(videoManager.getVideoMap().values());
        Collections.sort(videoList);
        long time = 0L;
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).startAt == this.startAt) {
                if (left) {
                    if (i == 0) {
                        time = videoList.get(videoList.size() - 1).startAt;
                    } else {
                        time = videoList.get(i - 1).startAt;
                    }
                } else {
                    if (i == videoList.size() - 1) {
                        time = videoList.get(0).startAt;
                    } else {
                        time = videoList.get(i + 1).startAt;
                    }
                }
            }
        }
        // 0 serves as the "not found" marker, so a neighbour whose startAt is 0 is also reported
        // as null.
        return time != 0L ? videoManager.getVideoMap().get(time) : null;
    }

    /**
     * Replaces the map entry with this instance right away, but the database write happens later,
     * so true means the update has been queued, not that it was written. A video whose startAt key
     * is not in the map is neither stored nor written.
     */
    public boolean save() {
        VideosManager videoManager = VideosManager.INSTANCE;
        if (videoManager.getVideoMap().containsKey(startAt)) {
            videoManager.getVideoMap().put(startAt, this);
            // Runs the DAO update off the calling thread; any failure inside it is not reported
            // back to the caller.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    saveDbOnly();
                }
            }.start();
            return true;
        }
        return false;
    }

    /**
     * Updates the existing row synchronously on the calling thread; save uses it from its
     * background thread.
     */
    public void saveDbOnly() {
        App.getInstance().getDaoSession().getVideoDao().update(this);
    }

    /**
     * Swaps between the two types, then notifies listeners and persists in the same way as
     * toggleVideoIsKept.
     */
    public boolean toggleAccident() {
        type = (type == Type.ACCIDENT ? Type.NORMAL : Type.ACCIDENT);
        dispatchVideoUpdates();
        return save();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and any field added to one side
     * must be added at the same position on the other.
     */
    private Video(Parcel in) {
        startAt = in.readLong();
        groupId = in.readInt();
        type = Type.get(in.readString());
        stopAt = in.readLong();
        address = in.readString();
        filePath = in.readString();
        // An empty string here stands for a null URI, matching the "" that writeToParcel writes.
        String localUriStr = in.readString();
        if (!StringUtils.isEmpty(localUriStr)) {
            uri = Uri.parse(localUriStr);
        }

        String thumbnailUriStr = in.readString();
        if (!StringUtils.isEmpty(thumbnailUriStr)) {
            thumbnailUri = Uri.parse(thumbnailUriStr);
        }

        String subtitlesUriStr = in.readString();
        if (!StringUtils.isEmpty(subtitlesUriStr)) {
            subtitlesUri = Uri.parse(subtitlesUriStr);
        }

        fileSize = in.readLong();
        isKept = in.readByte() == 1;
        imageCount = in.readInt();
        locationCount = in.readInt();
        distance = in.readFloat();
        youtubeUrl = in.readString();
        isSelected = in.readByte() == 1;
        // Double.MIN_VALUE is the marker for a null coordinate, so a real stored value equal to it
        // would come back as null.
        latStart = in.readDouble();
        if (latStart == Double.MIN_VALUE) {
            latStart = null;
        }
        lonStart = in.readDouble();
        if (lonStart == Double.MIN_VALUE) {
            lonStart = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startAt);
        dest.writeInt(groupId);
        dest.writeString(type.value);
        dest.writeLong(stopAt);
        dest.writeString(address);
        dest.writeString(filePath);
        // Nulls are written as "" because the reader maps empty strings back to null URIs.
        dest.writeString(uri == null ? "" : uri.toString());
        dest.writeString(thumbnailUri == null ? "" : thumbnailUri.toString());
        dest.writeString(subtitlesUri == null ? "" : subtitlesUri.toString());
        dest.writeLong(fileSize);
        dest.writeByte((byte) (isKept ? 1 : 0));
        dest.writeInt(imageCount);
        dest.writeInt(locationCount);
        dest.writeFloat(distance);
        dest.writeString(youtubeUrl);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeDouble(latStart == null ? Double.MIN_VALUE : latStart);
        dest.writeDouble(lonStart == null ? Double.MIN_VALUE : lonStart);
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public Video setSelected(boolean selected) {
        isSelected = selected;
        dispatchVideoUpdates();
        return this;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public void setStopAt(long stopAt) {
        this.stopAt = stopAt;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setLocationCount(int locationCount) {
        this.locationCount = locationCount;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Computes the initial great-circle bearing from the first to the last stored location once
     * and caches it. For a start of (0, 0) and an end of (0, 1), atan2 gets a positive sine term
     * and a cosine term of 0, giving 90 degrees, due east. If either point is missing, 0 is cached
     * and never recomputed. Calling this can run database queries and, through getLatLngStart, a
     * save.
     */
    public float getBearing() {
        if (bearing == null) {
            LatLng start = getLatLngStart();
            LatLng end = getLatLngEnd();
            if (start != null && end != null) {
                double startLongitude = start.longitude;
                double endLongitude = end.longitude;
                double startlatitude = Math.toRadians(start.latitude);
                double endlatitude = Math.toRadians(end.latitude);
                double diffLongitude = Math.toRadians(endLongitude - startLongitude);
                double brng = Math.atan2(Math.sin(diffLongitude) * Math.cos(endlatitude),
                        Math.cos(startlatitude) * Math.sin(endlatitude) - Math.sin(startlatitude)
                                * Math.cos(endlatitude) * Math.cos(diffLongitude));
                // Moves the atan2 result from (-180, 180] into [0, 360): -90 becomes 270, and 90
                // stays 90.
                bearing = (float) (Math.toDegrees(brng) + 360.0) % 360.0f;
            } else {
                bearing = 0.0f;
            }
        }
        return bearing;
    }

    /**
     * With no recorded locations this returns null without any query. Otherwise the cached start
     * point is used unless it is missing, in which case the first location by ascending id is
     * fetched, cached and saved.
     */
    public LatLng getLatLngStart() {
        if (locationCount == 0) {
            return null;
        }

        // && binds tighter than ||, so the last test means both coordinates are zero, which is
        // treated as not yet known.
        if (latStart == null || lonStart == null || latStart == 0 && lonStart == 0) {
            // first recorded location of this video
            VideosManager videoManager = VideosManager.INSTANCE;
            List<Location> locations = videoManager.getLocationsQueryBuilder(startAt).orderAsc(LocationDao.Properties.Id)
                    .limit(1).list();
            if (locations == null) {
                return null;
            }

            if (locations.isEmpty()) {
                return null;
            }
            latStart = locations.get(0).getLat();
            lonStart = locations.get(0).getLon();
            // Stores the newly cached coordinates in the manager's map and the database, but only
            // if this video is already in the map.
            save();
            return new LatLng(latStart, lonStart);
        } else {
            return new LatLng(latStart, lonStart);
        }
    }

    /**
     * Not cached: each call queries the newest location by descending id, and it returns null when
     * there are no locations.
     */
    public LatLng getLatLngEnd() {
        if (locationCount == 0) {
            return null;
        }

        // last recorded location of this video
        List<Location> locations = VideosManager.INSTANCE.getLocationsQueryBuilder(startAt).orderDesc(LocationDao.Properties.Id)
                .limit(1).list();
        if (null != locations) {
            if (locations.isEmpty()) {
                return null;
            }
            return new LatLng(locations.get(0).getLat(), locations.get(0).getLon());
        } else {
            return null;
        }
    }

    /**
     * Builds a localized, multi-line description that skips the address, distance, file details
     * and upload lines when they are empty or unset.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        Context context = App.getInstance().getContext();
        str.append(context.getString(R.string.time_start)).append(": ")
                .append(DateFormat.getDateTimeInstance().format(new Date(startAt))).append('\n')
                .append(context.getString(R.string.time_end)).append(": ")
                .append(DateFormat.getDateTimeInstance().format(new Date(stopAt)));
        if (!StringUtils.isEmpty(address)) {
            str.append('\n').append(context.getString(R.string.address)).append(": ").append(address);
        }
        str.append('\n').append(context.getString(R.string.type)).append(": ")
                .append(context.getString(type == Type.ACCIDENT ? R.string.accident : R.string.normal));
        if (distance != 0) {
            str.append('\n').append(context.getString(R.string.distance)).append(": ").append(getDistanceString());
        }
        if (!StringUtils.isEmpty(filePath)) {
            str.append('\n').append(context.getString(R.string.file_uri)).append(": ")
                    .append(filePath).append('\n')
                    .append(context.getString(R.string.file_size)).append(": ");
            // Integer division truncates: 1,500,000 bytes shows as "1 MBytes", while exactly
            // 1,048,576 bytes fails the strict > test and shows as "1024 KBytes".
            if (fileSize > 1048576) {
                str.append(fileSize / 1048576).append(" MBytes");
            } else {
                str.append(fileSize / 1024).append(" KBytes");
            }
        }
        // Tested against null rather than empty, so an empty URL still prints an upload line.
        if (youtubeUrl != null) {
            str.append('\n').append(context.getString(R.string.upload)).append(": ").append(youtubeUrl);
        }
        return str.toString();
    }

    /**
     * Short form showing only the clock times of start and stop; the file path is appended as is,
     * so a null path prints as the text null.
     */
    public String toStringSimple() {
        StringBuilder str = new StringBuilder();
        Context context = App.getInstance().getContext();
        if (!StringUtils.isEmpty(address)) {
            str.append(context.getString(R.string.address)).append(": ").append(address).append('\n');
        }
        str.append(context.getString(R.string.time)).append(": ")
                .append(DateFormat.getTimeInstance().format(new Date(startAt)))
                .append('~')
                .append(DateFormat.getTimeInstance().format(new Date(stopAt)))
                .append('\n')
                .append(context.getString(R.string.type)).append(": ")
                .append(context.getString(type == Type.ACCIDENT ? R.string.accident : R.string.normal))
                .append('\n')
                .append(context.getString(R.string.file_uri)).append(": ")
                .append(filePath);
        return str.toString();
    }

    /**
     * Based on the stored count alone; it does not check that location rows really exist.
     */
    public boolean hasLocation() {
        return locationCount > 0;
    }

    public Double getLatStart() {
        return latStart;
    }

    public Double getLonStart() {
        return lonStart;
    }

    public void setLatStart(Double latStart) {
        this.latStart = latStart;
    }

    public void setLonStart(Double lonStart) {
        this.lonStart = lonStart;
    }

    public int getLocationCount() {
        return locationCount;
    }
}
