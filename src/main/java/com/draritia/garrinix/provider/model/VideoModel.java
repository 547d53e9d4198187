/*
 * Represents one recorded video clip and keeps an in-memory registry (VideoRegistry), the app's
 * own content provider and the system MediaStore in step. insert, update and delete first change
 * the registry synchronously and return whether that change applied. They then pass the provider,
 * MediaStore and file work to ThreadGuest.execute(). Static helpers build upload, share and backup
 * intents from a model, and getThumbnail caches a JPEG preview per Id. getAnotherVideo navigates
 * the registry in the order given by compareTo, which puts the newest Id first.
 */
package com.draritia.garrinix.provider.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.draritia.android.app.IntentHelper;
import com.draritia.android.concurrent.ThreadGuest;
import com.draritia.android.constant.DebugConfig;
import com.draritia.android.graphics.GraphicsUtil;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.ColumnName;
import com.draritia.garrinix.ContentModel;
import com.draritia.garrinix.FileDeleter;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.MediaContract;
import com.draritia.garrinix.MediaScanner;
import com.draritia.garrinix.R;
import com.draritia.garrinix.VideoRegistry;
import com.draritia.garrinix.service.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoModel extends ContentModel implements Cloneable, Comparable<VideoModel> {

    /**
     * Set in the constructor to the creation time in milliseconds, so it doubles as the recording
     * start time shown by toString and serves as the key in VideoRegistry.
     */
    @ColumnName("_id")
    public long Id;
    /**
     * Shown as the end time by toString and written to MediaStore as DATE_TAKEN by insert.
     */
    @ColumnName("time")
    public long CreatedMillis;
    /**
     * Filesystem path of the video; delete and backupHistory derive the companion .srt path from
     * it by swapping the extension.
     */
    @ColumnName("file_uri")
    public String FileUri;
    @ColumnName("address")
    public String Address;
    @ColumnName("type")
    public char Type = 'S';
    @ColumnName("title")
    public String Title;
    @ColumnName("content_uri")
    public String ContentUri;
    @ColumnName("file_size")
    public long FileSize;
    @ColumnName("distance")
    public float Distance = 0f;
    @ColumnName("youtube_url")
    public String YoutubeUrl;
    /**
     * Flipped by toggleVideoIsKept, which persists the new value through update.
     */
    @ColumnName("is_kept")
    public boolean IsKept;
    @ColumnName("location_count")
    public int LocationCount;
    @ColumnName("image_count")
    public int ImageCount;

    public File tempFile;
    public boolean isSelected;

    public VideoModel() {
        Id = System.currentTimeMillis();
    }

    @Override
    public void prepare() { }

    @Override
    public VideoModel clone() throws CloneNotSupportedException {
        VideoModel cloneObj = (VideoModel) super.clone();
        if (Address != null) cloneObj.Address = new String(Address);
        if (FileUri != null) cloneObj.FileUri = new String(FileUri);
        if (ContentUri != null) cloneObj.ContentUri = new String(ContentUri);
        if (Title != null) cloneObj.Title = new String(Title);
        if (YoutubeUrl != null) cloneObj.YoutubeUrl = new String(YoutubeUrl);
        if (tempFile != null) cloneObj.tempFile = new File(tempFile.getAbsolutePath());
        return cloneObj;
    }

    /**
     * Registers the model and returns true only if its Id was not yet in VideoRegistry; a
     * duplicate Id returns false and schedules nothing. tempFile must be set before the call.
     */
    public boolean insert(final Location lastLocation) {
        boolean success = false;
        if (!VideoRegistry.getAll().containsKey(Id)) {
            VideoRegistry.getAll().put(Id, this);
            success = true;

            new ThreadGuest() {
                @Override
                public Object run(long waitTimeMillis) {
                    Context context = AutoApplication.getContext();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, context.getString(R.string.app_name)
                            + " " + DateFormat.getDateTimeInstance().format(Id));
                    values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, tempFile.getName());
                    values.put(MediaStore.Video.Media.DATE_TAKEN, CreatedMillis);
                    values.put(MediaStore.Files.FileColumns.DATA, FileUri);
                    values.put(MediaStore.Files.FileColumns.SIZE, FileSize);

                    if (lastLocation != null) {
                        values.put(MediaStore.Video.Media.LATITUDE, lastLocation.getLatitude());
                        values.put(MediaStore.Video.Media.LONGITUDE, lastLocation.getLongitude());
                    }

                    ContentResolver contentResolver = context.getContentResolver();
                    // A failed MediaStore insert is only logged, so the app's own row below is
                    // still written, just without a ContentUri.
                    try {
                        Uri videoTable = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        Uri videoUri = contentResolver.insert(videoTable, values);
                        if (videoUri != null) ContentUri = videoUri.toString();
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                    // Runs after ContentUri is assigned, so the stored row carries the MediaStore
                    // URI that delete later removes.
                    contentResolver.insert(MediaContract.VideoUris.CONTENT_URI, ContentModel.getContentValues(VideoModel.this));

                    return null;
                }
            }.execute();
        }
        return success;
    }

    public boolean update() {
        boolean success = false;
        if (VideoRegistry.getAll().containsKey(Id)) {
            VideoRegistry.getAll().put(Id, this);
            success = true;

            new ThreadGuest() {
                @Override
                public Object run(long waitTimeMillis) {
                    Context context = AutoApplication.getContext();
                    ContentResolver contentResolver = context.getContentResolver();
                    contentResolver.update(MediaContract.VideoUris.forId(Id), ContentModel.getContentValues(VideoModel.this), null, null);
                    return null;
                }
            }.execute();
        }
        return success;
    }

    /**
     * Removes the registry entry at once, then deletes the app row, this video's location rows,
     * the MediaStore entry if one was recorded, the video file and its subtitle file. FileUri must
     * be non-null here, since new File(null) throws.
     */
    public boolean delete() {
        boolean success = false;
        if (VideoRegistry.getAll().containsKey(Id)) {
            VideoRegistry.getAll().remove(Id);
            success = true;

            new ThreadGuest() {
                @Override
                public Object run(long waitTimeMillis) {
                    Context context = AutoApplication.getContext();
                    ContentResolver contentResolver = context.getContentResolver();
                    contentResolver.delete(MediaContract.VideoUris.forId(Id), null, null);
                    contentResolver.delete(MediaContract.LocationUris.forVideoId(Id), null, null);
                    if (ContentUri != null)
                        contentResolver.delete(Uri.parse(ContentUri), null, null);

                    // For the subtitle path, the regex drops only the last extension within the
                    // final path segment: /sd/clip.mp4 becomes /sd/clip.srt, while /sd/v.1/clip
                    // becomes /sd/v.1/clip.srt.
                    File videoFile = new File(FileUri);
                    FileDeleter.delete(videoFile);

                    // Delete text files
                    File srtFile = new File(FileUri.replaceFirst("\\.[^./]*$", "") + ".srt");
                    FileDeleter.delete(srtFile);

                    return null;
                }
            }.execute();
        }
        return success;
    }

    /**
     * Returns false when the registry is already empty. Otherwise each video with a FileUri is
     * deleted one by one, and the registry is then cleared, which also drops the entries skipped
     * for having no FileUri.
     */
    public static boolean deleteAll() {
        boolean success = false;

        if (!VideoRegistry.getAll().isEmpty()) {
            // Iterates over a copy because delete() removes entries from the registry map during
            // the loop.
            List<VideoModel> videos = new ArrayList<VideoModel>(VideoRegistry.getAll().values());
            for (VideoModel video : videos) {
                if (video.FileUri == null) continue;
                video.delete();
            }

            VideoRegistry.getAll().clear();
            success = true;

            new ThreadGuest() {
                @Override
                public Object run(long waitTimeMillis) {
                    Context context = AutoApplication.getContext();
                    ContentResolver contentResolver = context.getContentResolver();

                    // Unlike the per-video deletes, these calls pass no selection, so they clear
                    // both provider tables entirely.
                    contentResolver.delete(MediaContract.VideoUris.CONTENT_URI, null, null);
                    contentResolver.delete(MediaContract.LocationUris.CONTENT_URI, null, null);

                    FileDeleter.deleteAll();

                    return null;
                }
            }.execute();
        }

        return success;
    }

    /**
     * Starts UploadService for the video's provider URI when the video has no YoutubeUrl yet or
     * LogByCodeLab.d() is true; otherwise nothing is started and the method returns false.
     */
    public static boolean uploadVideo(Context context, VideoModel item) {
        if (item.YoutubeUrl == null || LogByCodeLab.d()) {
            context.startService(
                    new Intent(
                            "com.draritia.garrinix.action.UPLOAD_VIDEO",
                            MediaContract.VideoUris.forId(item.Id),
                            context,
                            UploadService.class));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens a chooser only if some activity can handle the intent; otherwise it silently does
     * nothing.
     */
    public static void shareVideo(Context context, VideoModel item) {
        Intent intent = getShareIntent(context, item);
        if (IntentHelper.isIntentAvailable(context, intent)) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }
    }

    /**
     * Registers the file in MediaStore to get a content URI for EXTRA_STREAM, and falls back to a
     * file URI when that insert returns null. A null item yields an intent with no stream.
     * DATE_ADDED is in seconds, hence the division by 1000.
     */
    public static Intent getShareIntent(Context context, VideoModel item) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ContentValues content = new ContentValues();
        content.put(MediaStore.Video.Media.TITLE, context.getString(R.string.app_name));
        content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        if (item != null) {
            content.put(MediaStore.Video.Media.DATA, item.FileUri);

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);

            if (uri == null) {
                uri = Uri.fromFile(new File(item.FileUri));
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        shareIntent.setType("video/*");
        return shareIntent;
    }

    /**
     * Builds a mail intent with several attachments. The body text is the video summary. The video
     * and its .srt are attached as file URIs when FileUri is set, plus a text file listing this
     * video's locations.
     */
    public static void backupHistory(Activity activity, VideoModel item) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        shareIntent.setType("message/rfc822");
        shareIntent.putExtra(Intent.EXTRA_TEXT, item.toString());

        ArrayList<Uri> attachedFiles = new ArrayList<>();
        if (item.FileUri != null && !"".equals(item.FileUri)) {
            attachedFiles.add(Uri.parse("file://" + item.FileUri));
            attachedFiles.add(Uri.parse("file://" + item.FileUri.replaceFirst("\\.[^./]*$", "") + ".srt"));
        }

        StringBuilder stringBuffer = new StringBuilder();
        // Locations are selected by video_id and then sorted by CreatedMillis through
        // LocationModel.compareTo, so the file lists fixes in time order, each entry separated by
        // a blank line.
        List<LocationModel> locations = new ArrayList<>(LocationModel.getObjects(LocationModel.class,
                activity.getContentResolver().query(MediaContract.LocationUris.CONTENT_URI,
                        null,
                        "video_id=?",
                        new String[]{"" + item.Id},
                        "_id ASC")));
        Collections.sort(locations);
        for (LocationModel loc : locations) {
            stringBuffer.append(loc.toString()).append("\n\n");
        }
        // The string returned by MediaScanner.save is parsed as the URI of this attachment.
        attachedFiles.add(Uri.parse(MediaScanner.save(stringBuffer.toString())));

        if (!attachedFiles.isEmpty()) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachedFiles);
        }

        activity.startActivity(shareIntent);
    }

    /**
     * Thumbnails are cached as JPEG at quality 70 under thumbs/<Id> in the external cache
     * directory. A missing cache file is created from a mini-kind frame of the video, and an
     * existing one is decoded through GraphicsUtil.makeBitmap.
     */
    public Bitmap getThumbnail() {
        Bitmap bitmap = null;
        File thumbsFolder = new File(AutoApplication.getContext().getExternalCacheDir(), "thumbs");

        try {

            if (!thumbsFolder.isDirectory()) {
                thumbsFolder.mkdir();
            }
            // From here thumbsFolder names the cache file itself, not the folder.
            thumbsFolder = new File(thumbsFolder, String.valueOf(this.Id));

            if (!thumbsFolder.isFile()) {
                bitmap = ThumbnailUtils.createVideoThumbnail(this.FileUri, MediaStore.Images.Thumbnails.MINI_KIND);

                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(thumbsFolder));
                }
            } else {
                bitmap = GraphicsUtil.makeBitmap(160000, Uri.fromFile(thumbsFolder), AutoApplication.getContext().getContentResolver());
            }

        } catch (Throwable e) {
            // On any error the cache file is removed, so a partly written JPEG is not decoded next
            // time; a bitmap already created is still returned.
            if (thumbsFolder.isFile()) {
                thumbsFolder.delete();
            }
            LogByCodeLab.w(e);
        }


        return bitmap;
    }

    /**
     * Multi-line summary with the start time taken from Id and the end time from CreatedMillis.
     * Address, distance, file details and upload URL appear only when set, and the two counts only
     * when DebugConfig.isShowLogCat() is true.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Context context = AutoApplication.getContext();
        sb.append(context.getString(R.string.time_start));
        sb.append(": ");
        sb.append(DateFormat.getDateTimeInstance().format(Id)).append('\n');

        sb.append(context.getString(R.string.time_end));
        sb.append(": ");
        sb.append(DateFormat.getDateTimeInstance().format(CreatedMillis)).append('\n');

        if (Address != null && !Address.equals("")) {
            sb.append(context.getString(R.string.address));
            sb.append(": ");
            sb.append(Address);
            sb.append('\n');
        }
        sb.append(context.getString(R.string.type));
        sb.append(": ");
        sb.append(Type == 'C' ? context.getString(R.string.collision) : context.getString(R.string.standard));
        sb.append('\n');

        if (Distance != 0) {
            sb.append(context.getString(R.string.distance));
            sb.append(": ");
            sb.append(Distance).append('\n');
        }

        if (FileUri != null && FileUri.length() > 0) {
            sb.append(context.getString(R.string.file_uri));
            sb.append(": ");
            sb.append(FileUri).append('\n');
            sb.append(context.getString(R.string.file_size));
            sb.append(": ");
            // Integer division truncates: 5,500,000 bytes prints 5 MBytes, while exactly 1,048,576
            // bytes is not above the limit and prints 1024 KBytes.
            if (FileSize > 1024 * 1024) {
                sb.append(FileSize / 1024 / 1024).append(" MBytes");
            } else {
                sb.append(FileSize / 1024).append(" KBytes");
            }
        }

        if (YoutubeUrl != null) {
            sb.append(context.getString(R.string.tab_uploads_name));
            sb.append(": ");
            sb.append(YoutubeUrl).append('\n');
        }

        if (DebugConfig.isShowLogCat()) {
            sb.append('\n').append("Location Count: ").append(LocationCount);
            sb.append('\n').append("Image Count: ").append(ImageCount);
        }

        return sb.toString();
    }

    /**
     * Compact form showing the clock times of start (Id) and end (CreatedMillis), the type and the
     * file path.
     */
    public String toStringSimple() {
        StringBuilder sb = new StringBuilder();
        Context context = AutoApplication.getContext();

        sb.append(context.getString(R.string.time));
        sb.append(": ");
        sb.append(
                DateFormat.getTimeInstance().format(Id)).append('~').append(
                DateFormat.getTimeInstance().format(CreatedMillis)).append('\n');

        sb.append(context.getString(R.string.type));
        sb.append(": ");
        sb.append(Type == 'C' ? context.getString(R.string.collision) : context.getString(R.string.standard));
        sb.append('\n');

        sb.append(context.getString(R.string.file_uri));
        sb.append(": ");
        sb.append(FileUri);
        sb.append(context.getString(R.string.file_size));
        sb.append(": ");

        return sb.toString();
    }

    /**
     * Holds only the optional parts of toString: file path and size, a nonzero distance and the
     * upload URL, with the same size truncation.
     */
    public String toStringExtra() {
        StringBuilder sb = new StringBuilder();
        Context context = AutoApplication.getContext();
        if (FileUri != null && FileUri.length() > 0) {
            sb.append(context.getString(R.string.file_uri));
            sb.append(": ");
            sb.append(FileUri).append('\n');
            sb.append(context.getString(R.string.file_size));
            sb.append(": ");
            if (FileSize > 1024 * 1024) {
                sb.append(FileSize / 1024 / 1024).append(" MBytes");
            } else {
                sb.append(FileSize / 1024).append(" KBytes");
            }
            sb.append('\n');
        }

        if (Distance != 0) {
            sb.append(context.getString(R.string.distance));
            sb.append(": ");
            sb.append(Distance).append('\n');
        }

        if (YoutubeUrl != null) {
            sb.append(context.getString(R.string.tab_uploads_name));
            sb.append(": ");
            sb.append(YoutubeUrl);
        }

        return sb.toString();
    }

    /**
     * Sorts descending by Id, so the newest recording comes first; explicit comparisons avoid
     * long-to-int overflow.
     */
    @Override
    public int compareTo(VideoModel another) {
        return (Id > another.Id ? -1 : (Id == another.Id ? 0 : 1));
    }

    /**
     * The flag and the toast change even if update() then returns false because the Id is not
     * registered.
     */
    public boolean toggleVideoIsKept() {
        IsKept = !IsKept;

        if (IsKept) {
            AutoApplication.showToast(R.string.toast_archive);
        } else {
            AutoApplication.showToast(R.string.toast_archive_not);
        }

        return update();
    }

    /**
     * Walks the registry sorted newest first. isNext moves to the newer neighbour (index i-1) and
     * wraps from the newest to the oldest; otherwise it moves to the older neighbour and wraps
     * back. With Ids 30, 20, 10: next from 20 gives 30, next from 30 gives 10, and previous from
     * 10 gives 30. Returns null when this Id is not registered, and a lone video returns itself.
     */
    public VideoModel getAnotherVideo(boolean isNext) {
        long gotoVideoId = 0;
        List<VideoModel> videos = new ArrayList<VideoModel>(VideoRegistry.getAll().values());
        Collections.sort(videos);
        for (int i = 0; i < videos.size(); i++) {
            VideoModel video = videos.get(i);
            if (video.Id != this.Id) continue;
            if (isNext) {
                if (i == 0) {
                    gotoVideoId = videos.get(videos.size() - 1).Id;
                } else {
                    gotoVideoId = videos.get(i - 1).Id;
                }
            } else {
                if (i == videos.size() - 1) {
                    gotoVideoId = videos.get(0).Id;
                } else {
                    gotoVideoId = videos.get(i + 1).Id;
                }
            }
        }

        return (gotoVideoId != 0) ? (VideoModel) VideoRegistry.getAll().get(gotoVideoId) : null;
    }
}
