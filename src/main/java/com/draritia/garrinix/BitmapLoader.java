package com.draritia.garrinix;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapLoader {
    private BitmapLoader() {
    }

    /**
     * Decodes the image at uri, halving its size until it has at most maxPixels pixels. Returns
     * null when the data is no image.
     */
    public static Bitmap decodeBitmap(int maxPixels, Uri uri, ContentResolver resolver) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sampleSize = 1;
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * A blurred copy of the bitmap: each pixel becomes the mean of the pixels within radius, first
     * along rows, then along columns.
     */
    public static Bitmap fastBlur(Bitmap bitmap, int radius) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return result;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] temp = new int[pixels.length];
        blurLines(pixels, temp, width, height, 1, width, radius);
        blurLines(temp, pixels, height, width, width, 1, radius);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Box blur of `lines` lines of `length` pixels; step is the distance between two pixels of a
     * line, lineStep the distance between two lines.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0, count = 0;
            for (int i = 0; i <= Math.min(radius, length - 1); i++) {
                int p = in[base + i * step];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
                count++;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                int leaving = i - radius;
                if (leaving >= 0) {
                    int p = in[base + leaving * step];
                    a -= p >>> 24;
                    r -= (p >> 16) & 0xFF;
                    g -= (p >> 8) & 0xFF;
                    b -= p & 0xFF;
                    count--;
                }
                int entering = i + radius + 1;
                if (entering < length) {
                    int p = in[base + entering * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
            }
        }
    }
}
