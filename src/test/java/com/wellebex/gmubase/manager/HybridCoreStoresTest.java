/*
 * Exercises the HybridCore singleton's storage front ends: plain and scoped config, JSON objects,
 * an in-process memory config and data cache, values enciphered with a key before storage, per-app
 * mini-app manifests, and which page manager a mini-app gets. Most tests write through HybridCore
 * and read back either through it or through a second path (a fresh HybridConfig, MiniAppInfo,
 * MultiProcessDataHelper) to show where the value is kept. Every test goes through the one
 * instance from HybridCore.getInstance(), and each uses its own keys.
 */
package com.wellebex.gmubase.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.wellebex.gmubase.Interface.ILightStorageManager.Scope_type;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: HybridCore's scoped, memory and 3DES-encrypted values, data cache and mini-app manifests. */
@RunWith(RobolectricTestRunner.class)
public class HybridCoreStoresTest {

    /**
     * Each test in this class works with its own keys ("k", "o", "m", "set", "secret", "eo", "a1",
     * "a2") on this shared instance.
     */
    private final HybridCore core = HybridCore.getInstance();

    @Test
    public void scopedConfigIsKeptPerScopeNameAndSurvivesANewConfigObject() throws Exception {
        // The same key "k" is written once without a scope and once under App_lightgmu/"s1", so
        // the asserts below show these are separate entries: deleting the plain one leaves the
        // scoped one in place.
        core.writeConfig("k", "app");
        core.writeConfig("k", "one", Scope_type.App_lightgmu, "s1");
        assertEquals("app", core.readConfig("k"));
        assertEquals("one", core.readConfig("k", Scope_type.App_lightgmu, "s1"));
        // Another scope name under the same scope type does not see the "s1" value.
        assertNull(core.readConfig("k", Scope_type.App_lightgmu, "s2"));
        core.deleteConfig("k");
        assertNull(core.readConfig("k"));
        // A newly built HybridConfig on the same context still reads the scoped value, so it is
        // kept in storage reachable from the context, not only inside core.
        assertEquals("one", new HybridConfig(core.getContext()).getStringConfig("k", Scope_type.App_lightgmu, "s1"));

        JSONObject obj = new JSONObject().put("a", new JSONArray().put(1));
        core.writeObject("o", obj, Scope_type.App_lightgmu, "s1");
        // org.json's JSONObject does not compare by content, so the stored and read objects are
        // compared through their JSON text.
        assertEquals(obj.toString(), core.readObject("o", Scope_type.App_lightgmu, "s1").toString());
        // without the storage module a scope cannot be cleared or listed
        assertFalse(core.clearScopeData(Scope_type.App_lightgmu, "s1"));
        // getScopeData returns an empty result here rather than null, since length() is called on
        // it directly.
        assertEquals(0, core.getScopeData(Scope_type.App_lightgmu, "s1").length());
    }

    @Test
    public void memoryConfigAndDataCacheStayInProcess() {
        // Round trip through the memory config: after deleteMemoryConfig the key reads back as
        // null.
        core.writeMemoryConfig("m", "v");
        assertEquals("v", core.readMemoryConfig("m"));
        core.deleteMemoryConfig("m");
        assertNull(core.readMemoryConfig("m"));

        // The data cache is keyed by set name and then entry key; 5 is boxed to an Integer, and
        // the read value must equal it.
        core.writeDataSet("set", "x", 5);
        assertEquals(5, core.readDataSet("set", "x"));
        // removeDataSet drops the whole set, so entry "x" inside it reads back as null.
        core.removeDataSet("set");
        assertNull(core.readDataSet("set", "x"));
    }

    @Test
    public void encryptedValuesAreStoredAs3desAndNeedTheKey() throws Exception {
        // The key is 24 characters long, the length of a three-key 3DES key.
        String key = "0123456789abcdefghijklmn";
        // A key that was never saved gives an empty string, not null.
        assertEquals("", core.getEncryptValue("secret", key));
        // saveEncryptValue returns the enciphered text it stored; the next assert reads that same
        // text back from the plain config under "secret".
        String stored = core.saveEncryptValue("secret", "明文 value", key);
        assertNotEquals("明文 value", stored);
        assertEquals(stored, core.readConfig("secret"));
        assertEquals("明文 value", core.getEncryptValue("secret", key));
        // A wrong key may either throw or give different text; the test accepts both outcomes.
        try {
            assertNotEquals("明文 value", core.getEncryptValue("secret", "another-key-000000000000"));
        } catch (Exception expected) {
            // a wrong key fails the padding check or gives other text
        }

        // The two keys set here are the ones writeObject uses when its encrypt flag is true.
        core.setEncryptKey1("iv-12345");
        core.setEncryptKey2(key);
        core.writeObject("eo", "hidden", true, Scope_type.App_lightgmu, null);
        // String.valueOf keeps this check from throwing if readConfig returns null.
        assertFalse(String.valueOf(core.readConfig("eo")).contains("hidden"));
        assertEquals("hidden", core.readObject("eo", Scope_type.App_lightgmu, null));
    }

    @Test
    public void miniAppManifestsAreKeptPerAppIdAndRemovedByNull() throws Exception {
        // An app with no manifest gives an empty JSONObject, not null.
        assertEquals(0, core.getMiniManifestConfig("a1").length());
        core.setMiniManifestConfig("a1", new JSONObject().put("splashPage", "LMASplash"));
        core.setMiniManifestConfig("a2", new JSONObject().put("splashPage", "Other"));
        assertEquals("LMASplash", core.getMiniManifestConfig("a1").optString("splashPage"));
        // MiniAppInfo.getConfig reads the same manifest store that HybridCore writes.
        assertEquals("LMASplash", MiniAppInfo.getConfig("a1").optString("splashPage"));
        // Passing null removes this app's manifest and leaves "a2" in place.
        core.setMiniManifestConfig("a1", null);
        assertEquals(0, core.getMiniManifestConfig("a1").length());
        assertEquals("Other", core.getMiniManifestConfig("a2").optString("splashPage"));
        // removing the last manifest deletes the stored key
        core.setMiniManifestConfig("a2", null);
        assertEquals("", com.wellebex.gmubase.utils.MultiProcessDataHelper.getInstance().get("miniappManifest"));
    }

    @Test
    public void appModeMiniAppsShareTheAppPageManager() {
        // "appmode" is marked as an app-mode mini-app before XUI mode is entered for a different
        // app id, "lma".
        core.setMiniProgramAppMode("appmode", true);
        core.enterXUIMode("lma");
        try {
            // In XUI mode the app page manager and the current page manager are different objects;
            // an app-mode id resolves to the former, any other id to the latter.
            assertNotSame(core.getAppPageManager(), core.getPageManager());
            assertSame(core.getAppPageManager(), core.getMiniAppPageManager("appmode"));
            assertSame(core.getPageManager(), core.getMiniAppPageManager("lma"));
        } finally {
            // Leaving XUI mode in finally keeps the shared singleton out of that mode even when an
            // assert fails.
            core.exitXUIMode();
        }
    }
}
