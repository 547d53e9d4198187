/*
 * Shows a list of apps that accept plain-text ACTION_SEND, optionally above an editable message
 * header, and sends the text to the chosen app. onCreate starts a worker thread that queries the
 * targets, fills the static label and icon caches, and sorts the targets by label. The worker then
 * posts this activity's run() to the UI thread, which binds the adapter or finishes when nothing
 * was found. onItemClick builds an explicit send intent from the tapped row, appending an optional
 * "Link" extra to the message.
 */
package com.draritia.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.garrinix.DimenRes;
import com.draritia.garrinix.IdRes;
import com.draritia.garrinix.LayoutRes;
import com.draritia.garrinix.ShareTargetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

public class ShareActivity extends Activity implements Runnable, AdapterView.OnItemClickListener {
    /**
     * Static caches shared across activity instances, keyed by ResolveInfo with weak keys. A
     * target's label or icon is loaded only when that same ResolveInfo object is not already
     * cached.
     */
    public static WeakHashMap<ResolveInfo, Drawable> iconCache = new WeakHashMap<ResolveInfo, Drawable>();
    public static WeakHashMap<ResolveInfo, CharSequence> labelCache = new WeakHashMap<ResolveInfo, CharSequence>();
    
    public Intent sendIntent;
    public EditText messageText;
    public ListView shareList;
    /**
     * Replaced by the worker thread; run() and onItemClick read it on the UI thread only after
     * runOnUiThread hands off.
     */
    public List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
    
    /**
     * Set in onCreate before the worker starts, so the worker can size every icon.
     */
    public static int iconSize;
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(LayoutRes.activity_share);
        iconSize = getResources().getDimensionPixelSize(DimenRes.icon_size);
        
        // When the "Message" extra is missing, no header is added, so onItemClick skips its
        // empty-text check and positions map straight to list indexes.
        String message = getIntent().getStringExtra("Message");
        
        View header = View.inflate(this, LayoutRes.view_message, null);
        messageText = (EditText) header.findViewById(IdRes.textMessage);
        shareList = (ListView) findViewById(android.R.id.list);
        
        if (message != null) {
            messageText.setText(message);
            shareList.addHeaderView(header);
        }
        
        // The same intent is used for the query and, after setClassName, for the final launch.
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        
        // PackageManager queries and icon loading run on this worker thread, off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                resolveInfos = ShareTargetUtils.queryActivities(sendIntent, pm);
                
                for (ResolveInfo ri : resolveInfos) {
                    if (!labelCache.containsKey(ri)) {
                        labelCache.put(ri, ri.loadLabel(pm));
                    }
                    
                    if (!iconCache.containsKey(ri)) {
                        Drawable drawable = ri.activityInfo.loadIcon(pm);
                        iconCache.put(ri, drawable);
                        // Bounds are required because setCompoundDrawables in getView draws using
                        // the drawable's existing bounds.
                        drawable.setBounds(0, 0, iconSize, iconSize);
                    }
                }
                
                // Sorts by label with String.compareTo, which is case-sensitive, so "Zed" sorts
                // before "apps".
                Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo ri1, ResolveInfo ri2) {
                        return labelCache.get(ri1).toString().compareTo(labelCache.get(ri2).toString());
                    }
                });
                
                // Passes control to run() on the UI thread once the list is ready.
                runOnUiThread(ShareActivity.this);
            }
        }).start();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a header shown, taps are ignored while the message is empty.
        if (shareList.getHeaderViewsCount() > 0 && messageText.getText().length() <= 0) {
            return;
        }
        
        // Header rows come first, so with one header a tap at position 1 selects resolveInfos
        // index 0.
        ActivityInfo actInfo = resolveInfos.get(position - shareList.getHeaderViewsCount()).activityInfo;
        
        sendIntent.setClassName(actInfo.packageName, actInfo.name);
        String message = messageText.getText().toString();
        // The link goes on its own line, for example "Hi" and link L give "Hi\nL".
        if (getIntent().getStringExtra("Link") != null) {
            message = message + "\n" + getIntent().getStringExtra("Link");
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        
        // Reports RESULT_OK and closes the list, then launches the chosen app.
        setResult(RESULT_OK);
        finish();
        
        startActivity(sendIntent);
    }
    
    @Override
    public void run() {
        if (resolveInfos.isEmpty()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        shareList.setAdapter(new ArrayAdapter<ResolveInfo>(this, LayoutRes.item_share, resolveInfos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) convertView;
                if (convertView == null) {
                    view = (TextView) View.inflate(getContext(), LayoutRes.item_share, null);
                }
                
                // This position counts adapter data only, so no header offset is needed here.
                ResolveInfo ri = resolveInfos.get(position);
                view.setText(labelCache.get(ri));
                view.setCompoundDrawables(iconCache.get(ri), null, null, null);
                return view;
            }
        });
        
        shareList.setOnItemClickListener(this);
    }
}
