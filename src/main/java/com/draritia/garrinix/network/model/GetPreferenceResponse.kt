/*
 * Holds a preference payload: camera2 support flag and a per-resolution support map keyed by
 * string.
 */
package com.draritia.garrinix.network.model

import java.util.HashMap

class GetPreferenceResponse {
    var preference: Preference? = null

    class Preference {
        var camera2Supported: Boolean? = null
        var resolutionSupported: HashMap<String, Boolean>? = null
    }
}
