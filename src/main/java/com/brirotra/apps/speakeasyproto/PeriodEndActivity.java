/*
 * Shows the backend's period-end page in a WebView, with a progress bar while it loads, an error
 * view in its place when loading fails, and a toolbar menu that leads to AboutActivity. The URL is
 * the backend_base_url string resource plus "/period-end". When the activity is recreated, the
 * WebView's saved state is restored instead of loading the page again. The back key first walks
 * back through the WebView history, then needs two presses to leave: the first shows a toast and
 * sets exitPending, and the second finishes the activity.
 */
package com.brirotra.apps.speakeasyproto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brirotra.apps.speakeasyproto.util.EventLogger;

public class PeriodEndActivity extends BaseActivity {
    private SharedPreferences preferences;
    private WebView webView;
    private View errorView;
    private ProgressBar progressBar;

    /**
     * pageError is set by onReceivedError and cleared whenever a resource starts loading;
     * onPageFinished reads it so that a failed load keeps the error view showing.
     */
    private boolean pageError = false;
    private boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_end);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        errorView = findViewById(R.id.error_view);
        progressBar = (ProgressBar) findViewById(R.id.bar);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The WebView starts hidden and only the client callbacks below show it, once a resource
        // starts loading or the page finishes without an error.
        webView.setVisibility(View.GONE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);

                // At 0 and 100 the bar is hidden; for example, progress 40 shows the bar filled to
                // 40, and progress 100 hides it.
                if (newProgress > 0 && newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Any resource load resets the error state and shows the page again, so a later
                // load that succeeds replaces an earlier error view.
                pageError = false;
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                if (!pageError) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pageError = true;
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });
        // Restoring from the bundle keeps the page's back history after recreation, so the back
        // key can still step through it.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.backend_base_url) + "/period-end");
        }

        EventLogger.getInstance().logScreen("Period End");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                // Going back inside the page clears exitPending, so a later press on the first
                // page shows the toast again instead of leaving.
                exitPending = false;
                return true;
            } else {
                if (!exitPending) {
                    exitPending = true;
                    Toast.makeText(this, R.string.toast_back_exit, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    if (!isFinishing()) {
                        finish();
                    }
                    return true;
                }
            }
        }
        // Other keys return false without calling super, so they are reported as not handled here.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_period_end, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else {
            // Items other than About go to the superclass's handling.
            return super.onOptionsItemSelected(item);
        }
    }
}
