/*
 * Checks, under Robolectric, what the application start leaves behind: a core bound to the
 * application, a licence load that fails without stopping the start, module initialisers that ran,
 * bundled assets copied into the sandbox, and the first run recorded in the config. Much of this
 * is visible only in log output, so logged scans the messages ShadowLog has captured. The tests
 * share process-wide singletons (HybridCore, GmuManager and the AppConfig paths). Each later test
 * therefore builds on the files the start deployed, and deletes or overwrites them to show how a
 * restore or a lookup order behaves.
 */
package com.wellebex.gmubase.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.hybrid.app.SingletonManagerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Job 1: the application's start creates the framework, refuses the licence and deploys the bundled files. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * True as soon as any captured log message contains the text; String.valueOf turns a null
     * message into "null", so the scan never throws.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (String.valueOf(item.msg).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startCreatesFrameworkRefusesLicenceAndDeploysBundledFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class and runs its onCreate before the
        // test body, so the start has already happened here.
        assertTrue(app instanceof SingletonManagerApplication);
        HybridCore core = HybridCore.getInstance();
        assertSame(app, core.getContext());

        // no LIGHT_LICENSE ships: the load is refused and logged, the start goes on
        assertNull(GMULicenseManager.getInstance().getLightId());
        // The expected text is the exact log line written when the licence parse fails.
        assertTrue(logged("LIGHT_LICENSE文件解析失败"));
        // the module initialisers registered through ServiceLoader ran
        assertTrue(logged("SplitRuleInit 初始化"));
        assertTrue(logged("ServiceGmuInit 初始化"));

        // the test application waits for the first run's copy, which then records itself
        assertEquals("false", core.readConfig("APP_IS_FIRST_RUNNING"));
        // The version is written only after the copy completes, so together with the first-run
        // flag it shows the deploy finished.
        assertEquals("1.0.0", core.readConfig("APP_VERSION"));
        String root = AppConfig.QII__LOCAL_FILEPATH_TRANSFER;
        // Because the root ends with "/", the sub-paths below are formed by plain concatenation,
        // e.g. root + "gmu/".
        assertTrue(root.startsWith(app.getFilesDir().getAbsolutePath()) && root.endsWith("/"));
        assertEquals(root + "stream/", AppConfig.QII_LOCAL_STREAM_PATH);
        assertEquals(root + "gmu/", AppConfig.QII_LOCAL_GMU_PATH);
        assertTrue(new File(AppConfig.QII_LOCAL_GMU_PATH + "main.gmu").isFile());
        assertTrue(new File(AppConfig.QII_LOCAL_GMU_PATH + "gmu_icon/tab_home.png").isFile());
        assertTrue(new File(AppConfig.QII_LOCAL_PATH + "home.html").isFile());
        // No licence ships, so none may appear in the sandbox.
        assertFalse(new File(root + "LIGHT_LICENSE").exists());

        // templates and the main config are read through the framework
        assertEquals("com.wellebex.webgmu.WebGMUFragment", core.getTemplateParser().getTemplate("web").getClassname());
        assertEquals("com.wellebex.gmubase.widget.FragmentWrapperActivity",
                core.getTemplateParser().getTemplate("fragment_wrapper").getClassname());
        // An unknown template name yields null rather than an exception.
        assertNull(core.getTemplateParser().getTemplate("nosuch"));
        // The bundled main.gmu holds three menus.
        assertEquals(3, GmuManager.getInstance().getMainMenus().length());
        assertEquals("首页", GmuManager.getInstance().getMainMenus().optJSONObject(0).optString("title"));
    }

    @Test
    public void laterStartRestoresDeletedSandboxFolder() throws Exception {
        // Removes the deployed page folder to stand for a sandbox lost after the first run.
        GmuUtils.deleteFile(new File(AppConfig.QII_LOCAL_PATH));
        assertFalse(new File(AppConfig.QII_LOCAL_PATH + "home.html").exists());

        // The copy runs in the background, so the test polls for up to 20 seconds until a bundled
        // page reappears.
        GmuUtils.copyFilesFromAssets();
        CoreTestSupport.await("www restored", () -> new File(AppConfig.QII_LOCAL_PATH + "news.html").isFile());
    }

    @Test
    public void gmuConfigIsReadFromTheSandboxThenFromTheBundledAssets() throws Exception {
        GmuManager gmu = GmuManager.getInstance();
        // An empty menu list in the sandbox copy proves the sandbox file is read ahead of the
        // asset.
        CoreTestSupport.write(AppConfig.QII_LOCAL_GMU_PATH + "main.gmu", "{\"menus\":[]}");
        assertEquals(0, gmu.loadGmuConfig("main").optJSONArray("menus").length());
        assertTrue(new File(AppConfig.QII_LOCAL_GMU_PATH + "main.gmu").delete());
        // With the sandbox file gone, the lookup falls back to the bundled asset and its three
        // menus.
        assertEquals(3, gmu.loadGmuConfig("main").optJSONArray("menus").length());
        assertNull(gmu.loadGmuConfig("nosuch"));
        // a missing mini-app site config reads as an empty object
        assertEquals(0, gmu.loadMiniAppGmuConfig().length());
    }
}
