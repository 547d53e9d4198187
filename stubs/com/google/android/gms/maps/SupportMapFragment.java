/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps, not served): a fragment whose
 * view holds a stand-in GoogleMap. getMapAsync hands the map to the callback on the main thread
 * once the fragment's view exists (at once when asked on the main thread).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap readyMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext());
        readyMap = new GoogleMap(surface);
        surface.map = readyMap;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        readyMap = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (readyMap != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = readyMap;
        // nothing has to load, so on the main thread the map is handed over at once
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMapReady(map);
            return;
        }
        mainHandler.post(() -> {
            // a view destroyed in the meantime took its map with it
            if (readyMap == map) {
                callback.onMapReady(map);
            }
        });
    }
}
