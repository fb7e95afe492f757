package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Base of every page activity. From the intent it takes the page's GMU config (bundle_key_gmu_config,
 * or built from hl_key_template_name and hl_key_argument; the launcher takes the main config), builds
 * the page frame (status bar part, header, content, footer), puts itself on the PageManager's stack
 * and leaves it when destroyed. Subclasses fill it in onSetContentView and onInitPage.
 */
public class PageBaseActivity extends FragmentActivity implements IHybridPage {

    private static final String TAG = "PageBaseActivity";

    /**
     * Set when the start failed; the activity then finishes and subclasses skip their own start.
     */
    protected boolean isStartException = false;
    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    protected String mPageId;
    protected boolean mIsCached;

    private BaseConstraintLayout mBaseLayout;
    private PageLayout mLayout;
    private NavBarLayout mHeader;
    /**
     * True from creation until the first resume has finished.
     */
    private boolean isStartedActivity = true;
    private IActivityEvent mIActivityEvent;
    private IBackButtonClick mBackButtonClickListener;

    /**
     * Receives this activity's onActivityResult.
     */
    public interface IActivityEvent {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Takes the hardware back press instead of the page stack.
     */
    public interface IBackButtonClick {
        void onClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            parseIntent(getIntent());
            mBaseLayout = (BaseConstraintLayout) LayoutInflater.from(this).inflate(R.layout.hlgb_page_base, null);
            setContentView(mBaseLayout);
            mHeader = mBaseLayout.findViewById(R.id.hlgb_page_header);
            mLayout = mBaseLayout.findViewById(R.id.hlgb_page_layout);
            mHeader.applyNavigationBarConfig(mGmuConfig == null || mGmuConfig.getStyle() == null ? null
                    : mGmuConfig.getStyle().optJSONObject("navigationbar"));
            mHeader.getBackBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            HybridCore.getInstance().getPageManager().pushPage(this, mPageId, mIsCached);
            onSetContentView(this, mLayout.getContent());
            onInitPage();
        } catch (Exception e) {
            LogUtils.e(TAG, "页面启动失败: " + getClass().getName(), e);
            isStartException = true;
            finish();
        }
    }

    private void parseIntent(Intent intent) throws JSONException {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // in a wrapper the page named by pageid is the hosted fragment
        if (!extras.containsKey("bundle_key_fragment_class")) {
            mPageId = extras.getString("pageid");
            mIsCached = extras.getBoolean("bundle_key_need_cache", false);
        }
        if (TextUtils.isEmpty(mPageId)) {
            mPageId = "page_id_" + UUID.randomUUID().toString();
        }
        mGmuConfig = gmuConfigOf(extras, mPageId);
        if (mGmuConfig == null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            // the launcher is the GMU "main"
            mGmuConfig = GmuManager.getInstance().getMainGmuConfig();
        }
        if (mGmuConfig != null) {
            mInputParam = mGmuConfig.getInputParams();
        }
    }

    /**
     * The page config an opening bundle carries: bundle_key_gmu_config, or the one that
     * hl_key_template_name and hl_key_argument (HybridCore.openPage) name; else null.
     */
    static GmuConfig gmuConfigOf(Bundle extras, String pageId) throws JSONException {
        Object config = extras.get("bundle_key_gmu_config");
        if (config instanceof GmuConfig) {
            return (GmuConfig) config;
        }
        if (extras.containsKey("hl_key_template_name")) {
            String argument = extras.getString("hl_key_argument");
            return GmuManager.getInstance().parseGmuConfig(extras.getString("hl_key_template_name"),
                    pageId, TextUtils.isEmpty(argument) ? null : new JSONObject(argument));
        }
        return null;
    }

    /**
     * Builds the page's own views into the content; parent is the content layout.
     */
    protected void onSetContentView(Context context, ViewGroup parent) {
    }

    protected void onInitPage() {
    }

    /**
     * Hands a message to the pages this activity holds; the first answer wins.
     */
    public Object onMessage(String name, Object data) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PageBaseFragment) {
                Object result = ((PageBaseFragment) fragment).onMessage(name, data);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isStartedActivity = false;
    }

    public boolean isStartedActivity() {
        return isStartedActivity;
    }

    @Override
    public void onBackPressed() {
        if (mBackButtonClickListener != null) {
            mBackButtonClickListener.onClick();
            return;
        }
        HybridCore.getInstance().getPageManager().backButtonClick();
    }

    public void setBackButtonClickListener(IBackButtonClick listener) {
        mBackButtonClickListener = listener;
    }

    public void setIActivityEvent(IActivityEvent activityEvent) {
        mIActivityEvent = activityEvent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mIActivityEvent != null) {
            mIActivityEvent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (HybridCore.getInstance() != null) {
            HybridCore.getInstance().getPageManager().popPage(this);
        }
    }

    public PageLayout getmLayout() {
        return mLayout;
    }

    public BaseConstraintLayout getBaseLayout() {
        return mBaseLayout;
    }

    public NavBarLayout getHeader() {
        return mHeader;
    }

    public View getFooter() {
        return mLayout.getFooter();
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    @Override
    public boolean isCached() {
        return mIsCached;
    }

    @Override
    public void prepareToClose() {
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback tabBarCallback) {
    }

    /**
     * Keeps a header value in the page's config ("navigationbar" style).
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

    public void setStatusBarColor(int color) {
        mBaseLayout.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    public void setStatusBarHidden(boolean hidden) {
        mBaseLayout.getStatusbarContent().setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (hidden) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Full screen (a video shown full screen): the status bar goes away.
     */
    public void setImmersiveMode(boolean immersive) {
        setStatusBarHidden(immersive);
    }

    /**
     * Black gives dark status bar icons, any other colour light ones.
     */
    public void setStatusBarTextColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, color == android.graphics.Color.BLACK);
        }
    }

    public void setNavigationBarBackgroundColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * dark true gives dark navigation bar buttons.
     */
    public void setNavigationBarStyle(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, dark);
        }
    }

    private void setSystemUiFlag(int flag, boolean on) {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? (flags | flag) : (flags & ~flag));
    }
}
