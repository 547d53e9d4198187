/*
 * DialogPreference subclass whose two-argument constructor lets preference XML inflate it.
 */
package com.draritia.garrinix.ui.preference

import android.content.Context
import android.util.AttributeSet

import androidx.preference.DialogPreference

class QnAPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)
