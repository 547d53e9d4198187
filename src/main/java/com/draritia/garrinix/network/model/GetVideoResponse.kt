/*
 * Response holder carrying a single nullable video, null until assigned.
 */
package com.draritia.garrinix.network.model

import com.draritia.garrinix.model.VideoWeb

class GetVideoResponse {
	var video: VideoWeb? = null
}
