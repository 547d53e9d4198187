/*
 * Stores the given owner, or null, in the view's tag under the ownerTag key.
 */
package com.draritia.garrinix

import android.view.View

internal fun View.setViewTag(tag: ViewTreeOwner?) {
  this.setTag(ViewTreeIds.ownerTag, tag)
}
