package com.wellebex.servicegmu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.stubs.server.LightStubServer;
import com.wellebex.update.GmuOfflinePackManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared set-up for the offline-package tests: paths of this test's sandbox, no licence, and no singleton
 * that keeps state from an earlier test.
 */
public abstract class OfflineTestBase {

    protected String root;
    protected LightStubServer stub;
    protected File stubDir;

    @Before
    public void setUpOffline() throws Exception {
        new SharedPreferencesManager(RuntimeEnvironment.getApplication());
        // the start deploys the bundled www/gmu/stream into the sandbox on a worker: let it finish
        waitFor("resources deployed", () -> "false".equals(HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING")));
        root = GmuUtils.getSandBoxPathNoSlash();
        retargetPaths(Constant.class, "LightStreamDirectory", "/lightstream", "StreamDiffTempDirectory",
                "/lightstream/streamdifftemp", "StreamDiffDirectory", "/lightstream/streamdiff");
        retargetPaths(OfflineFileUtils.class, "STREAM_FILE_PATH", "/stream", "STREAM_TEMP_DIRECTORY", "/streamtemp",
                "STREAM_ZIP_DIRECTORY", "/streamzip", "STREAM_DIFF_ZIP_DIRECTORY", "/lightstream/streamdiffzip",
                "GMUCacheDirectory", "/gmucache", "ConfigZipDirectory", "/gmuzip", "ConfigTempDirectory", "/gmutemp");
        retargetPaths(DiffManager.class, "StreamDirectory", "/stream");
        setStatic(OfflineUpdateManager.class, "mInstance", null);
        setStatic(GmuOfflinePackManager.class, "mInstance", null);
        for (String map : new String[]{"localCachedConfigMap", "remoteConfigMap", "localUsedConfigMap"}) {
            setStatic(OfflineLocalCacheUtils.class, map, null);
        }
        GmuOfflinePackManager.getInstance().reSetStreamDirectory(null);
        licence(null);
        stubDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stub");
        stubDir.mkdirs();
    }

    /**
     * The offline classes take their sandbox paths into static finals when they first load, while
     * Robolectric gives every test a new files dir: point them at this test's sandbox.
     */
    private void retargetPaths(Class<?> cls, String... namesAndSuffixes) throws Exception {
        Class.forName(cls.getName(), true, cls.getClassLoader());
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        for (int i = 0; i < namesAndSuffixes.length; i += 2) {
            Field field = cls.getDeclaredField(namesAndSuffixes[i]);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), root + namesAndSuffixes[i + 1]);
        }
    }

    @After
    public void tearDownOffline() throws Exception {
        if (stub != null) {
            stub.stop();
        }
        licence(null);
        GMULicenseManager.getInstance().setServerDnsGw("");
        GMULicenseManager.getInstance().setServerConfigGw("");
    }

    /**
     * The state a valid licence gives (test code only): the licence's lightId.
     */
    protected static void licence(String lightId) throws Exception {
        Field field = GMULicenseManager.class.getDeclaredField("LIGHT_ID");
        field.setAccessible(true);
        field.set(GMULicenseManager.getInstance(), lightId);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts the stand-in server on stubDir and points the deploy/flow and config gateways at it.
     */
    protected void startStub() throws Exception {
        stub = new LightStubServer(stubDir);
        stub.start(0);
        GMULicenseManager.getInstance().setServerDnsGw(stub.getBaseUrl());
        GMULicenseManager.getInstance().setServerConfigGw(stub.getBaseUrl());
    }

    /**
     * Writes a zip of name/content pairs.
     */
    protected static File zip(File out, String... entries) throws Exception {
        write(out, zipBytes(entries));
        return out;
    }

    protected static byte[] zipBytes(String... entries) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * A package zip cut off halfway, as a broken download leaves it.
     */
    protected static byte[] cutZip() throws Exception {
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            page.append(i * 7919 % 1000).append(',');
        }
        byte[] whole = zipBytes("index.html", page.toString());
        return java.util.Arrays.copyOf(whole, whole.length / 2);
    }

    protected static void write(File file, String text) throws Exception {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        }
    }

    protected static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A diff package: diff.zip with the changed files and patchMetadata.json for the merged tree.
     */
    protected static byte[] diffPackage(String[] changed, String[] delFiles, int newCount, long newSize) throws Exception {
        StringBuilder dels = new StringBuilder();
        for (String del : delFiles) {
            dels.append(dels.length() == 0 ? "" : ",").append('"').append(del).append('"');
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("diff.zip"));
            zos.write(zipBytes(changed));
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("patchMetadata.json"));
            zos.write(("{\"delFiles\":[" + dels + "],\"newFileCount\":" + newCount + ",\"newFileSize\":" + newSize + "}")
                    .getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    /**
     * The server's encrypted CRC32 of a diff zip, under the key the client derives from crcKey.
     */
    protected static String encryptedCrc(byte[] zip, String crcKey) throws Exception {
        CRC32 crc32 = new CRC32();
        crc32.update(zip);
        return EncryptUtils.encryptAES(Long.toHexString(crc32.getValue()).toUpperCase(),
                MD5Utils.getInstance().getStringMD5(crcKey.toUpperCase() + "SALT_PLACEHOLDER"),
                AppConfig.sha(AppConfig.getAppId()).substring(0, 16));
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there).
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Lets queued background work and main-looper posts run for a while.
     */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected File streamDir(String id, String version) {
        return new File(root + "/stream/" + id + "/" + version);
    }
}
