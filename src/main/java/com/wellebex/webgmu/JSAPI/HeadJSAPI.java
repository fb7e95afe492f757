/*
 * Bridges JavaScript calls from a hybrid page to the native navigation bar, the status bar and the
 * bottom system navigation bar of the current page. Each public method checks its JSONObject
 * parameters and reports failure or success to the page through the shared IPluginCallback. The UI
 * work is then posted to the main thread, which looks up the current page through HybridCore's
 * PageManager, changes the header or bars, and records the change with save2GmuConfig.
 * setPluginCallback must run before any other call. mTargetPageid carries state between addButton
 * calls. Most methods reply with success before the posted work runs; setAlpha replies from inside
 * the posted task, and setNavigationBarStyle does the same once its checks pass.
 */
package com.wellebex.webgmu.JSAPI;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.ISearchHeaderCallBack;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.ColorUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.JsApiParamsCheckUtil;
import com.wellebex.gmubase.widget.NavBarLayout;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadJSAPI {

    /**
     * Receives every success and failure reply. Several paths dereference it without a null check,
     * so it has to be set through setPluginCallback before any API method is called.
     */
    private IPluginCallback mPluginCallback = null;
    /**
     * Target page id for addButton. It is only overwritten when a call carries "pageid", so a
     * later call without one still targets the page named by an earlier call.
     */
    private String mTargetPageid = null;

    public void setPluginCallback(IPluginCallback callback) {
        mPluginCallback = callback;
    }

    /**
     * Adds a left or right header button from "action", with optional "title", "tag", "badges",
     * "icon", "position" and "pageid". It writes the button into the target page's config and
     * draws it only when the target is the page currently shown.
     */
    public void addButton(final JSONObject params) {
        try {
            if (params == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[action]");
                }
                return;
            }
            if (!params.has("action")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[action]");
                }
                return;
            }
            // The trimmed value is used only for the emptiness test. The stored and dispatched
            // action keeps any surrounding spaces, so "  go " is accepted and passed on as "  go
            // ".
            final String finalAction = params.getString("action");
            if (TextUtils.isEmpty(finalAction.trim())) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[action]不能为空");
                }
                return;
            }
            // Success is sent here, before the icon is loaded and before the UI is touched. An
            // exception further down this method still reaches the catch block, so the page can
            // get a 10004 failure after this success reply.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(null);
            }
            if (params.has("pageid")) {
                mTargetPageid = params.optString("pageid");
            }
            String title = "";
            String tag = "";
            JSONObject badges = null;
            if (params.has("title")) {
                title = params.getString("title");
            }
            if (params.has("tag")) {
                tag = params.getString("tag");
            }
            if (params.has("badges")) {
                badges = params.getJSONObject("badges");
            }

            Bitmap bitmap = null;
            String imageUrl = null;
            if (params.has("icon")) {
                imageUrl = params.getString("icon");
                if (imageUrl.startsWith("http:") || imageUrl.startsWith("https://")) {
                    // The image is fetched on the calling thread, before anything is posted to the
                    // main thread.
                    bitmap = ImageTool.getImageFromUrl(imageUrl);
                    imageUrl = "base64://" + ImageTool.bitmapToBase64(bitmap);
                } else if (imageUrl.startsWith("base64://")) {
                    bitmap = ImageTool.base64ToBitmap(imageUrl.substring("base64://".length()));
                } else {
                    // Any other value is treated as a name in the GMU icon folder, resolved
                    // against the current activity.
                    bitmap = ImageTool.getImageFromGmuIconFolder(HybridCore.getInstance().getPageManager()
                            .getCurrentActivity(), imageUrl);
                    imageUrl = "base64://" + ImageTool.bitmapToBase64(bitmap);
                }

            }
            // Any position other than "left" (compared case-insensitively) means right. A missing
            // "position" also means right.
            boolean isRight = true;
            if (params.has("position") && "left".equalsIgnoreCase(params.getString("position"))) {
                isRight = false;
            }

            // Copies into final locals so the anonymous Runnable below can capture them.
            final String finalImageUrl = imageUrl;
            final String finalTitle = title;
            final boolean finalIsRight = isRight;
            final JSONObject finalBadges = badges;
            final String finalTag = tag;
            final Bitmap finalBitmap = bitmap;

            // View and fragment access happens on the main thread. The page lookup is done when
            // the task runs, not when the call was made.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebGMUFragment fragment = null;
                    String pageId = "";
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    // Pages that are not a WebGMUFragment get no button and no config change.
                    if (pageManager.getCurrentPage() instanceof WebGMUFragment) {
                        fragment = (WebGMUFragment) pageManager.getCurrentPage();
                        // pageId keeps its "" default unless a target id is set. When the target
                        // differs from the current page, the button config is written to the
                        // target page instead. The current page's id remains in pageId, which
                        // later stops the live draw.
                        if (fragment != null && !TextUtils.isEmpty(mTargetPageid)) {
                            pageId = fragment.getPageId();
                            if (pageId != null && !pageId.equals(mTargetPageid)) {
                                fragment = (WebGMUFragment) pageManager.getPage(mTargetPageid);
                            }
                        }
                        // putOpt skips null values, so without an "icon" key the stored config has
                        // only "title" and "action". Title defaults to "".
                        JSONObject conf = new JSONObject();
                        try {
                            conf.putOpt("icon", finalImageUrl);
                            conf.putOpt("title", finalTitle);
                            conf.putOpt("action", finalAction);
                            if (finalIsRight) {
                                if (fragment != null) {
                                    fragment.save2GmuConfig("right_item", conf);
                                }
                            } else {
                                if (fragment != null) {
                                    fragment.save2GmuConfig("left_item", conf);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Draws only when the current page id equals the target. Example: with
                        // current "p1" and target "p2", the config goes to p2 and nothing is
                        // drawn. With no target ever set, pageId stays "" and mTargetPageid is
                        // null, so nothing is drawn.
                        if (pageId != null && pageId.equals(mTargetPageid)) {
                            if (fragment == null) {
                                return;
                            }
                            if (finalIsRight) {
                                fragment.addRightButton(finalBadges, finalTag, finalTitle, finalBitmap, finalAction);
                            } else {
                                fragment.addLeftButton(finalBadges, finalTag, finalTitle, finalBitmap, finalAction);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Covers JSON type errors such as a non-object "badges" and any failure while loading
            // the icon, both reported as 10004.
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * Sets both header titles. The "title" and "subtitle" strings must both pass
     * JsApiParamsCheckUtil, which is handed the callback; if it returns false, the method stops
     * without posting.
     */
    public void setSubtitle(JSONObject params) {
        try {
            //如果校验成功，finalTitle中才有值
            if (!JsApiParamsCheckUtil.checkStringParams(params, mPluginCallback, "title")) {
                return;
            }
            //如果校验成功，finalSubTitle中才有值
            if (!JsApiParamsCheckUtil.checkStringParams(params, mPluginCallback, "subtitle")) {
                return;
            }
            // optString is read after validation, so the values seen here are the ones the check
            // accepted.
            final String finalTitle = params.optString("title");
            final String finalSubTitle = params.optString("subtitle");
            mPluginCallback.sendSuccessInfoJavascript(null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    // The config is saved on the page object itself, whether fragment or activity.
                    // The visible header, by contrast, belongs to the container activity, resolved
                    // on the next lines.
                    if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                        ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("title", finalTitle);
                        ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("subtitle", finalSubTitle);
                    } else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                        ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("title", finalTitle);
                        ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("subtitle", finalSubTitle);
                    }
                    FragmentActivity activity = pageManager.getContainerActivity(pageManager.getCurrentPage());
                    // Only a PageBaseActivity container has a NavBarLayout header. Otherwise the
                    // titles are saved but not shown.
                    if (activity instanceof PageBaseActivity) {
                        NavBarLayout header = ((PageBaseActivity) activity).getHeader();
                        header.setTitle(finalTitle);
                        header.setSecondTitle(finalSubTitle);
                    }
                }
            });
        } catch (Exception e) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * Removes the left or right header button from the current WebGMUFragment, and deletes its
     * stored config entry.
     */
    public void removeButton(JSONObject params) {

        try {
            // Success is reported before the position is read, so a later JSONException gives the
            // page a success and then a 10004 failure.
            mPluginCallback.sendSuccessInfoJavascript(null);
            final boolean isRight;
            // A null params or missing "position" removes the right button; only "left" (any case)
            // selects the left one.
            if (params == null || !params.has("position")) {
                isRight = true;
            } else {
                if ("left".equalsIgnoreCase(params.getString("position"))) {
                    isRight = false;
                } else {
                    isRight = true;
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The current page is looked up again for each call, so removal applies to
                    // whatever page is on screen when the task runs.
                    if (HybridCore.getInstance().getPageManager()
                            .getCurrentPage() instanceof WebGMUFragment) {
                        if (isRight) {
                            ((WebGMUFragment) HybridCore.getInstance().getPageManager()
                                    .getCurrentPage())
                                    .save2RemoveGmuConfig("right_item", null);
                            ((WebGMUFragment) HybridCore.getInstance().getPageManager()
                                    .getCurrentPage())
                                    .removeRightButton();

                        } else {
                            ((WebGMUFragment) HybridCore.getInstance().getPageManager()
                                    .getCurrentPage())
                                    .save2RemoveGmuConfig("left_item", null);
                            ((WebGMUFragment) HybridCore.getInstance().getPageManager()
                                    .getCurrentPage())
                                    .removeLeftButton();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }

    }

    /**
     * Sets the header and status bar colour from "color". A value that Color.parseColor rejects is
     * replaced by the default colour, not reported as an error.
     */
    public void setBackgroundColor(JSONObject params) {
        try {
            String value = null;
            if (!JsApiParamsCheckUtil.checkStringParams(params, mPluginCallback, "color")) {
                return;
            } else {
                try {
                    value = params.getString("color").trim();
                    // Called only to test the string. For example, "#3366FF" passes and is used as
                    // is, while "blueish" throws and falls through to the fallback.
                    Color.parseColor(value);
                } catch (Exception e) {
                    // The fallback is the navigation bar background colour from the main GMU
                    // config. Integer.MIN_VALUE marks that no colour is configured, and then red
                    // is used.
                    int color = GmuManager.getInstance().getMainGmuConfig().getStyleColor("navigationbar",
                            "backgroundColor");
                    if (color == Integer.MIN_VALUE) {
                        color = Color.RED;
                    }
                    // Turns the fallback int back into a hex string, so the saved config and the
                    // later parseColor both work on a string.
                    value = ColorUtils.ToHexEncoding(color);
                }
            }
            // Success is sent after the colour is settled but before it is applied.
            mPluginCallback.sendSuccessInfoJavascript(null);
            final String finalValue = value;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                        ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("backgroundColor", finalValue);
                    } else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                        ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("backgroundColor", finalValue);
                    }
                    FragmentActivity activity = pageManager.getContainerActivity(pageManager.getCurrentPage());
                    if (activity instanceof PageBaseActivity) {
                        NavBarLayout header = ((PageBaseActivity) activity).getHeader();
                        // The same colour goes to both the header background and the status bar,
                        // and is parsed again from the string on the UI thread.
                        header.setBackgroundColor(Color.parseColor(finalValue));
                        ((PageBaseActivity) activity).setStatusBarColor(Color.parseColor(finalValue));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * Sets the header title and clears the subtitle, both on screen and in the saved config. A
     * prior setSubtitle value therefore does not survive a setTitle.
     */
    public void setTitle(JSONObject params) {
        try {
            //如果校验成功，finalTitle中才有值
            if (!JsApiParamsCheckUtil.checkStringParams(params, mPluginCallback, "title")) {
                return;
            }
            final String finalTitle = params.optString("title");
            mPluginCallback.sendSuccessInfoJavascript(null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                        ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("title", finalTitle);
                        ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("subtitle", "");
                    } else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                        ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("title", finalTitle);
                        ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("subtitle", "");
                    }
                    FragmentActivity activity = pageManager.getContainerActivity(pageManager.getCurrentPage());
                    if (activity instanceof PageBaseActivity) {
                        NavBarLayout header = ((PageBaseActivity) activity).getHeader();
                        header.setTitle(finalTitle);
                        header.setSecondTitle("");
                    }
                }
            });
        } catch (Exception e) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    //设置系统状态栏的状态
    public void setSystemStatusBar(JSONObject params) {

        // Shows or hides the status bar for the current WebGMUFragment from the "hidden" flag, and
        // saves the choice under "statusBarHidden".
        try {
            if (params == null || !params.has("hidden")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[hidden]");
                }
                return;
            }

            // The page is read on the calling thread and captured, so the posted task acts on this
            // page even if another page is current by the time it runs.
            Object page = HybridCore.getInstance().getPageManager().getCurrentPage();


            if (page instanceof WebGMUFragment) {
                // A value that is neither a boolean nor a "true"/"false" string falls back to
                // false, which shows the status bar.
                if (params.optBoolean("hidden", false)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((PageBaseFragment) page).setStatusBarHidden(true);
                            ((PageBaseFragment) page).save2GmuConfig("statusBarHidden", true);

                        }
                    });

                } else {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((PageBaseFragment) page).setStatusBarHidden(false);
                            ((PageBaseFragment) page).save2GmuConfig("statusBarHidden", false);
                        }
                    });

                }
            }

            // Success is reported for any page type, including pages that are not a
            // WebGMUFragment, where nothing was changed.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Forwards clicks from the native search header to the page as {"result": v, "status":
     * "click"}, sent as a success reply. It returns null to the header for every click.
     */
    private ISearchHeaderCallBack searchHeaderCallBack = new ISearchHeaderCallBack() {
        @Override
        public String searchOnClick(String v) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", v);
                jsonObject.put("status", "click");
                mPluginCallback.sendSuccessInfoJavascript(jsonObject, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    //初始化搜索类型头
    public void setSearchView(JSONObject params) {
        // Builds the custom search header on the current WebGMUFragment from params and saves
        // params under "search". On the paths shown, no success reply is sent.
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Page type and header presence are checked on the main thread. If either
                    // check fails, the task returns without any reply to the page.
                    Object page = HybridCore.getInstance().getPageManager().getCurrentPage();

                    if (!(page instanceof WebGMUFragment)) {
                        return;
                    }
                    final WebGMUFragment fragment = (WebGMUFragment) page;
                    if (fragment.getHeader() == null) {
                        return;
                    }

                    // The null check on params runs only after a WebGMUFragment with a header is
                    // found. On other pages a null params gets no failure reply.
                    if (params == null) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:");
                        }
                        return;
                    }

                    // Click events from the new header come back through searchHeaderCallBack,
                    // which needs the same mPluginCallback.
                    fragment.initCustomSearchHeader(params, searchHeaderCallBack);

                    fragment.save2GmuConfig("search", params);
                }
            });
        } catch (Exception e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Applies header visibility, header alpha, status bar visibility and text style, and bottom
     * system navigation bar colour and button style. Every optional value is checked before
     * anything is posted, so one bad value rejects the whole call with no UI change.
     */
    public void setNavigationBarStyle(final JSONObject params) {
        // "show" is required. Its value is read later with optBoolean, so a non-boolean gives
        // false and hides the header.
        if (params == null || !params.has("show")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[show]");
            }
            return;
        }
        if (params.has("alpha")) {
            // Only an empty or blank alpha is rejected here. A non-numeric value such as "abc"
            // passes and is later turned into 0.
            if (TextUtils.isEmpty(params.optString("alpha")) || TextUtils.isEmpty(params.optString("alpha").trim())) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[alpha]");
                }
                return;
            }
        }

        // A JSON null is skipped. Otherwise getBoolean must accept the value; true, false, "true"
        // or "false" pass, while "yes" gives a 10002 failure.
        if (params.has("statusBarHidden") && !params.isNull("statusBarHidden")) {
            try {
                params.getBoolean("statusBarHidden");
            } catch (JSONException e) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[statusBarHidden]");
                }
                return;
            }

        }

        // Only the exact lowercase strings "black" and "white" are accepted. "Black" is rejected.
        if (params.has("statusBarStyle") && !params.isNull("statusBarStyle")) {
            String statusStyle = params.optString("statusBarStyle", "");
            if ((TextUtils.isEmpty(statusStyle) || (!"black".equals(statusStyle) && !"white".equals(statusStyle)))) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[statusBarStyle]");
                }
                return;
            }
        }

        //bottomNavigationBarActionStyle
        //bottomNavigationBarBackgroundColor
        if (params.has("bottomNavigationBarActionStyle") && !params.isNull("bottomNavigationBarActionStyle")) {
            // Same rule as statusBarStyle: only "black" or "white". The failure message names the
            // parameter without its "bottom" prefix.
            String bottomNavigationBarActionStyle = params.optString("bottomNavigationBarActionStyle", "");
            if ((TextUtils.isEmpty(bottomNavigationBarActionStyle) || (!"black".equals(bottomNavigationBarActionStyle) && !"white".equals(bottomNavigationBarActionStyle)))) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[navigationBarActionStyle]");
                }
                return;
            }

        }

        // Validated with Color.parseColor so the later parse on the UI thread cannot fail for this
        // value.
        if (params.has("bottomNavigationBarBackgroundColor") && !params.isNull("bottomNavigationBarBackgroundColor")) {
            String navigationBarBackgroundColor = params.optString("bottomNavigationBarBackgroundColor", "");
            try {
                Color.parseColor(navigationBarBackgroundColor);
            } catch (Exception e) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[navigationBarBackgroundColor]");
                }
                return;
            }

        }

        // The UI work runs through HybridCore.mainHandler. Success is sent at the end of this
        // task, after everything has been applied.
        HybridCore.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PageManager pageManager = HybridCore.getInstance().getPageManager();
                FragmentActivity activity = pageManager.getContainerActivity(pageManager.getCurrentPage());
                NavBarLayout header = null;
                if (activity instanceof PageBaseActivity) {
                    header = ((PageBaseActivity) activity).getHeader();
                }
                // Without a PageBaseActivity header the task returns early, and the page never
                // gets a success or failure reply.
                if (header == null) {
                    return;
                }
                // The fill-empty-position view from the base layout is shown or hidden together
                // with the header.
                boolean show = params.optBoolean("show");
                if (show) {
                    header.setVisibility(View.VISIBLE);
                    ((PageBaseActivity) activity).getBaseLayout().getFillEmptyPositionView().setVisibility(View.VISIBLE);
                } else {
                    header.setVisibility(View.GONE);
                    ((PageBaseActivity) activity).getBaseLayout().getFillEmptyPositionView().setVisibility(View.GONE);
                }
                if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                    ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("show", show);
                } else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                    ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("show", show);
                }

                // Alpha is applied after visibility, so with "show" false the header is GONE and
                // the alpha is neither applied nor saved.
                if (params.has("alpha")) {
                    if (activity instanceof PageBaseActivity) {
                        header = ((PageBaseActivity) activity).getHeader();
                    }
                    if (header == null) {
                        return;
                    }
                    // optDouble also parses numeric strings. A value like "abc" gives NaN and is
                    // treated as 0, fully transparent.
                    double alpha = params.optDouble("alpha");
                    if (Double.isNaN(alpha)) {
                        alpha = 0d;
                    }

                    // Clamps alpha to 0..1. For example, 1.7 becomes 1.0, giving 255; 0.5 gives
                    // (int) 127.5 = 127; -2 gives 0.
                    alpha = alpha > 1.0 ? 1.0 : alpha;
                    alpha = alpha < 0.0 ? 0.0 : alpha;
                    // The header background takes a 0..255 int, while the fill view takes a 0..1
                    // float. The stored "alpha" is the int, as a string, e.g. "127".
                    if (header.getVisibility() == View.VISIBLE) {
                        header.getBackground().setAlpha((int) (255 * alpha));
                        ((PageBaseActivity) activity).getBaseLayout().getFillEmptyPositionView().setAlpha((float) alpha);
                        // The status bar content fades with the header only when the status bar
                        // colour is not black.
                        if (((PageBaseActivity) activity).getBaseLayout().getStatusBarColor() != Color.BLACK) {
                            ((PageBaseActivity) activity).getBaseLayout().getStatusbarContent().setAlpha((float) alpha);
                        }
                        if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                            ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("alpha", "" + (int) (255 * alpha));
                        } else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                            ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("alpha", "" + (int) (255 * alpha));
                        }
                    }
                }
                // The remaining settings act on the page itself, fragment or activity, rather than
                // on the container's header.
                Object page = pageManager.getCurrentPage();

                // For a fragment page, the change is applied only when its activity is a
                // PageBaseActivity, and it is saved only in that case.
                if (params.has("statusBarHidden") && !params.isNull("statusBarHidden")) {
                    boolean hidden = params.optBoolean("statusBarHidden", false);
                    if (page instanceof PageBaseFragment) {
                        if (((PageBaseFragment) page).getActivity() instanceof PageBaseActivity) {
                            ((PageBaseActivity) (((PageBaseFragment) page).getActivity())).setStatusBarHidden(hidden);
                            ((PageBaseFragment) page).save2GmuConfig("statusBarHidden", hidden);

                        }
                    } else if (page instanceof PageBaseActivity) {
                        ((PageBaseActivity) page).setStatusBarHidden(hidden);
                        ((PageBaseActivity) page).save2GmuConfig("statusBarHidden", hidden);
                    }

                }

                // Validation already limited the value to "black" or "white". An unknown value
                // would simply match neither branch.
                if (params.has("statusBarStyle")) {
                    String statusStyle = params.optString("statusBarStyle", "");
                    if (page instanceof PageBaseFragment) {
                        if ("black".equals(statusStyle)) {
                            ((PageBaseFragment) page).setStatusBarTextColor(Color.BLACK);
                            ((PageBaseFragment) page).save2GmuConfig("statusBarStyle", "black");
                        } else if ("white".equals(statusStyle)) {
                            ((PageBaseFragment) page).setStatusBarTextColor(Color.WHITE);
                            ((PageBaseFragment) page).save2GmuConfig("statusBarStyle", "white");
                        }
                    } else if (page instanceof PageBaseActivity) {
                        if ("black".equals(statusStyle)) {
                            ((PageBaseActivity) page).setStatusBarTextColor(Color.BLACK);
                            ((PageBaseActivity) page).save2GmuConfig("statusBarStyle", "black");
                        } else if ("white".equals(statusStyle)) {
                            ((PageBaseActivity) page).setStatusBarTextColor(Color.WHITE);
                            ((PageBaseActivity) page).save2GmuConfig("statusBarStyle", "white");
                        }
                    }
                }

                // The bar colour is applied as an int and saved as the original string, under the
                // key "navigationBarBackgroundColor" without the "bottom" prefix.
                if (params.has("bottomNavigationBarBackgroundColor") && !params.isNull("bottomNavigationBarBackgroundColor")) {
                    String navigationBarBackgroundColor = params.optString("bottomNavigationBarBackgroundColor", "");
                    if (page instanceof PageBaseFragment) {
                        ((PageBaseFragment) page).setNavigationBarBackgroundColor(Color.parseColor(navigationBarBackgroundColor));
                        ((PageBaseFragment) page).save2GmuConfig("navigationBarBackgroundColor", navigationBarBackgroundColor);

                    } else if (page instanceof PageBaseActivity) {
                        ((PageBaseActivity) page).setNavigationBarBackgroundColor(Color.parseColor(navigationBarBackgroundColor));
                        ((PageBaseActivity) page).save2GmuConfig("navigationBarBackgroundColor", navigationBarBackgroundColor);

                    }
                }

                // "black" maps to setNavigationBarStyle(true) and "white" to false. The value is
                // saved under "navigationBarActionStyle".
                if (params.has("bottomNavigationBarActionStyle")) {
                    String navigationBarActionStyle = params.optString("bottomNavigationBarActionStyle", "");
                    if (page instanceof PageBaseFragment) {
                        if ("black".equals(navigationBarActionStyle)) {
                            ((PageBaseFragment) page).setNavigationBarStyle(true);
                            ((PageBaseFragment) page).save2GmuConfig("navigationBarActionStyle", "black");
                        } else if ("white".equals(navigationBarActionStyle)) {
                            ((PageBaseFragment) page).setNavigationBarStyle(false);
                            ((PageBaseFragment) page).save2GmuConfig("navigationBarActionStyle", "white");
                        }
                    } else if (page instanceof PageBaseActivity) {
                        if ("black".equals(navigationBarActionStyle)) {
                            ((PageBaseActivity) page).setNavigationBarStyle(true);
                            ((PageBaseActivity) page).save2GmuConfig("navigationBarActionStyle", "black");
                        } else if ("white".equals(navigationBarActionStyle)) {
                            ((PageBaseActivity) page).setNavigationBarStyle(false);
                            ((PageBaseActivity) page).save2GmuConfig("navigationBarActionStyle", "white");
                        }
                    }
                }

                // Reached only when a header exists. It reports success after all the requested
                // settings have been applied.
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(null);
                }

            }
        });
    }

    // 动态设置NavigationBar alpha
    public void setAlpha(final JSONObject params) {

        // Fades the header, fill view and (unless the status bar is black) status bar content,
        // using the same 0..1 clamp and NaN rule as setNavigationBarStyle. The "alpha" string must
        // first pass JsApiParamsCheckUtil.
        if (!JsApiParamsCheckUtil.checkStringParams(params, mPluginCallback, "alpha")) {
            return;
        }

        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    FragmentActivity activity = pageManager.getContainerActivity(pageManager.getCurrentPage());
                    NavBarLayout header = null;
                    if (activity instanceof PageBaseActivity) {
                        header = ((PageBaseActivity) activity).getHeader();
                    }
                    if (header == null) {
                        return;
                    }
                    // Example: "0.25" gives 0.25, and the header background gets (int) 63.75 = 63,
                    // saved as "63"; "2" clamps to 1.0 and gives 255.
                    double alpha = params.optDouble("alpha");
                    if (Double.isNaN(alpha)) {
                        alpha = 0d;
                    }
                    alpha = alpha > 1.0 ? 1.0 : alpha;
                    alpha = alpha < 0.0 ? 0.0 : alpha;
                    if (header.getVisibility() == View.VISIBLE) {
                        header.getBackground().setAlpha((int) (255 * alpha));
                        ((PageBaseActivity) activity).getBaseLayout().getFillEmptyPositionView().setAlpha((float) alpha);
                        if (((PageBaseActivity) activity).getBaseLayout().getStatusBarColor() != Color.BLACK) {
                            ((PageBaseActivity) activity).getBaseLayout().getStatusbarContent().setAlpha((float) alpha);
                        }
                        if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                            ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("alpha", "" + (int) (255 * alpha));
                        } else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                            ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("alpha", "" + (int) (255 * alpha));
                        }
                    }
                    // Success is sent from the posted task. It is sent even when the header is
                    // hidden and nothing changed, but not when no header exists.
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(null);
                    }
                }
            });
        } catch (Exception e) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }

    }

}
