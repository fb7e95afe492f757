/*
 * Hosts one fragment whose class name arrives in the launch intent's extras, creating it by
 * reflection and committing it into the layout's content container. onCreate stops early when
 * isStartException is set, hides the footer, asks instantiateFragment for the fragment and
 * finishes the page when none comes back. onInitPage registers a local receiver for
 * "finish_wrapper_activity" that simply calls finish(). Both the page id kept in mCachePageid and
 * that receiver are released by whichever of onStop (while finishing), finish() or onDestroy()
 * runs first. Each of them nulls its field afterwards, so the later calls skip the release.
 */
package com.wellebex.gmubase.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;

public class FragmentWrapperActivity extends PageBaseActivity {

    public static final String TAG = FragmentWrapperActivity.class.getName();
    /**
     * Page id read from the "pageid" extra, set only when "bundle_key_need_cache" is true; a
     * non-empty value is removed from the page manager when the page closes.
     */
    private String mCachePageid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A start failure flagged by the base class leaves the page without a fragment, a
        // transaction or any further setup.
        if(isStartException){
            return;
        }

        getmLayout().hideFooter();

        Fragment fragment = this.instantiateFragment(getIntent().getExtras());
        // Nothing to show: instantiateFragment has logged why, and the page closes.
        if (fragment == null) {
            finish();
            return;
        }

        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager()
                .beginTransaction();
        // The container id used here is the same one instantiateFragment stores under
        // "intent_key_fragment_container_id", so other code can replace or remove this fragment.
        fragmentTransaction.replace(getmLayout().getContent().getId(), fragment);
        fragmentTransaction.commit();
    }

    /**
     * Adds no view of its own; the only content placed in the content container is the fragment
     * committed in onCreate.
     */
    @Override
    protected void onSetContentView(Context context, ViewGroup parent) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 初始化Page
     */
    @Override
    protected void onInitPage() {
        //监听关闭当前页面的广播
        IntentFilter intentFilter = new IntentFilter("finish_wrapper_activity");
        // The receiver is unregistered and nulled on the first close path, so it fires at most
        // once per registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Instantiate the Fragment with bundle data
     *
     * @param data
     * @return Insatnce of Fragment or null if exception occurred.
     *
     */
    private Fragment instantiateFragment(Bundle data) {
        // Missing extras return null without logging, and onCreate then finishes the page.
        if (data == null) {
            return null;
        }
        boolean needCache = data.getBoolean("bundle_key_need_cache", false);
        String fragmentClassName = data
                .getString("bundle_key_fragment_class");
        if (fragmentClassName == null || fragmentClassName.isEmpty()) {
            LogUtils.e(TAG, "Can't get fragment class name by BUNDLE_KEY_FRAGMENT_CLASS from bundle!");
            return null;
        }

        // A ClassNotFoundException leaves fragmentClass null, and the check below logs it and
        // returns null.
        Class<?> fragmentClass = null;
        try {
            fragmentClass = Class.forName(fragmentClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (fragmentClass == null) {
            LogUtils.e(TAG, "Can't get fragment class from %s!", new String[]{fragmentClassName});
            return null;
        }

        // Rejects any loadable class that is not a Fragment subtype, for example an Activity class
        // name.
        if (!Fragment.class.isAssignableFrom(fragmentClass)) {
            LogUtils.e(TAG, "%s is not assignable from Fragment!", new String[]{fragmentClassName});
            return null;
        }

        Fragment fragment = null;
        try {
            // newInstance needs an accessible no-argument constructor; if it throws, fragment
            // stays null, the catch blocks log it, and onCreate finishes the page.
            fragment = (Fragment) fragmentClass.newInstance();
            if (needCache) {
                // mCachePageid is kept even when the fragment is not a PageBaseFragment, so
                // removePage still runs for it on close.
                mCachePageid = data.getString("pageid");
                if (!TextUtils.isEmpty(mCachePageid)) {
                    if (fragment instanceof PageBaseFragment) {
                        ((PageBaseFragment) fragment).setPageId(mCachePageid);
                        ((PageBaseFragment) fragment).setCached(true);
                    }
                }
            }
            //存储伴随fragment的装载器的id，用于替换和删除fragment
            getIntent().putExtra("intent_key_fragment_container_id", getmLayout().getContent().getId());
            // The fragment receives the whole extras bundle, including the class name and cache
            // keys.
            fragment.setArguments(data);
            // The cached flag follows needCache even when "pageid" is empty, so a cache request
            // without a page id still marks the fragment as cached.
            if (fragment instanceof PageBaseFragment) {
                ((PageBaseFragment) fragment).setCached(needCache);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "InstantiationException to new fragment instance:%s!", new String[]{fragmentClassName});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "IllegalAccessException to new fragment instance:%s!", new String[]{fragmentClassName});
        }

        return fragment;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a finishing page releases its cached page and close receiver here. A page that is
        // only sent to the background keeps both until finish() or onDestroy().
        if (!isFinishing()) {
            return;
        }
        //把加载的GmuPage从PageManager管理器内部清掉
        if (!TextUtils.isEmpty(mCachePageid)){
            // Drops the cached page from the page manager and clears the id, so finish() and
            // onDestroy() do not remove it again.
            HybridCore.getInstance().getPageManager().removePage(mCachePageid);
            mCachePageid = null;
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * 接收关闭当前页面(finish)的广播
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any local broadcast for "finish_wrapper_activity" closes this page.
            finish();
        }
    };

    @Override
    public void finish() {
        // super.finish() runs first; releasing the page and receiver afterwards covers pages
        // closed by a button or by the broadcast before onStop runs.
        super.finish();
        if (!TextUtils.isEmpty(mCachePageid)){
            HybridCore.getInstance().getPageManager().removePage(mCachePageid);
            mCachePageid = null;
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers destruction without finish(), for example by the system, where onStop skipped the
        // release because isFinishing() was false.
        super.onDestroy();
        if (!TextUtils.isEmpty(mCachePageid)){
            HybridCore.getInstance().getPageManager().removePage(mCachePageid);
            mCachePageid = null;
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
