// Stand-in for Google Play services' fused location API (play-services-location): how often a
// LocationCallback wants updates.
package com.google.android.gms.location;

public final class LocationRequest {
    private final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public static final class Builder {
        private final long intervalMillis;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
