/*
 * Shows the password-reset web page inside a WebView and routes its links and back presses.
 * onCreate sets up the view and loads the fixed page. If the intent carries an http or https
 * address in the "url" extra, that address is loaded instead. MyCustomWebViewClient swaps the
 * WebView and the progress bar while pages load, hands tel: and sms: links to other apps, and
 * shows a bundled error page when a load fails. Back first closes a full-screen video view if one
 * is held, then walks the WebView history, and finally returns to MainActivity through Voltar.
 */
package br.com.galnomex.guara;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class EsqueciSenhaActivity extends AppCompatActivity {

    WebView mainWebView;
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    FrameLayout mCustomViewContainer;
    VideoView mVideoView;
    RelativeLayout mContentView;
    ProgressBar progressBar;
    /**
     * Video playback position, saved in onPause and restored in onResume while a custom video
     * container is held.
     */
    Integer vidPosition;

    String ext;
    String HomeUrl;
    String AppName;
    String ShareUrl;
    String AD_ID;
    String sdrUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view2);

        HomeUrl = "http://portal.example/redefinir-senha/";
        ShareUrl = "http://portal.example/redefinir-senha/";
        AppName = getString(R.string.app_name);

        mainWebView = findViewById(R.id.webView1);
        progressBar = findViewById(R.id.progressBar1);

        mainWebView.setFocusable(true);
        mainWebView.setFocusableInTouchMode(true);
        mainWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        mainWebView.getSettings().setLightTouchEnabled(true);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON_DEMAND);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.setWebViewClient(new MyCustomWebViewClient());
        mainWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mainWebView.getSettings().setAppCacheEnabled(true);
        mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // This first load is replaced when the intent carries a usable url extra further down.
        mainWebView.loadUrl(HomeUrl);

        mainWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requesting focus on both press and release lets form fields in the page take
                // keyboard input; returning false leaves the touch for the WebView itself to
                // handle.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                            v.requestFocusFromTouch();
                        }
                        break;
                }
                return false;
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String valor = bundle.getString("url");
            if (isWebUrl(valor)) {
                mainWebView.loadUrl(valor);
            }
        }
    }

    private boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    protected void onPause() {
        if (mCustomViewContainer != null) {
            vidPosition = mVideoView.getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mCustomViewContainer != null) {
            mVideoView.seekTo(vidPosition);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // While a full-screen video container exists, back removes the video, tells the page
        // through the callback that the custom view is hidden and restores the normal content view
        // instead of navigating.
        if (mCustomViewContainer != null) {
            this.mVideoView.stopPlayback();
            mCustomViewContainer.setVisibility(View.GONE);
            if (mVideoView == null) {
                Voltar();
            } else {
                mVideoView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mVideoView);
                mVideoView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
                mCustomViewContainer = null;
            }
        } else if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            super.onBackPressed();
            Voltar();
        }
    }

    public String getFileName(String url, String contentDisposition) {

        return System.currentTimeMillis() + "." + contentDisposition;
    }

    /**
     * Opens MainActivity and finishes this screen so it does not stay on the back stack.
     */
    protected void Voltar() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        EsqueciSenhaActivity.this.finish();
    }

    private class MyCustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The WebView stays hidden until onPageFinished, so only the progress bar shows during
            // a load.
            progressBar.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Remembers the last address the page tried to open.
            ShareUrl = url;

            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            // Returning true for every scheme means the WebView never navigates on its own; http
            // and https are reloaded here explicitly and any other scheme is dropped.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with the local error page from the app assets.
            view.loadUrl("file:///android_asset/error.html");
        }
    }
}
