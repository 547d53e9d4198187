package com.draritia.garrinix

/**
 * One page of web videos; a non-null cursor asks the server for the page after it.
 */
data class TripPage(val trips: List<Trip>, val cursor: String?)
