/*
 * Returns the app's signing certificates as Base64 SHA1 digests joined by colons, or an empty
 * string when the package or the algorithm is unavailable.
 */
package com.draritia.garrinix

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHelper {
  @JvmStatic
  fun getSignatureHash(ctx: Context): String {
    return try {
      val packageInfo = ctx.packageManager.getPackageInfo(
        ctx.packageName,
        PackageManager.GET_SIGNATURES
      )
      val builder = StringBuilder()
      val md = MessageDigest.getInstance("SHA1")
      for (signature in packageInfo.signatures) {
        // Calling digest() resets the digest, so each signature is hashed on its own, and
        // Base64.DEFAULT ends each entry with a newline just before its colon.
        md.update(signature.toByteArray())
        builder.append(Base64.encodeToString(md.digest(), Base64.DEFAULT)).append(':')
      }
      if (builder.isNotEmpty()) {
        builder.setLength(builder.length - 1)
      }
      builder.toString()
    } catch (e: PackageManager.NameNotFoundException) {
      ""
    } catch (e: NoSuchAlgorithmException) {
      ""
    }
  }
}
