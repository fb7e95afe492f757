/*
 * Bridges JavaScript calls into native sharing, mini-program launch, third-party login and
 * client-installed checks, and sends each outcome back through one static IPluginCallback set by
 * setPluginCallback. The API methods read their arguments from a JSONObject, validate them, and
 * usually reply with either a success JSON or an error code: "10001" for a missing parameter,
 * "10002" for a bad format, "10004" for an internal error. Sharing goes through the ShareManager
 * singleton, and its later results arrive in shareCallBack. Login loads platform classes by name
 * through ClassManager and drives them by reflection. Because the callback is static, set it
 * before any call; a later setPluginCallback redirects replies for all instances, including share
 * results still pending.
 */
package com.wellebex.JSAPI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.JsApiParamsCheckUtil;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.plugin.ClassManager;
import com.wellebex.share.manager.LaunchExternalMiniAppManager;
import com.wellebex.share.manager.ShareManager;
import com.wellebex.share.utils.CheckClientUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.ILaunchCallback;
import com.wellebex.share.widget.IShareCallBack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialJSAPI {


    /**
     * Static, so all instances share it. Every reply path checks it for null, so with no callback
     * set the methods still run but report nothing.
     */
    private static IPluginCallback mPluginCallback;
    /**
     * Receives the asynchronous share outcome from ShareManager: status 1 for success and 2 for
     * failure. Both are sent through sendSuccessInfoJavascript and differ only in the status
     * value.
     */
    private IShareCallBack shareCallBack = new IShareCallBack() {
        @Override
        public void shareSuccess() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 1);
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void shareFailed() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 2);
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 设置Plugin回调
     */
    public static void setPluginCallback(final IPluginCallback mPluginCallback) {
        // Assigns the static field, replacing any earlier callback for every instance at once.
        SocialJSAPI.mPluginCallback = mPluginCallback;
    }


    /**
     * Uses the activity that HybridCore reports as current as the share context.
     */
    public void share(JSONObject jsonObject) {
        share(HybridCore.getInstance().getCurrentActivity(), jsonObject);
    }


    /**
     * Validates the fields for the given type, turns a local file url into a path under the
     * download folder, then picks a route. When none of the six sandbox modules exists it falls
     * back to system share; otherwise it shows a chooser dialog when there is no channel key, or
     * uses the named channel. Status 0 is sent as soon as the share is dispatched; the final 1 or
     * 2 comes later through shareCallBack.
     */
    public void share(Context context, JSONObject jsonObject) {
        try {
            String title = jsonObject.optString("title");
            String content = jsonObject.optString("content");
            String image = jsonObject.optString("image");
            String type = jsonObject.optString("type");
            String channel = jsonObject.optString("channel");
            // For "wxminiprogram", mpId and url must both be valid strings. checkStringParams
            // receives the callback, and a false result returns here with no further reply from
            // this method.
            if ("wxminiprogram".equals(type)) {
                if (!JsApiParamsCheckUtil.checkStringParams(jsonObject, mPluginCallback, "mpId")) {
                    return;
                }
                if (!JsApiParamsCheckUtil.checkStringParams(jsonObject, mPluginCallback, "url")) {
                    return;
                }
            }
            String mpId = jsonObject.optString("mpId");
            String url = jsonObject.optString("url");
            String mpPath = jsonObject.optString("mpPath");
            // Optional fields fall back to optBoolean's false and optString's empty string when
            // absent.
            boolean mpShareTicket = jsonObject.optBoolean("mpShareTicket");
            String mpType = jsonObject.optString("mpType");
            // optString never yields null, so this only trims, e.g. " qq " becomes "qq" before the
            // whitelist check below.
            if (channel != null) {
                channel = channel.trim();
            }
            // A "file" url that is neither http(s) nor a light resource path is treated as
            // relative to the download folder on external storage, e.g. "/report.pdf" becomes
            // downloadDir + "report.pdf" after the leading slash is stripped.
            if ("file".equals(type) && !url.startsWith("http") && !LightResourcePathUtils.isLightResourcePath(url)) {
                if (url.startsWith("/")) {
                    url = url.substring(1);
                }
                String downloadDir = Environment.getExternalStorageDirectory().toString() + "/download/";
                // The containment check rejects relative paths that escape the folder, such as
                // "../x", with "10002" before the path is used.
                if (!isInsideFolder(new File(downloadDir), new File(downloadDir + url))) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]");
                    }
                    return;
                }
                url = downloadDir + url;
            }
            // Only text shares require content; other types may leave it empty.
            if ("text".equals(type) && TextUtils.isEmpty(content)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[content]");
                }
                return;
            }


            if (!jsonObject.has("channel")) {
                // The six sandbox .gmu files act as the set of installed share modules. Only when
                // all six are missing does the call go straight to "system" share, and that branch
                // registers no shareCallBack in this call, so only status 0 is reported from here.
                if (!GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwecom.gmu")) &&
                        !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialqq.gmu")) &&
                        !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwechat.gmu")) &&
                        !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialweibo.gmu")) &&
                        !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialdingtalk.gmu")) &&
                        !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialsystem.gmu"))) {
                    //调用原生系统分享
                    ShareManager.getInstance().share("system", context, title,
                            url, content, image, type,
                            mpId,
                            mpPath,
                            mpShareTicket,
                            mpType);
                } else {
                    //弹框选择分享渠道
                    ShareManager.getInstance().setShareParams(context, title, url, content, image, type, mpId,
                            mpPath,
                            mpShareTicket,
                            mpType);
                    // The dialog route defers the actual share until the user picks a channel; the
                    // registration on the next line is what lets that choice report 1 or 2.
                    ShareManager.getInstance().showShareDialog();
                    ShareManager.getInstance().setiShareCallBack(shareCallBack);
                }

            } else {
                // Exactly seven channel names are accepted, compared case-sensitively after
                // trimming. An empty or unknown channel gets "10002". Even a listed channel goes
                // to system share if none of the modules exists.
                if (!TextUtils.isEmpty(channel) && (channel.equals("wecom") ||
                        channel.equals("dingtalk") ||
                        channel.equals("weixin_timeline") ||
                        channel.equals("weibo") ||
                        channel.equals("qq") ||
                        channel.equals("weixin") ||
                        channel.equals("system"))) {

                    if (!GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwecom.gmu")) &&
                            !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialqq.gmu")) &&
                            !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialwechat.gmu")) &&
                            !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialweibo.gmu")) &&
                            !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialdingtalk.gmu")) &&
                            !GmuUtils.checkFile(GmuUtils.getSandBoxFile("gmu/socialsystem.gmu"))) {
                        //调用原生系统分享
                        ShareManager.getInstance().share("system", context, title,
                                url, content, image, type,
                                mpId,
                                mpPath,
                                mpShareTicket,
                                mpType);
                    } else {
                        // Registered before share so that this channel's outcome reaches
                        // JavaScript as status 1 or 2.
                        ShareManager.getInstance().setiShareCallBack(shareCallBack);
                        ShareManager.getInstance().share(channel, context, title,
                                url, content, image, type,
                                mpId,
                                mpPath,
                                mpShareTicket,
                                mpType);
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[channel]");
                    }
                    return;
                }


            }
            // Status 0 means the share was dispatched (dialog shown or share started), not that it
            // completed. This reply uses the two-argument form with true, unlike the later 1/2
            // replies.
            JSONObject result = new JSONObject();
            result.put("status", 0);
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(result, true);
            }
        } catch (Exception e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
            e.printStackTrace();
        }

    }

    //启动小程序
    public void launchMiniProgram(JSONObject jsonObject) {
        // A missing key and an explicit JSON null both count as missing ("10001"). A non-string id
        // such as 123, or a blank one such as "  ", gets "10002".
        if (!jsonObject.has("id") || jsonObject.opt("id") == JSONObject.NULL) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:id参数为空");
            }
            return;
        }
        if (!(jsonObject.opt("id") instanceof String)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:");
            }
            return;
        }
        String id = JSONUtil.optString(jsonObject, "id", "");
        if (id.trim().isEmpty()) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:");
            }
            return;
        }
        String path = JSONUtil.optString(jsonObject, "path", "");
        path = path.trim();
        // Only release, test and preview are kept; any other value, e.g. "debug", silently becomes
        // "release".
        String type = JSONUtil.optString(jsonObject, "type", "release");
        if (!"release".equals(type) && !"test".equals(type) && !"preview".equals(type)) {
            type = "release";
        }
        // An empty or absent platform defaults to "wechat"; any other value is passed to the
        // builder unchanged.
        String platform = JSONUtil.optString(jsonObject, "platform", "");
        if (platform.isEmpty()) {
            platform = "wechat";
        }
        LaunchExternalMiniAppManager launcher = new LaunchExternalMiniAppManager.Builder(id)
                .setPath(path)
                .setType(type)
                .setPlatform(platform).build();
        // The reply is asynchronous: launchSuccess forwards the launcher's JSON unchanged, and
        // launchFailed reports "10004" with no detail text.
        launcher.launchMiniProgram(new ILaunchCallback() {
            @Override
            public void launchSuccess(JSONObject jsonObject) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            }

            @Override
            public void launchFailed() {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
                }
            }
        });

    }

    /**
     * 登录
     */
    public void login(Context context, JSONObject jsonObject) {
        try {
            if (jsonObject == null || !jsonObject.has("type")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[type]");
                    return;
                }
            }
            String type = jsonObject.optString("type");
            if (TextUtils.isEmpty(type.trim())) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]不能为空");
                    return;
                }
            }
            if ("qq".equalsIgnoreCase(type)) {
                Activity activity;
                // QQ uses the given context when it is an Activity and otherwise the current page
                // activity; weibo and weixin always use the current page activity.
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                }
                final Class clazz = ClassManager.getClass("com.wellebex.sharegmu.login.QQLogin");
                if (clazz != null) {
                    Constructor constructor = clazz.getConstructor(Activity.class);
                    Object qqLogin = constructor.newInstance(activity);
                    Method method = clazz.getMethod("isQQInstalled", Activity.class);
                    boolean installed = ((Boolean) method.invoke(qqLogin, activity)).booleanValue();
                    if (installed) {
                        // For QQ, and likewise Weibo below, the page's activity results are
                        // forwarded to the login object's handleOnActivityResult. This happens
                        // only when the activity is a PageBaseActivity. Reflection errors inside
                        // the forwarder are printed, not reported to JavaScript.
                        if (activity instanceof PageBaseActivity) {
                            ((PageBaseActivity) activity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    Method method = null;
                                    try {
                                        method = clazz.getMethod("handleOnActivityResult", int.class, int.class, Intent.class);
                                        method.invoke(qqLogin, requestCode, resultCode, data);
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                        // The login signatures differ by platform: QQ takes (Activity,
                        // IPluginCallback), Weibo takes (IPluginCallback), Weixin takes (Activity,
                        // IPluginCallback). getMethod throws if the loaded class lacks the exact
                        // signature.
                        method = clazz.getMethod("login", Activity.class, IPluginCallback.class);
                        method.invoke(qqLogin, activity, mPluginCallback);
                    } else {
                        MessageUtils.showToast(activity, "请确认您手机上已安装QQ");
                    }
                }


            } else if ("weibo".equalsIgnoreCase(type)) {
                FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                final Class clazz = ClassManager.getClass("com.wellebex.sharegmu.login.WeiboLogin");
                if (clazz != null) {
                    Constructor constructor = clazz.getConstructor(Activity.class);
                    Object weiboLogin = constructor.newInstance(currentActivity);
                    Method method = clazz.getMethod("isWeiboInstalled", Activity.class);
                    boolean installed = ((Boolean) method.invoke(weiboLogin, currentActivity)).booleanValue();
                    if (installed) {
                        if (currentActivity instanceof PageBaseActivity) {
                            ((PageBaseActivity) currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    Method method = null;
                                    try {
                                        method = clazz.getMethod("handleOnActivityResult", int.class, int.class, Intent.class);
                                        method.invoke(weiboLogin, requestCode, resultCode, data);
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                        method = clazz.getMethod("login", IPluginCallback.class);
                        method.invoke(weiboLogin, mPluginCallback);
                    } else {
                        MessageUtils.showToast(currentActivity, "请确认您手机上已安装微博");
                    }
                }


            } else if ("weixin".equalsIgnoreCase(type)) {
                FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                final Class clazz = ClassManager.getClass("com.wellebex.sharegmu.login.WeiXinLogin");
                if (clazz != null) {
                    Constructor constructor = clazz.getConstructor(Activity.class);
                    Object weixinLogin = constructor.newInstance(currentActivity);
                    // The Weixin install check takes no arguments, and this branch installs no
                    // activity-result forwarding.
                    Method method = clazz.getMethod("isWXAppInstalled");
                    boolean installed = ((Boolean) method.invoke(weixinLogin)).booleanValue();
                    if (installed) {
                        method = clazz.getMethod("login", Activity.class, IPluginCallback.class);
                        method.invoke(weixinLogin, currentActivity, mPluginCallback);
                    } else {
                        MessageUtils.showToast(currentActivity, "请确认您手机上已安装微信");
                    }
                }


            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]");
                }
            }


        } catch (Exception e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * 判断是否安装了登录客户端
     */
    public void isAppInstalled(JSONObject jsonObject) {
        try {
            if (jsonObject == null || !jsonObject.has("type")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[type]");
                    return;
                }
            }
            String type = jsonObject.optString("type");
            if (TextUtils.isEmpty(type.trim())) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]不能为空");
                    return;
                }
            }
            // The local is overwritten in each branch and only serves to build the reply.
            boolean installed = false;
            if ("qq".equalsIgnoreCase(type)) {
                installed = CheckClientUtil.isQQInstall();
                if (mPluginCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", installed);
                    mPluginCallback.sendSuccessInfoJavascript(result);
                }

            } else if ("weibo".equalsIgnoreCase(type)) {
                installed = CheckClientUtil.isWeiboInstall();
                if (mPluginCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", installed);
                    mPluginCallback.sendSuccessInfoJavascript(result);
                }

            } else if ("weixin".equalsIgnoreCase(type)) {
                installed = CheckClientUtil.isWxInstall();
                if (mPluginCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", installed);
                    mPluginCallback.sendSuccessInfoJavascript(result);
                }

            }


        } catch (Exception e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. Example: base "/sdcard/download"
     * and file "/sdcard/download/../a" resolves to "/sdcard/a", giving false. Appending the
     * separator stops a sibling such as "/sdcard/downloadX" from matching, and the equality test
     * admits the folder itself, e.g. an empty url.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Produces the same status 1/2 replies as shareCallBack, but as an InvocationHandler that
     * matches calls by method name, so it can serve as a dynamic proxy for a callback interface.
     * Calls with any other method name do nothing.
     */
    private static class ShareCallbackProxy implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("shareSuccess".equals(method.getName())) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", 1);
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("shareFailed".equals(method.getName())) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", 2);
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returning null suits void callback methods; under java.lang.reflect.Proxy rules, a
            // proxied method with a primitive return type would throw NullPointerException.
            return null;
        }
    }


}
