/*
 * FrameLayout that shows the configured url in a lazily created WebView and can be switched to
 * ignore touches altogether.
 */
package com.wellebex.frameworkgmu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

/**
 * 左侧滑出菜单：在网页中显示配置(slidemenu)的url
 */
public class SlideMenuLayout extends FrameLayout {

    private WebView mWebView;
    private boolean mContentTouchAble = true;

    public SlideMenuLayout(Context context) {
        super(context);
        // 需要id才能用 ConstraintSet 约束
        setId(View.generateViewId());
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setConfig(JSONObject config) {
        // A null config or a missing url leaves any WebView already shown untouched.
        String url = config == null ? "" : config.optString("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The WebView is created once with JavaScript and DOM storage on; later calls only load
        // the new url.
        if (mWebView == null) {
            mWebView = new WebView(getContext());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            mWebView.setWebViewClient(new WebViewClient());
            addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LogUtils.d("SlideMenuLayout", "load slide menu: " + url);
        mWebView.loadUrl(url);
    }

    /**
     * 菜单未打开时不接收触摸，触摸交给下面的页面
     */
    public void setContentTouchAble(boolean touchAble) {
        mContentTouchAble = touchAble;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false reports the event as unhandled, so it goes to the views below this
        // layout.
        if (!mContentTouchAble) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }
}
