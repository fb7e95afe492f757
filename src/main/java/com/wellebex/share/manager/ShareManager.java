/*
 * Builds a list of share channels, shows it as an action sheet and hands the chosen share content
 * to a widget, or shares straight to one named channel. The constructor loads IShareWidget2
 * implementations by name through ServiceLoader. setShareParams stores the content and rebuilds
 * the channel list from those widgets or from per-channel GMU configs. It also keeps each config
 * in mAppIdConfigs under the widget's name, so later lookups can find it by getName().
 * showShareDialog and the click listener lead to startShare, which fills empty values from the
 * config's input params and dispatches. share(...) does the same resolution for one channel type
 * without the dialog.
 */
package com.wellebex.share.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.DialogUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.plugin.ClassManager;
import com.wellebex.share.ShareFileUtils;
import com.wellebex.share.SystemShare;
import com.wellebex.share.consts.WidgetNameConstants;
import com.wellebex.share.dialog.ActionSheetDialog;
import com.wellebex.share.utils.CheckClientUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.CopyShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.share.widget.IShareWidget2;
import com.wellebex.share.widget.MoreShareWidget;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.ServiceLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 暴露给外界使用分享的管理类
 */
public class ShareManager {

    /**
     * Content types compared against mType or a share() shareType. SHARE_TYPE_WEBPAGE is the
     * default and the only type whose empty title, description and url are filled from input
     * params. SHARE_TYPE_WXMINIPROGRAM is the only type that fills the mini-program fields.
     * SHARE_TYPE_FILE is acted on only by the system channel in share().
     */
    public final static String SHARE_TYPE_IMAGE = "image";
    public final static String SHARE_TYPE_TEXT = "text";
    public final static String SHARE_TYPE_WEBPAGE = "webpage";
    public final static String SHARE_TYPE_FILE = "file";
    public final static String SHARE_TYPE_WXMINIPROGRAM = "wxminiprogram";

    /**
     * Channel values accepted as the first argument of share(). Each one selects a branch that
     * uses a widget key: "system" uses "更多", "weixin" uses "微信", "weixin_timeline" uses "朋友圈",
     * "qq" uses "QQ", "weibo" uses "微博", "dingtalk" uses "钉钉" and "wecom" uses "企微". Any other
     * value ends with the toast "错误的分享渠道名" and a failure callback.
     */
    public static final String SHARE_VIA_TYPE_SYSTEM = "system";
    public static final String SHARE_VIA_TYPE_WEIXIN = "weixin";
    public static final String SHARE_VIA_TYPE_FRIENDS = "weixin_timeline";
    public static final String SHARE_VIA_TYPE_QQ = "qq";
    public static final String SHARE_VIA_TYPE_WEIBO = "weibo";
    public static final String SHARE_VIA_TYPE_DINGDING = "dingtalk";
    public static final String SHARE_VIA_TYPE_WECOM = "wecom";


    /**
     * Content type of the pending dialog share. setShareParams never leaves it empty. startShare
     * reads it to decide which defaults to fill, and it can still overwrite it from input params.
     */
    private String mType = SHARE_TYPE_WEBPAGE;

    /**
     * 当前展示的Item列表
     */
    private ArrayList<IShareWidget> shareWidgetList = new ArrayList<>();
    /**
     * Filled once by the constructor and never rebuilt, keyed by each widget's getName(). Wherever
     * a key is present here, initShareDialog and share() use that widget instead of the config
     * plus reflection path for the same key.
     */
    private HashMap<String, IShareWidget2> shareWidget2Map = new HashMap<>();

    /**
     * Handed to the chosen widget before it shares. share() reports failure through it and then
     * sets it to null, so a failure reaches a registered callback once, and later shares need a
     * new registration.
     */
    private IShareCallBack iShareCallBack;

    /**
     * 分享系统
     */
    private SystemShare mSystemShare;
    /**
     * 分享Dialog
     */
    private ActionSheetDialog mShareSheetDialog;
    /**
     * 分享的标题
     */
    private String mTitle;
    /**
     * 分享的链接
     */
    private String mUrl;
    /**
     * 分享的描述内容
     */
    private String mDesc;
    /**
     * 本地图片
     */
    private Bitmap mBitmap;
    /**
     * 分享小程序时的小程序id
     */
    private String mpId;
    /**
     * 分享小程序时的小程序path
     */
    private String mpPath;
    /**
     * 分享小程序时的mpShareTicket参数
     */
    private boolean mpShareTicket;
    /**
     * 分享图片地址
     */
    private String imageUrl;
    /**
     * 分享小程序类型
     */
    private String mpType;

    /**
     * Null until the first initShareDialog and replaced on every later call. share() treats null
     * as the sign that no list has been built yet. Keys are the same strings as widget names,
     * which lets initShareWidget and startShare find a widget's config by getName().
     */
    private HashMap<String, GmuConfig> mAppIdConfigs; //key:分享的应用对应的名称，比如：QQ,微信，微信好友圈

    /**
     * Held weakly so this long-lived instance does not keep a context from being collected. Every
     * mContext.get() therefore returns whatever is still reachable, and the result is passed on as
     * is.
     */
    private WeakReference<Context> mContext;

    private static final String TAG = ShareManager.class.getSimpleName();
    /**
     * Created lazily by getInstance(). The constructor is public, so an instance built directly
     * has its own list, configs and callback, separate from this one.
     */
    private static ShareManager mInstance = null;

