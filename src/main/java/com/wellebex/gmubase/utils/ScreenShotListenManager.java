/*
 * Watches the media store's external image collection and, when its newest image looks like a
 * fresh screenshot, passes that file as Base64 text to every registered listener. One shared
 * instance owns the listener list and a single content observer. The observer is created when a
 * listener is added and none exists, and it is removed once the list empties. Each change
 * notification runs handleMediaChange, which reads the newest row, filters it by path keyword, age
 * and repetition, and then encodes the file.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.wellebex.gmubase.manager.HybridCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 截屏监听：观察媒体库新增图片，路径含截屏关键字且为刚加入的图片时，
 * 把图片内容（Base64）交给已注册的监听者
 */
public class ScreenShotListenManager {
    private static final String TAG = "ScreenShotListenManager";
    /**
     * Each keyword is matched as a substring of the lower-cased path, so a new Latin entry must be
     * written in lower case or it will never match.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "截屏", "截图"};
    /** 只处理加入媒体库 10 秒内的图片 */
    private static final long MAX_AGE_SECONDS = 10;
    private static ScreenShotListenManager sInstance;

    /**
     * 截屏监听者
     */
    public static class DefaultOnScreenShotListener {
        public void onShotImageData(String data) {
        }
    }

    private final List<DefaultOnScreenShotListener> mListeners = new ArrayList<>();
    private ContentObserver mObserver;
    /**
     * Holds the path of the last image that passed the filters, so repeated notifications for the
     * same newest row are dropped.
     */
    private String mLastPath;

    public static synchronized ScreenShotListenManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenShotListenManager();
        }
        return sInstance;
    }

    /**
     * Null and already-registered listeners are ignored. The observer's handler is bound to the
     * main looper, so onChange and the file encoding after it run on the main thread. Changes to
     * descendant URIs are watched too.
     */
    public synchronized void registerScreeShotListening(DefaultOnScreenShotListener listener) {
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        Context context = getContext();
        if (mObserver == null && context != null) {
            mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    handleMediaChange();
                }
            };
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
        }
    }

    public synchronized void unRegisterScreenShotListening(DefaultOnScreenShotListener listener) {
        mListeners.remove(listener);
        Context context = getContext();
        if (mListeners.isEmpty() && mObserver != null && context != null) {
            context.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    private Context getContext() {
        HybridCore core = HybridCore.getInstance();
        return core == null ? null : core.getContext();
    }

    private void handleMediaChange() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        String path = null;
        long dateAdded = 0;
        Cursor cursor = null;
        try {
            // Rows are sorted by DATE_ADDED, newest first, so the first row is the newest image;
            // DATE_ADDED counts seconds since the epoch. A failed query leaves path null, which
            // ends the call below.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
                dateAdded = cursor.getLong(1);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "读取媒体库失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Example: if now is 1000 s and the row was added at 995 s, the gap of 5 passes. If it was
        // added at 985 s, the gap of 15 exceeds MAX_AGE_SECONDS and the image is skipped. The
        // absolute value also accepts rows dated slightly ahead of the clock.
        if (path == null || path.equals(mLastPath) || !isScreenShot(path)
                || Math.abs(System.currentTimeMillis() / 1000 - dateAdded) > MAX_AGE_SECONDS) {
            return;
        }
        // The path is recorded before the file is read, so an image whose read fails is not
        // retried on later notifications.
        mLastPath = path;
        String data;
        try {
            data = Base64Utils.encodeFile(path);
        } catch (Exception e) {
            LogUtils.e(TAG, "读取截屏失败: " + e.getMessage());
            return;
        }
        List<DefaultOnScreenShotListener> listeners;
        synchronized (this) {
            // The copy is taken under the lock and iterated outside it, so a listener may register
            // or unregister from inside its callback.
            listeners = new ArrayList<>(mListeners);
        }
        for (DefaultOnScreenShotListener listener : listeners) {
            listener.onShotImageData(data);
        }
    }

    private static boolean isScreenShot(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
