package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Base of every page fragment. Its arguments (the opening intent's extras or the opener's bundle)
 * give the GMU config (bundle_key_gmu_config), the page id (pageid) and whether it was only
 * preloaded (bundle_key_is_preload). It puts itself on the PageManager's stack above its activity
 * (a preloaded page is only stored), leaves the stack while hidden and when destroyed. The header
 * belongs to the activity: while the page is visible it shows the page's "navigationbar" config and
 * its buttons call the page.
 */
public class PageBaseFragment extends Fragment implements IHybridPage {

    private static final String TAG = "PageBaseFragment";

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    protected String mPageId;
    protected boolean mIsCached;
    private boolean mIsPreLoad;

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    public void setCached(boolean cached) {
        mIsCached = cached;
    }

    @Override
    public boolean isCached() {
        return mIsCached;
    }

    /**
     * True while the page was preloaded and has not been shown yet.
     */
    public boolean isPreLoad() {
        return mIsPreLoad;
    }

    /**
     * True when the page is registered with the PageManager (opened as a page, not embedded).
     */
    public boolean isPage() {
        return HybridCore.getInstance().getPageManager().getPage(mPageId) == this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && TextUtils.isEmpty(mPageId)) {
            mPageId = args.getString("pageid");
        }
        if (TextUtils.isEmpty(mPageId)) {
            mPageId = "page_id_" + UUID.randomUUID().toString();
        }
        if (args != null) {
            try {
                mGmuConfig = PageBaseActivity.gmuConfigOf(args, mPageId);
            } catch (JSONException e) {
                LogUtils.e(TAG, "页面参数无法解析: " + e.getMessage());
            }
            mIsPreLoad = args.getBoolean("bundle_key_is_preload", false);
        }
        if (mGmuConfig != null) {
            mInputParam = mGmuConfig.getInputParams();
        }
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        if (mIsPreLoad) {
            pageManager.storePage(this, mPageId, mIsCached);
        } else {
            pageManager.pushPage(getActivity(), this, mPageId, mIsCached);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    /**
     * The page's view.
     */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onInitPage();
    }

    /**
     * Runs once the page's view stands.
     */
    protected void onInitPage() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            onInVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        if (hidden) {
            // a preloaded page is hidden before it was ever in sight
            if (!mIsPreLoad) {
                onInVisible();
            }
            pageManager.hidePage(this);
        } else {
            mIsPreLoad = false;
            // back on the stack above its activity, then off the hidden list
            pageManager.pushPage(getActivity(), this, mPageId, mIsCached);
            pageManager.showPage(this);
            if (isResumed()) {
                onVisible();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HybridCore.getInstance().getPageManager().popPage(this);
    }

    /**
     * The page came into sight: a shown page takes the header.
     */
    public void onVisible() {
        if (isPreLoad()) {
            return;
        }
        NavBarLayout header = getHeader();
        if (header == null) {
            return;
        }
        header.getBackBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonClicked(v);
            }
        });
        header.getLeftBtn1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeft1ButtonClicked(v);
            }
        });
        header.getLeftBtn2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeft2ButtonClicked(v);
            }
        });
        header.getRightBtn1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRight1ButtonClicked(v);
            }
        });
        header.getRightBtn2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRight2ButtonClicked(v);
            }
        });
        applyGmuConfigForTitleBar();
        refreshBackButtonStatus();
    }

    public void onInVisible() {
    }

    /**
     * Shows the page's "navigationbar" config in the header.
     */
    public void applyGmuConfigForTitleBar() {
        NavBarLayout header = getHeader();
        if (header == null) {
            return;
        }
        JSONObject style = mGmuConfig == null ? null : mGmuConfig.getStyle();
        header.applyNavigationBarConfig(style == null ? null : style.optJSONObject("navigationbar"));
    }

    /**
     * The back button shows when the page stack can go back from this page.
     */
    public void refreshBackButtonStatus() {
        NavBarLayout header = getHeader();
        if (header == null) {
            return;
        }
        boolean canGoBack = HybridCore.getInstance().getPageManager().canGoBack(mPageId);
        header.getBackBtn().setVisibility(canGoBack ? View.VISIBLE : View.GONE);
    }

    /**
     * The header of the activity that holds the page.
     */
    public NavBarLayout getHeader() {
        if (getActivity() instanceof PageBaseActivity) {
            return ((PageBaseActivity) getActivity()).getHeader();
        }
        return null;
    }

    public void setTitle(String title) {
        NavBarLayout header = getHeader();
        if (header != null) {
            header.setTitle(title);
        }
    }

    /**
     * A message to the page; null when it does not answer.
     */
    public Object onMessage(String type, Object data) {
        return null;
    }

    /**
     * Back from the header or the hardware key: the page stack goes back, or on the first page the
     * double press to exit.
     */
    public void onBackButtonClicked(View view) {
        HybridCore.getInstance().getPageManager().backButtonClick();
    }

    public void onLeft1ButtonClicked(View view) {
    }

    public void onLeft2ButtonClicked(View view) {
    }

    public void onRight1ButtonClicked(View view) {
    }

    public void onRight2ButtonClicked(View view) {
    }

    /**
     * Keeps a header value in the page's config ("navigationbar" style), shown again when the page
     * comes back into sight.
     */
    public void save2GmuConfig(String key, Object value) {
        if (mGmuConfig == null) {
            return;
        }
        try {
            mGmuConfig.setStringValue("navigationbar", key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * Drops a header value from the page's config.
     */
    public void save2RemoveGmuConfig(String key, Object value) {
        save2GmuConfig(key, null);
    }

    public void setStatusBarHidden(boolean hidden) {
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setStatusBarHidden(hidden);
        }
    }

    public void setStatusBarTextColor(int color) {
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setStatusBarTextColor(color);
        }
    }

    public void setNavigationBarBackgroundColor(int color) {
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setNavigationBarBackgroundColor(color);
        }
    }

    public void setNavigationBarStyle(boolean dark) {
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setNavigationBarStyle(dark);
        }
    }

    @Override
    public void prepareToClose() {
    }

    @Override
    public void close() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Tab changes of the holding activity's tab bar go to the callback.
     */
    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback tabBarCallback) {
        if (getActivity() instanceof IHybridPage) {
            ((IHybridPage) getActivity()).setTabBarCallback(tabBarCallback);
        }
    }
}
