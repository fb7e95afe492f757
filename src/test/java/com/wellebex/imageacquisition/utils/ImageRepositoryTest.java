package com.wellebex.imageacquisition.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.wellebex.imageacquisition.mutilimagechoose.model.ImageData;
import com.wellebex.imageacquisition.stub.MediaStoreStandInProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 31: the gallery index over the media store (stand-in provider with image files the test made). */
@RunWith(RobolectricTestRunner.class)
public class ImageRepositoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ImageRepository repo = ImageRepository.INSTANCE;
    /** Each delivery: "REFRESH"/"MORE" and a copy of the list handed over. */
    private final List<String> kinds = new ArrayList<>();
    private final List<List<ImageData>> pages = new ArrayList<>();
    /** The lists themselves, as a caller keeps them. */
    private final List<List<ImageData>> held = new ArrayList<>();
    private int finished;
    private long date;

    private static void set(String name, Object value) throws Exception {
        Field field = ImageRepository.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // the repository is process-wide: start it as a new process would
        repo.queryAllImagesByFolderNameSync(ImageRepository.DEFAULT_FOLDER_NAME).clear();
        repo.setAllFolderImageCountMap(new java.util.LinkedHashMap<>());
        set("mediaStoreChanged", true);
        set("registerObserver", false);
        repo.setQueryState(ImageRepository.QUERY_STATE_IDLE);
        repo.setImageQueryCallback((updateType, imageList) -> {
            kinds.add(updateType == ImageRepository.UPDATE_TYPE_REFRESH ? "REFRESH" : "MORE");
            pages.add(new ArrayList<>(imageList));
            held.add(imageList);
        });
        repo.setImageLoadFinishCallback(() -> finished++);
        Robolectric.setupContentProvider(MediaStoreStandInProvider.class, MediaStore.AUTHORITY);
        for (int i = 0; i < 45; i++) {
            addImage(i < 30 ? "Camera" : "Screenshots", "img" + i + ".jpg");
        }
        addImage("Camera", "gone.jpg").delete(); // a row whose file is gone is left out
    }

    private File addImage(String folder, String name) throws Exception {
        File file = new File(app.getFilesDir(), "DCIM/" + folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_ADDED, ++date);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private void queryAndWait() throws Exception {
        awaitFinish(() -> repo.queryImages(app));
    }

    private void awaitFinish(Runnable query) throws Exception {
        int before = finished;
        query.run();
        long end = System.currentTimeMillis() + 10000;
        while (finished == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, finished);
    }

    @Test
    public void firstPageThenFinishThenPagingAndFolders() throws Exception {
        queryAndWait();
        // the first 40 valid images, newest first, then the finish callback
        assertEquals(List.of("REFRESH"), kinds);
        assertEquals(40, pages.get(0).size());
        assertEquals("img44.jpg", pages.get(0).get(0).getName());
        assertEquals("Screenshots", pages.get(0).get(0).getFolderName());
        assertTrue(repo.queryFinished());
        assertEquals(30, (int) repo.getAllFolderImageCountMap().get("Camera"));
        assertEquals(15, (int) repo.getAllFolderImageCountMap().get("Screenshots"));
        assertEquals(45, (int) repo.getAllFolderImageCountMap().get(ImageRepository.DEFAULT_FOLDER_NAME));

        // paging on: the last 5; past the end nothing
        repo.queryImagesByPage(40, ImageRepository.DEFAULT_FOLDER_NAME);
        assertEquals("MORE", kinds.get(1));
        assertEquals(5, pages.get(1).size());
        assertEquals("img0.jpg", pages.get(1).get(4).getName());
        repo.queryImagesByPage(45, ImageRepository.DEFAULT_FOLDER_NAME);
        assertEquals(2, pages.size());

        // per folder: indices count that folder only
        repo.queryImagesByPage(0, "Screenshots");
        assertEquals("REFRESH", kinds.get(2));
        assertEquals(15, pages.get(2).size());
        repo.queryImagesByPage(20, "Camera");
        assertEquals(10, pages.get(3).size());
        assertEquals(30, repo.queryAllImagesByFolderNameSync("Camera").size());
        assertEquals(45, repo.queryAllImagesByFolderNameSync(ImageRepository.DEFAULT_FOLDER_NAME).size());
        assertEquals("img29.jpg", repo.queryFolderFirstImage("Camera").getName());
        assertEquals("img44.jpg", repo.queryFolderFirstImage(ImageRepository.DEFAULT_FOLDER_NAME).getName());
    }

    @Test
    public void unchangedStoreAnswersFromCacheAndChangeRescans() throws Exception {
        queryAndWait();
        // no change: the whole cached list at once, no new scan
        repo.queryImages(app);
        assertEquals(2, pages.size());
        assertEquals(45, pages.get(1).size());
        assertEquals(1, finished);

        // a new image in the media store: the observer marks the cache stale and the next query rescans
        addImage("Screenshots", "new.jpg");
        ShadowLooper.idleMainLooper();
        queryAndWait();
        assertEquals(40, pages.get(2).size());
        assertEquals("new.jpg", pages.get(2).get(0).getName());
        assertEquals(46, (int) repo.getAllFolderImageCountMap().get(ImageRepository.DEFAULT_FOLDER_NAME));
        assertEquals(16, (int) repo.getAllFolderImageCountMap().get("Screenshots"));
        assertFalse(repo.queryAllImagesByFolderNameSync("Camera").isEmpty());
    }

    @Test
    public void reloadDuringScanAndHeldPages() throws Exception {
        // a reload while the first scan runs: one scan, each image once
        awaitFinish(() -> {
            repo.queryImages(app);
            repo.reloadAllImages(app);
        });
        assertEquals(45, repo.queryAllImagesByFolderNameSync(ImageRepository.DEFAULT_FOLDER_NAME).size());
        assertEquals(45, (int) repo.getAllFolderImageCountMap().get(ImageRepository.DEFAULT_FOLDER_NAME));
        repo.queryImagesByPage(40, ImageRepository.DEFAULT_FOLDER_NAME);

        // the pages the caller keeps stay readable after a reload clears and refills the cache
        awaitFinish(() -> repo.reloadAllImages(app));
        assertEquals(40, held.get(0).size());
        assertEquals("img44.jpg", held.get(0).get(0).getName());
        assertEquals(5, held.get(1).size());
    }
}
