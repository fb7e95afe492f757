/*
 * Process-wide singleton that maps an event name to its subscriptions. Every method locks the
 * instance, and storing an empty or null list removes the event.
 */
package com.wellebex.gmubase.manager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全局事件通道：事件名 -> 订阅列表（进程内）
 */
public class EventChannelManager {
    private static EventChannelManager mInstance;

    private final HashMap<String, ArrayList<EventBean>> mGlobalEventMap = new HashMap<>();

    private EventChannelManager() {
    }

    public static synchronized EventChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new EventChannelManager();
        }
        return mInstance;
    }

    /**
     * 事件的订阅列表，没有时为空列表
     */
    public synchronized ArrayList<EventBean> getListData(String eventName) {
        ArrayList<EventBean> list = mGlobalEventMap.get(eventName);
        // A present list is returned as stored, so a caller's edits change the map's list outside
        // the lock; the empty list returned for an absent event is not stored.
        return list == null ? new ArrayList<EventBean>() : list;
    }

    public synchronized void updateGlobalEventMap(String eventName, ArrayList<EventBean> beans) {
        if (beans == null || beans.isEmpty()) {
            mGlobalEventMap.remove(eventName);
        } else {
            mGlobalEventMap.put(eventName, beans);
        }
    }

    public synchronized void clearGlobalData() {
        mGlobalEventMap.clear();
    }
}
