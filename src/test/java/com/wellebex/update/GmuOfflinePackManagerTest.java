/*
 * Checks how GmuOfflinePackManager treats files of packages in the stream folder, using
 * OfflineTestBase helpers that write files, zip packages for a local stub server and wait on
 * conditions. A package is protected by a hash manifest, AES-encrypted with a key and IV derived
 * from a timestamp. The manifest file also carries that timestamp, so the manager can derive the
 * key and IV again. Once the manifests are stored, a changed file reads as not safe.
 */
package com.wellebex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.LocalResourceInfo;
import com.wellebex.gmubase.manager.SafeResourceLoader;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.servicegmu.OfflineLocalCacheUtils;
import com.wellebex.servicegmu.OfflineTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Package files through GmuOfflinePackManager: hash manifest and tamper check (with recovery from the
 * fallback host), encrypted files read back.
 */
@RunWith(RobolectricTestRunner.class)
public class GmuOfflinePackManagerTest extends OfflineTestBase {

    @Test
    public void tamperedFileIsFlaggedAndRecoveredFromFallback() throws Exception {
        // The stub serves this zip of the original page, so the tampered file can be restored from
        // the fallback host.
        zip(new File(stubDir, "packages/t/1.0.0.zip"), "index.html", "hello");
        startStub();
        File page = packageWithHashManifest("t");
        GmuOfflinePackManager pm = GmuOfflinePackManager.getInstance();
        // The manager stores the manifests, t is marked protected, and the cached widget entry
        // supplies its version and a fallback url on the stub.
        pm.storePresetStreamHashJSON(RuntimeEnvironment.getApplication());
        pm.registerProtectedPkg("t");
        OfflineLocalCacheUtils.updateOfflineWidgetCache("t.vhost.light.com", "{\"h5AppId\":\"t\",\"version\":\"1.0.0\","
                + "\"failbackUrl\":\"" + stub.getBaseUrl() + "/fallback/L1/t/1.0.0/index.html\"}");
        String url = "file://" + page.getPath();

        assertTrue(pm.needOfflineCheckSafe(url));
        assertTrue(pm.checkLocalOfflineFileSafe(url).isSafe());
        write(page, "changed");
        // Loading the changed page restores it: the result is flagged unsafe, yet the file holds
        // "hello" again afterwards and a fresh check passes.
        LocalResourceInfo info = SafeResourceLoader.getInstance().loadSafeDataForCoreURLSync(url);
        assertFalse(info.isSafe());
        assertEquals("10670011", info.getResErrorCode());
        assertEquals("hello", read(page));
        assertTrue(pm.checkLocalOfflineFileSafe(url).isSafe());
    }

    /** stream/&lt;id&gt;/1.0.0 with index.html ("hello") and the hash manifest that protects it. */
    private File packageWithHashManifest(String id) throws Exception {
        // The hash is the first 7 characters of the file's protect MD5. The manifest maps
        // "index.html" to it and is encrypted with the key and IV of ts.
        File page = new File(streamDir(id, "1.0.0"), "index.html");
        write(page, "hello");
        long ts = 1700000000000L;
        String key = EncryptUtils.getEncryptionKey(ts);
        String iv = EncryptUtils.getEncryptionIV(ts);
        String hash = MD5Utils.getInstance().getProtectFileMD5String(page).substring(0, 7);
        // Line breaks are removed from the encrypted text so it fits inside one JSON string value.
        String manifest = EncryptUtils.encryptAES("{\"index.html\":\"" + hash + "\"}", key, iv).replace("\n", "");
        write(new File(streamDir(id, "1.0.0"), GmuOfflinePackManager.GMU_HASH_MANIFEST_JSON),
                "{\"encryptionAlgorithm\":\"gmu1.0\",\"timestamp\":\"" + ts + "\",\"manifest\":\"" + manifest + "\"}");
        return page;
    }

    @Test
    public void packageInTheSandboxWhenTheStartDeploysIsProtected() throws Exception {
        String url = "file://" + packageWithHashManifest("s").getPath();
        // the app starts again after an upgrade: the start deploys the bundled stream resources
        HybridCore.getInstance().writeConfig("APP_VERSION", "0.9.0");
        // With APP_VERSION written as 0.9.0, onCreate treats this start as one after an upgrade
        // and deploys the bundled resources. The manifests are stored asynchronously, hence
        // waitFor polls until the url needs checking.
        RuntimeEnvironment.getApplication().onCreate();
        waitFor("manifests stored", () -> GmuOfflinePackManager.getInstance().needOfflineCheckSafe(url));
        write(new File(streamDir("s", "1.0.0"), "index.html"), "changed");
        assertFalse(GmuOfflinePackManager.getInstance().checkLocalOfflineFileSafe(url).isSafe());
    }

    @Test
    public void encryptedPackageFileIsReadBackDecrypted() throws Exception {
        long ts = 1700000000000L;
        String key = EncryptUtils.getEncryptionKey(ts);
        String iv = EncryptUtils.getEncryptionIV(ts);
        File js = new File(streamDir("e", "2.0.0"), "app.js");
        write(js, EncryptUtils.encryptAES("console.log(1)".getBytes("UTF-8"), key.getBytes(), iv.getBytes()));
        // This manifest holds only the algorithm and timestamp, with no hash manifest. That is
        // enough for the js file to count as encrypted and be decrypted with the key and IV of ts.
        write(new File(streamDir("e", "2.0.0"), "gmu-config-manifest.json"),
                "{\"encryptionAlgorithm\":\"gmu1.0\",\"timestamp\":\"" + ts + "\"}");
        GmuOfflinePackManager pm = GmuOfflinePackManager.getInstance();
        pm.storePresetStreamHashJSON(RuntimeEnvironment.getApplication());

        String url = "file://" + js.getPath();
        assertNotNull(pm.getEncryptConfigByUrl(url));
        assertEquals("console.log(1)", pm.getDecryptContentByUrl(url));
        // a file type outside html/js/json/css/txt is never treated as encrypted
        assertEquals("", pm.getEncryptConfigByUrl("file://" + streamDir("e", "2.0.0").getPath() + "/logo.png"));
    }
}
