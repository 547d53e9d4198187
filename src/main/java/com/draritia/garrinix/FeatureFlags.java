package com.draritia.garrinix;

import android.provider.MediaStore;

public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static final class Storage {
        private Storage() {
        }

        /**
         * The volume used while the storage setting is unset: the primary one. Volume names are
         * what the storage setting holds (an SD card's name is its id, which its path contains).
         */
        public static String getDefaultVolume() {
            return MediaStore.VOLUME_EXTERNAL_PRIMARY;
        }

        /**
         * With MediaStore saving the files, the volume root need not be writable by path.
         */
        public static boolean skipsWriteCheck() {
            return AutoConst.useMediaStore;
        }
    }
}
