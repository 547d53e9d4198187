package com.draritia.garrinix

import android.os.Bundle
import android.util.Size
import android.util.SizeF

/**
 * Java-callable static wrappers over Bundle.putSize and Bundle.putSizeF; a null value is passed
 * through unchanged.
 */
object BundleSizeUtils {
  /**
   * Inserts a Size value into the mapping of the Bundle, replacing
   * any existing value for the given key. The value may be null.
   *
   * @param key a String
   * @param value a Size object, or null
   */
  @JvmStatic
  fun putSize(
    bundle: Bundle,
    key: String,
    value: Size?
  ) = bundle.putSize(key, value)
  /**
   * Inserts a SizeF value into the mapping of the Bundle, replacing
   * any existing value for the given key. The value may be null.
   *
   * @param key a String
   * @param value a SizeF object, or null
   */
  @JvmStatic
  fun putSizeF(
    bundle: Bundle,
    key: String,
    value: SizeF?
  ) = bundle.putSizeF(key, value)
}
