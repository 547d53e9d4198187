package com.draritia.garrinix;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the device's encoder behind Robolectric's MediaRecorder, which writes nothing: on
 * stop the file the app named gets the bytes of a short recording, an MP4 header and as many bytes
 * of frames as the bit rate gives for the time recorded.
 */
@Implements(MediaRecorder.class)
public class RecordingMediaRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int frames = (int) ((System.currentTimeMillis() - startedAt) * getVideoEncodingBitRate() / 8000);
        ByteBuffer header = ByteBuffer.allocate(32).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII))
                .putInt(frames + 8).put("mdat".getBytes(StandardCharsets.US_ASCII));
        try (FileOutputStream out = getOutputPath() != null
                ? new FileOutputStream(getOutputPath()) : new FileOutputStream(getOutputFileDescriptor())) {
            out.write(header.array());
            out.write(new byte[frames]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
