/*
 * Opens the page named by the "url" intent extra in a WebView, with the title and back text taken
 * from the "title" and "from" extras or their default strings. A tinted progress bar shows from
 * creation until the client reports a page finished. JavaScript and DOM storage are enabled, and
 * pages with certificate errors are not loaded.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

public class WebViewActivity extends CommonActionBarFragmentActivity {
    private ProgressBar progressBar;

    private void initProgressBar(){
        progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
        // Tints the indeterminate spinner with the app's progress color.
        progressBar.getIndeterminateDrawable().setColorFilter(CommonUtils.getColor(R.color.progress_bar_main_color, this.getApplicationContext()), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Closes the activity; its View parameter fits a click handler.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Both extras are string resource ids; when absent, the defaults are used.
        int titleStringId = intent.getIntExtra("title", R.string.web_view_title);
        int fromStringId = intent.getIntExtra("from", R.string.about);
        setTitle(titleStringId);
        setBackText(fromStringId);

        initProgressBar();

        WebView webView = (WebView) findViewById(R.id.wv_content);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner when a page load finishes, including later navigations.
                hideProgressBar();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages with invalid certificates
                handler.cancel();
            }
        });
    }
}