    /**
     * Discovers pluggable share widgets once per instance. It looks them up with the main thread's
     * context class loader rather than the caller's, so the result does not depend on the thread
     * that first builds the instance.
     */
    public ShareManager() {

        Iterator<IShareWidget2> iterator =
                ServiceLoader.load(IShareWidget2.class, Looper.getMainLooper().getThread().getContextClassLoader()).iterator();
        while (iterator.hasNext()) {
            IShareWidget2 next = iterator.next();
            // Keyed by getName(). When two loaded widgets report the same name, the later one
            // replaces the earlier in the map.
            shareWidget2Map.put(next.getName(), next);
        }
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static synchronized ShareManager getInstance() {
        // The synchronized method ensures that concurrent first calls create only one shared
        // instance.
        if (mInstance == null) {
            mInstance = new ShareManager();
        }
        return mInstance;
    }

    /**
     * 获取item列表
     */
    public ArrayList<IShareWidget> getList() {
        // Returns the live list, not a copy. initShareDialog assigns a new list on every
        // setShareParams, so a reference kept across that call no longer reflects what the dialog
        // shows.
        return shareWidgetList;
    }

    /**
     * Overload used when the image is given as a path or URL and mini-program fields are needed.
     * It stores no Bitmap, so the click listener or getImageBitmap has to resolve imageUrl later.
     */
    public void setShareParams(Context context, String title, String url, String content, String imageUrl, String type, String mpId,
                               String mpPath, boolean mpShareTicket, String mpType) {
        // Must run before the assignments below, because this overload clears imageUrl and the mp
        // fields. Assigning them first would make them null again.
        setShareParams(context, title, url, content, null, type);
        this.imageUrl = imageUrl;
        this.mpId = mpId;
        this.mpPath = mpPath;
        this.mpShareTicket = mpShareTicket;
        this.mpType = mpType;
    }

    /**
     * Shorthand for a webpage share with an optional bitmap. Image URL and mini-program fields end
     * up cleared.
     */
    public void setShareParams(Context context, String title, String url, String content, Bitmap bitmap) {
        setShareParams(context, title, url, content, bitmap, SHARE_TYPE_WEBPAGE);
    }

    /**
     * 设置分享信息
     *
     * @param context
     * @param title   分享标题
     * @param url     分享网页地址、文件地址
     * @param desc    分享描述
     * @param bitmap  分享图片（type:image，填此参数）
     * @param type    分享类型(SHARE_TYPE_IMAGE,SHARE_TYPE_TEXT,SHARE_TYPE_WEBPAGE等)
     */
    public void setShareParams(Context context, String title, String url, String desc, Bitmap bitmap, String type) {
        // Entry point of the dialog flow and required before showShareDialog or startShare, which
        // read mContext and the list built here. Each call replaces the content and rebuilds the
        // channel list. Widgets added earlier through addShareWidget are dropped.
        mContext = new WeakReference<>(context);

        mTitle = title;
        mUrl = url;
        mDesc = desc;
        mBitmap = bitmap;
        // 图片地址和小程序参数只由带这些参数的重载设置，不沿用上一次分享的值
        imageUrl = null;
        mpId = null;
        mpPath = null;
        mpShareTicket = false;
        mpType = null;

        // A null or empty type falls back to the webpage type. For example, "" becomes "webpage",
        // while "image" is kept as given.
        if (!TextUtils.isEmpty(type)) {
            mType = type;
        } else {
            mType = SHARE_TYPE_WEBPAGE;
        }

        // initShareWidget walks the list and reads mAppIdConfigs, both of which initShareDialog
        // has just rebuilt, so the two calls must stay in this order.
        initShareDialog();
        initShareWidget();
    }

    /**
     * Builds the channels in a fixed order: "企微", "QQ", "微信" then "朋友圈", "微博", "钉钉", then "复制" and
     * "更多". A channel found in shareWidget2Map is used directly. Otherwise its GMU config must
     * carry a non-empty key, and when judgeAppIsInstalled is true the app must be installed before
     * a widget is created by reflection. If none of the five channel configs parse, a common
     * "share" config supplies them instead.
     */
    private void initShareDialog() {

        // Fresh containers on every call, so items and configs from the previous share are never
        // carried over.
        shareWidgetList = new ArrayList<>();
        mAppIdConfigs = new HashMap<>();
        //查询每个ShareWidget的gmu配置，设置默认选中项
        GmuConfig qqConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialqq");
        GmuConfig wxConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialwechat");
        GmuConfig weiboConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialweibo");
        GmuConfig dingdingConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialdingtalk");
        GmuConfig systemConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialsystem");
        GmuConfig wecomConfig = GmuManager.getInstance().parseGmuConfig("gmu://socialwecom");

        IShareWidget shareWidget;
        JSONObject shareConfig;

        // -----------企微-----------
        if (shareWidget2Map.containsKey("企微")) {
            IShareWidget2 shareWidget2 = shareWidget2Map.get("企微");
            if (shareWidget2 != null && shareWidget2.widgetKeyAvailable()) {
                if (shareWidget2.judgeAppIsInstalled()) {
                    if (shareWidget2.widgetAppInstall())
                        shareWidgetList.add(shareWidget2);
                } else {
                    shareWidgetList.add(shareWidget2);
                }
            }

        } else {
            // The config is registered in mAppIdConfigs before the key check. startShare and
            // share() can therefore find it even when schema, corpId or agentId is missing and no
            // widget is added.
            if (wecomConfig != null) {
                shareConfig = wecomConfig.getConfig();
                wecomConfig.getInputParams();
                mAppIdConfigs.put("企微", wecomConfig);
                if (shareConfig != null && shareConfig.has("schema") && shareConfig.optString("schema").length() > 0 &&
                        shareConfig.has("corpId") && shareConfig.optString("corpId").length() > 0 &&
                        shareConfig.has("agentId") && shareConfig.optString("agentId").length() > 0) {
                    // Only a true judgeAppIsInstalled turns on the install check. When it is
                    // absent or false, the widget is added whether or not the app is present.
                    if (shareConfig.has("judgeAppIsInstalled") && shareConfig.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWecomInstall()) {
                            // The widget class is resolved by name and built through its String
                            // constructor, with the name as the argument. Any exception from the
                            // lookup or the construction, including a class that cannot be found,
                            // is printed and the channel is left out of the list.
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeComShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("企微");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeComShareWidget");
                        try {
                            Constructor construction = clazz.getConstructor(String.class);
                            shareWidget = (IShareWidget) construction.newInstance("企微");
                            shareWidgetList.add(shareWidget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // -----------QQ-----------
        if (shareWidget2Map.containsKey("QQ")) {
            // Unlike "企微", a loaded "QQ" widget is added without any availability or install
            // check.
            shareWidgetList.add(shareWidget2Map.get("QQ"));
        } else {
            if (qqConfig != null) {
                shareConfig = qqConfig.getConfig();
                qqConfig.getInputParams();
                mAppIdConfigs.put("QQ", qqConfig);
                // The QQ config path needs a non-empty qq_appId. A config without it is still kept
                // in mAppIdConfigs but adds no item.
                if (shareConfig != null && shareConfig.has("qq_appId") && shareConfig.optString("qq_appId").length() > 0) {
                    if (shareConfig.has("judgeAppIsInstalled") && shareConfig.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isQQInstall()) {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("QQ");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                        try {
                            Constructor construction = clazz.getConstructor(String.class);
                            shareWidget = (IShareWidget) construction.newInstance("QQ");
                            shareWidgetList.add(shareWidget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // -----------微信、朋友圈-----------
        if (shareWidget2Map.containsKey("微信")) {
            // The map path adds only the "微信" item. A loaded widget named "朋友圈" is not put in the
            // list here, although share() can still use it directly.
            shareWidgetList.add(shareWidget2Map.get("微信"));
        } else {
            if (wxConfig != null) {
                shareConfig = wxConfig.getConfig();
                mAppIdConfigs.put("微信", wxConfig);
                // A non-empty wechat_appKey gates both WeChat-related items below, and each item
                // then has its own switch.
                if (shareConfig.has("wechat_appKey") && shareConfig.optString("wechat_appKey").length() > 0) {
                    // Only the exact string "false" hides this item. A missing key, true, "False"
                    // or any other value keeps it. A JSON boolean false also hides it, because
                    // optString turns it into "false".
                    if (!shareConfig.has("shareWeixinSession") || !"false".equals(shareConfig.optString("shareWeixinSession"))) {
                        //false表示不添加分享到微信好友
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.optBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isWxInstall()) {
                                Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                                try {
                                    Constructor construction = clazz.getConstructor(String.class);
                                    shareWidget = (IShareWidget) construction.newInstance("微信");
                                    shareWidgetList.add(shareWidget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("微信");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The same config object is registered under "朋友圈" only when that item is
                    // enabled. With the item disabled, startShare and share() find no "朋友圈"
                    // config.
                    if (!shareConfig.has("shareWeixinFriend") || !"false".equals(shareConfig.optString("shareWeixinFriend"))) {
                        //false表示不添加分享到朋友圈
                        mAppIdConfigs.put("朋友圈", wxConfig);
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.optBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isWxInstall()) {
                                Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                                try {
                                    Constructor construction = clazz.getConstructor(String.class);
                                    shareWidget = (IShareWidget) construction.newInstance("朋友圈");
                                    shareWidgetList.add(shareWidget);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("朋友圈");
                                shareWidgetList.add(shareWidget);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // -----------微博-----------
        if (shareWidget2Map.containsKey("微博")) {
            shareWidgetList.add(shareWidget2Map.get("微博"));
        } else {
            if (weiboConfig != null) {
                shareConfig = weiboConfig.getConfig();
                mAppIdConfigs.put("微博", weiboConfig);
                // The weibo_appKey must be non-empty. The install check follows the same
                // judgeAppIsInstalled rule as the other channels.
                if (shareConfig.has("weibo_appKey") && shareConfig.optString("weibo_appKey").length() > 0) {
                    if (shareConfig.has("judgeAppIsInstalled") && shareConfig.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWeiboInstall()) {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("微博");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                        try {
                            Constructor construction = clazz.getConstructor(String.class);
                            shareWidget = (IShareWidget) construction.newInstance("微博");
                            shareWidgetList.add(shareWidget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // -----------钉钉-----------
        if (shareWidget2Map.containsKey("钉钉")) {
            shareWidgetList.add(shareWidget2Map.get("钉钉"));
        } else {
            if (dingdingConfig != null) {
                shareConfig = dingdingConfig.getConfig();
                mAppIdConfigs.put("钉钉", dingdingConfig);
                // Unlike the other install checks, this one takes the stored context, the one
                // setShareParams supplied or share() set before its lazy build.
                if (shareConfig.has("dingtalk_appKey") && shareConfig.optString("dingtalk_appKey").length() > 0) {
                    if (shareConfig.has("judgeAppIsInstalled") && shareConfig.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isDingdingInstall(mContext.get())) {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("钉钉");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                        try {
                            Constructor construction = clazz.getConstructor(String.class);
                            shareWidget = (IShareWidget) construction.newInstance("钉钉");
                            shareWidgetList.add(shareWidget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // 必须在流程最后添加 -----------更多、复制-----------
        if (systemConfig != null) {
            // One config serves both the "复制" and "更多" keys, so startShare finds input params for
            // either item.
            shareConfig = systemConfig.getConfig();
            mAppIdConfigs.put("复制", systemConfig);
            mAppIdConfigs.put("更多", systemConfig);
            if (shareConfig != null) {
                // Copy appears only when showCopyUrl is present and true. "更多" appears unless
                // disableSystemShare is present and reads true. A value that is neither a boolean
                // nor a "true" or "false" string falls back to true and hides it.
                if (shareConfig.has("showCopyUrl") && shareConfig.optBoolean("showCopyUrl", false)) {
                    shareWidget = new CopyShareWidget("复制", WidgetNameConstants.COPY_ICON);
                    shareWidgetList.add(shareWidget);
                }
                if (!shareConfig.has("disableSystemShare") || !shareConfig.optBoolean("disableSystemShare", true)) {
                    shareWidget = new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON);
                    shareWidgetList.add(shareWidget);
                }
            }
        }

         // The fallback runs only when the five channel configs are all null. The system config is
         // not part of that test, so "复制" and "更多" can come from either source.
         if (qqConfig == null && wxConfig == null && weiboConfig == null && dingdingConfig == null && wecomConfig == null) {
            //查找是否有share类型的配置
            GmuConfig shareGmuConfig = GmuManager.getInstance().parseGmuConfig("share", null, null);
            if (shareGmuConfig != null) {
                JSONObject commonConfig = shareGmuConfig.getConfig();
                JSONObject inputParams = shareGmuConfig.getInputParams();
                // Missing input params or config become empty objects, so every has() check below
                // fails and adds nothing instead of throwing.
                if (inputParams == null) {
                    inputParams = new JSONObject();
                }
                if(commonConfig==null){
                    commonConfig = new JSONObject();
                }
                // getString and getBoolean throw JSONException on a value of the wrong type, and
                // the single catch at the end then skips everything after it. For example,
                // "judgeAppIsInstalled":"yes" makes the first getBoolean throw, so the channels
                // after that point, copy, more and the default title are all left out.
                try{
                    JSONObject appKeyJson;
                    GmuConfig appKeyConfig;
                    //微信、朋友圈
                    if (commonConfig.has("wechat_appKey") && commonConfig.getString("wechat_appKey").length() > 0 &&
                            !shareWidget2Map.containsKey("微信")) {
                        // Each key gets its own GmuConfig that holds only the app key. "微信" and
                        // "朋友圈" receive separate objects with equal content, and both are
                        // registered even if their items stay hidden below.
                        appKeyJson = new JSONObject();
                        appKeyJson.put("wechat_appKey", commonConfig.optString("wechat_appKey"));
                        appKeyConfig = new GmuConfig(appKeyJson);
                        mAppIdConfigs.put("微信", appKeyConfig);
                        appKeyJson = new JSONObject();
                        appKeyJson.put("wechat_appKey", commonConfig.optString("wechat_appKey"));
                        appKeyConfig = new GmuConfig(appKeyJson);
                        mAppIdConfigs.put("朋友圈", appKeyConfig);

                        if (!commonConfig.has("shareWeixinSession") || !"false".equals(commonConfig.getString("shareWeixinSession"))) {
                            //false表示不添加分享到微信好友
                            if (commonConfig.has("judgeAppIsInstalled") && commonConfig.getBoolean("judgeAppIsInstalled")) {
                                if (CheckClientUtil.isWxInstall()) {
                                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                                    try {
                                        Constructor construction = clazz.getConstructor(String.class);
                                        shareWidget = (IShareWidget) construction.newInstance("微信");
                                        shareWidgetList.add(shareWidget);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                                try {
                                    Constructor construction = clazz.getConstructor(String.class);
                                    shareWidget = (IShareWidget) construction.newInstance("微信");
                                    shareWidgetList.add(shareWidget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (!commonConfig.has("shareWeixinFriend") || !"false".equals(commonConfig.getString("shareWeixinFriend"))) {
                            //false表示不添加分享到朋友圈
                            if (commonConfig.has("judgeAppIsInstalled") && commonConfig.getBoolean("judgeAppIsInstalled")) {
                                if (CheckClientUtil.isWxInstall()) {
                                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                                    try {
                                        Constructor construction = clazz.getConstructor(String.class);
                                        shareWidget = (IShareWidget) construction.newInstance("朋友圈");
                                        shareWidgetList.add(shareWidget);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                                try {
                                    Constructor construction = clazz.getConstructor(String.class);
                                    shareWidget = (IShareWidget) construction.newInstance("朋友圈");
                                    shareWidgetList.add(shareWidget);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The QQ entry follows the same pattern as WeChat, with qq_appId as the only
                    // content of its synthetic config.
                    if (commonConfig.has("qq_appId") && commonConfig.getString("qq_appId").length() > 0 &&
                            !shareWidget2Map.containsKey("QQ")) {
                        appKeyJson = new JSONObject();
                        appKeyJson.put("qq_appId", commonConfig.optString("qq_appId"));
                        appKeyConfig = new GmuConfig(appKeyJson);
                        mAppIdConfigs.put("QQ", appKeyConfig);
                        if (commonConfig.has("judgeAppIsInstalled") && commonConfig.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isQQInstall()) {
                                Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                                try {
                                    Constructor construction = clazz.getConstructor(String.class);
                                    shareWidget = (IShareWidget) construction.newInstance("QQ");
                                    shareWidgetList.add(shareWidget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("QQ");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (commonConfig.has("weibo_appKey") && commonConfig.getString("weibo_appKey").length() > 0 &&
                            !shareWidget2Map.containsKey("微博")) {
                        appKeyJson = new JSONObject();
                        appKeyJson.put("weibo_appKey", commonConfig.optString("weibo_appKey"));
                        appKeyConfig = new GmuConfig(appKeyJson);
                        mAppIdConfigs.put("微博", appKeyConfig);
                        if (commonConfig.has("judgeAppIsInstalled") && commonConfig.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isWeiboInstall()) {
                                Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                                try {
                                    Constructor construction = clazz.getConstructor(String.class);
                                    shareWidget = (IShareWidget) construction.newInstance("微博");
                                    shareWidgetList.add(shareWidget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("微博");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    if (commonConfig.has("dingtalk_appKey") && commonConfig.getString("dingtalk_appKey").length() > 0 &&
                            !shareWidget2Map.containsKey("钉钉")) {
                        appKeyJson = new JSONObject();
                        appKeyJson.put("dingtalk_appKey", commonConfig.optString("dingtalk_appKey"));
                        appKeyConfig = new GmuConfig(appKeyJson);
                        mAppIdConfigs.put("钉钉", appKeyConfig);
                        if (commonConfig.has("judgeAppIsInstalled") && commonConfig.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isDingdingInstall(mContext.get())) {
                                Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                                try {
                                    Constructor construction = clazz.getConstructor(String.class);
                                    shareWidget = (IShareWidget) construction.newInstance("钉钉");
                                    shareWidgetList.add(shareWidget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                            try {
                                Constructor construction = clazz.getConstructor(String.class);
                                shareWidget = (IShareWidget) construction.newInstance("钉钉");
                                shareWidgetList.add(shareWidget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // These items get no mAppIdConfigs entry in the fallback. Here getBoolean is
                    // used, so a non-boolean value throws instead of using a default.
                    if (commonConfig.has("showCopyUrl") && commonConfig.getBoolean("showCopyUrl")) {
                        shareWidget = new CopyShareWidget("复制", WidgetNameConstants.COPY_ICON);
                        shareWidgetList.add(shareWidget);
                    }
                    if (!commonConfig.has("disableSystemShare") || !commonConfig.getBoolean("disableSystemShare")){
                        shareWidget = new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON);
                        shareWidgetList.add(shareWidget);
                    }
                        //----解析默认分享的title、content、url、type参数----
                        if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(mTitle)) {
                            if (inputParams.has("title") && inputParams.getString("title").length() > 0) {
                                mTitle = inputParams.getString("title");
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(mDesc)) {
                            if (inputParams.has("content") && inputParams.getString("content").length() > 0) {
                                mDesc = inputParams.getString("content");
                            }
                        }
                        if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(mUrl)) {
                            if (inputParams.has("url") && inputParams.getString("url").length() > 0) {
                                mUrl = inputParams.getString("url");
                            }
                        }
                        if (TextUtils.isEmpty(mType)) {
                            if (inputParams.has("type") && inputParams.getString("type").length() > 0) {
                                mType = inputParams.getString("type");
                            }
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Gives each plain widget the stored context and its config JSON. IShareWidget2 instances are
     * skipped and keep whatever state they set up themselves.
     */
    private void initShareWidget() {
        if (shareWidgetList == null) {
            return;
        }
        //初始化每个shareWidget
        for (IShareWidget widget : shareWidgetList) {
            if (widget instanceof IShareWidget2) {
                continue;
            }
            // 通用share配置添加的复制、更多没有自己的配置
            GmuConfig config = mAppIdConfigs.get(widget.getName());
            // A widget without a registered config gets null instead of a config object.
            widget.init(mContext.get(), config != null ? config.getConfig() : null);
        }

    }

    /**
     * 添加分享Item项，新增在最后或者“更多”项的前面一项
     *
     * @param widget
     */
    public void addShareWidget(IShareWidget widget) {
        // Does nothing on an empty list, so the dialog needs at least one built channel before
        // extra items can be added. A widget already present (by equals) is ignored. The new
        // widget is not init'ed here, and the next setShareParams drops it.
        if (shareWidgetList != null && shareWidgetList.size() > 0) {
            if (shareWidgetList.contains(widget)) {
                return;
            }
            // Keeps "更多" last when it is the final entry. For example, [QQ, 微信, 更多] plus X becomes
            // [QQ, 微信, X, 更多], while [QQ, 复制] plus X becomes [QQ, 复制, X].
            if (shareWidgetList.get(shareWidgetList.size() - 1) instanceof MoreShareWidget && "更多".equals(shareWidgetList.get(shareWidgetList.size() - 1).getName())) {
                MoreShareWidget moreShareWidget = (MoreShareWidget) shareWidgetList.remove(shareWidgetList.size() - 1);
                shareWidgetList.add(widget);
                shareWidgetList.add(moreShareWidget);
            } else {
                shareWidgetList.add(widget);
            }

        }
    }

    /**
     * 显示分享
     */
    public void showShareDialog() {
        // An empty list shows nothing and reports nothing to the callback. Each call builds a new
        // dialog, and shareDialogDismiss later closes only that latest dialog.
        if (shareWidgetList == null) {
            return;
        }
        if (shareWidgetList.size() > 0) {
            //初始化sharesheetdialog
            mShareSheetDialog = new ActionSheetDialog(mContext.get());
            mShareSheetDialog.setTitle("分享到");
            for (IShareWidget shareWidget : shareWidgetList) {
                // indexOf supplies both the item id and the index the listener will pass to
                // startShare. The list must therefore stay unchanged between showing and clicking,
                // and startShare rejects an index that is no longer in range.
                mShareSheetDialog.addActionItem(new ActionSheetDialog.ActionItem(shareWidget.getName(), shareWidget.getIcon(),
                        shareWidgetList.indexOf(shareWidget), new OnSelectShareClickListener(shareWidgetList.indexOf(shareWidget))));

            }
            //显示
            mShareSheetDialog.show();
        }
    }

    /**
     * 点击某个分享节点
     */
    private class OnSelectShareClickListener implements View.OnClickListener {

        /**
         * Position in shareWidgetList, captured when the dialog was built.
         */
        private int index;

        public OnSelectShareClickListener(int currentIndex) {
            this.index = currentIndex;
        }

        @Override
        public void onClick(View view) {
            //隐藏dialog
            shareDialogDismiss();
            // 网络图片在子线程下载，下载完再分享
            if (mBitmap == null && !TextUtils.isEmpty(imageUrl) && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
                // The URL is copied into a final local so the worker downloads the value seen at
                // click time, even if setShareParams changes imageUrl meanwhile.
                final String url = imageUrl;
                new Thread(() -> {
                    Bitmap bitmap = getImageBitmap(mContext.get(), url);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mBitmap = bitmap;
                        startShare(index);
                    });
                }).start();
                // Returning here keeps the share from running twice. The posted task is the only
                // caller on this path.
                return;
            }
            // 获取bitmap对象
            if (mBitmap == null) {
                mBitmap = getImageBitmap(mContext.get(), imageUrl);
            }
            // 分享
            startShare(index);
        }
    }

    /**
     * 外部SDK注册回调
     *
     * @param iShareCallBack
     */
    public void setiShareCallBack(IShareCallBack iShareCallBack) {
        // Registered once per share. share() clears it after reporting a failure.
        this.iShareCallBack = iShareCallBack;
    }

    public Bitmap getImageBitmap(String imageUrl) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                //获取网络图片
                DialogUtils.getInstance().showDialog(HybridCore.getInstance().getCurrentActivity());
                bitmap = ImageTool.getImageFromUrl(imageUrl);
                DialogUtils.getInstance().dismissDialog();
            } else if (imageUrl.startsWith("base64://")) {
                //获取base64图片
                String base64Code = imageUrl.substring("base64://".length());
                bitmap = ImageTool.base64ToBitmap(base64Code);
            } else {
                //获取gmu图标目录下的图片
                bitmap = ImageTool.getImageFromGmuIconFolder(HybridCore.getInstance().getPageManager().getCurrentActivity(), imageUrl);
            }
        }
        return bitmap;
    }

    /**
     * Same resolution as the one-argument overload, but it uses the given context for the loading
     * dialog and the icon lookup. When the context is null it falls back to the current activity.
     */
    public Bitmap getImageBitmap(Context context, String imageUrl) {
        if (context == null) {
            context = HybridCore.getInstance().getCurrentActivity();
        }
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                //获取网络图片
                DialogUtils.getInstance().showDialog(context);
                // This call blocks until the download finishes. onClick therefore calls it only
                // from its own worker thread.
                bitmap = ImageTool.getImageFromUrl(imageUrl);
                DialogUtils.getInstance().dismissDialog();
            } else if (imageUrl.startsWith("base64://")) {
                //获取base64图片
                String base64Code = imageUrl.substring("base64://".length());
                bitmap = ImageTool.base64ToBitmap(base64Code);
            } else {
                //获取gmu图标目录下的图片
                bitmap = ImageTool.getImageFromGmuIconFolder(context, imageUrl);
            }
        }
        return bitmap;
    }

    /**
     * 开始分享
     *
     * @param choiceItemId 分享方式在列表中的下标
     */
    public void startShare(int choiceItemId) {
        if (shareWidgetList == null) {
            return;
        }
        // An index equal to or beyond the list size, for example 3 for a list of three, only shows
        // a toast. The callback is not told.
        if (shareWidgetList.size() <= choiceItemId) {
            MessageUtils.showToast(mContext.get(), "分享失败");
            return;
        }
        //未传入的分享参数使用配置的默认值填充
        IShareWidget widget = shareWidgetList.get(choiceItemId);
        JSONObject shareInputParams = null;
        // A loaded widget supplies its own input params. A plain widget's params come from the
        // config registered under its name. Copy and more from the fallback have no entry, so they
        // get no defaults.
        if (widget instanceof IShareWidget2) {
            shareInputParams = ((IShareWidget2) widget).getInputParams();
        } else if (mAppIdConfigs != null) {
            GmuConfig config = mAppIdConfigs.get(widget.getName());
            if (config != null) {
                shareInputParams = config.getInputParams();
            }
        }
        if (shareInputParams != null) {
            // Each default applies only to webpage shares with an empty field, and a non-empty
            // value already stored always wins.
            if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(mTitle)) {
                if (shareInputParams.has("title") && shareInputParams.optString("title").length() > 0) {
                    mTitle = shareInputParams.optString("title");
                }
            }
            if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(mDesc)) {
                if (shareInputParams.has("content") && shareInputParams.optString("content").length() > 0) {
                    mDesc = shareInputParams.optString("content");
                }
            }
            if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(mUrl)) {
                if (shareInputParams.has("url") && shareInputParams.optString("url").length() > 0) {
                    mUrl = shareInputParams.optString("url");
                }
            }
            if (TextUtils.isEmpty(mType)) {
                if (shareInputParams.has("type") && shareInputParams.optString("type").length() > 0) {
                    mType = shareInputParams.optString("type");
                }
            }
            // An image param names a PNG inside the asset folder built from "gmu/gmu_icon". For
            // example, "logo" opens that folder plus "/logo.png". An IOException is printed and
            // the bitmap stays null.
            if ((mBitmap == null || mBitmap.isRecycled())) {
                if (shareInputParams.has("image") && shareInputParams.optString("image").length() > 0) {
                    try {
                        mBitmap = BitmapFactory.decodeStream(mContext.get().getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + shareInputParams.optString("image") + ".png"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Mini-program fields are filled only for the wxminiprogram type. mpShareTicket is
            // replaced only while it is false, so a true value is never turned off by input
            // params.
            if (SHARE_TYPE_WXMINIPROGRAM.equals(mType)){
                //微信小程序
                if (TextUtils.isEmpty(mpId)) {
                    if (shareInputParams.has("mpId") && shareInputParams.optString("mpId").length() > 0) {
                        mpId = shareInputParams.optString("mpId");
                    }
                }
                if (TextUtils.isEmpty(mpPath)) {
                    if (shareInputParams.has("mpPath") && shareInputParams.optString("mpPath").length() > 0) {
                        mpPath = shareInputParams.optString("mpPath");
                    }
                }
                if (!mpShareTicket) {
                    if (shareInputParams.has("mpShareTicket")) {
                        mpShareTicket = shareInputParams.optBoolean("mpShareTicket");
                    }
                }
                if (TextUtils.isEmpty(mpType)) {
                    if (shareInputParams.has("mpType") && shareInputParams.optString("mpType").length() > 0) {
                        mpType = shareInputParams.optString("mpType");
                    }
                }
            }
        }
        // QQ is dispatched through a static actionStart found by reflection. That path receives no
        // mini-program fields. A failed lookup or invocation is only printed, and the callback is
        // not told.
        if (Objects.equals(widget.getName(), "QQ")){
            Class aClass = ClassManager.getClass("com.wellebex.sharegmu.activity.QQShareActivity");
            try {
                Method method = aClass.getDeclaredMethod("actionStart", Context.class, String.class, String.class
                        , String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                method.invoke(null, mContext.get(), mTitle, mUrl, mDesc
                        , mBitmap, mType, iShareCallBack, widget);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            //设置信息
            widget.setParams(mContext.get(), mTitle, mUrl, mDesc, mBitmap
                    , mType, mpId, mpPath, mpShareTicket, mpType);
            widget.setShareCallBack(iShareCallBack);

            //分享
            widget.share();
        }
    }

    /**
     * @param type
     * @param context
     * @param title
     * @param url
     * @param desc
     * @param bitmap
     */
    public void share(String type, Context context, String title, String url,
                      String desc, Bitmap bitmap, String shareType) {
        // Direct share without mini-program arguments. It passes on the stored mpId, mpPath,
        // mpShareTicket and mpType from the last setShareParams or startShare.
        share(type, context, title, url, desc, bitmap, shareType, mpId, mpPath, mpShareTicket, mpType);
    }

    /**
     * 关闭分享对话框
     */
    public void shareDialogDismiss() {
        // Closes the last dialog built by showShareDialog, and only if it is still visible.
        if (mShareSheetDialog != null && mShareSheetDialog.isShowing()) {
            mShareSheetDialog.dismiss();
        }
    }


    public void share(String type, Context context, String title, String url,
                      String desc, String imagePath, String shareType, String mpId, String mpPath, boolean mpShareTicket, String mpType) {
        // The path is resolved by getImageBitmap on the calling thread. An http or https path
        // downloads synchronously before sharing starts.
        Bitmap bitmap = getImageBitmap(context, imagePath);
        share(type, context, title, url, desc, bitmap, shareType, mpId, mpPath, mpShareTicket, mpType);
    }

    /**
     * @param type
     * @param context
     * @param title
     * @param url
     * @param desc
     * @param bitmap
     */
    public void share(String type, Context context, String title, String url,
                      String desc, Bitmap bitmap, String shareType, String mpId, String mpPath, boolean mpShareTicket, String mpType) {
        // Without a context or a channel type, nothing is attempted. The toast is shown, the
        // failure callback is invoked and the callback is cleared.
        if (context == null || TextUtils.isEmpty(type)) {
            MessageUtils.showToast(context, "内部错误，分享失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                this.iShareCallBack = null;
            }
            return;
        }

        if (mAppIdConfigs == null) {
            // 首次分享前还没有设置过context，initShareDialog检查钉钉安装时要用
            mContext = new WeakReference<>(context);
            // The lazy build uses the list and configs but does not call initShareWidget. After
            // it, mAppIdConfigs is non-null, so later calls skip this step.
            initShareDialog();
        }
        // An empty shareType becomes webpage before any branch reads it.
        shareType = TextUtils.isEmpty(shareType) ? SHARE_TYPE_WEBPAGE : shareType;
        //---------------------- 获取分享参数 start---------------------------//
        GmuConfig gmuConfig;
        IShareWidget shareWidget = null;
        IShareWidget2 shareWidget2 = null;
        JSONObject shareConfig = null;
        JSONObject shareInputParams = null;
        //适应多种InputParams，将传递的InputParams放在shareInputParams中，后面再进一步处理字段
        try{
            // Every channel branch has the same shape. A loaded widget comes first. Otherwise the
            // registered config is used, with an optional install check that fails the share, and
            // a new widget is created by reflection. Input params then fill the local arguments.
            if (type.equals(SHARE_VIA_TYPE_WECOM)) {
                if (shareWidget2Map.containsKey("企微")) {
                    shareWidget2 = shareWidget2Map.get("企微");
                    shareInputParams = shareWidget2.getInputParams();
                } else if (mAppIdConfigs != null && mAppIdConfigs.containsKey("企微")) {
                    gmuConfig = mAppIdConfigs.get("企微");
                    if (gmuConfig != null) {
                        shareInputParams = mAppIdConfigs.get("企微").getInputParams();
                        shareConfig = mAppIdConfigs.get("企微").getConfig();
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.getBoolean("judgeAppIsInstalled")) {
                            if (!CheckClientUtil.isWecomInstall()) {
                                MessageUtils.showToast(context, "应用未安装!");
                                if (iShareCallBack != null) {
                                    iShareCallBack.shareFailed();
                                    this.iShareCallBack = null;
                                }
                                return;
                            }
                        }
                    }
                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeComShareWidget");
                    try {
                        Constructor construction = clazz.getConstructor(String.class);
                        shareWidget = (IShareWidget) construction.newInstance("企微");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (shareInputParams != null) {
                    // A non-empty type in the input params replaces the caller's shareType even
                    // when one was given. For example, caller "image" with params type "webpage"
                    // shares as webpage.
                    if (shareInputParams.has("type") && !TextUtils.isEmpty(shareInputParams.optString("type"))) {
                        shareType = shareInputParams.optString("type");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(shareInputParams.optString("title"))) {
                        title = shareInputParams.optString("title");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc) && !TextUtils.isEmpty(shareInputParams.optString("content"))) {
                        desc = shareInputParams.optString("content");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url) && !TextUtils.isEmpty(shareInputParams.optString("url"))) {
                        url = shareInputParams.optString("url");
                    }
                    // A given bitmap is kept unless it has been recycled. Otherwise the image
                    // param is loaded from the same asset folder that startShare uses.
                    if (bitmap == null || bitmap.isRecycled()) {
                        try {
                            String image = shareInputParams.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + image + ".png"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (type.equals(SHARE_VIA_TYPE_QQ)) {
                // The "qq" channel uses the same lookup as "wecom", with the "QQ" key and the QQ
                // install check. A QQ widget is still dispatched through QQShareActivity below.
                if (shareWidget2Map.containsKey("QQ")) {
                    shareWidget2 = shareWidget2Map.get("QQ");
                    shareInputParams = shareWidget2.getInputParams();
                } else if (mAppIdConfigs != null && mAppIdConfigs.containsKey("QQ")) {
                    gmuConfig = mAppIdConfigs.get("QQ");
                    if (gmuConfig != null) {
                        shareInputParams = mAppIdConfigs.get("QQ").getInputParams();
                        shareConfig = mAppIdConfigs.get("QQ").getConfig();
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.getBoolean("judgeAppIsInstalled")) {
                            if (!CheckClientUtil.isQQInstall()) {
                                MessageUtils.showToast(context, "应用未安装!");
                                if (iShareCallBack != null) {
                                    iShareCallBack.shareFailed();
                                    this.iShareCallBack = null;
                                }
                                return;
                            }
                        }
                    }

                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                    try {
                        Constructor construction = clazz.getConstructor(String.class);
                            shareWidget = (IShareWidget) construction.newInstance("QQ");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (shareInputParams != null) {
                    if (shareInputParams.has("type") && !TextUtils.isEmpty(shareInputParams.optString("type"))) {
                        shareType = shareInputParams.optString("type");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(shareInputParams.optString("title"))) {
                        title = shareInputParams.optString("title");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc) && !TextUtils.isEmpty(shareInputParams.optString("content"))) {
                        desc = shareInputParams.optString("content");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url) && !TextUtils.isEmpty(shareInputParams.optString("url"))) {
                        url = shareInputParams.optString("url");
                    }
                    if (bitmap == null || bitmap.isRecycled()) {
                        try {
                            String image = shareInputParams.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + image + ".png"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (type.equals(SHARE_VIA_TYPE_WEIBO)) {
                // The "weibo" channel uses the "微博" key. Its install check only applies through
                // the config path.
                if (shareWidget2Map.containsKey("微博")) {
                    shareWidget2 = shareWidget2Map.get("微博");
                    shareInputParams = shareWidget2.getInputParams();
                } else if (mAppIdConfigs != null && mAppIdConfigs.containsKey("微博")) {
                    gmuConfig = mAppIdConfigs.get("微博");
                    if (gmuConfig != null) {
                        shareInputParams = mAppIdConfigs.get("微博").getInputParams();
                        shareConfig = mAppIdConfigs.get("微博").getConfig();
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.getBoolean("judgeAppIsInstalled")) {
                            if (!CheckClientUtil.isWeiboInstall()) {
                                MessageUtils.showToast(context, "应用未安装!");
                                if (iShareCallBack != null) {
                                    iShareCallBack.shareFailed();
                                    this.iShareCallBack = null;
                                }
                                return;
                            }
                        }
                    }

                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                    try {
                        Constructor construction = clazz.getConstructor(String.class);
                        shareWidget = (IShareWidget) construction.newInstance("微博");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (shareInputParams != null) {
                    if (shareInputParams.has("type") && !TextUtils.isEmpty(shareInputParams.optString("type"))) {
                        shareType = shareInputParams.optString("type");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(shareInputParams.optString("title"))) {
                        title = shareInputParams.optString("title");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc) && !TextUtils.isEmpty(shareInputParams.optString("content"))) {
                        desc = shareInputParams.optString("content");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url) && !TextUtils.isEmpty(shareInputParams.optString("url"))) {
                        url = shareInputParams.optString("url");
                    }
                    if (bitmap == null || bitmap.isRecycled()) {
                        try {
                            String image = shareInputParams.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + image + ".png"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (type.equals(SHARE_VIA_TYPE_FRIENDS)) {
                // The key "朋友圈" is looked up directly in shareWidget2Map here. A loaded widget
                // with that name therefore serves this channel even though initShareDialog never
                // lists it.
                if (shareWidget2Map.containsKey("朋友圈")) {
                    shareWidget2 = shareWidget2Map.get("朋友圈");
                    shareInputParams = shareWidget2.getInputParams();
                } else if (mAppIdConfigs != null && mAppIdConfigs.containsKey("朋友圈")) {
                    gmuConfig = mAppIdConfigs.get("朋友圈");
                    if (gmuConfig != null) {
                        shareInputParams = mAppIdConfigs.get("朋友圈").getInputParams();
                        shareConfig = mAppIdConfigs.get("朋友圈").getConfig();
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.getBoolean("judgeAppIsInstalled")) {
                            if (!CheckClientUtil.isWxInstall()) {
                                MessageUtils.showToast(context, "应用未安装!");
                                if (iShareCallBack != null) {
                                    iShareCallBack.shareFailed();
                                    this.iShareCallBack = null;
                                }
                                return;
                            }
                        }
                    }

                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                    try {
                        Constructor construction = clazz.getConstructor(String.class);
                        shareWidget = (IShareWidget) construction.newInstance("朋友圈");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (shareInputParams != null) {
                    if (shareInputParams.has("type") && !TextUtils.isEmpty(shareInputParams.optString("type"))) {
                        shareType = shareInputParams.optString("type");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(shareInputParams.optString("title"))) {
                        title = shareInputParams.optString("title");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc) && !TextUtils.isEmpty(shareInputParams.optString("content"))) {
                        desc = shareInputParams.optString("content");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url) && !TextUtils.isEmpty(shareInputParams.optString("url"))) {
                        url = shareInputParams.optString("url");
                    }
                    if (bitmap == null || bitmap.isRecycled()) {
                        try {
                            String image = shareInputParams.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + image + ".png"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (type.equals(SHARE_VIA_TYPE_WEIXIN)) {
                // This is the only branch that fills mini-program fields. mpId, mpPath,
                // mpShareTicket and mpType are this method's parameters, which shadow the fields,
                // so these fills stay local to the call.
                if (shareWidget2Map.containsKey("微信")) {
                    shareWidget2 = shareWidget2Map.get("微信");
                    shareInputParams = shareWidget2.getInputParams();
                } else if (mAppIdConfigs != null && mAppIdConfigs.containsKey("微信")) {
                    gmuConfig = mAppIdConfigs.get("微信");
                    if (gmuConfig != null) {
                        shareInputParams = mAppIdConfigs.get("微信").getInputParams();
                        shareConfig = mAppIdConfigs.get("微信").getConfig();
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.getBoolean("judgeAppIsInstalled")) {
                            if (!CheckClientUtil.isWxInstall()) {
                                MessageUtils.showToast(context, "应用未安装!");
                                if (iShareCallBack != null) {
                                    iShareCallBack.shareFailed();
                                    this.iShareCallBack = null;
                                }
                                return;
                            }
                        }
                    }

                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                    try {
                        Constructor construction = clazz.getConstructor(String.class);
                        shareWidget = (IShareWidget) construction.newInstance("微信");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (shareInputParams != null) {
                    if (shareInputParams.has("type") && !TextUtils.isEmpty(shareInputParams.optString("type"))) {
                        shareType = shareInputParams.optString("type");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(shareInputParams.optString("title"))) {
                        title = shareInputParams.optString("title");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc) && !TextUtils.isEmpty(shareInputParams.optString("content"))) {
                        desc = shareInputParams.optString("content");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url) && !TextUtils.isEmpty(shareInputParams.optString("url"))) {
                        url = shareInputParams.optString("url");
                    }
                    if (SHARE_TYPE_WXMINIPROGRAM.equals(shareType) && TextUtils.isEmpty(mpId) && !TextUtils.isEmpty(shareInputParams.optString("mpId"))) {
                        mpId = shareInputParams.optString("mpId");
                    }
                    if (SHARE_TYPE_WXMINIPROGRAM.equals(shareType) && TextUtils.isEmpty(mpPath) && !TextUtils.isEmpty(shareInputParams.optString("mpPath"))) {
                        mpPath = shareInputParams.optString("mpPath");
                    }
                    if (SHARE_TYPE_WXMINIPROGRAM.equals(shareType) && !mpShareTicket) {
                        // optBoolean returns false when the key is absent, so a false ticket stays
                        // false unless the params say true.
                        mpShareTicket = shareInputParams.optBoolean("mpShareTicket");
                    }
                    if (SHARE_TYPE_WXMINIPROGRAM.equals(shareType) && TextUtils.isEmpty(mpType) && !TextUtils.isEmpty(shareInputParams.optString("mpType"))) {
                        mpType = shareInputParams.optString("mpType");
                    }
                    if (bitmap == null || bitmap.isRecycled()) {
                        try {
                            String image = shareInputParams.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + image + ".png"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (type.equals(SHARE_VIA_TYPE_SYSTEM)) {
                // "更多" exists only when the system config parsed in initShareDialog. Otherwise
                // both the config and the input params stay null and no defaults apply.
                if (mAppIdConfigs.containsKey("更多")) {
                    shareConfig = mAppIdConfigs.get("更多").getConfig();
                    shareInputParams = mAppIdConfigs.get("更多").getInputParams();
                }
                if (shareInputParams !=null){
                    if (shareInputParams.has("type") && !TextUtils.isEmpty(shareInputParams.optString("type"))) {
                        shareType = shareInputParams.optString("type");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(shareInputParams.optString("title"))) {
                        title = shareInputParams.optString("title");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc) && !TextUtils.isEmpty(shareInputParams.optString("content"))) {
                        desc = shareInputParams.optString("content");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url) && !TextUtils.isEmpty(shareInputParams.optString("url"))) {
                        url = shareInputParams.optString("url");
                    }
                    if (bitmap == null || bitmap.isRecycled()) {
                        try {
                            String image = shareInputParams.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + image + ".png"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A true disableSystemShare stops the system channel with a toast and returns
                // without invoking the callback.
                if (shareConfig != null && shareConfig.has("disableSystemShare") && shareConfig.getBoolean("disableSystemShare")) {
                    MessageUtils.showToast(context, "打开系统分享有误，原因:配置了disableSystemShare或使用分享文件");
                    return;
                }
                // File shares go straight to the system chooser instead of a widget. An empty url
                // is taken from the input params. A path starting with "http" is refused. A
                // resource path that maps to a real path is replaced by it, and the file must
                // exist before its shareable Uri is built.
                if (shareType.equals(SHARE_TYPE_FILE)){
                    //表示要分享一个本地文件，url为文件路径
                    if (TextUtils.isEmpty(url)){
                        url = shareInputParams.optString("url");
                    }
                    if (!TextUtils.isEmpty(url) && url.startsWith("http")){
                        MessageUtils.showToast(context, "打开系统分享有误，原因:暂不支持远程地址的文件");
                        return;
                    }
                    if (LightResourcePathUtils.isLightResourcePath(url)){
                        //文件为gmu root文件或cache文件，需要转换成实际地址
                        String realPath = LightResourcePathUtils.searchGmuFileRealPath(url);
                        if (!TextUtils.isEmpty(realPath)){
                            url = realPath;
                        }
                    }
                    //本地路径的文件
                    File file = new File(url);
                    if (!file.exists()) {
                        MessageUtils.showToast(context, "打开系统分享有误，原因:文件不存在");
                        return;
                    }
                    //获取文件供其他app访问的Uri
                    Uri shareFileUri = ShareFileUtils.getFileUri(HybridCore.getInstance().getCurrentActivity(), file);
                    mSystemShare = new SystemShare.Builder(HybridCore.getInstance().getCurrentActivity())
                            .setShareFileUri(shareFileUri).setTitle("分享到").build();
                    mSystemShare.shareBySystem();
                    return;
                }

                //更多
                shareWidget = new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON);

            } else if (type.equals(SHARE_VIA_TYPE_DINGDING)) {
                if (shareWidget2Map.containsKey("钉钉")) {
                    shareWidget2 = shareWidget2Map.get("钉钉");
                    shareInputParams = shareWidget2.getInputParams();
                } else if (mAppIdConfigs != null && mAppIdConfigs.containsKey("钉钉")) {
                    gmuConfig = mAppIdConfigs.get("钉钉");
                    if (gmuConfig != null) {
                        shareInputParams = mAppIdConfigs.get("钉钉").getInputParams();
                        shareConfig = mAppIdConfigs.get("钉钉").getConfig();
                        if (shareConfig.has("judgeAppIsInstalled") && shareConfig.getBoolean("judgeAppIsInstalled")) {
                            // An installed app falls through to widget creation. A missing one
                            // fails the share just as in the other branches.
                            if (CheckClientUtil.isDingdingInstall(context)) {
                            } else {
                                MessageUtils.showToast(context, "应用未安装!");
                                if (iShareCallBack != null) {
                                    iShareCallBack.shareFailed();
                                    this.iShareCallBack = null;
                                }
                                return;
                            }
                        }
                    }

                    Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                    try {
                        Constructor construction = clazz.getConstructor(String.class);
                        shareWidget = (IShareWidget) construction.newInstance("钉钉");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (shareInputParams != null) {
                    if (shareInputParams.has("type") && !TextUtils.isEmpty(shareInputParams.optString("type"))) {
                        shareType = shareInputParams.optString("type");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title) && !TextUtils.isEmpty(shareInputParams.optString("title"))) {
                        title = shareInputParams.optString("title");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc) && !TextUtils.isEmpty(shareInputParams.optString("content"))) {
                        desc = shareInputParams.optString("content");
                    }
                    if (shareType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url) && !TextUtils.isEmpty(shareInputParams.optString("url"))) {
                        url = shareInputParams.optString("url");
                    }
                    if (bitmap == null || bitmap.isRecycled()) {
                        try {
                            String image = shareInputParams.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                bitmap = BitmapFactory.decodeStream(context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + image + ".png"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // type 不存在
                MessageUtils.showToast(context, "错误的分享渠道名");
                // An unknown channel is reported and the callback is cleared, the same way as a
                // missing context.
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    this.iShareCallBack = null;
                }
                return;
            }
            // Only one of the two candidates is set for a channel. A reflection-built widget is
            // init'ed with the branch's config, which may be null. A loaded widget is used as it
            // is.
            IShareWidget targetWidget = shareWidget2;
            if (shareWidget != null) {
                shareWidget.init(context, shareConfig);
                targetWidget = shareWidget;
            }
            // Null when the channel key had neither a loaded widget nor a config, or when
            // reflection failed. For example, "weibo" with no "微博" entry anywhere ends here.
            if (targetWidget == null) {
                MessageUtils.showToast(context, "错误的分享渠道名");
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    this.iShareCallBack = null;
                }
                return;
            }
            // QQ goes through the same reflective actionStart as startShare, with the locally
            // resolved arguments.
            if (Objects.equals(targetWidget.getName(), "QQ")) {
                Class aClass = ClassManager.getClass("com.wellebex.sharegmu.activity.QQShareActivity");
                try {
                    Method method = aClass.getDeclaredMethod("actionStart", Context.class, String.class, String.class
                            , String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                    method.invoke(null, context, title, url, desc
                            , bitmap, shareType, iShareCallBack, targetWidget);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                //设置信息
                targetWidget.setParams(context, title, url, desc, bitmap, shareType, mpId, mpPath, mpShareTicket, mpType);
                targetWidget.setShareCallBack(iShareCallBack);
                //分享
                targetWidget.share();
            }

        }catch (Exception e){
            // Any other exception raised in the branches, for example a JSONException from
            // getBoolean on a wrong-typed judgeAppIsInstalled, ends as a toast plus a single
            // failure callback.
            e.printStackTrace();
            MessageUtils.showToast(context, "内部错误，分享失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                this.iShareCallBack = null;
            }
        }
    }
}
