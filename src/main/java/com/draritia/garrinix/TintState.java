/*
 * Mutable holder for a tint list, a tint mode and two flags; reset returns all four to null or
 * false.
 */
package com.draritia.garrinix;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class TintState {
    public ColorStateList tintList = null;
    public PorterDuff.Mode tintMode = null;
    public boolean mutated = false;
    public boolean tintApplied = false;

    public void reset() {
        tintList = null;
        mutated = false;
        tintMode = null;
        tintApplied = false;
    }
}
