/*
 * Shows the address from the launching intent's data in an embedded WebView, with the page title
 * and load progress in the action bar, and hands links that are not http or https to other apps.
 * initWebView reads the intent, sets up the view and its two clients, then loads through loadUrl.
 * Links clicked inside pages go through the same loadUrl by way of shouldOverrideUrlLoading. The
 * url field keeps the last address chosen, and openInExternalApp rebuilds the launching intent
 * around it.
 */
package com.draritia.garrinix.ui.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draritia.garrinix.App;
import com.draritia.garrinix.BaseActivity;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.R;

public class BrowserActivity extends BaseActivity {
    public static final String TAG = BrowserActivity.class.getSimpleName();

    public WebView webView;

    public String url;

    /**
     * Back first walks the WebView's page history, and the activity closes only when there is no
     * earlier page.
     */
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing zero for both animations turns off the transition animation when this activity
        // opens.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        // The progress feature is requested before setContentView, because window features must be
        // requested before content is added.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.activity_browser);
        initWebView();
    }


    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    public void initWebView() {
        webView = findViewById(R.id.webView);

        // Without a data URI nothing is loaded and the activity closes at once.
        Uri uri = getIntent().getData();
        if (uri != null) {
            String url = uri.toString();
            Logger2.info(TAG, url);

            // JavaScript is on, and pinch zoom is enabled while the on-screen zoom buttons stay
            // hidden.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            this.url = url;

            getSupportActionBar().setDisplayShowHomeEnabled(false);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, final int newProgress) {
                    if (App.isDebug()) {
                    	Logger2.debug(TAG, "onProgressChanged - " + newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                    // The WebView reports progress from 0 to 100, but window progress runs from 0
                    // to 10000, so 42 becomes 4200.
                    setSupportProgress(newProgress * 100);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    setTitle(title);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returns loadUrl's result, so network links stay in this view and every other
                    // scheme is passed to another app.
                    return loadUrl(url);
                }
            });
            // The first load takes the same path, so a non-network starting address goes straight
            // to another app.
            loadUrl(url);
        } else {
            finish();
        }
    }

    // Returns false when the url was loaded in the WebView, true when it was not (it went to another
    // app, if one opens it).
    public final boolean loadUrl(String url) {
        // URLUtil.isNetworkUrl accepts only http and https addresses.
        if (url != null && URLUtil.isNetworkUrl(url)) {
            webView.loadUrl(url);
            this.url = url;
            return false;
        } else {
            // A null address leaves the previous url in place, so the handoff below reuses the
            // last one.
            if (url != null) {
                this.url = url;
            }
            openInExternalApp();
            return true;
        }
    }

    public boolean openInExternalApp() {
        if (url != null) {
            // The launching intent is reused with its package and component cleared, so the system
            // picks the target from the data alone; a mailto: link, for example, would go to any
            // app that handles that scheme.
            Intent intent = getIntent();
            intent.setPackage(null);
            intent.setComponent(null);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
                finish();
                return true;
            } catch (ActivityNotFoundException e) {
                // no app opens this link: the page stays shown
            }
        }
        // The result is false when url is null or when no app accepts the intent.
        return false;
    }
}
