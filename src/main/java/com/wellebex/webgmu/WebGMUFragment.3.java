package com.wellebex.webgmu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.ISchemeCallBack;
import com.wellebex.gmubase.Interface.OnPageLoadListener;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.RedPointerManager;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.SchemeUtils;
import com.wellebex.gmubase.utils.ScreenShotListenManager;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.update.GmuOfflinePackManager;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGMUFragment extends CommonWebFragment {

    private void schemeCallback() {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final SharedPreferences sp = getActivity().getSharedPreferences("gmu", Context.MODE_PRIVATE);
        String path = sp.getString("fromscheme", "");
        if (!TextUtils.isEmpty(path)) {
            // Runs 1000 ms later on the looper of the calling thread, so registered callbacks are
            // invoked on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SchemeUtils.getmCallBackList() != null) {
                        String command = HybridCore.getInstance().readMemoryConfig("url");
                        JSONObject object = AppConfig.getSchemeExtras();

                        // The URL is sent first with null extras, then cleared from memory config
                        // so a later call does not deliver it again.
                        if (!TextUtils.isEmpty(command)) {
                            // The size is read once, so callbacks added while looping are not
                            // invoked in this pass.
                            int count = SchemeUtils.getmCallBackList().size();
                            for (int i = 0; i < count; i++) {
                                ((ISchemeCallBack) SchemeUtils.getmCallBackList().get(i)).onResult(command, null);
                            }
                            HybridCore.getInstance().writeMemoryConfig("url", "");
                        }

                        // Extras go out at most once per fragment, guarded by schemeflag. They are
                        // sent with the same command read above, even though the stored copy has
                        // just been cleared.
                        if (object != null && !schemeflag) {
                            schemeflag = true;
                            int count = SchemeUtils.getmCallBackList().size();
                            for (int i = 0; i < count; i++) {
                                ((ISchemeCallBack) SchemeUtils.getmCallBackList().get(i)).onResult(command, object);
                            }
                        }
                        // The "fromscheme" marker is removed only when a callback list exists. If
                        // the list is null, the marker stays and a later call retries the
                        // delivery.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("fromscheme");
                        editor.apply();
                    }
                }
            }, 1000);
        }
    }

    // The container page resumes foreground
    private void notityPageAppear() {
        String strMiniInfo = MultiProcessDataHelper.getInstance().get("exitMiniInfo");
        JSONObject miniOrRedPackageObj = null;
        try {
            if (!TextUtils.isEmpty(strMiniInfo)) {
                JSONObject extraData = new JSONObject(strMiniInfo);
                miniOrRedPackageObj = new JSONObject();
                miniOrRedPackageObj.put("extraData", extraData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no stored info the argument is empty and the page gets onPageAppear() with no
        // argument. Otherwise it gets {"extraData":{...}}.
        String extraData = miniOrRedPackageObj == null ? "" : miniOrRedPackageObj.toString();
        // The stored info is deleted whether or not it parsed, so a given exit payload reaches the
        // page at most once.
        MultiProcessDataHelper.getInstance().delete("exitMiniInfo");
        String text = String.format("try{LightJSBridge.onPageAppear(%s);}catch(e){}", extraData);

        // evaluateJavascript exists from API 19. Older versions go through loadUrl.
        if (Build.VERSION.SDK_INT >= 19) {
            mRealWebView.evaluateJavascript(text, (ValueCallback) null);

        } else {
            mRealWebView.loadUrl(text);
        }
    }


    @Override
    public void onInVisible() {

        try {
            if (mGmuConfig != null && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("noWebCache")) {
                String noCache = mGmuConfig.getInputParams().getString("noWebCache");
                if ("true".equals(noCache)) { //不使用缓存，清除lastPage。
                    if (mRealWebView != null && mRealWebView.canGoBack()) {
                        mRealWebView.getWebSettings().setCacheMode(1);
                        int size = mRealWebView.copyWebBackForwardList().getSize();
                        // When the back list holds N entries, stepping by -(N - 1) lands on the
                        // first one, so a page opened with 4 entries jumps back 3 to its start
                        // page. canGoBack() guarantees N is at least 2, so the step is never 0.
                        mRealWebView.goBackOrForward(-(size - 1));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Clear the keep-screen-on flag after the page is hidden
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        String action = AppConfig.getConfig("action_stfs");
        // Only tab-bar hosts reset the shared action. The local copy keeps the old value for the
        // disappear check below.
        if (!TextUtils.isEmpty(action) && getActivity() instanceof FragmentGroup.ITabBarCallback) {
            AppConfig.setConfig("action_stfs", "");
        }

        //对应onVisible
        if (getActivity() instanceof PageBaseActivity) {
            if (!HybridCore.getInstance().getPageManager().isHiddenPage(this)) {
                if (getActivity() instanceof PageBaseActivity) {
                    boolean isStartedActivity = ((PageBaseActivity) getActivity()).isStartedActivity();
                    // The disappear event fires only for pages not opened as a started activity,
                    // and only when no action is pending or the host is a wrapper activity.
                    if (!isStartedActivity // 不是跳ActivityByGMU里打开的Activity
                            && (TextUtils.isEmpty(action) // 没有action
                            || getActivity() instanceof FragmentWrapperActivity
                    ) //是否是LayoutPage
                    ) {
                        mRealWebView.loadUrl("javascript:try{LightJSBridge.onPageDisappear();}catch(e){}");
                    }
                }
            }
        }

        // The page is told it disappeared before the base class handles the hidden state.
        super.onInVisible();

        //红点
        if (null != mRedPointerManager) {
            mRedPointerManager.setViewAppear(false);
            mRedPointerManager.hideRedPointer(); //页面不可见时，隐藏
        }

        //截屏回调
        if (observeScreenShot) {

            ScreenShotListenManager.getInstance().unRegisterScreenShotListening(onScreenShotListener);
        }

        if (getActivity() instanceof PageBaseActivity) {
            // A preloaded instance keeps the back-button listener, so it still receives back
            // presses once shown.
            if (!isPreLoad()) {// 预加载的实例不清除返回键监听
                ((PageBaseActivity) getActivity()).setBackButtonClickListener(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the milliseconds spent paused: paused at 1000 and resumed at 6000 gives 5000.
        // mResumePeriod is only set in onPause, so on a resume with no earlier pause it is still 0
        // and the raw current time is passed.
        mRealWebView.loadUrl(String.format("javascript:try{LightJSBridge.onAppResume(%s);}catch(e){}", System.currentTimeMillis() - mResumePeriod));
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumePeriod = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SplitRuleRegister.getInstance().removeFoldStateChangeListener(foldStateChangeListener);
        //页面记录的离线包数据设置
        GmuOfflinePackManager.getInstance().recordOfflinePageOut(hasRecordPageInOfflineId);
        //清理webview页面
        if (mRealWebView != null) {
            // Loading a blank page stops the current page's content while the view is torn down.
            mRealWebView.loadUrl("about:blank");
        }
        // mPluginCallback is static. Clearing it here affects every instance of this fragment.
        if (mPluginCallback != null) {
            mPluginCallback = null;
        }

        unregistEventBroadCast();
        HybridCore.getInstance().removeAppStateCallBacks(mAppStateCallback);
        if (mRedPointerManager != null) {
            mRedPointerManager.unRegister();
        }
    }

    private Bitmap mCustomLeftButtonBitmap = null;
    private String mCustomLeftButtonTitle = null;
    private String mCustomLeftButtonAction = null;

    private Bitmap mCustomRightButtonBitmap = null;
    private String mCustomRightButtonTitle = null;
    private String mCustomRightButtonAction = null;

    private Bitmap mCustomLeftButtonBitmap2 = null;
    private String mCustomLeftButtonTitle2 = null;
    private String mCustomLeftButtonAction2 = null;

    private Bitmap mCustomRightButtonBitmap2 = null;
    private String mCustomRightButtonTitle2 = null;
    private String mCustomRightButtonAction2 = null;

    public void addLeftButton(JSONObject obj, String markValue, String title, Bitmap bitmap, String url) {
        // The first call fills slot 1 while it is GONE. Later calls fill slot 2, and each further
        // call overwrites slot 2. Red-point indexes are 0 and 1 for the right slots and 2 and 3
        // for the left slots.
        if (getHeader().getLeftBtn1().getVisibility() == View.GONE) {
            // 添加左按钮
            if (getHeader().getLeftBtn1().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getLeftBtn1().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getLeftBtn1().setVisibility(View.VISIBLE);

            mCustomLeftButtonTitle = title;
            mCustomLeftButtonBitmap = bitmap;
            mCustomLeftButtonAction = url;

            // A bitmap takes precedence over a title. With both null, the button keeps its
            // previous text and background.
            if (mCustomLeftButtonBitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomLeftButtonBitmap);
                getHeader().getLeftBtn1().setBackgroundDrawable(drawable);
                getHeader().getLeftBtn1().setText(null);
            } else if (mCustomLeftButtonTitle != null) {
                getHeader().getLeftBtn1().setText(mCustomLeftButtonTitle);
                getHeader().getLeftBtn1().setBackgroundDrawable(null);
            }

            //字符串,设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 2);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 2, markValue);
                if (getHeader().getLeftBtn1().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getLeftBtn1().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(2);
                getHeader().getLeftBtn1().setTag(mCustomLeftButtonAction);
            }
            getHeader().getLeftBtn1().requestLayout();
        } else {
            // 添加左按钮2
            if (getHeader().getLeftBtn2().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getLeftBtn2().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getLeftBtn2().setVisibility(View.VISIBLE);

            mCustomLeftButtonTitle2 = title;
            mCustomLeftButtonBitmap2 = bitmap;
            mCustomLeftButtonAction2 = url;

            if (mCustomLeftButtonBitmap2 != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomLeftButtonBitmap2);
                getHeader().getLeftBtn2().setBackgroundDrawable(drawable);
                getHeader().getLeftBtn2().setText(null);
            } else if (mCustomLeftButtonTitle2 != null) {
                getHeader().getLeftBtn2().setText(mCustomLeftButtonTitle2);
                getHeader().getLeftBtn2().setBackgroundDrawable(null);
            }

            //字符串，设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 3);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 3, markValue);
                if (getHeader().getLeftBtn2().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getLeftBtn2().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(3);
                getHeader().getLeftBtn2().setTag(mCustomLeftButtonAction2);
            }

            getHeader().getLeftBtn2().requestLayout();
        }
    }

    /**
     * Same slot rules as addLeftButton, using red-point indexes 0 and 1. No relayout is requested
     * here.
     */
    public void addRightButton(JSONObject obj, String markValue, String title, Bitmap bitmap, String url) {
        if (getHeader().getRightBtn1().getVisibility() == View.GONE) {
            // 添加右按钮
            if (getHeader().getRightBtn1().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getRightBtn1().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getRightBtn1().setVisibility(View.VISIBLE);
            mCustomRightButtonTitle = title;
            mCustomRightButtonBitmap = bitmap;
            mCustomRightButtonAction = url;

            if (mCustomRightButtonBitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomRightButtonBitmap);
                getHeader().getRightBtn1().setBackgroundDrawable(drawable);
                getHeader().getRightBtn1().setText(null);
            } else if (mCustomRightButtonTitle != null) {
                getHeader().getRightBtn1().setText(mCustomRightButtonTitle);
                getHeader().getRightBtn1().setBackgroundDrawable(null);
            }

            //字符串,设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 0);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 0, markValue);
                if (getHeader().getRightBtn1().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getRightBtn1().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(0);
                getHeader().getRightBtn1().setTag(mCustomRightButtonAction);
            }
        } else {
            // 添加右按钮2
            if (getHeader().getRightBtn2().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getRightBtn2().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getRightBtn2().setVisibility(View.VISIBLE);
            mCustomRightButtonTitle2 = title;
            mCustomRightButtonBitmap2 = bitmap;
            mCustomRightButtonAction2 = url;

            if (mCustomRightButtonBitmap2 != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomRightButtonBitmap2);
                getHeader().getRightBtn2().setBackgroundDrawable(drawable);
                getHeader().getRightBtn2().setText(null);
            } else if (mCustomRightButtonTitle2 != null) {
                getHeader().getRightBtn2().setText(mCustomRightButtonTitle2);
                getHeader().getRightBtn2().setBackgroundDrawable(null);
            }

            //字符串,设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 1);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 1, markValue);
                if (getHeader().getRightBtn2().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getRightBtn2().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(1);
                getHeader().getRightBtn2().setTag(mCustomRightButtonAction2);
            }
        }
    }

    @Override
    public void onLeft2ButtonClicked(View view) {
        // The stored slot-2 action takes precedence. The view tag is used only when that field is
        // null.
        String text = mCustomLeftButtonAction2;
        if (null == text) {
            text = (String) view.getTag();
        }
        // Unlike the right-hand handler, an action with an unrecognised prefix is only logged, and
        // the base handler is not called.
        if (null != text) {
            if (text.startsWith("http:") || text.startsWith("https://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("gmu://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("javascript:")) {
                mRealWebView.loadUrl(text);
            }
            informationCollect(text, "navi_left_1");
            return;
        } else {
            super.onLeft2ButtonClicked(view);
        }
    }

    @Override
    public void onRight2ButtonClicked(View view) {
        String text = mCustomRightButtonAction2;
        if (null == text) {
            text = (String) view.getTag();
        }
        if (null != text) {
            // http, https and gmu targets are all opened as a GMU in the current activity.
            if (text.startsWith("http:") || text.startsWith("https://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("gmu://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("javascript:")) {
                mRealWebView.loadUrl(text);
            } else {
                super.onRight2ButtonClicked(view);
            }
            // Any non-null action is logged, including ones handed on to the base handler.
            informationCollect(text, "navi_right_1");
        } else {
            super.onRight2ButtonClicked(view);
        }
    }

    //移除左侧按钮
    public void removeLeftButton() {
        // Slot 2 is removed before slot 1, so removals undo additions in reverse order.
        if (getHeader().getLeftBtn2().getVisibility() == View.VISIBLE) {
            // 删除左按钮2
            getHeader().getLeftBtn2().setVisibility(View.GONE);
            getHeader().getLeftBtn2().setText(null);
            getHeader().getLeftBtn2().setBackgroundDrawable(null);
            mCustomLeftButtonTitle = null;
            mCustomLeftButtonBitmap = null;
            mCustomLeftButtonAction = null;
            mRedPointerManager.deleteRedPointer(3);
        } else {
            String action = (String)getHeader().getLeftBtn1().getTag();
            String markTag = null;
            if (null != mRedPointView[2]) {
                markTag = (String) mRedPointView[2].getTag(ResUtil.getID(getActivity(), "markTag"));
            }
            // Slot 1 is cleared only if it carries an action tag or a red-point mark tag. A bare
            // slot is left alone.
            if (null != action || null != markTag) {
                // 删除左按钮1
                getHeader().getLeftBtn1().setVisibility(View.GONE);
                getHeader().getLeftBtn1().setText(null);
                getHeader().getLeftBtn1().setBackgroundDrawable(null);
                mCustomLeftButtonTitle = null;
                mCustomLeftButtonBitmap = null;
                mCustomLeftButtonAction = null;
                mRedPointerManager.deleteRedPointer(2);
            }
        }

    }

    //移除右侧按钮
    public void removeRightButton() {

        // Slot 2 goes first when visible. Otherwise slot 1 is cleared unconditionally.
        if (getHeader().getRightBtn2().getVisibility() == View.VISIBLE) {
            // 删除右按钮2
            getHeader().getRightBtn2().setVisibility(View.GONE);
            getHeader().getRightBtn2().setText(null);
            getHeader().getRightBtn2().setBackgroundDrawable(null);
            mCustomRightButtonTitle2 = null;
            mCustomRightButtonBitmap2 = null;
            mCustomRightButtonAction2 = null;

            mRedPointerManager.deleteRedPointer(1);
        } else {
            // 删除右按钮1
            getHeader().getRightBtn1().setVisibility(View.GONE);
            getHeader().getRightBtn1().setText(null);
            getHeader().getRightBtn1().setBackgroundDrawable(null);
            mCustomRightButtonTitle = null;
            mCustomRightButtonBitmap = null;
            mCustomRightButtonAction = null;
            mRedPointerManager.deleteRedPointer(0);
        }
    }

    @Override
    public IWebviewInterface getWebView() {
        return mRealWebView;
    }

    @Override
    public Map<String, String> outputParams() {
        // Only the text between the first and second "?" is parsed. For "p.html?x=1&y=%20&z" this
        // gives x="1", y=" ", z="". A pair like "a=b=c" keeps only "b". A later duplicate key
        // overwrites an earlier one.
        String[] parms = getWebView().getUrl().split("\\?");
        Map<String, String> params = new HashMap<>();
        if (parms.length > 1) {
            String[] queryArray = parms[1].split("&");
            for (String s : queryArray) {
                String[] param = s.split("=");
                if (param.length > 1) {
                    // The one-argument decode uses the platform default charset.
                    params.put(param[0], URLDecoder.decode(param[1]));
                } else {
                    params.put(param[0], "");
                }
            }
        }
        return params;
    }

    private OnPageLoadListener pageLoadListener;

    @Override
    public void setPageLoadingListener(OnPageLoadListener listener) {
        this.pageLoadListener = listener;
    }

    //注册应用前后台状态回调
    private void setAPPStateListener() {
        HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
    }

    private HybridCore.IAppStateCallback mAppStateCallback;

    /**
     * Returns the cached URL if set. Otherwise it composes one from startPage. The input display
     * adapter is registered and the URL cached only on the first successful composition. A null
     * result caches nothing, so a later call tries again.
     */
    private String prurl() {

        String ret = mUrl;
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        // Without input params there is nothing to compose from.
        if (mInputParam == null) {
            return null;
        }

        String startPage = mInputParam.optString("startPage");
        ret = mRealWebView.composeUrl(startPage, mGmuConfig);
        if (null != ret) {
            registerInputDisplayAdapter();
            mUrl = ret;
            return mUrl;
        } else {
            return null;
        }
    }

    //打开摄像头权限检查
    private boolean checkCameraPermission() {
        // Checks the grant for this package through the package manager of the application
        // context, not the fragment's activity.
        int perm = HybridCore.getInstance().getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, HybridCore.getInstance().getContext().getPackageName());
        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the system camera with the photo written to imageUri. A null activity means the
     * intent is built but nothing is launched.
     */
    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 the camera app needs this grant to access a content URI passed as the
            // output target.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定照片保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        if (activity != null)
            activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Static, so shared by every instance of this fragment.
     */
    private static IPluginCallback mPluginCallback;
    private BadgeRedView[] mRedPointView;
    private RedPointerManager mRedPointerManager;
    /**
     * Set once extras have been delivered by schemeCallback.
     */
    private Boolean schemeflag;
    /**
     * Time of the last onPause, used to compute the paused duration on resume.
     */
    private long mResumePeriod;

    private Boolean observeScreenShot;
    private final ScreenShotListenManager.DefaultOnScreenShotListener onScreenShotListener;

    private SplitRuleRegister.FoldStateChangeListener foldStateChangeListener;
    private String hasRecordPageInOfflineId;

}
