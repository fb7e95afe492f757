/*
 * Test helpers that start the app's launcher activity, open web pages by gmu URL and reach into an
 * opened page. open runs the real openGmu path, checks that it started FragmentWrapperActivity,
 * builds that activity and returns its first fragment. The accessors read the page's WebView,
 * error page, URL and pull view directly. They take the clients from the WebView's Robolectric
 * shadow, which holds the clients last set on it. find and text search a view tree depth first and
 * return the first hit or null.
 */
package com.wellebex.gmubase.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;

/**
 * The running app (its launcher started) and web pages opened from it by gmu URL; reads the
 * page's own fields the way the WebView's callbacks and the page's script reach them.
 */
public final class WebPages {

    private WebPages() {
    }

    public static FragmentActivity startApp() {
        // Builds GMUActivity from a MAIN intent through setup, then idles so that any work the
        // start posted has run.
        FragmentActivity main = Robolectric.buildActivity(GMUActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * gmu/web.gmu in the sandbox: the "config" of every page the "web" template opens.
     */
    public static void writeWebConfig(JSONObject config) throws Exception {
        // The file goes under GmuManager's gmu file path, wrapped as {"config": config}, and
        // FileWriter overwrites any earlier file.
        File file = new File(GmuManager.getInstance().getGmuFilePath() + "gmu/web.gmu");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new JSONObject().put("config", config).toString());
        }
    }

    public static WebGMUFragment open(FragmentActivity from, String gmuUrl) {
        assertEquals(0, GmuManager.getInstance().openGmu(from, gmuUrl));
        // The next start recorded on from must be the wrapper opened by this call.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity page = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // The wrapper's first fragment is cast to the web page, so a URL that opens some other
        // page type fails here.
        return (WebGMUFragment) page.getSupportFragmentManager().getFragments().get(0);
    }

    public static WebView web(CommonWebFragment page) {
        return (WebView) page.mRealWebView;
    }

    public static ShadowWebView shadow(CommonWebFragment page) {
        return shadowOf(web(page));
    }

    public static WebViewClient viewClient(CommonWebFragment page) {
        // The shadow returns whichever WebViewClient the page last set; calling it directly
        // replays what the WebView would call.
        return shadow(page).getWebViewClient();
    }

    public static WebChromeClient chromeClient(CommonWebFragment page) {
        return shadow(page).getWebChromeClient();
    }

    public static String url(CommonWebFragment page) {
        return page.mUrl;
    }

    public static WebView errorPage(CommonWebFragment page) {
        return page.mErrorPage;
    }

    public static XPullRefreshView pullView(CommonWebFragment page) {
        return page.mXPullRefreshView;
    }

    /** The page's start URL has loaded: the WebView reports the page finished. */
    public static void finishLoading(CommonWebFragment page) {
        // Reports the page's own mUrl as finished, then idles so the page's finish handling has
        // run.
        viewClient(page).onPageFinished(web(page), page.mUrl);
        ShadowLooper.idleMainLooper();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is checked before its children, and the first match in
        // child order wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView text(View view, String text) {
        // contentEquals compares the whole text, so a partial label does not match; text must not
        // be null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
