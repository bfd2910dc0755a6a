/*
 * Shows a web page in an in-app WebView under a toolbar. onCreate reads "link" and "title" from
 * the intent extras, falling back to a fixed default address and to the app name. It sizes the
 * bottom bar and image area from the screen height, enables JavaScript and loads the page.
 * InAppWebViewClient keeps followed links inside the same view, and back handling walks the page
 * history before the activity closes.
 */
package vaat.techsamvaad.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import vaat.techsamvaad.R;
import vaat.techsamvaad.util.AppUtils;

public class WebViewActivity extends AppCompatActivity {

    private ImageView imageView;
    private RelativeLayout bottomLayout, imagesLayout;
    private InterstitialAd interstitialAd;
    private WebView webView;

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the up arrow through onBackPressed, so it also steps back through web history
        // first.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // The activity itself closes only when the WebView has no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // These defaults apply when there are no extras. A missing title key gives null, which
        // isEmpty treats like an empty string.
        String url = null, title = "";
        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("link");
            title = getIntent().getExtras().getString("title");
        }
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        }

        // Initializes the Mobile Ads SDK with the app id resource each time the screen is created.
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        imagesLayout = (RelativeLayout) findViewById(R.id.images_layout);

        imageView = (ImageView) findViewById(R.id.images);
        webView = (WebView) findViewById(R.id.webview);

        // Sized from AppUtils.getScreenHeight() with integer division. For a value of 1920, the
        // bottom bar is 192 high and the images area is a 160 by 160 square.
        bottomLayout.getLayoutParams().height = AppUtils.getScreenHeight() / 10;

        imagesLayout.getLayoutParams().height = AppUtils.getScreenHeight() / 12;
        imagesLayout.getLayoutParams().width = AppUtils.getScreenHeight() / 12;

        String inLink = "https://www.gujaratsamachar.com/";
        // A null or empty link keeps the default address.
        if (!TextUtils.isEmpty(url)) {
            inLink = url;
        }
        imagesLayout.setOnClickListener(imagesClickListener);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(inLink);
        // The client is set after loadUrl is called; from then on, link clicks inside the page go
        // through shouldOverrideUrlLoading.
        webView.setWebViewClient(new InAppWebViewClient());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Builds a new interstitial object with its ad unit id on every stop, replacing any
        // earlier one held in the field.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_news));
        super.onStop();
    }

    private class InAppWebViewClient extends WebViewClient {

        /**
         * Errors from both overloads end up here, and no action is taken on them.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
            // Forward to the deprecated overload
            onReceivedError(webView, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String inLink) {
            // Loading in the same view and returning true keeps followed links inside this WebView
            // instead of handing them to another app.
            webView.loadUrl(inLink);
            return true;
        }
    }

    private View.OnClickListener imagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(imagesLayout)) {
            }
        }
    };
}
