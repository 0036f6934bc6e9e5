/*
 * Shows either the terms of use or the privacy policy in a WebView, chosen by a boolean "Terms"
 * extra on the launching intent. onCreate reads that flag first, then uses it to pick the toolbar
 * title and the page to load. Two inner clients share the progress bar: one passes it the load
 * percentage, and the other shows it when a page starts and hides it when the page finishes. Links
 * tapped inside the page stay in the same WebView, and the toolbar's up arrow closes the screen.
 */
package com.brivato.screens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brivato.R;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;

public class TncPrivacy extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private Toolbar toolbar;

    /**
     * Set only by readTermsFlag; true selects the terms title and URL, false selects the privacy
     * ones.
     */
    private boolean isTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tnc_privacy);
        // This has to run before the title and URL are chosen below, because both of them read
        // isTerms.
        readTermsFlag();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(isTerms ? getString(R.string.termsOfUse) : getString(R.string.privacyPolicy));

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new ProgressClient());
        webView.setWebViewClient(new PageClient());

        // The same flag picks the title and the URL, so the page always matches its heading. Both
        // pages come from the same server as the API.
        webView.loadUrl(ApiClient.baseUrl + (isTerms ? getString(R.string.tncUrl) : getString(R.string.privacyUrl)));
    }

    public class ProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100 and is passed to the bar unchanged.
            progressBar.setProgress(newProgress);
        }
    }

    public class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);

            AppConstants.logDebug("WebView", "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            AppConstants.logDebug("WebView", "onPageFinished");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private void readTermsFlag() {
        // Bundle.getBoolean returns false when the key is absent, so an intent without "Terms"
        // opens the privacy policy.
        isTerms = getIntent().getExtras().getBoolean("Terms");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        // The up arrow enabled in onCreate arrives with the id android.R.id.home, and finishing
        // returns to the previous screen. Any other item gets the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
