package com.draritia.garrinix;

public final class MathUtil {

    /**
     * Rounds the value up to the next power of two.
     */
    public static int nextPowerOfTwo(int value) {
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }
}
