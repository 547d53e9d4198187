/*
 * Shared time-only formatter with the default locale and style.
 */
package com.draritia.garrinix

import java.text.DateFormat

val timeFormat: DateFormat = DateFormat.getTimeInstance()
