/*
 * Drives native APIs the way pages do: a web page through the object it holds as "hsbridge", a
 * Weex page through the LightJSBridge module, and native code back into a handler the page
 * registered. Each test opens a fresh page in setUp, then calls exec, which answers by evaluating
 * a script in the WebView, or execSync, which returns a JSON string. Results are read from the
 * last evaluated script, from the visible views or from a recording callback. Async answers have
 * the form LightJSBridge.callbackFromNative(id, result, keepAlive), and errorNo reads the JSON
 * between the first and last comma of that script. Shared state such as the interceptor list and
 * the preference switch is restored in finally blocks, so later tests see it unchanged.
 */
package com.wellebex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.jsnative.extend.module.LightJSBridge;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 18-20: a web page of the running app calls native APIs through "hsbridge", a Weex page
 * through LightJSBridge, and native code calls a handler the page registered.
 */
@RunWith(RobolectricTestRunner.class)
public class HsBridgeTest {

    /**
     * Reassigned before every test, so each test gets its own page, page id and bridge object.
     */
    private HsBridgePage page;

    @Before
    public void setUp() throws Exception {
        // Waits up to 20 seconds for the config flag APP_IS_FIRST_RUNNING to read "false", then
        // starts the app and opens home.html.
        page = HsBridgePage.open();
    }

    @Test
    public void asyncHeadActionSetsTheHeaderAndCallsThePageBack() {
        // The answer script is checked straight after exec, before the looper runs, so the
        // callback to the page is evaluated during the call. The title is only checked after
        // idle() lets posted UI work run.
        page.hsbridge.exec(page.url, "head.setTitle", "hsbcb_1", "{\"title\":\"桥接标题\"}");
        assertEquals(HsBridgePage.callback("hsbcb_1", "{}", false), page.lastScript());
        page.idle();
        assertTrue(page.shows("桥接标题"));
    }

    @Test
    public void syncCallReturnsTheApiResult() throws Exception {
        // The client id is "cid-" plus the calling page's id, so the sync answer is tied to that
        // page.
        String result = page.hsbridge.execSync(page.url, "push.getClientId", "{}");
        assertEquals("cid-" + page.pageId(), new JSONObject(result).getString("clientId"));
    }

    @Test
    public void listenerCallbackIsKeptForThePage() throws Exception {
        // The listener is stored under the page id and the bare method name, not under the full
        // action, and it stays usable after exec returns.
        page.hsbridge.exec(page.url, "push.addEventListener", "hsbcb_7", "{}");
        IPluginCallback kept = HSJSCallbackManager.getInstance().getJSCallback(page.pageId(), "addEventListener");
        assertNotNull(kept);
        // keepAlive true makes the script end in true, so the page keeps callback id hsbcb_7 for
        // later events.
        kept.sendSuccessInfoJavascript(new JSONObject().put("msg", "m1"), true);
        assertEquals(HsBridgePage.callback("hsbcb_7", "{\"msg\":\"m1\"}", true), page.lastScript());
    }

    @Test
    public void errorsOfTheBridgeAndOfTheApi() throws Exception {
        // An unknown module and an unknown method of a known module both give 10000.
        // head.addButton with empty params gives 10001.
        page.hsbridge.exec(page.url, "nosuch.call", "hsbcb_2", "{}");
        assertEquals("10000", errorNo(page.lastScript()));
        page.hsbridge.exec(page.url, "head.noSuchMethod", "hsbcb_3", "{}");
        assertEquals("10000", errorNo(page.lastScript()));
        page.hsbridge.exec(page.url, "head.addButton", "hsbcb_4", "{}");
        assertEquals("10001", errorNo(page.lastScript()));
        // sync: each failure keeps its own code (none ends as "unknow error")
        assertEquals("不支持或未集成的API:system.getInfo", new JSONObject(page.hsbridge.execSync(page.url, "system.getInfo", "{}")).getString("errorInfo"));
        // head.setTitle works through exec but gives 10004 through execSync.
        assertEquals("10004", new JSONObject(page.hsbridge.execSync(page.url, "head.setTitle", "{\"title\":\"x\"}")).getString("errorNo"));
    }

    @Test
    public void refusedModuleGives10005() throws Exception {
        // The switch is a shared preference, so finally deletes it to keep other tests unaffected.
        SharedPreferencesManager.setPreferenceValue("jsapiPerSwitch", "1");
        try {
            // the WebView shows a package page without rights; the page's own claim (the first
            // page's URL, which may call) does not count
            page.webView.loadUrl("https://fallback.lightyy.com/light/app1/mod_1/index.html");
            // page.url still names the first page. The call is refused with 10005 because of the
            // URL the WebView loaded last.
            page.hsbridge.exec(page.url, "head.setTitle", "hsbcb_5", "{\"title\":\"x\"}");
            assertEquals("10005", errorNo(page.lastScript()));
            assertEquals("10005", new JSONObject(page.hsbridge.execSync(page.url, "push.getClientId", "{}")).getString("errorNo"));
        } finally {
            SharedPreferencesManager.deletePreferenceValue("jsapiPerSwitch");
        }
    }

