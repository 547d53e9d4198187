/*
 * A Marker3 subtype that exposes a CancellationException through one read-only property.
 */
package com.draritia.garrinix

import java.util.concurrent.CancellationException

interface CancellableJob : Marker3 {
    val cancellationException: CancellationException
}
