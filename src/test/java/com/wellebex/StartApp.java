/*
 * Smoke-runs the app under Robolectric. It starts the manifest's launcher activity to resumed,
 * reports every WebView's load as finished, then prints the pages and the visible views and saves
 * a screenshot. Its only assertion is that HybridCore exists once the Application has been
 * created; the rest goes to standard output. An app without a launcher activity ends the run early
 * without failing.
 */
package com.wellebex;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.HybridCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command: lets Robolectric create the manifest's Application, starts the launcher activity,
 * runs it to resumed, prints what it shows and writes target/start-screenshot.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        assertNotNull("framework created at start", HybridCore.getInstance());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent is limited to the app's own package, so only its activities match,
        // and the first match is the one started.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            System.out.println("[start] no launcher activity in the manifest");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        // setup() runs create, start, postCreate and resume, and visible() attaches the window so
        // views get measured and laid out, which the screenshot needs.
        Activity activity = Robolectric.buildActivity(cls, launch.setClassName(RuntimeEnvironment.getApplication(), cls.getName()))
                .setup().visible().get();
        // Runs the tasks the activity posted to the main looper while it was starting.
        ShadowLooper.idleMainLooper();
        System.out.println("[start] launcher activity: " + cls.getName() + " resumed");
        // no JavaScript engine here: the pages' loads are finished as the WebView would report them
        finishPageLoads(activity.getWindow().getDecorView());
        // Advances the looper clock by one second, so work that the page-finished handlers delayed
        // has run before anything is printed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (activity instanceof FragmentActivity) {
            for (Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                // Only fragments created with a gmu url argument count as pages, and each is
                // reported as shown or hidden.
                if (page.getArguments() != null && page.getArguments().getString("bundle_key_gmu_url") != null) {
                    System.out.println("[start] page " + (page.isHidden() ? "(hidden): " : "(shown): ")
                            + page.getArguments().getString("bundle_key_gmu_url"));
                }
            }
        }
        print(activity.getWindow().getDecorView(), "");
        View decor = activity.getWindow().getDecorView();
        // A view that was never laid out has zero size, and createBitmap rejects zero dimensions,
        // so each side is at least 1 pixel. The configured screen is 360x640 dp at xhdpi, which is
        // 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root when Maven runs
        // the test, so the file lands in the build output folder.
        File png = new File("target/start-screenshot.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that calls onPageFinished on each WebView with both a client and a url, as
     * a real load would. A WebView's own children are not searched.
     */
    private static void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = web.getUrl();
            if (Shadows.shadowOf(web).getWebViewClient() != null && url != null) {
                Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                finishPageLoads(group.getChildAt(i));
            }
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree, and each level
        // down adds two spaces of indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[start] " + indent + "web view, user agent: " + ((WebView) view).getSettings().getUserAgentString());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start] " + indent + "text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
