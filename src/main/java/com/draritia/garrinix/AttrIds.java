package com.draritia.garrinix;

/** Attribute sets that the app's own views read, by the names of their declare-styleable. */
public final class AttrIds {
    public static final int[] boundedView = R.styleable.boundedView;
    public static final int[] tintImageView = R.styleable.tintImageView;

    private AttrIds() {
    }
}
