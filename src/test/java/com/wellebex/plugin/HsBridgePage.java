package com.wellebex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.WebPages;
import com.wellebex.webgmu.WebGMUFragment;

import org.robolectric.shadows.ShadowLooper;

/**
 * The running app with a web page open (www/home.html opened from the main screen): the page's
 * WebView and the object it holds as "hsbridge", which a test calls as the page's script would.
 */
public class HsBridgePage {
    public final Activity activity;
    public final WebGMUFragment fragment;
    public final WebView webView;
    public final WellebexJSBridge hsbridge;
    public final String url;

    private HsBridgePage(WebGMUFragment fragment) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.webView = WebPages.web(fragment);
        this.hsbridge = (WellebexJSBridge) shadowOf(webView).getJavascriptInterface("hsbridge");
        this.url = shadowOf(webView).getLastLoadedUrl();
    }

    /** Once the start has deployed the bundled files, starts the app and opens www/home.html from it. */
    public static HsBridgePage open() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!"false".equals(HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new HsBridgePage(WebPages.open(WebPages.startApp(), "gmu://web?startPage=home.html"));
    }

    /** The page id the bridge sends as "pageid" (the WebView's tag). */
    public String pageId() {
        return (String) webView.getTag();
    }

    public String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    public static String callback(String callbackId, String result, boolean keepAlive) {
        return "LightJSBridge.callbackFromNative(\"" + callbackId + "\"," + result + "," + keepAlive + ")";
    }

    public void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** true if a visible TextView of the activity shows the text. */
    public boolean shows(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static boolean findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
