/*
 * Shows a single native ad inside an inflated layout. It logs the advertising ID on a background
 * thread at construction. The first attach to a window starts one load. The load's own listener
 * renders the ad once it arrives. Rendering fills texts and the AdChoices icon and registers the
 * title and call-to-action for clicks. Views are looked up through an id cache.
 */
package com.draritia.garrinix

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale

/**
 * Native ad view backed by the Facebook Audience Network SDK.
 */


class FacebookAdView(context: Context) : FrameLayout(context), NativeAdListener {

  companion object {
    /**
     * getAdvertisingIdInfo blocks, so it is called only from the thread started in
     * logAdvertisingIdAsync. Any failure is logged and not rethrown.
     */
    private fun logAdvertisingId(adView: FacebookAdView) {
      try {
        val advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(adView.context)
        Logger2.info(AdLogTags.getTag(), advertisingInfo.id)
      } catch (e: Exception) {
        Logger2.error(e)
      }
    }

  }

  /**
   * Guards loadAd so that repeated window attachments start at most one load.
   */
  private var adLoadStarted = false

  /**
   * This NativeAd is reused for the view's lifetime. Both loadAd and the listener's identity check
   * refer to it.
   */
  private val nativeAd = NativeAd(context, "YOUR_PLACEMENT_ID")

  init {
    // The layout must be inflated before any findCachedView call, because the cache keeps whatever
    // findViewById returns.
    inflate(context, R.layout.view_ad_facebook, this)
    logAdvertisingIdAsync()
  }

  private fun logAdvertisingIdAsync() = Thread { logAdvertisingId(this) }.start()

  /**
   * Fills the layout from one ad and registers clicks. It is reached from the load listener with
   * the current nativeAd. Ids used with non-null casts must exist in the layout, or the cast
   * throws.
   */
  fun renderAd(ad: NativeAd) {

    // Unregister last ad
    ad.unregisterView()

    // Add the Ad Choices icon
    val adChoicesView = AdOptionsView(context, ad, findCachedView(R.id.nativeAdLayout) as NativeAdLayout?)

    (findCachedView(R.id.adChoicesContainer) as LinearLayout).run {
      // Emptying the container first keeps repeated renders from stacking several AdChoices icons.
      removeAllViews()
      addView(adChoicesView, 0)
    }

    // Create native UI using the ad metadata.
    (findCachedView(R.id.nativeAdTitle) as TextView).text = ad.advertiserName
    (findCachedView(R.id.nativeAdBody) as TextView).text = ad.adBodyText
    (findCachedView(R.id.nativeAdSocialContext) as TextView).text = ad.adSocialContext

    (findCachedView(R.id.nativeAdCallToAction) as Button).run {
      // INVISIBLE rather than GONE keeps the button's space in the layout.
      visibility = if (ad.hasCallToAction()) View.VISIBLE else View.INVISIBLE
      text = ad.adCallToAction
    }

    (findCachedView(R.id.sponsoredLabel) as TextView).text = ad.sponsoredTranslation

    val clickableViews = mutableListOf<View>()
    clickableViews.add(findCachedView(R.id.nativeAdTitle) as TextView)
    clickableViews.add(findCachedView(R.id.nativeAdCallToAction) as Button)

    // Register the Title and CTA button to listen for clicks.
    ad.registerViewForInteraction(
      this,
      findCachedView(R.id.nativeAdMedia) as MediaView?,
      findCachedView(R.id.nativeAdIcon) as MediaView?,
      clickableViews,
    )

  }


  fun loadAd() {
    if (adLoadStarted) return
    adLoadStarted = true

    // Results arrive at this anonymous listener, not at the view's own NativeAdListener overrides
    // further down.
    nativeAd.loadAd(
      nativeAd.buildLoadAdConfig()
        .withAdListener(object : NativeAdListener {
          override fun onMediaDownloaded(ad: com.facebook.ads.Ad) {
            // Native ad finished downloading all assets
            Logger2.info(AdLogTags.getTag(), "Native ad finished downloading all assets.")
          }

          override fun onError(ad: com.facebook.ads.Ad, adError: AdError) {
            // Native ad failed to load
            Logger2.warn(AdLogTags.getTag(), "Native ad failed to load: ${adError.errorMessage}")
          }

          override fun onAdLoaded(ad: com.facebook.ads.Ad) {
            // Native ad is loaded and ready to be displayed
            Logger2.debug(AdLogTags.getTag(), "Native ad is loaded and ready to be displayed!")
            // Ignore callbacks for an ad other than the current one
            if (nativeAd !== ad) {
              return
            }
            // Inflate Native Ad into Container
            renderAd(nativeAd)
          }

          override fun onAdClicked(ad: com.facebook.ads.Ad) {
            // Native ad clicked
            Logger2.debug(AdLogTags.getTag(), "Native ad clicked!")
          }

          override fun onLoggingImpression(ad: com.facebook.ads.Ad) {
            // Native ad impression
            Logger2.debug(AdLogTags.getTag(), "Native ad impression logged!")
          }
        })
        .build(),
    )
  }


  /**
   * Attachment triggers loading, and adLoadStarted turns any reattachment into a no-op.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    loadAd()
  }

  /**
   * Runs only if this view itself is passed as a listener. It formats the message with the default
   * locale.
   */
  override fun onError(ad: Ad, adError: AdError) {
    Logger2.warn(
      AdLogTags.getTag(),
      String.format(Locale.getDefault(), "onError() - code: %d, msg: %s", adError.errorCode, adError.errorMessage),
    )
  }

  override fun onAdLoaded(ad: Ad) {

  }

  override fun onAdClicked(ad: Ad) {

  }

  override fun onLoggingImpression(ad: Ad) {
  }

  override fun onMediaDownloaded(ad: Ad) {
  }

  // ID cache
  private val viewCache by lazy { mutableMapOf<Int, View>() }

  /**
   * Ids found once are memoized. An id that is not found is not cached and is searched again on
   * every call.
   */
  private fun findCachedView(id: Int): View? {
    return viewCache[id] ?: run {
      val v = findViewById<View>(id)
      if (v != null) viewCache[id] = v
      v
    }
  }

}
