/*
 * Shows a list of photos, either all of them or only those linked to one video, and lets the user
 * open, share, inspect or delete them. When the view is created, an asynchronous query fills a
 * cursor adapter, and onQueryComplete swaps that adapter in. Each row starts a ThumbnailTask that
 * loads its thumbnail from MediaStore and, if none comes back, hides the row and deletes its
 * record. Every delete path reruns the same query, so the list, the action-bar subtitle and the
 * delete-all item follow the data. The videoModel field picks the query scope and is cleared once
 * a filtered query comes back empty.
 */
package com.draritia.garrinix.ui.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.android.concurrent.ThreadGuest;
import com.draritia.android.database.NotifyingQueryHandler;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.R;
import com.draritia.garrinix.MediaContract;
import com.draritia.garrinix.VideoRegistry;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.BaseListFragment;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.AppInitializer;
import com.draritia.garrinix.provider.model.VideoModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends BaseListFragment implements AdapterView.OnItemClickListener, NotifyingQueryHandler.AsyncQueryListener {
    /**
     * Token passed to startDelete when a thumbnail is missing; onDeleteComplete ignores the token
     * and refreshes the subtitle for any delete.
     */
    static final int TOKEN_DELETE = 1;
    ListView listView;
    NotifyingQueryHandler queryHandler;
    ActionBarActivity activity;
    /**
     * When non-null, queries are limited to this video's images; when null, all images are
     * queried.
     */
    VideoModel videoModel;
    /**
     * Rebuilt on each non-empty query result; its cursor is the one deleteAll walks.
     */
    GalleryAdapter adapter;
    /**
     * Kept so onQueryComplete can show or hide it once the result count is known.
     */
    MenuItem deleteAllItem;

    Dialog dialog;
    /**
     * Never assigned in this class, but it is dismissed in onStop together with dialog.
     */
    Dialog pendingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delete-all item stays hidden until a query returns rows, because there is nothing to
        // delete before that.
        inflater.inflate(R.menu.menu_gallery, menu);
        deleteAllItem = menu.findItem(R.id.menuDeleteAll);
        if ((adapter == null || adapter.getCount() == 0) && deleteAllItem != null) {
            deleteAllItem.setVisible(false);
        }

        DialogUtils.setupMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean called = true;
        switch (item.getItemId()) {
            // finish() only schedules the close, so getActivity() still returns the activity for
            // the startSnapActivity call.
            case R.id.menuSnap:
                getActivity().finish();
                DialogUtils.startSnapActivity(getActivity());
                break;
            case R.id.menuDeleteAll:
                deleteAll();
                break;
            default:
                called = super.onOptionsItemSelected(item);
                break;
        }
        return called;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        activity = (ActionBarActivity) getActivity();
        // Bundle.getLong returns 0 when "_id" is absent, so the registry lookup then runs with id
        // 0.
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            long videoId = activity.getIntent().getExtras().getLong("_id");
            videoModel = (VideoModel) VideoRegistry.getInstance().get(videoId);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null check keeps the listener and list styling from being applied more than once.
        if (listView == null) {
            listView = getListView();
            listView.setOnItemClickListener(this);
            listView.setDrawSelectorOnTop(false);
            listView.setScrollingCacheEnabled(false);
            listView.setFastScrollEnabled(true);
            listView.setDividerHeight(0);
            if (DialogUtils.shouldDecorateList(getActivity(), true)) {
                AppInitializer.decorateList(getActivity(), listView);
            }
        }

        // The handler reports back to this fragment through the AsyncQueryListener callbacks
        // below.
        queryHandler = new NotifyingQueryHandler(activity.getContentResolver(), this);

        // Both queries sort by "_id DESC", so the highest id comes first.
        if (videoModel != null) {
            queryHandler.startQuery(MediaContract.Images.buildVideoImagesUri(videoModel.Id), null, "_id DESC");

        } else {
            queryHandler.startQuery(MediaContract.Images.CONTENT_URI, null, "_id DESC");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // bindView tags each row with its media uri, which is the uri that gets opened.
        Uri contentUri = (Uri) v.getTag();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(contentUri, "image/*");
        startActivity(i);
    }

    void updateSubtitle(int count) {
        if (getActivity() != null) {
            // count serves both to pick the plural form and as the format argument; for example, 5
            // gives the plural string filled with 5.
            activity.getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.number_of_photos, count, count));
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor, or a fragment whose view is already gone, closes the activity instead of
        // showing a list.
        if (cursor != null && getView() != null) {
            updateSubtitle(cursor.getCount());
            if (cursor.getCount() == 0) {
                // A filtered query that comes back empty falls back to all images once; videoModel
                // is cleared, so a later empty result does not repeat this.
                if (videoModel != null) {
                    queryHandler.startQuery(MediaContract.Images.CONTENT_URI, null, "_id DESC");
                    AutoApplication.showToast(R.string.toast_no_image);
                    videoModel.ImageCount = 0;
                    videoModel.update();
                    videoModel = null;
                }

                if (deleteAllItem != null) {
                    deleteAllItem.setVisible(false);
                }
                // The empty cursor is never given to an adapter, so it is closed here.
                cursor.close();
            } else {
                if (adapter != null) {
                    // closes the cursor of the earlier query
                    adapter.changeCursor(null);
                }
                // The third constructor argument, true, turns on auto-requery, so the list follows
                // content changes on this cursor.
                adapter = new GalleryAdapter(getActivity(), cursor);
                if (listView != null) {
                    listView.setAdapter(adapter);
                }

                if (deleteAllItem != null) {
                    deleteAllItem.setVisible(true);
                }
            }

            AutoApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list fades in when the fragment is resumed; otherwise, if a view exists,
                    // it is shown without animation.
                    if (isResumed()) {
                        setListShown(true);
                    } else if (getView() != null) {
                        setListShownNoAnimation(true);
                    }

                }
            });
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
        // The subtitle follows the adapter's current count, so it only changes after a later query
        // replaces the adapter.
        if (activity != null && activity.getSupportActionBar() != null && adapter != null && !isDetached()) {
            updateSubtitle(adapter.getCount());
        }
    }

    void deleteAll() {
        // The count check also protects the do-while below, which reads the first row right after
        // moveToFirst and needs at least one row.
        if (adapter.getCount() > 0) {
            AlertDialog.Builder builder = DialogUtils.createDeleteAllDialog(getActivity())
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the adapter's cursor is read here, on the UI thread that binds the rows
                            final List<Uri> uris = new ArrayList<>();
                            Cursor cursor = adapter.getCursor();
                            cursor.moveToFirst();
                            // Each row adds two uris, its media uri and its own image record; for
                            // example, 3 rows give 6 deletes.
                            do {
                                uris.add(Uri.parse(cursor.getString(cursor.getColumnIndex("uri"))));
                                uris.add(MediaContract.Images.buildImageUri(cursor.getLong(cursor.getColumnIndex("_id"))));
                            } while (cursor.moveToNext());
                            new ThreadGuest() {
                                @Override
                                public Object run(long id) {
                                    ContentResolver cr = AutoApplication.getContext().getContentResolver();
                                    for (Uri uri : uris) {
                                        cr.delete(uri, null, null);
                                    }

                                    // After the deletes, the same scope is queried again so the
                                    // list and subtitle show what remains.
                                    if (videoModel != null) {
                                        queryHandler.startQuery(MediaContract.Images.buildVideoImagesUri(videoModel.Id), null, "_id DESC");
                                    } else {
                                        queryHandler.startQuery(MediaContract.Images.CONTENT_URI, null, "_id DESC");
                                    }
                                    AutoApplication.showToast(R.string.toast_erase_success);
                                    return null;
                                }
                            }.execute();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * contentUri is the row's media uri, and autoDbUri is the image record built from the row's
     * _id; both are deleted.
     */
    void confirmDeleteImage(final Uri contentUri, final Uri autoDbUri) {
        AlertDialog.Builder builder = DialogUtils.createDeleteDialog(activity)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ThreadGuest() {
                            @Override
                            public Object run(long id) {
                                ContentResolver cr = AutoApplication.getContext().getContentResolver();
                                cr.delete(contentUri, null, null);
                                cr.delete(autoDbUri, null, null);
                                if (videoModel != null) {
                                    queryHandler.startQuery(MediaContract.Images.buildVideoImagesUri(videoModel.Id), null, "_id DESC");
                                } else {
                                    queryHandler.startQuery(MediaContract.Images.CONTENT_URI, null, "_id DESC");
                                }
                                AutoApplication.showToast(R.string.toast_erase_success);
                                return null;
                            }
                        }.execute();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStop() {
        // Dialogs still open are dismissed here so they do not outlive the fragment's visible
        // state.
        DialogUtils.dismissDialog(dialog);
        DialogUtils.dismissDialog(pendingDialog);
        super.onStop();
    }

    class GalleryAdapter extends CursorAdapter implements View.OnClickListener {

        public GalleryAdapter(Context context, Cursor c) {
            super(context, c, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows are bound only when the cursor position lies inside its count.
            if (cursor.getCount() > cursor.getPosition()) {
                ViewGroup vGroup = (ViewGroup) view;
                ImageView imageGallery = (ImageView) vGroup.findViewById(R.id.imageGallery);
                // A recycled row view could still show the previous row's bitmap until the new
                // thumbnail arrives, so it is cleared first.
                imageGallery.setImageBitmap(null);
                String contentUriString = cursor.getString(cursor
                        .getColumnIndex("uri"));
                // The id is the text after the last slash of the uri; for example,
                // ".../images/media/42" gives 42. A non-numeric tail makes parseInt throw
                // NumberFormatException.
                int contentId = Integer.parseInt(contentUriString
                        .substring(contentUriString.lastIndexOf("/") + 1));
                long videoId = cursor.getLong(cursor.getColumnIndex("video_id"));
                Uri imageUri = MediaContract.Images.buildImageUri(cursor.getLong(cursor.getColumnIndex("_id")));
                ThumbnailTask task = new ThumbnailTask(vGroup, imageGallery, imageUri);
                task.execute(new Integer[]{contentId});
                vGroup.setVisibility(View.VISIBLE);

                ImageView imageInformation = (ImageView) vGroup.findViewById(R.id.imageInformation);
                // The info icon is shown only when the registry knows the row's video; its tag
                // carries that model to onClick.
                VideoModel videoModel = (VideoModel) VideoRegistry.getInstance().get(videoId);
                if (videoModel != null) {
                    imageInformation.setVisibility(View.VISIBLE);
                    imageInformation.setOnClickListener(this);
                    imageInformation.setTag(videoModel);
                } else {
                    imageInformation.setVisibility(View.GONE);
                    imageInformation.setOnClickListener(null);
                }

                ImageView imageTrash = (ImageView) vGroup.findViewById(R.id.imageTrash);
                imageTrash.setOnClickListener(this);
                // The trash icon carries the image record uri, and its parent row carries the
                // media uri; onClick reads both.
                imageTrash.setTag(imageUri);

                ImageView imageShare = (ImageView) vGroup.findViewById(R.id.imageShare);
                imageShare.setOnClickListener(this);
                imageShare.setTag(Uri.parse(contentUriString));

                vGroup.setTag(Uri.parse(contentUriString));

                // Text is the date, then the time on a new line, then the address on a third line
                // only when it is non-empty.
                StringBuffer sb = new StringBuffer();
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                sb.append(java.text.DateFormat.getDateInstance().format(time));
                sb.append('\n').append(java.text.DateFormat.getTimeInstance().format(time));

                String address = cursor.getString(cursor.getColumnIndex("address"));
                if (address != null && !"".equals(address)) {
                    sb.append('\n').append(address);
                }
                TextView t = (TextView) vGroup.findViewById(R.id.textGallery);
                t.setText(sb.toString());
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The item is inflated with no parent, so the list view supplies the layout params.
            return activity.getLayoutInflater().inflate(R.layout.gallery_item, null);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageTrash:
                    try {
                        // This relies on the trash icon's direct parent being the row view tagged
                        // in bindView; any exception is logged and the tap does nothing.
                        Uri contentUri = (Uri) ((View) v.getParent()).getTag();
                        Uri autoUri = (Uri) v.getTag();
                        confirmDeleteImage(contentUri, autoUri);
                    } catch (Exception e) {
                        Logger.w(e.getMessage());
                    }
                    break;
                case R.id.imageShare:
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, (Uri) v.getTag());
                    intent.setType("image/jpeg");
                    // The read grant lets the receiving app open the shared content uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    break;
                case R.id.imageInformation:
                    DialogUtils.showVideoInfo(activity, (VideoModel) v.getTag());
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Raw AsyncTask: execute receives an Integer[] of MediaStore ids, and only the first element
     * is used.
     */
    class ThumbnailTask extends AsyncTask {
        ImageView mImageView;
        ViewGroup mViewGroup;
        Uri imageUri;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadThumbnail((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showThumbnail((Bitmap) result);
        }

        public ThumbnailTask(ViewGroup viewGroup, ImageView imageView, Uri imageUri) {
            mImageView = imageView;
            mViewGroup = viewGroup;
            this.imageUri = imageUri;
            // Tagging the ImageView with this task's uri lets showThumbnail spot a view that was
            // recycled for another row before the load finished.
            mImageView.setTag(imageUri);
        }

        protected Bitmap loadThumbnail(Integer... params) {
            Bitmap bitmap = null;

            try {
                // The MINI_KIND thumbnail is looked up by the MediaStore id parsed in bindView.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), params[0], MediaStore.Images.Thumbnails.MINI_KIND, null);

                if (bitmap == null) {
                    bitmap = null;
                }
            } catch (Exception e) {
                // a missing thumbnail is handled as null
            }

            return bitmap;

        }

        protected void showThumbnail(Bitmap result) {
            // A result whose view now carries another row's uri is dropped.
            if (imageUri.equals(mImageView.getTag())) {
                if (result != null) {
                    mImageView.setImageBitmap(result);
                    mImageView.startAnimation(AnimationUtils.loadAnimation(mImageView.getContext(), R.anim.fade_in));
                } else {
                    // the image is gone: hide the row and drop its record
                    mViewGroup.setVisibility(View.GONE);
                    // TOKEN_DELETE routes the completion to onDeleteComplete, which updates the
                    // subtitle.
                    queryHandler.startDelete(TOKEN_DELETE, imageUri);
                }
            }
        }
    }
}
