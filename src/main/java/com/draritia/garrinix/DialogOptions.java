package com.draritia.garrinix;

/**
 * How a prompt's window is laid out.
 */
public class DialogOptions {
    private final int width;

    private DialogOptions(int width) {
        this.width = width;
    }

    /**
     * A window width in pixels, or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT.
     */
    public int getWidth() {
        return width;
    }

    public static class DialogOptionsBuilder {
        private int width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

        public DialogOptionsBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public DialogOptions build() {
            return new DialogOptions(width);
        }
    }
}
