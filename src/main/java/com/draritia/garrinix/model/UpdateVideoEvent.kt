/*
 * Holds a Video in a mutable field so it can be passed along as an event.
 */
package com.draritia.garrinix.model

class UpdateVideoEvent(var video: Video)
