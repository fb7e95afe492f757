/*
 * Contract for offline package work: fetching a package for a url from an Activity or Fragment,
 * full and config package updates, checking and applying updates for listed package ids, and
 * unpacking leftover temp archives. It also looks up local or fallback paths for an app id.
 * Results come back through Callback or IPkgUpdateCallback.
 */
package com.wellebex.gmubase.Interface;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.bean.OfflineResultData;

import java.util.List;

/**
 * 离线包更新管理接口，实现类为 servicegmu.OfflineUpdateManager，经 GmuManager.getOfflineUpdateManager() 取得
 */
public interface IOfflineUpdateManager {

    /**
     * 离线包请求结果回调
     */
    interface Callback {
        void result(OfflineResultData result);
    }

    void requestOfflineData(Activity activity, String url, Callback callback);

    void requestOfflineData(Fragment fragment, String url, Callback callback);

    void fullPackUpdate(Context context);

    void checkAndUnzipAllTempFile();

    boolean isSyncPack(String virtualDomain);

    void downloadPackWithSpecifiedUrl(String url, String vHostName, String version, Callback callback);

    void configPackUpdate(Activity activity);

    boolean checkLocalConfigUpdate();

    void checkPkgUpdate(Context context, List<String> pkgIdList, IPkgUpdateCallback iPkgUpdateCallback);

    void doPkgUpdate(Context context, List<String> pkgIdList, IPkgUpdateCallback iPkgUpdateCallback);

    String getLocalMaxVersionFilePath(String h5AppId);

    String getFallbackPath(String h5AppId);
}
