/*
 * Tracks a device's fold posture through Jetpack WindowManager and rebroadcasts it as one of three
 * int codes. init must be called with a Context first. It subscribes a callback on its own
 * single-thread executor, and that callback maps each window layout update to a code, stores it in
 * currentFoldingState and notifies every listener on that thread. getCurrentFoldingState returns
 * the last stored code.
 */
package com.wellebex.gmubase.split;

import android.content.Context;

import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class FoldingStateHelper {
    public static final int FOLDING_STATE_FLAT = 0;
    public static final int FOLDING_STATE_HALF_OPEN = 1;
    public static final int FOLDING_STATE_CLOSE = 2;
    private WindowInfoTrackerCallbackAdapter windowInfoTrackerCallbackAdapter;
    private final CopyOnWriteArrayList<FoldingStateListener> foldingStateListeners = new CopyOnWriteArrayList<>();
    /**
     * Stays 0, which equals FOLDING_STATE_FLAT, until the first update arrives.
     */
    private int currentFoldingState;

    private static class SingletonHolder {
        private static final FoldingStateHelper INSTANCE = new FoldingStateHelper();
    }

    public static FoldingStateHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        WindowInfoTracker windowInfoTracker = WindowInfoTracker.getOrCreate(context);
        windowInfoTrackerCallbackAdapter = new WindowInfoTrackerCallbackAdapter(windowInfoTracker);

        windowInfoTrackerCallbackAdapter.addWindowLayoutInfoListener(context, Executors.newSingleThreadExecutor(), info -> {
            List<DisplayFeature> displayFeatureList = info.getDisplayFeatures();
            // An empty feature list is taken as the closed state.
            if (displayFeatureList.isEmpty()) {
                currentFoldingState = FOLDING_STATE_CLOSE;
                emitFoldingStateChanged(currentFoldingState);
            } else {
                // Emits once per folding feature and skips other kinds, so a non-empty list with
                // no folding feature emits nothing and keeps the old state.
                for (DisplayFeature feature : displayFeatureList) {
                    if (feature instanceof FoldingFeature) {
                        if (((FoldingFeature) feature).getState() == FoldingFeature.State.FLAT) {
                            currentFoldingState = FOLDING_STATE_FLAT;
                            emitFoldingStateChanged(currentFoldingState);
                        } else {
                            currentFoldingState = FOLDING_STATE_HALF_OPEN;
                            emitFoldingStateChanged(currentFoldingState);
                        }
                    }
                }
            }
        });
    }

    private void emitFoldingStateChanged(int foldingState) {
        // Iterates a snapshot, so listeners may be added or removed during dispatch without a
        // ConcurrentModificationException.
        for (FoldingStateListener listener : foldingStateListeners) {
            listener.onFoldingStateChanged(foldingState);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    public void addFoldingStateListener(FoldingStateListener foldingStateListener) {
        foldingStateListeners.add(foldingStateListener);
    }

    public void removeFoldingStateListener(FoldingStateListener foldingStateListener) {
        foldingStateListeners.remove(foldingStateListener);
    }

    public int getCurrentFoldingState() {
        return currentFoldingState;
    }

    /**
     * 折叠状态监听，状态有FLAT、HALF_OPEN、CLOSE
     */
    public interface FoldingStateListener {
        void onFoldingStateChanged(int foldingState);
    }
}
