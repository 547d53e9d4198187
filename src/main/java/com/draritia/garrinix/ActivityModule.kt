package com.draritia.garrinix

import android.app.Activity

/**
 * What ApiComponent hands out for one screen (a Dagger module, written by hand).
 */
class ActivityModule(val activity: Activity)
