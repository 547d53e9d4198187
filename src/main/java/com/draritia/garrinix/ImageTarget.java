/*
 * Contract for the destination of a load of R. It receives the start, failure, ready and clear
 * callbacks, reports its size through SizeReadyCallback, and stores its current Request.
 */
package com.draritia.garrinix;

import android.graphics.drawable.Drawable;

public interface ImageTarget<R> extends LifecycleListener {
    void onLoadStarted(Drawable placeholder);

    void onLoadFailed(Drawable errorDrawable);

    void onResourceReady(R resource, Transition<? super R> transition);

    void onLoadCleared(Drawable placeholder);

    void getSize(SizeReadyCallback cb);

    void removeSizeCallback(SizeReadyCallback cb);

    Request getRequest();

    void setRequest(Request request);
}
