package com.draritia.garrinix;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks under the app's tag. A handle is not reference counted: one release frees it
 * however often it was acquired.
 */
public final class WakeLockManager {
    private WakeLockManager() {
    }

    /**
     * A wake lock of the given level and flags, already acquired.
     */
    public static WakeLockHandle acquire(Context context, int levelAndFlags) {
        WakeLockHandle handle = createWithLevel(context, levelAndFlags, "screen");
        handle.acquire();
        return handle;
    }

    /**
     * A partial wake lock (CPU only), not yet acquired.
     */
    public static WakeLockHandle create(Context context, String tag) {
        return createWithLevel(context, PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    public static WakeLockHandle createWithLevel(Context context, int levelAndFlags, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(levelAndFlags, "GarriNix:" + tag);
        wakeLock.setReferenceCounted(false);
        return new WakeLockHandle(wakeLock);
    }

    public static class WakeLockHandle {
        private final PowerManager.WakeLock wakeLock;

        WakeLockHandle(PowerManager.WakeLock wakeLock) {
            this.wakeLock = wakeLock;
        }

        @SuppressWarnings("WakelockTimeout")
        public void acquire() {
            wakeLock.acquire();
        }

        /**
         * Held for timeoutMillis, then released by the system.
         */
        public void acquireFor(long timeoutMillis) {
            wakeLock.acquire(timeoutMillis);
        }

        public void release() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
