/*
 * Source that also reports a frame count and a duration.
 */
package com.draritia.garrinix;

@SuppressWarnings("unused")
public interface SizedSource extends Source {
    int getFrameCount();

    long getDuration();
}
