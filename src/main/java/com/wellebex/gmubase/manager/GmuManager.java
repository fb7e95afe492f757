package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.split.SplitFragmentWrapperActivity;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.hotfix.HotfixManager;
import com.wellebex.plugin.GMUGlobalJSBridge;
import com.wellebex.servicegmu.OfflineUpdateManager;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GMU 管理：读取 gmu 配置（沙盒 gmu/&lt;name&gt;.gmu，沙盒里还没有时读 assets 中随包的同名文件），
 * 主配置（main）及其菜单。
 */
public class GmuManager {
    private static final String TAG = "GmuManager";
    /** 框架版本 */
    private static final String GMU_VERSION = "1.0.0";

    private static GmuManager mInstance;

    /** 主配置只读一次，菜单改动（setMainMenus）在进程内保持 */
    private GmuConfig mMainGmuConfig;

    private GmuManager() {
    }

    public static synchronized GmuManager getInstance() {
        if (mInstance == null) {
            mInstance = new GmuManager();
        }
        return mInstance;
    }

    /**
     * gmu 文件所在的根目录（以 / 结尾），其下为 gmu/
     */
    public String getGmuFilePath() {
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER;
    }

    /**
     * 读取名为 name 的 gmu 配置，不存在或无法解析时返回 null
     */
    public JSONObject loadGmuConfig(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String fileName = name + ".gmu";
        InputStream inputStream = null;
        try {
            File file = new File(getGmuFilePath() + "gmu/" + fileName);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                // 资源还在拷贝或未部署时读随包的 assets
                Context context = HybridCore.getInstance().getContext();
                String assetName = GmuUtils.constructAssetName("gmu") + "/" + fileName;
                try {
                    inputStream = context.getAssets().open(assetName);
                } catch (Exception e) {
                    LogUtils.d(TAG, "gmu配置不存在: " + name);
                    return null;
                }
            }
            String content = GmuUtils.getString(inputStream);
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return new JSONObject(content);
        } catch (Exception e) {
            LogUtils.e(TAG, "gmu配置读取失败: " + name + ", " + e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 小程序站点的 gmu 配置（miniapp.gmu），没有时为空对象
     */
    public JSONObject loadMiniAppGmuConfig() {
        JSONObject miniAppConfig = loadGmuConfig("miniapp");
        return miniAppConfig == null ? new JSONObject() : miniAppConfig;
    }

    /**
     * 主配置（main.gmu）。读不到时返回一个空配置，且下次再读。
     */
    public synchronized GmuConfig getMainGmuConfig() {
        if (mMainGmuConfig == null) {
            JSONObject main = loadGmuConfig("main");
            if (main == null) {
                return GmuConfig.fromRawValue(new JSONObject());
            }
            mMainGmuConfig = GmuConfig.fromRawValue(main);
        }
        return mMainGmuConfig;
    }

    /**
     * 主配置的 tab 菜单
     */
    public JSONArray getMainMenus() {
        return getMainGmuConfig().getMainMenus();
    }

    /**
     * 框架版本
     */
    public String getGMUVersion() {
        return GMU_VERSION;
    }

    /**
     * 预览模式：带有应用预览模块时为 true
     */
    public boolean getPreviewStatus() {
        return HybridCore.getAppPreviewLogManager() != null;
    }

    /**
     * 配置包安装后重启：激活配置包，丢弃已读的主配置，清空页面并重新打开应用首页
     */
    public void restartOfflineGMU() {
        // 先激活已下载的配置包，重新打开的首页读取的就是它
        getOfflineUpdateManager().checkLocalConfigUpdate();
        synchronized (this) {
            mMainGmuConfig = null;
        }
        HybridCore.getInstance().clearAllPages();
        Context context = HybridCore.getInstance().getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            LogUtils.e(TAG, "找不到启动页, 无法重启");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 离线包更新管理（servicegmu.OfflineUpdateManager）
     */
    public IOfflineUpdateManager getOfflineUpdateManager() {
        return OfflineUpdateManager.getInstance();
    }

    /**
     * 差量更新服务是否关闭（GmuOfflinePackManager 保存的开关，默认读 service 配置的 config.disableDiffService）
     */
    public static boolean isDisableDiffService() {
        return GmuOfflinePackManager.isDisableDiffService();
    }

    /**
     * 页面注册的全局 JS 处理函数（gmu.registerHandler），供原生调用
     */
    public IGMUGlobalJSBridge getGMUGlobalJSBridge() {
        return GMUGlobalJSBridge.getInstance();
    }

    /**
     * 热修复模块（外部服务，这里是只写日志的替身），启动时 queryAndPatch
     */
    public HotfixManager getHotfixManager() {
        return HotfixManager.getInstance();
    }

    // ===================== GMU page routing ============================

    /**
     * Opens the page a gmu:// (or http/https) URL names, see openGmu(Context, String, JSONObject, Bundle).
     */
    public int openGmu(Context context, String gmuUrl) {
        return openGmu(context, gmuUrl, null, null);
    }

    /**
     * Opens the page a gmu URL names. "gmu://&lt;template&gt;?k=v..." takes its template from
     * template.xml and its config from gmu/&lt;template&gt;.gmu, the query going into the config's
     * inputParams; an http(s) URL opens in the "web" template as its startPage. With
     * data.containerId a Fragment template goes into that container of the activity (the page with
     * data.pageid shown again if it is there, the others in the container hidden); otherwise the
     * page opens in its own activity through HybridCore.openPage. data.animated false opens without
     * animation. A page whose config.needLogin is set opens the main config's config.loginPage
     * instead while nobody is logged in.
     *
     * @return 0 when the page opened, -12 when the login page opened instead, -1 when nothing opened
     */
    public int openGmu(Context context, String gmuUrl, JSONObject data, Bundle bundle) {
        JSONObject gmuJson = parseGmuUrl(replaceParamsForString(gmuUrl));
        if (gmuJson == null) {
            LogUtils.e(TAG, "无法解析的gmu地址: " + gmuUrl);
            return -1;
        }
        String template = gmuJson.optString("template");
        TemplateItem templateItem = HybridCore.getInstance().getTemplateParser().getTemplate(template);
        if (templateItem == null) {
            LogUtils.e(TAG, "未定义的模板: " + template + " (" + gmuUrl + ")");
            return -1;
        }
        String pageId = gmuJson.optString("pageid");
        if (data != null && !TextUtils.isEmpty(data.optString("pageid"))) {
            pageId = data.optString("pageid");
        }
        GmuConfig gmuConfig = parseGmuConfig(template, pageId, gmuJson.optJSONObject("args"));

        JSONObject config = gmuConfig.getConfig();
        if (config != null && config.optBoolean("needLogin", false) && TextUtils.isEmpty(UserManager.getUid())) {
            JSONObject mainConfig = getMainGmuConfig().getConfig();
            String loginPage = mainConfig == null ? "" : mainConfig.optString("loginPage");
            if (TextUtils.isEmpty(loginPage) || loginPage.equals(gmuUrl)) {
                LogUtils.e(TAG, "页面需要登录, 但没有配置登录页: " + gmuUrl);
                return -1;
            }
            if (openGmu(context, loginPage, null, null) != 0) {
                return -1;
            }
            context.getSharedPreferences("gmu", Context.MODE_PRIVATE).edit()
                    .putString("isLoginPage", loginPage).apply();
            return -12;
        }

        Bundle params = bundle == null ? new Bundle() : new Bundle(bundle);
        params.putSerializable("bundle_key_gmu_config", gmuConfig);
        params.putString("bundle_key_gmu_url", gmuUrl);
        if (!TextUtils.isEmpty(pageId)) {
            params.putString("pageid", pageId);
        }
        int containerId = data == null ? 0 : data.optInt("containerId", 0);
        if (containerId != 0 && context instanceof FragmentActivity) {
            return openInContainer((FragmentActivity) context, templateItem, containerId, pageId, params, false);
        }
        if (HybridCore.getInstance().getPageManager().getCurrentActivity() == null) {
            LogUtils.e(TAG, "没有当前页面, 无法打开: " + gmuUrl);
            return -1;
        }
        if (data != null && !data.optBoolean("animated", true)) {
            params.putInt("hl_key_anim_in", 0);
            params.putInt("hl_key_anim_out", 0);
        }
        // 分屏：从主页面打开的分屏模式页面放进 SplitFragmentWrapperActivity，带上分屏规则
        // (GMUActivity - SplitFragmentWrapperActivity) 认的 intentAction，由系统在副栏展示
        FragmentActivity current = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if (GmuSplitParamsReader.splitEnable() && current instanceof GMUActivity
                && GmuSplitParamsReader.isSplitMode(gmuConfig.getRawValue())
                && openInSplitWrapper(current, template, templateItem, gmuJson.optJSONObject("args"), params)) {
            return 0;
        }
        HybridCore.getInstance().openPage(template, gmuJson.optJSONObject("args"), params);
        return 0;
    }

    private boolean openInSplitWrapper(FragmentActivity from, String template, TemplateItem templateItem,
                                       JSONObject args, Bundle params) {
        try {
            if (!Fragment.class.isAssignableFrom(Class.forName(templateItem.getClassname()))) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        params.putString("bundle_key_fragment_class", templateItem.getClassname());
        params.putAll(templateItem.getBundle());
        params.putString("hl_key_template_name", template);
        if (args != null) {
            params.putSerializable("hl_key_argument", args.toString());
        }
        Intent intent = new Intent(from, SplitFragmentWrapperActivity.class);
        intent.setAction(SplitRuleRegister.GMU_SPLIT_SECONDARY_INTENT_ACTION);
        intent.putExtras(params);
        from.startActivity(intent);
        return true;
    }

    /**
     * Opens a tab's page hidden into data.containerId ahead of its use; it is kept under
     * data.pageid and shown when openGmu opens the same pageid.
     */
    public void preLoadGmuPage(Context context, String gmuUrl, JSONObject data, Bundle bundle) {
        JSONObject gmuJson = parseGmuUrl(replaceParamsForString(gmuUrl));
        int containerId = data == null ? 0 : data.optInt("containerId", 0);
        if (gmuJson == null || containerId == 0 || !(context instanceof FragmentActivity)) {
            LogUtils.e(TAG, "无法预加载: " + gmuUrl);
            return;
        }
        String template = gmuJson.optString("template");
        TemplateItem templateItem = HybridCore.getInstance().getTemplateParser().getTemplate(template);
        if (templateItem == null) {
            LogUtils.e(TAG, "未定义的模板: " + template + " (" + gmuUrl + ")");
            return;
        }
        String pageId = data.optString("pageid", gmuJson.optString("pageid"));
        Bundle params = bundle == null ? new Bundle() : new Bundle(bundle);
        params.putSerializable("bundle_key_gmu_config", parseGmuConfig(template, pageId, gmuJson.optJSONObject("args")));
        params.putString("bundle_key_gmu_url", gmuUrl);
        params.putString("pageid", pageId);
        params.putBoolean("bundle_key_is_preload", true);
        openInContainer((FragmentActivity) context, templateItem, containerId, pageId, params, true);
    }

    private int openInContainer(FragmentActivity activity, TemplateItem templateItem, int containerId,
                                String pageId, Bundle params, boolean preload) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Object page = TextUtils.isEmpty(pageId) ? null : HybridCore.getInstance().getPageManager().getPage(pageId);
        Fragment target;
        if (page instanceof Fragment && ((Fragment) page).getActivity() == activity) {
            target = (Fragment) page;
        } else {
            try {
                Class<?> cls = Class.forName(templateItem.getClassname());
                if (!Fragment.class.isAssignableFrom(cls)) {
                    LogUtils.e(TAG, templateItem.getClassname() + " 不是Fragment, 不能放入容器");
                    return -1;
                }
                target = (Fragment) cls.newInstance();
            } catch (Exception e) {
                LogUtils.e(TAG, "无法创建页面: " + templateItem.getClassname(), e);
                return -1;
            }
            params.putAll(templateItem.getBundle());
            target.setArguments(params);
            if (target instanceof PageBaseFragment) {
                ((PageBaseFragment) target).setPageId(pageId);
                ((PageBaseFragment) target).setCached(params.getBoolean("bundle_key_need_cache", false));
            }
        }
        if (!preload) {
            // the pages in sight leave first, in a transaction of their own, so the page shown
            // next is the last to take the activity's header and back key
            FragmentTransaction hideTransaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != target && fragment.getId() == containerId && !fragment.isHidden()) {
                    hideTransaction.hide(fragment);
                }
            }
            hideTransaction.commitAllowingStateLoss();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (target.isAdded()) {
            transaction.show(target);
        } else {
            transaction.add(containerId, target, pageId);
            if (preload) {
                transaction.hide(target);
            }
        }
        transaction.commitAllowingStateLoss();
        // the page stands (and has registered itself) when this returns
        fragmentManager.executePendingTransactions();
        return 0;
    }

    /**
     * "gmu://&lt;template&gt;?k=v..." as {"template", "pageid", "args"} (args holds the decoded
     * query, pageid comes from it); an http(s) URL as the "web" template with the URL as its
     * startPage. Null for anything else.
     */
    public JSONObject parseGmuUrl(String gmuUrl) {
        if (TextUtils.isEmpty(gmuUrl)) {
            return null;
        }
        String url = gmuUrl.trim();
        JSONObject result = new JSONObject();
        JSONObject args = new JSONObject();
        try {
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                args.put("startPage", url);
                result.put("template", "web");
            } else if (lower.startsWith("gmu://")) {
                Uri uri = Uri.parse(url);
                String template = uri.getHost();
                if (TextUtils.isEmpty(template)) {
                    return null;
                }
                for (String name : uri.getQueryParameterNames()) {
                    args.put(name, uri.getQueryParameter(name));
                }
                result.put("template", template);
            } else {
                return null;
            }
            result.put("pageid", args.optString("pageid"));
            result.put("args", args);
        } catch (Exception e) {
            LogUtils.e(TAG, "gmu地址解析失败: " + gmuUrl + ", " + e.getMessage());
            return null;
        }
        return result;
    }

    /**
     * Fills each ${key} with AppConfig.getConfig(key); keys without a value stay as they are.
     */
    public String replaceParamsForString(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        Matcher matcher = PARAM_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = AppConfig.getConfig(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static final Pattern PARAM_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * The config of the page a gmu URL names; null for a URL parseGmuUrl refuses.
     */
    public GmuConfig parseGmuConfig(String gmuUrl) {
        JSONObject gmuJson = parseGmuUrl(replaceParamsForString(gmuUrl));
        if (gmuJson == null) {
            return null;
        }
        return parseGmuConfig(gmuJson.optString("template"), gmuJson.optString("pageid"), gmuJson.optJSONObject("args"));
    }

    /**
     * gmu/&lt;template&gt;.gmu (empty when there is none) with template and pageid set and args
     * laid over its inputParams; null when there is neither that gmu file nor that template.
     */
    public GmuConfig parseGmuConfig(String template, String pageId, JSONObject args) {
        JSONObject rawValue = loadGmuConfig(template);
        if (rawValue == null) {
            // neither a gmu config nor a page template of that name (e.g. an absent social config)
            if (HybridCore.getInstance().getTemplateParser().getTemplate(template) == null) {
                return null;
            }
            rawValue = new JSONObject();
        }
        try {
            rawValue.put("template", template);
            if (!TextUtils.isEmpty(pageId)) {
                rawValue.put("pageid", pageId);
            }
            JSONObject inputParams = rawValue.optJSONObject("inputParams");
            if (inputParams == null) {
                inputParams = new JSONObject();
                rawValue.put("inputParams", inputParams);
            }
            if (args != null) {
                Iterator<String> keys = args.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    inputParams.put(key, args.get(key));
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage());
        }
        return GmuConfig.fromRawValue(rawValue);
    }

    /**
     * The starting bundle of a tab's page: bundle_key_gmu_url is the action.
     */
    public Bundle getGmuBundle(String gmuUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_key_gmu_url", gmuUrl);
        return bundle;
    }

    /**
     * Where an icon of gmu/gmu_icon is: the sandbox file when it is there, else its assets path
     * (relative). Absolute paths and "" come back unchanged; a name without extension gets ".png".
     */
    public String getGMUIconDirectory(String iconName) {
        if (TextUtils.isEmpty(iconName)) {
            return "";
        }
        if (iconName.startsWith("/")) {
            return iconName;
        }
        String fileName = iconName.contains(".") ? iconName : iconName + ".png";
        File file = new File(AppConfig.QII_LOCAL_GMU_PATH + "gmu_icon/" + fileName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + fileName;
    }
}
