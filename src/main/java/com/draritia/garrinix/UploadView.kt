package com.draritia.garrinix

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The upload dialog's content: the title the video gets on YouTube and who may see it.
 */
class UploadView(info: UploadInfo, context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_upload, this)
        findViewById<TextView>(R.id.textUploadTitle).text = info.title
        findViewById<TextView>(R.id.textUploadVisibility).text = info.visibility.value
    }
}
