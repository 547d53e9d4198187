/*
 * Supplies a holder for an Android Service instance.
 */
package com.draritia.garrinix;

import android.app.Service;

public interface ServiceProvider {
    ServiceHolder<Service> getService();
}
