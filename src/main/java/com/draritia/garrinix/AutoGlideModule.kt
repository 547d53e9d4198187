package com.draritia.garrinix

import com.draritia.garrinix.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Empty subclass, so Glide runs with its default configuration.
 */
@GlideModule
class AutoGlideModule : AppGlideModule()
