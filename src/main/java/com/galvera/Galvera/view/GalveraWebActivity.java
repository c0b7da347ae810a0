package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.communication.ActivityResultCallback;

/**
 * The SDK's web page. A page ends it with a result by loading galvera://CODE?name=value..., whose
 * query becomes the result's extras; back ends it with RESULT_CANCELED. Either way the result goes
 * to the callback of the last page loaded.
 */
public final class GalveraWebActivity extends Activity {

    static GalveraWebActivity openActivity;
    /**
     * This maps callback ids to callbacks that are waiting for their activity to be created.
     */
    private static final SparseArray<ActivityResultCallback> pendingCallbacks = new SparseArray<ActivityResultCallback>();
    private static int nextCallbackId;

    private WebView webView;
    private ActivityResultCallback callback;
    private int resultCode = RESULT_CANCELED;
    private Intent resultData = new Intent().putExtras(new Bundle());

    static Intent intentFor(Context context, String url, ActivityResultCallback callback) {
        // Ids start at 1. A missing extra reads as 0 at onCreate, finds no entry and leaves the
        // callback null.
        pendingCallbacks.put(++nextCallbackId, callback);
        return new Intent(context, GalveraWebActivity.class).putExtra("url", url).putExtra("callback", nextCallbackId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!"galvera".equals(uri.getScheme())) {
                    return false;
                }
                for (String name : uri.getQueryParameterNames()) {
                    resultData.putExtra(name, uri.getQueryParameter(name));
                }
                resultCode = Integer.parseInt(uri.getHost());
                setResult(resultCode, resultData);
                finish();
                return true;
            }
        });
        setContentView(webView);
        openActivity = this;
        int callbackId = getIntent().getIntExtra("callback", 0);
        // Removing the entry after the lookup keeps the map from holding callbacks that have
        // already been taken.
        load(getIntent().getStringExtra("url"), pendingCallbacks.get(callbackId));
        pendingCallbacks.remove(callbackId);
    }

    void load(String url, ActivityResultCallback resultCallback) {
        // This replaces any earlier callback, so only the last page's callback gets the result.
        callback = resultCallback;
        webView.loadUrl(url);
    }

    @Override
    public void finish() {
        super.finish();
        if (openActivity == this) {
            openActivity = null;
        }
        // The callback is cleared before it is called, so a second finish does not deliver the
        // result twice.
        ActivityResultCallback finished = callback;
        callback = null;
        if (finished != null) {
            finished.onResult(resultCode, resultData, resultData.getExtras());
        }
    }

    @Override
    protected void onDestroy() {
        // This also clears the field when the activity is destroyed without finish, for example
        // when the system ends it.
        if (openActivity == this) {
            openActivity = null;
        }
        super.onDestroy();
    }
}
