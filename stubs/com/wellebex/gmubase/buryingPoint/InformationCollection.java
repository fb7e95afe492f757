package com.wellebex.gmubase.buryingPoint;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.Map;

/**
 * Stand-in for the analytics (burying point) service: not the real InformationCollection.
 * It only logs the events the app sends.
 */
public class InformationCollection {
    private static final InformationCollection INSTANCE = new InformationCollection();

    public static InformationCollection getInstance() {
        return INSTANCE;
    }

    public void sendEvent(String eventId, Map<String, String> args) {
        LogUtils.d("InformationCollection", "event " + eventId + " " + args);
    }
}
