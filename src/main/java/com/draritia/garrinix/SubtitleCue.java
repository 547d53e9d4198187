/*
 * An immutable subtitle value made through CueBuilder; SubtitleWriter reads its public fields to
 * write one .srt entry, and puts a font tag around the text only when the colour is not NO_COLOR.
 */
package com.draritia.garrinix;

/**
 * One subtitle: its text, shown from start to end (absolute times in ms), in an optional RGB
 * colour.
 */
public class SubtitleCue {
    /**
     * Marks a cue that has no colour, and it is the builder's default, so a cue gets a font tag
     * only after setColor.
     */
    public static final int NO_COLOR = -1;

    public final String text;
    public final long start;
    public final long end;
    public final int color;

    private SubtitleCue(String text, long start, long end, int color) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public static class CueBuilder {
        private final String text;
        /**
         * Start and end stay 0 unless they are set, and nothing checks that end comes after start.
         */
        private long start;
        private long end;
        private int color = NO_COLOR;

        public CueBuilder(String text) {
            this.text = text;
        }

        public CueBuilder setStart(long start) {
            this.start = start;
            return this;
        }

        public CueBuilder setEnd(long end) {
            this.end = end;
            return this;
        }

        /** 0xRRGGBB */
        public CueBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public SubtitleCue build() {
            return new SubtitleCue(text, start, end, color);
        }
    }
}
