/*
 * Shows a web page in a WebView with JavaScript and DOM storage turned on. The launching intent
 * carries the page URI as its data and the title as an extra. onCreate reads both values. onStart
 * then applies the title and loads the URI each time the screen becomes visible. The
 * instance-state bundle keeps both values across recreation.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.heirloom.app.R;
import io.heirloom.fonts.fonts.FontUtil;

public class WebActivity extends BaseActivity {

    private static final String BUNDLE_URI = "BUNDLE_START_URI";
    private static final String BUNDLE_TITLE = "BUNDLE_TITLE";

    private String mUri = null;
    private String mTitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        WebView webview = (WebView) findViewById(R.id.activity_web_view);
        // Setting a plain WebViewClient makes link taps load inside this WebView rather than being
        // handed to an external browser.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        // This enables local storage.
        webview.getSettings().setDomStorageEnabled(true);

        IntentBuilder intentBuilder = new IntentBuilder();
        mUri = intentBuilder.getUri(getIntent());
        mTitle = intentBuilder.getTitle(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();

        getSupportActionBar().setTitle(new FontUtil().getActionBarTitleStyledSpannable(this, mTitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webview = (WebView) findViewById(R.id.activity_web_view);

        // Because loading happens in onStart, coming back from the background reloads the start
        // URI rather than the last page viewed.
        webview.loadUrl(mUri);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(BUNDLE_URI, mUri);
        outState.putString(BUNDLE_TITLE, mTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Android calls this after onStart, so the restored values take effect from the next
            // onStart onward.
            mUri = savedInstanceState.getString(BUNDLE_URI);
            mTitle = savedInstanceState.getString(BUNDLE_TITLE);
        }
    }

    //-----------------------------------------------
    // Internal classes

    public static class IntentBuilder {

        private static final String EXTRA_TITLE = "EXTRA_TITLE";

        public Intent buildIntent(final Context context, String title, String uri) {
            Intent retVal;

            retVal = new Intent(context, WebActivity.class);

            // The URI travels as the intent's data rather than as an extra, and getUri below reads
            // it back from there.
            final Uri data = Uri.parse(uri);
            retVal.setData(data);
            retVal.putExtra(EXTRA_TITLE, title);

            return retVal;
        }

        public String getUri(Intent intent) {
            return intent.getData().toString();
        }

        public String getTitle(Intent intent) {
            return intent.getStringExtra(EXTRA_TITLE);
        }
    }
}
