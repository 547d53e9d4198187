/*
 * Holds six nullable Boolean flags, one named screenOnRestarting and five about recording support
 * (four resolutions and camera2), exposed only through getters. An unset flag reads as null, so
 * unboxing it to boolean throws NullPointerException.
 */
package com.draritia.garrinix.model;

public class Preference {

    Boolean screenOnRestarting;
    Boolean res1080pSupported;
    Boolean res2160pSupported;
    Boolean res480pSupported;
    Boolean res720pSupported;
    Boolean camera2Supported;

    public Boolean getScreenOnRestarting() {
        return screenOnRestarting;
    }

    public Boolean getRes1080pSupported() {
        return res1080pSupported;
    }

    public Boolean getRes2160pSupported() {
        return res2160pSupported;
    }

    public Boolean getRes480pSupported() {
        return res480pSupported;
    }

    public Boolean getRes720pSupported() {
        return res720pSupported;
    }

    public Boolean getCamera2Supported() {
        return camera2Supported;
    }
}
