/*
 * Ad banner container that stays hidden until loadBanner shows it, starts an ad load and hides
 * vGroupBanner once an ad arrives while the view is attached to a window. Clicks on vGroupBanner
 * are tracked under the host activity's class name. The static getAdRequest builds every request,
 * adding a cached last known location and fixed colour extras.
 */
package com.draritia.garrinix.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.R;
import com.draritia.garrinix.EventTracker;
import com.draritia.garrinix.Logger2;

public class AutoAdView extends FrameLayout implements View.OnClickListener {
    View vGroupBanner;
    AdView adView;

    public AutoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any failure while inflating or looking up children is only logged, so fields set after
        // the failing step stay null.
        try {
            setId(R.id.autoAdView);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.view_ad, this);

            // Only loadBanner makes the view visible again.
            setVisibility(GONE);

            vGroupBanner = findViewById(R.id.vGroupBanner);
            vGroupBanner.setOnClickListener(this);
            adView = findViewById(R.id.adView);

        } catch (Throwable e) {
            Logger2.error(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Tracks only when hosted by an Activity; in an activity class named MainActivity the
        // event label is "Banner in MainActivity".
        if (getContext() instanceof Activity)
            EventTracker.track(((Activity) getContext()), "Banner in " + getContext().getClass().getSimpleName());
    }

    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void loadBanner() {
        setVisibility(VISIBLE);
        vGroupBanner.setVisibility(View.VISIBLE);
        if (adView != null) {
            adView.loadAd(getAdRequest());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A null window token means the view is no longer attached, so vGroupBanner is
                    // left as it is.
                    if (getWindowToken() == null) {
                        return;
                    }
                    vGroupBanner.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shared by all instances; once a location is found it is never looked up again.
     */
    static Location lastLocation;

    public static AdRequest getAdRequest() {

        AdRequest.Builder adRequest = new AdRequest.Builder();

        // Location is added only in the call that finds it; once lastLocation is set, later
        // requests skip this block and carry no location.
        if (lastLocation == null) {

            try {
                Context context = AutoApplication.getContext();
                LocationManager mLocationManager = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);

                // Use the last known location of a provider the granted permission allows
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Fine permission reads the passive provider, coarse only the network
                    // provider; with neither, lastLocation stays null and the next call tries
                    // again.
                    lastLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (lastLocation != null) {
                    adRequest.setLocation(lastLocation);
                }
            } catch (Throwable e) {
                // Lookup errors are logged and the request is still built, without a location.
                LogByCodeLab.w(e);
            }
        }

        Bundle extra = new Bundle();

        // Colour values are hex RGB strings without a leading #, handed to AdMob as network
        // extras.
        extra.putString("color_bg", "CCCCCC");
        extra.putString("color_link", "0099CC");
        extra.putString("color_text", "444444");
        extra.putString("color_url", "669900");

        AdMobExtras networkExtras = new AdMobExtras(extra);

        return adRequest.addNetworkExtras(networkExtras)
                .build();
    }


}
