package com.draritia.garrinix;

import android.os.Build;

public final class AutoConst {
    /**
     * From Android 10 (API 29) videos and subtitles are saved through MediaStore (relative paths,
     * IS_PENDING, volume names); before that they are written as files by path.
     */
    public static final boolean useMediaStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    private AutoConst() {
    }
}
