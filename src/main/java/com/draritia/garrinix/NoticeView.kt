/*
 * A collapsible FrameLayout that shows one notice. bindNotice fills in the date, title and content
 * texts, and tapping the title group animates the content group's height between zero and its
 * measured height. setHtmlText renders HTML with an image getter. The getter returns a drawable
 * from ImageCache, or it starts a Glide load and shows a download icon until that load finishes.
 * When the load is done, the drawable is cached and the same text is rendered again. findChildView
 * caches view lookups by id, and the notice field lets the load callback tell whether the view
 * still shows the same notice.
 */
package com.draritia.garrinix

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.text.DateFormat
import java.util.LinkedHashMap

class NoticeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Only non-null lookups are stored here, so an id that is missing is searched for again on
     * every call.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Set by bindNotice and compared by identity in setHtmlText's load callback.
     */
    internal var notice: NoticeData? = null
    private val dateFormat: DateFormat
    private val downloadIcon: Drawable

    init {
        LayoutInflater.from(context).inflate(R.layout.item_notice, this, true)
        // The inflated layout must contain vGroupTitle; otherwise the !! throws during
        // construction.
        findChildView(R.id.vGroupTitle)!!.setOnClickListener { view: View ->
            toggleContent()
        }
        dateFormat = DateFormat.getDateInstance()
        downloadIcon = context.resources.getDrawable(R.drawable.download, null)
    }

    fun bindNotice(data: NoticeData?) {
        notice = data
        // A null notice only clears the field, so the texts from the previous bind stay on screen.
        if (data != null) {
            val dateTextView = findChildView(R.id.textDate) as TextView
            dateTextView.text = dateFormat.format(data.date)
            val titleTextView = findChildView(R.id.textTitle) as TextView
            setHtmlText(titleTextView, data.title)
            val contentTextView = findChildView(R.id.textContent) as TextView
            setHtmlText(contentTextView, data.content)
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }

    fun toggleContent() {
        // The state is read from the current height. Zero means collapsed. Any other height, even
        // one in the middle of an animation, counts as shown and starts a collapse.
        val visible = findChildView(R.id.vGroupContent)!!.height != 0
        if (!visible) {
            val container = findChildView(R.id.vGroupContent)
            // Width is the title group's width in EXACTLY mode, and height spec 0 is UNSPECIFIED,
            // so measuredHeight is the full height the content wants. For example, a title width
            // of 1080 gives content laid out at exactly 1080.
            container!!.measure(
                MeasureSpec.makeMeasureSpec(
                    findChildView(R.id.vGroupTitle)!!.width,
                    MeasureSpec.EXACTLY
                ), 0
            )
            val animator: ValueAnimator = createHeightAnimator(
                findChildView(R.id.vGroupContent)!!,
                0,
                findChildView(R.id.vGroupContent)!!.measuredHeight
            )
            animator.start()
        } else {
            // Collapses from the current height down to zero, which is the value the next toggle
            // checks.
            val animator: ValueAnimator = createHeightAnimator(
                findChildView(R.id.vGroupContent)!!, findChildView(R.id.vGroupContent)!!.height,
                0
            )
            animator.start()
        }
    }

    fun findChildView(id: Int): View? {
        return viewCache[id] ?: run {
            val value = findViewById<View>(id)
            value?.let { viewCache[id] = it }
            value
        }
    }

    fun setHtmlText(textView: TextView, htmlString: String) {
        // Images come from the cache; otherwise a placeholder is shown and the text is rendered again once loaded
        val boundNotice = notice
        val spanned = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT, { source ->
            if (ImageCache.getDrawables().containsKey(source)) {
                return@fromHtml ImageCache.getDrawables()[source] as Drawable
            } else {
                // Each image is requested at a square target of 80% of the screen width, so a
                // width of 1080 gives an 864 by 864 target.
                val size = (DimensionUtils.getScreenSize().x * 0.8F).toInt()
                Glide.with(context)
                    .asBitmap()
                    .load(source)
                    .override(size, size).into(object : CustomTarget<Bitmap>() {

                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                            val drawable = BitmapDrawable(resource)
                            // The width is fixed to size and the height keeps the bitmap's aspect
                            // ratio. For example, size 864 and a 400x200 bitmap give bounds of
                            // 864x432.
                            drawable.setBounds(
                                0,
                                0,
                                size,
                                size * resource.height / resource.width
                            )
                            ImageCache.getDrawables().put(source, drawable)
                            // Rendering again on the next post finds the image in the cache and
                            // replaces the placeholder, unless the view was bound to another notice.
                            App.getInstance().post {
                                if (notice === boundNotice) setHtmlText(textView, htmlString)
                            }
                        }

                        // Left empty, so nothing is done when Glide clears this target.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
                // The returned drawable needs bounds for Html to lay it out, so the placeholder is
                // given its natural size.
                downloadIcon.setBounds(
                    0,
                    0,
                    downloadIcon.intrinsicWidth,
                    downloadIcon.intrinsicHeight
                )
                return@fromHtml downloadIcon
            }
        }, null)
        textView.text = spanned
    }


    fun createHeightAnimator(view: View, start: Int, end: Int): ValueAnimator {
        // Each frame writes the animated value into the view's layout height and reassigns the
        // params, which triggers a new layout pass.
        val animator = ValueAnimator.ofInt(start, end)
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val layoutParams = view.layoutParams
            layoutParams.height = value
            view.layoutParams = layoutParams
        }
        animator.interpolator = AccelerateDecelerateInterpolator()
        // Duration is in milliseconds.
        animator.duration = 300
        return animator
    }

}
