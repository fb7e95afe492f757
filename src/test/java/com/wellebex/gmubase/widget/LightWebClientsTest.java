/*
 * Drives the WebViewClient and WebChromeClient that a web page opened by gmu URL sets on its
 * WebView, calling their callbacks directly and checking what the page does in reply: the intents
 * it starts, the files it serves, the views it shows or hides, the permissions it answers and the
 * console lines it stores. Each test gets a fresh page from setUp. setUp writes the web template
 * config before opening the page, so the page opened after it sees enableConsole. The WebPages
 * helpers reach the clients through the Robolectric WebView shadow.
 */
package com.wellebex.gmubase.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 17 (and the resource part of 14): the clients a web page sets on its WebView, called as the
 * WebView calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class LightWebClientsTest {

    /**
     * The page under test and its WebView are rebuilt before every test, and the clients are read
     * from the WebView's shadow each time they are needed.
     */
    private WebGMUFragment page;
    private WebView web;

    /**
     * The config is written before the page opens, so the page opened next sees enableConsole.
     * showProgressBar=true is what puts a ProgressBar into the page's view tree for the progress
     * test.
     */
    @Before
    public void setUp() throws Exception {
        FragmentActivity app = WebPages.startApp();
        WebPages.writeWebConfig(new JSONObject().put("enableConsole", true));
        page = WebPages.open(app, "gmu://web?startPage=home.html&showProgressBar=true");
        web = WebPages.web(page);
    }

    /**
     * Pops the next activity start recorded on the application's shadow, or null when none is
     * left. Each check consumes one start, so a leftover start would be seen by the following
     * check.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void viewClientRoutesAppAndSystemUrls() {
        // Each scheme the client claims must return true and start one activity; tel: becomes a
        // dial intent carrying the same URI.
        WebViewClient client = WebPages.viewClient(page);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());

        // The sms: query is split off: its body value goes into the sms_body extra, and the data
        // becomes smsto: with only the number.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086?body=hi"));
        intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:10086", intent.getDataString());
        assertEquals("hi", intent.getStringExtra("sms_body"));

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.cn"));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "geo:30,120"));
        assertEquals("geo:30,120", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // A gmu URL is opened as an app page, so the started component is the wrapper activity
        // rather than an outside app.
        assertTrue(client.shouldOverrideUrlLoading(web, "gmu://web?startPage=home.html"));
        assertEquals(FragmentWrapperActivity.class.getName(), started().getComponent().getClassName());

        // An ordinary https URL stays in the WebView: false is returned and nothing is started, so
        // started() yields null.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/a.html"));
        assertNull(started());
    }

    @Test
    public void viewClientServesLightResourceFiles() throws Exception {
        // The file is written where GmuUtils maps this LightResource URL, so the client finds it
        // through the same mapping.
        String url = "LightResource://img/a.png";
        File file = new File(GmuUtils.getLightResourceFilePath(url));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("png-bytes".getBytes("UTF-8"));
        }
        WebResourceResponse response = WebPages.viewClient(page).shouldInterceptRequest(web, url);
        // Nine bytes is the length of png-bytes in UTF-8, so one read must return the whole file.
        byte[] data = new byte[9];
        try (InputStream in = response.getData()) {
            assertEquals(9, in.read(data));
        }
        assertEquals("png-bytes", new String(data, "UTF-8"));
        // A LightResource URL whose file does not exist gets null, which leaves the request to the
        // WebView.
        assertNull(WebPages.viewClient(page).shouldInterceptRequest(web, "LightResource://img/none.png"));
    }

    /**
     * A minimal image chooser in open mode: capture chooses between the chooser sheet (false) and
     * a direct camera request (true). The title, hint and intent stay null.
     */
    private static WebChromeClient.FileChooserParams imageChooser(final boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void chromeClientShowsProgressAndFileChooserSheet() {
        WebChromeClient chrome = WebPages.chromeClient(page);
        ProgressBar bar = WebPages.find(web, ProgressBar.class);
        // Progress below 100 shows the bar with that value, and 100 hides it with GONE.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // A one-slot holder, because the lambda can only assign into an effectively final
        // reference.
        final Uri[][] chosen = new Uri[1][];
        // Without capture the client shows an ActionSheet, whose entries are found by their label
        // text.
        chrome.onShowFileChooser(web, value -> chosen[0] = value, imageChooser(false));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ActionSheet && sheet.isShowing());
        assertTrue(WebPages.text(sheet.getWindow().getDecorView(), "拍照") != null);
        WebPages.text(sheet.getWindow().getDecorView(), "选择照片").performClick();
        Activity activity = page.getActivity();
        // Picking from the sheet starts an open-document request for result, with the chooser's
        // accept type carried over as the intent type.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result delivered back to the activity must reach the file callback as a one-element
        // array and dismiss the sheet.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, chosen[0]);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void chromeClientAnswersADirectCaptureWhenTheCameraIsDenied() {
        final List<Uri[]> answers = new ArrayList<>();
        // With capture enabled no sheet is shown and the camera permission is asked first; the
        // looper is idled before the request is read.
        WebPages.chromeClient(page).onShowFileChooser(web, answers::add, imageChooser(true));
        ShadowLooper.idleMainLooper();
        FragmentActivity activity = page.getActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // On denial the callback must still be answered exactly once, with null, so the WebView's
        // chooser request is not left open.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void chromeClientShowsVideoFullScreenAndBack() {
        WebChromeClient chrome = WebPages.chromeClient(page);
        // A plain view serves as the full-screen video.
        View video = new View(page.getActivity());
        final boolean[] hidden = new boolean[1];
        // Showing the custom view hides the pull-to-refresh view and the header, and puts the
        // video into the page's content layout.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, WebPages.pullView(page).getVisibility());
        assertEquals(View.GONE, page.getHeader().getVisibility());
        assertEquals(page.webgmuContentLayout, video.getParent());
        // Hiding calls back the callback given on show, brings the pull view back and detaches the
        // video.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, WebPages.pullView(page).getVisibility());
        assertNull(video.getParent());
    }

    @Test
    public void chromeClientGrantsHeldPermissionsAndCapturesConsole() {
        WebChromeClient chrome = WebPages.chromeClient(page);
        final String[] answer = new String[1];
        // A request for both camera and microphone; grant and deny only record which answer the
        // client gave.
        PermissionRequest request = new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("file:///");
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "grant";
            }

            @Override
            public void deny() {
                answer[0] = "deny";
            }
        };
        // both resources need their permission: the microphone alone is not enough
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only the microphone is held at this point, so the request is denied.
        chrome.onPermissionRequest(request);
        assertEquals("deny", answer[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(request);
        assertEquals("grant", answer[0]);

        final boolean[] allowed = new boolean[1];
        // With fine location held, the geolocation prompt is allowed for the origin.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);

        // An ERROR and a LOG message are sent. The stored log keeps ERROR and records LOG as INFO,
        // in arrival order. The looper is idled before the webconsole preferences are read, so any
        // posted write has run.
        chrome.onConsoleMessage(new ConsoleMessage("boom", "home.html", 3, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("hello", "home.html", 4, ConsoleMessage.MessageLevel.LOG));
        ShadowLooper.idleMainLooper();
        assertEquals("[{\"level\":\"ERROR\",\"log\":\"boom\"},{\"level\":\"INFO\",\"log\":\"hello\"}]",
                page.getActivity().getSharedPreferences("webconsole", Context.MODE_PRIVATE).getString("console", ""));
    }
}
