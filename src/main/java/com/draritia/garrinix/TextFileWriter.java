package com.draritia.garrinix;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes text into a file of the app's cache folder, to be handed to other apps (for example as a
 * mail attachment through AutoFileProvider).
 */
public class TextFileWriter {
    public static final TextFileWriter instance = new TextFileWriter();

    private Writer writer;

    private TextFileWriter() {
    }

    /** Replaces the text file with the given text and returns it. */
    public static File writeToFile(String text) throws IOException {
        Context context = App.getInstance().getContext();
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, "locations.txt");
        synchronized (instance) {
            instance.flush();
            instance.writer = new BufferedWriter(new FileWriter(file));
            instance.writer.write(text);
            instance.flush();
        }
        return file;
    }

    /** Writes out and closes the file being written, if any. */
    public synchronized void flush() throws IOException {
        if (writer != null) {
            try {
                writer.close();
            } finally {
                writer = null;
            }
        }
    }
}
