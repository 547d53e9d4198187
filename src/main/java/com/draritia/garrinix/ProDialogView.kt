package com.draritia.garrinix

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * The body of the Pro dialog: what Pro offers.
 */
class ProDialogView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        View.inflate(context, R.layout.view_pro_dialog, this)
    }
}
