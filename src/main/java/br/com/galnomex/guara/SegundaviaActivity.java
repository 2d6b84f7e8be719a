/*
 * Shows a web page in an embedded WebView, with a progress bar while pages load: a fixed page by
 * default, or the page named in the intent's "url" extra. MyCustomWebViewClient hides the WebView
 * at page start and shows it again at page finish. It keeps http and https links inside the
 * WebView, hands tel: and sms: links to other apps, and loads a bundled error page when a load
 * fails. Back moves through the WebView history; at its start, Voltar opens MainActivity and
 * closes this screen. The video fields are read only in onPause, onResume and onBackPressed, each
 * time only when mCustomViewContainer is non-null.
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

public class SegundaviaActivity extends AppCompatActivity {
    WebView mainWebView;
    RelativeLayout mContentView;
    VideoView mVideoView;
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    FrameLayout mCustomViewContainer;
    /**
     * ShareUrl holds the last URL passed to shouldOverrideUrlLoading, starting as the default
     * page.
     */
    String HomeUrl,ShareUrl,sdrUrl,AppName,ext,AD_ID;
    /**
     * Video playback position, saved in onPause and sought back to in onResume.
     */
    Integer vidPosition;
    ProgressBar progressBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view3);
        // Default page, replaced when the intent carries a url extra.
        HomeUrl = "https://banco.bradesco/html/classic/produtos-servicos/mais-produtos-servicos/segunda-via-boleto.shtm";
        ShareUrl = HomeUrl;
        AppName = getString(R.string.app_name);
        mainWebView = findViewById(R.id.webView1);
        progressBar = findViewById(R.id.progressBar1);
        mainWebView.setFocusable(true);
        mainWebView.setFocusableInTouchMode(true);
        // Making the WebView focusable in touch mode and requesting focus lets fields on the page
        // take keyboard input.
        mainWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        mainWebView.getSettings().setLightTouchEnabled(true);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.setWebViewClient(new MyCustomWebViewClient());
        mainWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mainWebView.getSettings().setAppCacheEnabled(true);
        mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mainWebView.loadUrl(HomeUrl);
        mainWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // On a touch down or up the WebView takes focus if it lacks it; returning
                        // false still lets the WebView handle the touch itself.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                            v.requestFocusFromTouch();
                        }
                        break;
                }
                return false;
            }
        });
        // With a url extra, this second loadUrl replaces the default page started above.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String url = bundle.getString("url");
            mainWebView.loadUrl(url);
        }
    }

    @Override
    protected void onPause()
    {
        if (mCustomViewContainer != null)
        {
            vidPosition = mVideoView.getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (mCustomViewContainer != null)
        {
            mVideoView.seekTo(vidPosition);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // While a custom video view is showing, back closes it instead of leaving: playback stops,
        // the video view is removed, the callback tells the page the view was hidden, and the
        // saved content view is restored.
        if(mCustomViewContainer!=null){
            mVideoView.stopPlayback();
            mCustomViewContainer.setVisibility(View.GONE);
            if(mVideoView==null){
                Voltar();
            }
            else{
                mVideoView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mVideoView);
                mVideoView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
                mCustomViewContainer = null;
            }
        }
        else{
            // Otherwise back steps through the page history; at its start, super.onBackPressed and
            // Voltar end the screen and open MainActivity.
            if(mainWebView.canGoBack()) {
                mainWebView.goBack();
            }
            else {
                super.onBackPressed();
                Voltar();
            }
        }
    }

    public String getFileName(String url,String type)

    {
        // The name is the current time in milliseconds plus the given extension, so type "pdf"
        // gives that millisecond count followed by ".pdf".
        return System.currentTimeMillis()+"."+type;
    }

    private class MyCustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The WebView is hidden while a page loads so only the progress bar shows;
            // onPageFinished reverses both.
            progressBar.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
        }
        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every requested URL is recorded, whatever its scheme.
            ShareUrl = url;
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            }
            else if(url.startsWith("sms:")){
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
            }

            else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            // Always returns true, so the WebView never loads a URL by itself; http and https are
            // loaded explicitly above, and other schemes load nothing.
            return true;
        }
        /**
         * This older error callback replaces the page with the bundled asset on any error it
         * reports.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load the offline HTML file
            view.loadUrl("file:///android_asset/error.html");
        }
    }

    protected void Voltar(){
        // Opens MainActivity before finishing, so leaving through Voltar always lands there.
        startActivity(new Intent(getApplicationContext(), MainActivity.class) );
        finish();
    }
}
