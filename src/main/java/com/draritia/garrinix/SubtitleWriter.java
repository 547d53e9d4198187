/*
 * Collects cues in the order they are added and writes them as numbered SubRip entries, with each
 * time shifted back by the start time that SubtitleBuilder set. Build the writer with
 * SubtitleBuilder, call addCue for each cue, then call writeTo. writeTo closes the stream it is
 * given, so writing again needs a new stream.
 */
package com.draritia.garrinix;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes cues as a SubRip (.srt) file; cue times are counted from the video's start.
 */
public class SubtitleWriter {
    /**
     * Subtracted from each cue's start and end; if setStartAt is never called it is 0 and times
     * are written unshifted.
     */
    private final long startAt;
    private final List<SubtitleCue> cues = new ArrayList<>();

    private SubtitleWriter(long startAt) {
        this.startAt = startAt;
    }

    public void addCue(SubtitleCue cue) {
        cues.add(cue);
    }

    /** Writes all cues in UTF-8 and closes the stream. */
    public void writeTo(OutputStream outputStream) throws IOException {
        try (Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            // SubRip entries are numbered from 1.
            int index = 1;
            for (SubtitleCue cue : cues) {
                writer.write(String.valueOf(index++));
                writer.write("\n");
                writer.write(formatTime(cue.start - startAt));
                writer.write(" --> ");
                writer.write(formatTime(cue.end - startAt));
                writer.write("\n");
                if (cue.color != SubtitleCue.NO_COLOR) {
                    // The mask keeps the low 24 bits, so an alpha byte is dropped: 0xFF00FF00 is
                    // written as #00FF00.
                    writer.write(String.format(Locale.US, "<font color=\"#%06X\">", cue.color & 0xFFFFFF));
                    writer.write(cue.text);
                    writer.write("</font>");
                } else {
                    writer.write(cue.text);
                }
                writer.write("\n\n");
            }
        }
    }

    /** hh:mm:ss,mmm; times before the start count as 0. */
    private static String formatTime(long millis) {
        if (millis < 0) {
            millis = 0;
        }
        // For example, 3723004 ms gives 01:02:03,004. Hours do not wrap, so 100 hours print as
        // 100.
        return String.format(Locale.US, "%02d:%02d:%02d,%03d",
                millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
    }

    public static class SubtitleBuilder {
        private long startAt;

        public SubtitleBuilder setStartAt(long startAt) {
            this.startAt = startAt;
            return this;
        }

        public SubtitleWriter build() {
            return new SubtitleWriter(startAt);
        }
    }
}
