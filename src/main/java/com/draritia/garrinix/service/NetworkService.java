/*
 * Sends a fire-and-forget POST to a given URL, with form parameters taken from a map. The response
 * body is logged only when AppConfig reports debug mode, and nothing is returned to the caller.
 */
package com.draritia.garrinix.service;

import android.annotation.SuppressLint;

import com.draritia.garrinix.ApiClient;
import com.draritia.garrinix.ApiRequest;
import com.draritia.garrinix.AppConfig;
import com.draritia.garrinix.Logger;
import com.draritia.network.DefaultHttpResponse;

import java.util.HashMap;

import org.androidannotations.api.support.app.AbstractIntentService;

@SuppressLint("Registered")
public class NetworkService extends AbstractIntentService {
    static final String TAG = NetworkService.class.getSimpleName();

    public NetworkService() {
        super(TAG);
    }

    /**
     * A null url sends nothing. A null map sends the POST with no parameters; otherwise each map
     * entry becomes one parameter, in the map's iteration order.
     */
    void postData(String url, HashMap<String, String> data) {
        if(url == null){
            return;
        }
        ApiRequest.RequestBuilder requestBuilder = new ApiClient.ApiRequestBuilder(null).url(url).setPost(true);
        if(data != null){
            for(String key: data.keySet()){
                requestBuilder.addParam(key, data.get(key));
            }
        }
        // The callbacks only log, so success and failure have no other effect.
        requestBuilder.build().execute(new ApiRequest.HttpResponseCallback() {
            @Override
            public void onSuccess(final int statusCode, final String str) {
                if(AppConfig.getInstance().isDebug()){
                    Logger.d(TAG, str);
                }
            }

            @Override
            public void onFailure(int statusCode, final DefaultHttpResponse response, Throwable t) {
                if (AppConfig.getInstance().isDebug()) {
                    Logger.w(TAG, response.getBody());
                }
            }
        });
    }
}
