/*
 * Response holder with a nullable list of videos and a nullable cursor string.
 */
package com.draritia.garrinix.network.model

import com.draritia.garrinix.model.VideoWeb

class GetVideosResponse {
	var videos: List<VideoWeb>? = null
	var cursor: String? = null
}
