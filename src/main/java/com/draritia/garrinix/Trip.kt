/*
 * An immutable trip record, ordered by id alone. Two trips are equal only when their id, url,
 * title, thumbnail and start coordinates all match.
 */
package com.draritia.garrinix

class Trip(
    val id: Long, val stopAt: Long, val url: String,
    val thumbnailUrl: String, val title: String, val externalUrl: String,
    val type: String,
    val bearing: Float,
    val latStart: Double,
    val lonStart: Double,
    val latEnd: Double,
    val lonEnd: Double,
    val isMine: Boolean
) : Comparable<Trip> {
    override operator fun compareTo(other: Trip): Int = id.compareTo(other.id)

    override fun equals(other: Any?): Boolean {
        if (other is Trip) {
            return this.id == other.id
                    && this.url == other.url
                    && this.title == other.title
                    && this.thumbnailUrl == other.thumbnailUrl
                    && this.latStart == other.latStart
                    && this.lonStart == other.lonStart
        }
        // A non-Trip argument falls back to reference equality with Any, so it never equals a
        // Trip.
        return super.equals(other)
    }

    /**
     * Hashing by id alone agrees with equals, because equal trips always share an id. Trips with
     * the same id but a different title share a hash yet are not equal.
     */
    override fun hashCode(): Int {
        return this.id.hashCode()
    }
}