    @Test
    public void customInterceptorStopsTheCall() throws Exception {
        // Returns true for every head.* action, which is what stops the call.
        JsBridgeInterceptorManger.CustomJsBridgeInterceptor interceptor = (action, params) -> action.startsWith("head.");
        JsBridgeInterceptorManger.getInstance().getInterceptorArrayList().add(interceptor);
        try {
            // The last script is captured first: an intercepted async call evaluates nothing, so
            // no callback reaches the page.
            String before = page.lastScript();
            page.hsbridge.exec(page.url, "head.setTitle", "hsbcb_6", "{\"title\":\"拦截\"}");
            assertEquals(before, page.lastScript());
            // The sync path gives 10005, the same code a refused module gives.
            assertEquals("10005", new JSONObject(page.hsbridge.execSync(page.url, "head.setTitle", "{}")).getString("errorNo"));
        } finally {
            JsBridgeInterceptorManger.getInstance().getInterceptorArrayList().remove(interceptor);
        }
    }

    @Test
    public void voidSetPluginCallbackIsNotReportedMissing() {
        // One entry per delivery: "ok" for a success, the errorNo for a failure.
        List<String> sent = new ArrayList<>();
        IPluginCallback recorder = new IPluginCallback() {
            public void sendSuccessInfoJavascript(JSONObject result) {
                sent.add("ok");
            }

            public void sendSuccessInfoJavascript(JSONObject result, boolean keepAlive) {
                sent.add("ok");
            }

            public void sendFailInfoJavascript(JSONObject result, String errorNo, String errorInfo) {
                sent.add(errorNo);
            }
        };
        // Built without a page or WebView. The expected list holds a single "ok", so head.setTitle
        // answers exactly once through the plugin callback and no failure is added after it.
        new GmuJsBridge.Builder().setAction("head.setTitle").setApiJsonParams("{\"title\":\"t\"}")
                .setCommonCallbackCreator(() -> recorder).build().exec(page.activity);
        assertEquals(List.of("ok"), sent);
    }

    @Test
    public void weexPageCallsTheSameApis() throws Exception {
        LightJSBridge module = new LightJSBridge();
        // The module gets a Weex instance on the page's activity and a bundle URL, set by hand
        // before any call.
        module.mWXSDKInstance = new WXSDKInstance(page.activity);
        module.mWXSDKInstance.setBundleUrl("http://weex.example.com/page.js");
        List<Object> results = new ArrayList<>();
        JSCallback callback = new JSCallback() {
            public void invoke(Object data) {
                results.add(data.toString());
            }

            public void invokeAndKeepAlive(Object data) {
                results.add("keep:" + data);
            }
        };
        module.call("head.setTitle", "{\"title\":\"Weex标题\"}", callback);
        page.idle();
        assertTrue(page.shows("Weex标题"));
        module.call("social.noSuchMethod", "{}", callback);
        module.call("nosuch.call", "{}", callback);
        module.call("push.addEventListener", "{}", callback);
        // Four calls give three results. push.addEventListener delivers nothing at registration,
        // so neither invoke nor invokeAndKeepAlive runs for it.
        assertEquals(3, results.size());
        assertEquals("{}", results.get(0));
        assertEquals("10000", new JSONObject((String) results.get(1)).getString("errorNo"));
        assertEquals("10000", new JSONObject((String) results.get(2)).getString("errorNo"));
    }

    @Test
    public void pageHandlerAnswersANativeExecute() throws Exception {
        // registerHandler binds the handler name to callback id hsbcb_8. Native execute calls
        // reach the page through that id with keepAlive true.
        page.hsbridge.exec(page.url, "gmu.registerHandler", "hsbcb_8", "{\"name\":\"gmu.interceptAd\"}");
        IGMUGlobalJSBridge bridge = GmuManager.getInstance().getGMUGlobalJSBridge();
        assertTrue(bridge.isRegistered("gmu.interceptAd"));
        JSONObject[] answer = new JSONObject[1];
        // The listener fires only once the page answers, so answer[0] stays null until
        // gmu.handlerResult arrives.
        bridge.execute("gmu.interceptAd", null, false, result -> answer[0] = result);
        String script = page.lastScript();
        assertTrue(script, script.startsWith("LightJSBridge.callbackFromNative(\"hsbcb_8\",") && script.endsWith(",true)"));
        // The request JSON lies between the first and last comma of the script. It carries the
        // handler name and a resultId.
        JSONObject request = new JSONObject(script.substring(script.indexOf(",") + 1, script.lastIndexOf(",")));
        assertEquals("gmu.interceptAd", request.getString("name"));
        assertNull(answer[0]);
        // Answering with the same resultId routes the result object to the listener given to
        // execute, and the page's own call gets an empty success.
        page.hsbridge.exec(page.url, "gmu.handlerResult", "hsbcb_9",
                "{\"resultId\":\"" + request.getString("resultId") + "\",\"result\":{\"intercept\":true}}");
        assertTrue(answer[0].getBoolean("intercept"));
        assertEquals(HsBridgePage.callback("hsbcb_9", "{}", false), page.lastScript());
    }

    /**
     * Takes the text between the first and last comma of a callbackFromNative script, so it relies
     * on the callback id holding no comma.
     */
    private static String errorNo(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf(",") + 1, script.lastIndexOf(","))).getString("errorNo");
    }
}
