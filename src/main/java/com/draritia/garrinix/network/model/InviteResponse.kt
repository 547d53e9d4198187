/*
 * Response holder with one nullable invite link string, null until set.
 */
package com.draritia.garrinix.network.model

class InviteResponse {
	var inviteLink: String? = null
}
