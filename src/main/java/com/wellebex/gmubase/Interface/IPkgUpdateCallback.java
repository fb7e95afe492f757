package com.wellebex.gmubase.Interface;

import org.json.JSONArray;

/**
 * 离线包检查/更新结果回调
 */
public interface IPkgUpdateCallback {

    /**
     * @param array 成功的离线包列表，null 表示无可用结果
     */
    void onPkgSuccess(JSONArray array);

    /**
     * @param array 失败信息列表，null 表示没有失败
     */
    void onPkgFailure(JSONArray array);
}
