/*
 * Declares the app-level Glide module, found through @GlideModule, keeping AppGlideModule
 * defaults.
 */
package com.draritia.garrinix

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class AutoGlideModule : AppGlideModule()
