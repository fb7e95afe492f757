/*
 * Exercises the file and asset helpers against a folder under the cache dir that is emptied before
 * each test. It covers asset lookups, unzipping with an entry that tries to leave the target,
 * copy, move and delete, and offline-package version folders with their marker files. It also
 * covers LightResource ids saved into common storage and the type, URL, map and MD5 helpers. setUp
 * waits for the app's background deploy of bundled resources, so tests don't race it. setUp also
 * saves the static stream root that one test repoints, and tearDown restores it.
 */
package com.wellebex.gmubase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellebex.gmubase.Interface.ActionCallBack;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GmuUtils: the bundled resources the start deploys, asset reads, zips, file and folder work,
 * offline-package folder markers and LightResource ids.
 */
@RunWith(RobolectricTestRunner.class)
public class GmuUtilsTest {

    private Context context;
    private File dir;
    private String streamPath;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Deleting then recreating the folder means leftovers from an earlier test can't satisfy
        // an assertion.
        dir = new File(context.getCacheDir(), "gmuutils");
        GmuUtils.deleteFile(dir);
        dir.mkdirs();
        // Saved because offlinePackageFolders assigns this static, which other tests and app code
        // read.
        streamPath = AppConfig.QII_LOCAL_STREAM_PATH;
        // the start deploys the bundled resources in the background; it records the first run when done
        for (int i = 0; i < 400 && !"false".equals(HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING")); i++) {
            // Polls at most 400 times at 50 ms, about 20 seconds, until the first-run flag reads
            // "false"; if it never does, setUp goes on anyway.
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        AppConfig.QII_LOCAL_STREAM_PATH = streamPath;
    }

    @Test
    public void assetLookups() {
        // A path already under its folder is returned unchanged.
        assertEquals("gmu/main.gmu", GmuUtils.constructAssetName("gmu/main.gmu"));
        // assetExists takes the folder and the file name separately.
        assertTrue(GmuUtils.assetExists("gmu", "main.gmu"));
        assertFalse(GmuUtils.assetExists("gmu", "none.gmu"));
        assertTrue("top-level asset listing", GmuUtils.checkFile("template.xml"));
        assertFalse(GmuUtils.checkFile("www.zip"));
        assertNull(GmuUtils.readFileFromAssets(context, "none.txt"));
        // A directory path gives null rather than content, as a missing asset does.
        assertNull(GmuUtils.readFileFromStorage(context, dir.getPath()));
    }

    @Test
    public void unzipSkipsEscapingEntries() throws Exception {
        // Arguments alternate entry name and content; ../evil.txt would resolve outside the output
        // folder if followed.
        File zip = zip("www/index.html", "page", "a/b.txt", "b", "../evil.txt", "x");
        String out = new File(dir, "out").getPath();
        GmuUtils.unZipStorage(context, zip.getPath(), out + "/");
        // unZipStorage drops the leading www folder: www/index.html lands at out/index.html, while
        // a/b.txt keeps its path.
        assertEquals("page", read(new File(out, "index.html")));
        assertEquals("b", read(new File(out, "a/b.txt")));
        // out is dir/out, so the escaping entry would have landed at dir/evil.txt; its absence
        // shows it was skipped.
        assertFalse(new File(dir, "evil.txt").exists());

        String raw = new File(dir, "raw").getPath();
        // FileTool.unzipFiles keeps entry paths as stored, www included, and must also skip the
        // escaping entry.
        FileTool.unzipFiles(zip, raw);
        assertEquals("page", read(new File(raw, "www/index.html")));
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    public void copyAndMove() throws Exception {
        File src = write(new File(dir, "src/a.txt"), "new");
        write(new File(dir, "src/sub/b.txt"), "b");
        File target = write(new File(dir, "t.txt"), "old");
        // With overwrite false an existing target makes copyFile return false and leaves its
        // content as it was.
        assertFalse("no overwrite keeps the target", GmuUtils.copyFile(src.getPath(), target.getPath(), false));
        assertEquals("old", read(target));
        assertTrue(GmuUtils.copyFile(src.getPath(), target.getPath(), true));
        assertEquals("new", read(target));

        String copy = new File(dir, "copy").getPath();
        // Two-argument copyDirectory copies recursively, so sub/b.txt arrives too.
        assertTrue(GmuUtils.copyDirectory(new File(dir, "src").getPath(), copy));
        assertEquals("b", read(new File(copy, "sub/b.txt")));
        // copy exists after the previous call, so the three-argument form with false must refuse.
        assertFalse("an existing target is refused without overwrite",
                GmuUtils.copyDirectory(new File(dir, "src").getPath(), copy, false));

        File moved = new File(dir, "moved");
        write(new File(moved, "keep.txt"), "k");
        // moved already holds keep.txt, so this checks that the move merges into an existing
        // target and removes the source.
        assertTrue(FileTool.moveDirectory(new File(dir, "src").getPath(), moved.getPath()));
        assertFalse(new File(dir, "src").exists());
        assertEquals("new", read(new File(moved, "a.txt")));
        assertEquals("b", read(new File(moved, "sub/b.txt")));
        assertEquals("the move merges into the target", "k", read(new File(moved, "keep.txt")));
        // A missing source makes the move return false.
        assertFalse(GmuUtils.moveDirectory(new File(dir, "none").getPath(), moved.getPath()));

        assertTrue(GmuUtils.deleteFolder(moved.getPath()));
        assertFalse(moved.exists());
    }

    @Test
    public void offlinePackageFolders() {
        // The stream root ends with a slash because the offline paths below are built by appending
        // "pkg/1.0" to it.
        AppConfig.QII_LOCAL_STREAM_PATH = new File(dir, "stream").getPath() + "/";
        // Creating a marker needs the version folder to exist; nothing exists yet.
        assertFalse("no folder, no marker", GmuUtils.createFolderCheckFile("pkg", "1.0"));
        new File(AppConfig.QII_LOCAL_STREAM_PATH + "pkg/1.0").mkdirs();
        // A second version folder shows that removing one version leaves its siblings.
        new File(AppConfig.QII_LOCAL_STREAM_PATH + "pkg/2.0").mkdirs();
        // Integrity means the marker __FOLDER_CHECK_<version>__.gmu exists in the version folder:
        // false before creation, true after, false after deletion.
        assertFalse(GmuUtils.checkFolderIntegrity("pkg", "1.0"));
        assertTrue(GmuUtils.createFolderCheckFile("pkg", "1.0"));
        assertTrue(new File(AppConfig.QII_LOCAL_STREAM_PATH + "pkg/1.0/__FOLDER_CHECK_1.0__.gmu").exists());
        assertTrue(GmuUtils.checkFolderIntegrity("pkg", "1.0"));
        assertTrue(GmuUtils.deleteFolderCheckFile("pkg", "1.0"));
        assertFalse(GmuUtils.checkFolderIntegrity("pkg", "1.0"));

        // results[0] counts onSuccess, results[1] onFailed; an array lets the anonymous callback
        // change them.
        final int[] results = new int[2];
        ActionCallBack callBack = new ActionCallBack() {
            @Override
            public void onSuccess() {
                results[0]++;
            }

            @Override
            public void onFailed() {
                results[1]++;
            }
        };
        GmuUtils.removeOfflinePkgWithPackageID("pkg", "1.0", callBack);
        assertFalse(new File(AppConfig.QII_LOCAL_STREAM_PATH + "pkg/1.0").exists());
        assertTrue("other versions stay", new File(AppConfig.QII_LOCAL_STREAM_PATH + "pkg/2.0").exists());
        // The two-argument form removes by package id alone; an unknown id reports failure. The
        // final {1, 1} shows each removal called back exactly once.
        GmuUtils.removeOfflinePkgWithPackageID("none", callBack);
        assertArrayEquals(new int[]{1, 1}, results);
    }

    @Test
    public void lightResourceIds() throws Exception {
        File image = write(new File(dir, "photo.png"), "png-bytes");
        String id = GmuUtils.saveToCommonFileData(image.getPath(), "image");
        assertTrue(id, id.startsWith("LightResource://") && id.endsWith(".image"));
        assertTrue(LightResourcePathUtils.isLightResourcePath(id));
        // getLightResourceFilePath, getCommonFilePath and searchGmuFileRealPath resolve the id to
        // one path, and that path holds the copied bytes.
        String path = GmuUtils.getLightResourceFilePath(id);
        assertEquals(GmuUtils.getCommonFilePath(id), path);
        assertEquals(path, LightResourcePathUtils.searchGmuFileRealPath(id));
        assertEquals("png-bytes", read(new File(path)));
        assertEquals(Base64Utils.encode("png-bytes".getBytes(StandardCharsets.UTF_8)), GmuUtils.getLightResourceBase64(id));
        // With type "file" the third argument sets the extension; an unsupported type such as
        // "other" gives an empty string instead of an id.
        assertTrue(GmuUtils.saveToCommonFileData(image.getPath(), "file", "pdf").endsWith(".pdf"));
        assertEquals("", GmuUtils.saveToCommonFileData(image.getPath(), "other"));
        // each save closes the file it wrote
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            GmuUtils.saveToCommonFileData(image.getPath(), "image");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        // an id with no common file resolves to the temp folder
        assertEquals(GmuUtils.getCommonTempFilePath("LightResource://none.image"), GmuUtils.getLightResourceFilePath("LightResource://none.image"));
    }

    @Test
    public void fileTypesStringsAndMaps() throws Exception {
        File png = new File(dir, "noext");
        // The file has no extension, so "png" can only come from its leading bytes.
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0, 0, 0});
        assertEquals("png", GmuUtils.getFileExtension(png));
        assertEquals("zip", GmuUtils.getFileExtension(zip("a", "b")));
        // Duplicate slashes at each join collapse: "a/" + "/b/" + "/c" becomes a/b/c.
        assertEquals("a/b/c", GmuUtils.appendUrl("a/", "/b/", "/c"));
        // The relative path replaces the last segment of the base URL.
        assertEquals("http://h/x/y.html", GmuUtils.resolvePath("http://h/x/index.html", "y.html"));
        Map<String, String> map = new HashMap<>();
        map.put("id", "1.0");
        map.put("other", "2.0");
        // Converting the map to a string and back must give an equal map.
        assertEquals(map, GmuUtils.transStringToMap(GmuUtils.transMapToString(map)));
        // Empty input gives an empty string, not the digest of zero bytes.
        assertEquals("", GmuUtils.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", GmuUtils.md5("abc"));
    }

    /**
     * Arguments alternate entry name and content, so an odd count throws out of bounds. The zip is
     * created inside dir, so the next setUp deletes it.
     */
    private File zip(String... entries) throws Exception {
        File zip = File.createTempFile("test", ".zip", dir);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    private static File write(File file, String text) throws Exception {
        // Parent folders are created first so nested paths such as src/sub/b.txt can be written
        // directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
