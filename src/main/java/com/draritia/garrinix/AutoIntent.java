package com.draritia.garrinix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.draritia.garrinix.ui.SchemeActivity;
import com.draritia.garrinix.ui.browser.BrowserActivity;
import com.draritia.garrinix.ui.player.PlayerActivity;

/**
 * The app's intents: pages, videos, the store page, the Pro purchase and its own screens.
 */
public final class AutoIntent {
    private AutoIntent() {
    }

    /** Another app (a browser, YouTube, ...) views the url; the caller handles a missing one. */
    public static Intent createViewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The page opens inside the app (BrowserActivity); what it cannot show there goes on to another
     * app.
     */
    public static Intent createUrlIntent(String url) {
        Context context = App.getInstance().getContext();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, BrowserActivity.class);
    }

    /**
     * The app's page in the Play Store app; its web address is the fallback when that app is
     * missing (ActivityHelper.openIntentOrBrowser).
     */
    public static Intent createExternalIntent() {
        String packageName = App.getInstance().getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        intent.setPackage("com.android.vending");
        return intent;
    }

    /** The player of the video that started at startAt. */
    public static Intent createVideoIntent(Context context, long startAt) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("id", startAt);
        return intent;
    }

    /**
     * The "/pro" deep link (SchemeActivity): buying Pro, with the place that asked for it as the
     * campaign.
     */
    public static Intent getProIntent(String campaign) {
        Context context = App.getInstance().getContext();
        Uri uri = new Uri.Builder().scheme("garrinix").authority("scheme").path("pro")
                .appendQueryParameter("campaign", campaign).build();
        return new Intent(Intent.ACTION_VIEW, uri, context, SchemeActivity.class);
    }

    /** The settings screen's link for the part of that name (garrinix://preferences/...). */
    public static Uri buildUri(String name) {
        return Uri.parse("garrinix://preferences/" + name);
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(App.getInstance().getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
