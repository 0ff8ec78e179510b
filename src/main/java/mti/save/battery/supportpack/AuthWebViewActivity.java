/*
 * Hosts a membership check in a WebView. It loads the activation page and watches the URLs it
 * navigates to: one ending in /ActiveOk stores the current time as the last activation and reports
 * success, one ending in /NotMember clears cookies, resets that time to zero and offers to open
 * the site, and Back reports exit. Results go through the static SplashActivity.mCallback, so that
 * field must be set before this activity starts, as SplashActivity's methods do. Three custom URL
 * schemes are handed to other apps instead of being loaded.
 */
package mti.save.battery.supportpack;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class AuthWebViewActivity extends Activity {

    private ProgressBar mProgress;
    private WebView webView;
    private String AUTH_URL = "https://portal.example/MemoryCleaner/NewActive";
    /**
     * Opened in another app when a non-member taps the site button.
     */
    private String SITE_TOP_URL = "https://portal.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_web_view);

        mProgress = findViewById(R.id.webview_loading_progressbar);

        webView = findViewById(R.id.webview);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        {
            WebSettings settings = webView.getSettings();
            // Pages always come from the network, never from the cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSupportZoom(false);
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setBuiltInZoomControls(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate problem aborts the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String htmlData = "接続エラー";
                // Clears the failed page first, then shows a short connection-error text in its
                // place.
                webView.loadUrl("about:blank");
                webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to the deprecated overload, which is only called for the page itself
                if (req.isForMainFrame())
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar shows while a page loads and is hidden again in onPageFinished.
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cookies are written to storage after each page so the session persists; Logout
                // and the NotMember path clear them through the same helper.
                CookieUtil.flushCookies(AuthWebViewActivity.this);
                webView.requestFocus(View.FOCUS_DOWN);
                mProgress.setVisibility(View.GONE);

                findViewById(R.id.webview).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleShouldOverrideUrlLoading(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = String.valueOf(request.getUrl());
                return handleShouldOverrideUrlLoading(url);
            }

            private boolean handleShouldOverrideUrlLoading(String url) {
                // Returning false lets the WebView load the URL itself; true means this method
                // dealt with it and the WebView stays where it is.
                boolean handled = false;

                // If no app can open one of these schemes, the exception is only logged, and the
                // URL is still marked handled so the WebView does not try to load it.
                if (url.startsWith("control-auoneidsetting://") || url.startsWith("ast-servicestart://") || url.startsWith("auonemkt://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    handled = true;
                } else if (url.endsWith("/ActiveOk")) {
                    {
                        SplashActivity.Instance();
                        // mCallback is the static field set by SplashActivity's entry methods;
                        // Instance() does not set it.
                        SplashActivity.mCallback.onSuccess("success");
                    }
                    // This timestamp is what SplashActivity.CheckDay compares against to decide
                    // whether to reopen this page on a new day.
                    DefaultSharedPreferencesUtil.SaveLastActivedAt(AuthWebViewActivity.this, TimeUtil.now());
                    finish();

                    handled = true;
                } else if (url.endsWith("/NotMember")) {
                    {
                        SplashActivity.Instance();
                        SplashActivity.mCallback.onSuccess("fail");
                    }
                    CookieUtil.clearCookies(AuthWebViewActivity.this);
                    // Zero reads as 1 January 1970 in Tokyo time, so the next CheckDay always sees
                    // a different day.
                    DefaultSharedPreferencesUtil.SaveLastActivedAt(AuthWebViewActivity.this, 0l);
                    // The dialog cannot be dismissed, so the button is the only way on: it opens
                    // the site, reports exit and closes this activity, meaning the caller receives
                    // fail and then exit.
                    new AlertDialog.Builder(AuthWebViewActivity.this)
                            .setCancelable(false)
                            .setMessage("非会員です。")
                            .setPositiveButton("サイトへ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(SITE_TOP_URL));
                                    startActivity(intent);
                                    {
                                        SplashActivity.Instance();
                                        SplashActivity.mCallback.onSuccess("exit");
                                    }
                                    finish();
                                }
                            })
                            .show();

                    handled = true;
                }

                return handled;
            }
        });

        webView.loadUrl(AUTH_URL);
    }

    @Override
    public void onBackPressed() {
        finish();
        SplashActivity.Instance();
        SplashActivity.mCallback.onSuccess("exit");
    }

}
