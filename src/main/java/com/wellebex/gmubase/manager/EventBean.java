/*
 * Immutable pair of a page scope and a callback id, as kept in EventChannelManager's per-event
 * lists.
 */
package com.wellebex.gmubase.manager;

/**
 * 事件通道的一个订阅：订阅页面（scope，页面 URL）和页面的回调 id
 */
public class EventBean {
    private final String mScope;
    private final String mCallBackId;

    public EventBean(String scope, String callBackId) {
        mScope = scope;
        mCallBackId = callBackId;
    }

    public String getScope() {
        return mScope;
    }

    public String getCallBackId() {
        return mCallBackId;
    }
}
