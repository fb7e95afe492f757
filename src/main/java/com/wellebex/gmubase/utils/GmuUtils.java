/*
 * Seeds the app's private sandbox from bundled assets and also supplies static file, zip, display
 * and string helpers. The entry point copyFilesFromAssets(listener) reads first-run and version
 * flags from HybridCore config, then hands per-resource jobs (www, gmu, stream) to an
 * HSThreadPool. Each job either runs unZip on a listed zip asset or does a recursive asset-folder
 * copy, and the stream jobs may call checkStreamResource first to drop sandbox versions that the
 * assets also ship. Whether an asset is present is answered by checkFile from the static
 * gmuFileNamesList, which checkFile fills lazily and which listGmu and listFile can also fill with
 * sandbox paths trimmed by mRootPathLength. Offline packages live under the stream path as
 * <widgetId>/<version> folders, guarded by marker files and removed through deleteFolder.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.wellebex.gmubase.Interface.ActionCallBack;
import com.wellebex.gmubase.Interface.ICopyAssetsResource;
import com.wellebex.gmubase.error.ErrorDefs;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.split.SplitRuleRegister;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so gmuFileNamesList and mFileTypes are shared by the whole process;
 * gmuFileNamesList is touched both by the scheduled copy jobs and by direct callers.
 */
public class GmuUtils {
    private static final String TAG = "gmubase" + "-" + "GmuUtils";

    /** 文件路径名称列表 */
    private static List<String> gmuFileNamesList;

    //路径存放根目录
    private static String mRootPath = "";
    /**
     * Number of leading characters that listFile strips from sandbox file paths; it stays 0 when
     * the configured root is empty, and paths are then stored whole.
     */
    private static int mRootPathLength = 0;

    /** 初始化路径 */
    static {
        /** 初始化路径 */
        if (TextUtils.isEmpty(mRootPath)) {
            // The static initializer runs once, when the class loads, so mRootPath keeps whatever
            // AppConfig.QII_LOCAL_FILE_PATH held at that moment; a later change to that config
            // value does not reach listFile.
            mRootPath = AppConfig.QII_LOCAL_FILE_PATH;
            if (!TextUtils.isEmpty(mRootPath)) {
                mRootPathLength = mRootPath.length();
            }
        }
    }

    /**
     * Hands out the shared list itself, so anything a caller adds or removes is also what
     * checkFile searches next.
     */
    public static List<String> getGmuFileNamesList() {
        return gmuFileNamesList;
    }

    /**
     * Replacing the list steers checkFile: a null or empty list makes its next call reload the
     * names from the asset resource folder, while a non-empty list is used as given.
     */
    public static void setGmuFileNamesList(List<String> gmuFileNamesList) {
        GmuUtils.gmuFileNamesList = gmuFileNamesList;
    }

    /**
     * A path starting with "/" is read from the filesystem; any other path is opened as an asset
     * through the application's AssetManager, relative to the asset root.
     */
    public static Drawable getDrawable(Activity activity, String imagePath) {
        if (TextUtils.isEmpty(imagePath) || activity == null)
            return null;
        try {
            InputStream input = null;
            if (imagePath.startsWith("/")) {
                input = new FileInputStream(imagePath);
            } else {
                input = activity.getApplication().getAssets().open(imagePath);
            }
            // BitmapFactory.decodeStream yields null for data it cannot decode, and the
            // Resources-free BitmapDrawable constructor then wraps that null bitmap instead of
            // failing.
            return new BitmapDrawable(BitmapFactory.decodeStream(input));
        } catch (IOException e) {
            Log.i("GmuUtils", e.getMessage());
        }
        return null;
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 9dp at density
     * 1.5 gives 13.5 + 0.5 = 14.0, so 14px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in the other direction: 15px at density 2.0 gives 7.5 + 0.5 = 8.0, so 8dp.
     */
    public static int px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // The toast sits at the screen centre, shifted 20px down along the y axis.
        toast.setGravity(Gravity.CENTER, 0, 20);
        toast.show();
    }

    /**
     * The integer size is taken as dp and converted with the same half-up rounding as dip2px.
     */
    public static int getFontPXSize(Context context, int dipSize) {
        return dip2px(context, dipSize);
    }

    /** 根据屏幕密度获取显示字号 */
    public static float getScreenShowTextSize(Context ctx) {
        // Density is read from the default display of the window service, not from the context's
        // resources, so it reflects the physical display.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);

        // Densities up to 0.75 give 10, up to 1.0 give 12, up to 1.5 give 14; for anything above
        // 1.5 none of the inner branches assigns a value, so the initial 16 is returned.
        float densityDPI = dm.density;
        float fontSize = 16;
        if (densityDPI <= 0.75) {
            fontSize = 10;
        } else if (densityDPI > 0.75 && densityDPI <= 1) {
            fontSize = 12;
        } else if (densityDPI > 1 && densityDPI <= 1.5) {
            fontSize = 14;
        } else if (densityDPI > 1.5) {
            if (densityDPI < 2) {
            } else if (densityDPI == 2) {
            } else {
            }
        }
        return fontSize;
    }

    /**
     * 获取屏幕尺寸
     */
    public static Point getScreenSize(Activity activity) {
        // The visible frame of the decor view excludes system bars; its top edge is taken as the
        // status bar height.
        View view = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        // Width is the frame's right edge and height is its bottom minus its top: a frame of (0,
        // 72, 1080, 2280) yields Point(1080, 2208).
        return new Point(rect.right, rect.bottom - statusBarHeight);
    }

    public static int getCurrScreenHeight(Activity activity) {
        // Without an activity a fixed 800px height is returned so layout code still gets a usable
        // number.
        if (activity == null) {
            return 800;
        }
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Same fallback idea as the height getter: 480px wide when there is no activity, otherwise the
     * default display's width.
     */
    public static int getCurrScreenWidth(Activity activity) {
        if (activity == null) {
            return 480;
        }

        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * 根据高度返回Drawable
     * 
     * @param activity
     * @param bitmap
     * @param targetHeight 目标高度
     * @param drawable bitmap为空时返回的Drawable
     * @param returnBitmapDirectly 是否直接返回bitmap
     * @return
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableByHeight(Activity activity, Bitmap bitmap, int targetHeight, Drawable drawable, boolean returnBitmapDirectly) {
        // This flag wins over every other argument: the bitmap is wrapped unscaled, even if it is
        // null, and the fallback drawable is ignored.
        if (returnBitmapDirectly) {
            return new BitmapDrawable(bitmap);
        }
        if (bitmap != null) {
            int newHeight = targetHeight;
            int bitmapHeight = bitmap.getHeight();
            // The width follows the aspect ratio: a 400x200 bitmap with targetHeight 100 gives
            // ratio 2.0 and width 200, so the result is 200x100; any fractional width is truncated
            // by the int cast.
            float div = (float) bitmap.getWidth() / bitmapHeight; // 求得图片的宽高比
            float bitmapWidth = div * newHeight;
            // Passing true asks createScaledBitmap for filtered scaling, which smooths the result.
            Bitmap b = Bitmap.createScaledBitmap(bitmap, (int) bitmapWidth, newHeight, true);
            return new BitmapDrawable(activity.getResources(), b);
        } else {
            return drawable;
        }
    }

    /**
     * StateListDrawable returns the first entry whose state set matches, so the order of addState
     * calls decides which color shows.
     */
    public static StateListDrawable createSelector(int aColor, int aSelected) {
        StateListDrawable stateDrawable = new StateListDrawable();
        Drawable aSelectedDrawable = new ColorDrawable(aSelected);
        Drawable aDrawable = new ColorDrawable(aColor);

        // 有效且按下
        int[] focusPressedStates = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
        Drawable focusPressDrawable = aSelectedDrawable;
        // The pressed color applies only while the view is both pressed and enabled; a pressed but
        // disabled view falls through to the later entries.
        stateDrawable.addState(focusPressedStates, focusPressDrawable);

        // 获取焦点且有效（点击输入法选择或者按钮之前）
        int[] focusStates = new int[] { android.R.attr.state_enabled };
        Drawable focusDrawable = aDrawable;
        // Enabled-only matches any enabled view that is not pressed, because the pressed entry was
        // checked earlier.
        stateDrawable.addState(focusStates, focusDrawable);

        int[] normalStates = new int[] {};
        Drawable normalDrawable = aDrawable;
        // The empty state set matches everything, so it has to stay last as the catch-all;
        // disabled views end up here with aColor.
        stateDrawable.addState(normalStates, normalDrawable);
        return stateDrawable;
    }

    /**
     * Returns 0 for empty text or a missing paint; otherwise the advance width from
     * Paint.measureText at the paint's current size and typeface.
     */
    public static float getTextWidth(String aText, Paint aPaint) {
        if (TextUtils.isEmpty(aText)) {
            return 0.0f;
        }
        if (aPaint == null) {
            return 0.0f;
        }
        return aPaint.measureText(aText);
    }

    public static int getTextHeight(Paint aPaint) {
        Rect bounds = new Rect();
        // Only the first character of "123" is measured (end index 1), so the result is the height
        // of the glyph "1" in this paint, not the full line height with descenders.
        aPaint.getTextBounds("123", 0, 1, bounds);
        return Math.abs(bounds.bottom - bounds.top);
    }

    @SuppressWarnings("deprecation")
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // Nothing is resized when the list has no adapter; the existing LayoutParams stay as they
        // are.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // Each row is built fresh with a null convertView and measured with an unspecified spec
        // (measure(0, 0)), so rows report their natural height rather than one limited by the
        // list.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between rows, so there is one fewer than rows: three rows of 50px with a
        // 2px divider give 150 + 2*2 = 154px; getLayoutParams must already return params, so the
        // list has to be inflated or attached.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * 判断当前时间与传入时间差是否大于传入时间
     * 
     * @param beforeTime
     * @param maxValue 比较的时间长度
     * @return
     */
    public static boolean getTimeDiffence(String beforeTime, int maxValue) {
        // An empty or null timestamp counts as "long enough ago" and returns true without any
        // parsing.
        if (TextUtils.isEmpty(beforeTime))
            return true;
        // The pattern matches what getCurrentTime produces, so a value from there can be passed
        // straight back here.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long deff = System.currentTimeMillis();
        Date now = null;
        Date beforeD = null;
        long min = 0L;
        try {
            beforeD = df.parse(beforeTime);
            // Formatting now and parsing it again drops the milliseconds, so both instants are
            // compared at whole-second precision in the default time zone.
            now = df.parse(df.format(deff));
            deff = now.getTime() - beforeD.getTime();
            // Integer division truncates: 119,999 ms becomes 1 minute, and with maxValue 2 the
            // method then returns false.
            min = deff / (60 * 1000); // 转换成分钟
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // When parsing fails, min stays 0, so the result is then true only for a maxValue of 0 or
        // less.
        if (min < maxValue) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Uses the default locale and time zone, and the same "yyyy-MM-dd HH:mm:ss" layout that
     * getTimeDiffence parses.
     */
    public static String getCurrentTime() {
        String date = "";
        long deff = System.currentTimeMillis();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date = df.format(deff);
        return date;
    }

    /**
     * 格式化逐笔时间，返回 时:分:秒 格式
     * 
     * @param time
     * @return
     */
    public static String formatZhubiTime(String time) {
        // Expects a digit string laid out as hour digits, then two minute digits, two second
        // digits and more digits after them; the hour is not zero-padded in the output.
        String formatTime = "00:00:00";
        if (time == null || time.length() == 0) {
            return formatTime;
        }
        // Dividing by 10,000,000 leaves only the hour digits: "93015000" gives 9 and "143000123"
        // gives 14; a non-numeric string makes Long.parseLong throw NumberFormatException.
        long ltime = Long.parseLong(time) / 10000000; // 取出小时部分
        String firstStr = String.valueOf(ltime);
        // The hour's digit count sets the offsets, so the string must not start with a zero:
        // "93015000" becomes "9" + ":" + "30" + ":" + "15", giving "9:30:15".
        String secondStr = time.substring(firstStr.length(), firstStr.length() + 2);
        String threeStr = time.substring(firstStr.length() + 2, firstStr.length() + 4);
        formatTime = firstStr + ":" + secondStr + ":" + threeStr;
        return formatTime;
    }

    /**
     * Same work with no listener, so no completion callbacks fire.
     */
    public static void copyFilesFromAssets() {
        copyFilesFromAssets(null);
    }

    /**
     * 拷贝assets资源到sandbox
     */
    public static void copyFilesFromAssets(final ICopyAssetsResource resourceListener) {
        // Entry point of the sandbox seeding; it picks one of three paths: first run, overwrite
        // after a version change or debug flag, or recovery of deleted folders.
        LogUtils.i(TAG, "开始: resourceListener=" + (resourceListener != null ? "有回调" : "无回调"));

        // Jobs go to a fresh HSThreadPool created for this call; the method itself returns right
        // after scheduling and never waits for them.
        HSThreadPool threadPool = new HSThreadPool();
        // The flag is read as a string; any value other than "false" (ignoring case), including
        // null when nothing was ever stored, takes the first-run path.
        final String APP_IS_FIRST_RUNNING = HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING");
        final String currentVersion = BaseTool.getAppVersionNumber(HybridCore.getInstance().getContext());
        final String currentVersionCode = BaseTool.getVersionCode(HybridCore.getInstance().getContext());

        LogUtils.d(TAG, "配置检查: firstRun=" + APP_IS_FIRST_RUNNING +
                ", currentVersion=" + currentVersion +
                ", currentVersionCode=" + currentVersionCode);

        // First run: three jobs each wipe their own sandbox target and then refill it, from a zip
        // when checkFile lists one, otherwise by a recursive folder copy.
        if (!"false".equalsIgnoreCase(APP_IS_FIRST_RUNNING)) {
            /**
             * 初次运行时无值
             */
            LogUtils.i(TAG, "首次运行模式: 开始拷贝assets资源到沙盒");
            /** 复制www的资源到sandbox */
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "[www线程] 开始处理www资源");
                    // The wipe is needed because folder-mode copying keeps any existing non-empty
                    // file and would otherwise leave stale content behind.
                    deleteFile(new File(AppConfig.QII_LOCAL_PATH));
                    boolean checkFile = checkFile("www.zip");
                    if (checkFile) {
                        LogUtils.i(TAG, "[www线程] 检测到www.zip,开始解压");
                        try {
                            unZip(HybridCore.getInstance().getContext(), "www.zip", AppConfig.QII_LOCAL_PATH);
                            LogUtils.i(TAG, "[www线程] www.zip解压成功: " + AppConfig.QII_LOCAL_PATH);
                            if (resourceListener != null) {
                                // copyFirstRun fires on success and on IOException alike, so a
                                // listener sees exactly one copyFirstRun per job (three in all)
                                // and is counting completions, not successes.
                                resourceListener.copyFirstRun();
                            }
                        } catch (IOException e1) {
                            LogUtils.e(TAG, "[www线程] www.zip解压失败: " + e1.getMessage(), e1);
                            if (resourceListener != null) {
                                resourceListener.copyFirstRun();
                            }
                        }
                    } else {
                        LogUtils.i(TAG, "[www线程] 未检测到www.zip,使用文件夹拷贝模式");
                        copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("www"),
                                AppConfig.QII_LOCAL_PATH);
                        if (resourceListener != null) {
                            resourceListener.copyFirstRun();
                        }
                    }

                }
            });

            /** 复制gmu的资源到sandbox */
            threadPool.execute(new Runnable() {

                @Override
                public void run() {
                    LogUtils.d(TAG, "[gmu线程] 开始处理gmu资源");
                    // gmu is wiped at QII_LOCAL_GMU_PATH but the zip is extracted into the sandbox
                    // root, so the entry names inside gmu.zip decide where its files land.
                    deleteFile(new File(AppConfig.QII_LOCAL_GMU_PATH));
                    // 第一次如果assets下面存在gmu.zip那么就解压到沙盒
                    boolean checkFile = checkFile("gmu.zip");
                    if (checkFile) {
                        LogUtils.i(TAG, "[gmu线程] 检测到gmu.zip,开始解压");
                        try {
                            // The folder fallback, by contrast, writes directly into
                            // QII_LOCAL_GMU_PATH.
                            unZip(HybridCore.getInstance().getContext(), "gmu.zip", AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                            LogUtils.i(TAG, "[gmu线程] gmu.zip解压成功: " + AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                            if (resourceListener != null) {
                                resourceListener.copyFirstRun();
                            }
                        } catch (IOException e1) {
                            LogUtils.e(TAG, "[gmu线程] gmu.zip解压失败: " + e1.getMessage(), e1);
                            if (resourceListener != null) {
                                resourceListener.copyFirstRun();
                            }
                        }
                    } else {
                        LogUtils.i(TAG, "[gmu线程] 未检测到gmu.zip,使用文件夹拷贝模式");
                        GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("gmu"),
                                AppConfig.QII_LOCAL_GMU_PATH);
                        if (resourceListener != null) {
                            resourceListener.copyFirstRun();
                        }
                    }
                }
            });

            /** 复制stream的资源到sandbox */
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "[stream线程] 开始处理stream资源");
                    deleteFile(new File(AppConfig.QII_LOCAL_STREAM_PATH));
                    boolean checkFile = checkFile("stream.zip");
                    if (checkFile) {
                        LogUtils.i(TAG, "assets下存在stream.zip,进行解压缩stream.zip到沙盒");
                        try {
                            unZip(HybridCore.getInstance().getContext(), "stream.zip", AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                            LogUtils.i(TAG, "[stream线程] stream.zip解压成功：" + AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                            if (resourceListener != null) {
                                // copyStreamResource always comes before copyFirstRun, and it is
                                // skipped when extraction throws, so it signals only a finished
                                // stream copy.
                                resourceListener.copyStreamResource();
                                resourceListener.copyFirstRun();
                            }
                        } catch (IOException e1) {
                            LogUtils.e(TAG, "[stream线程] stream.zip解压失败: " + e1.getMessage(), e1);
                            if (resourceListener != null) {
                                resourceListener.copyFirstRun();
                            }
                        }
                    } else {
                        LogUtils.i(TAG, "[stream线程] 未检测到stream.zip,使用文件夹拷贝模式");
                        // Folder mode writes into QII_LOCAL_STREAM_PATH while zip mode writes into
                        // the sandbox root, mirroring the gmu job.
                        GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("stream"), AppConfig.QII_LOCAL_STREAM_PATH);
                        LogUtils.i(TAG, "[stream线程] 未检测到stream.zip,使用文件夹拷贝模式，拷贝成功");
                        if (resourceListener != null) {
                            resourceListener.copyStreamResource();
                            resourceListener.copyFirstRun();
                        }
                    }
                }
            });
            // Nothing is written to config on this path; the first-run flag and version keys are
            // left to other code.
            return;
        } else {
            /**
             * 初次运行后有值 : 一些下次开启master壳子时需要做额外检查的事情
             * 1、删除被开发者误删除的sandbox文件，从assets恢复
             * 2、版本更新时，删除app内所有缓存数据（包括sandbox已有资源）
             */
            String historyVersion = HybridCore.getInstance().readConfig("APP_VERSION");
            // Later launches compare the stored version name and version code with the installed
            // ones.
            String historyVersionCode = HybridCore.getInstance().readConfig("APP_VERSION_CODE");

            LogUtils.d(TAG, "版本检查: historyVersion=" + historyVersion +
                    ", historyVersionCode=" + historyVersionCode);

            // With no stored version name none of the branches below runs: no job is scheduled and
            // the listener receives no callback at all.
            if (!TextUtils.isEmpty(historyVersion)) {
                // Any debug flag, a changed version name, a missing stored version code or a
                // changed code sends the launch into overwrite mode.
                if (DebugTool.isDebug() ||
                        DebugTool.isDebugUpdateLightSandboxResource() ||
                        !historyVersion.equals(currentVersion) ||
                        TextUtils.isEmpty(historyVersionCode) ||
                        !historyVersionCode.equals(currentVersionCode)) {
                    // 开发模式或者版本更新了 : 删除app内缓存数据
                    LogUtils.i(TAG, "覆盖安装模式: 检测到版本更新或调试模式,开始删除App缓存数据");
                    // Cached preference data is cleared and the new version recorded before any
                    // copying starts, so a later launch sees matching versions even if the jobs
                    // had not finished.
                    deleteAppData();
                    HybridCore.getInstance().writeConfig("APP_VERSION", currentVersion);
                    // Next, the license asset is copied on the calling thread into a single file
                    // named LIGHT_LICENSE; since it is not deleted first, an existing non-empty
                    // copy is kept by copyFilesFromAssets.
                    HybridCore.getInstance().writeConfig("APP_VERSION_CODE", currentVersionCode);
                    /** 读取assets下license文件存放到沙盒,以便检测license是否有效 */
                    GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(),
                            GMULicenseManager.getInstance().getLicensePath(),
                            AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "LIGHT_LICENSE");
                    /** 复制www的资源到sandbox */
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // www and gmu are wiped wholesale again, while stream below is not, so
                            // downloaded offline package versions that the assets do not ship
                            // survive an upgrade.
                            deleteFile(new File(AppConfig.QII_LOCAL_PATH));
                            /* 从www.zip读取文件 */
                            boolean checkFile = checkFile("www.zip");
                            if (checkFile) {
                                LogUtils.i(TAG, "[www线程2]assets下存在www.zip,进行解压缩www.zip到沙盒");
                                try {
                                    // Zip and folder branches each call copyCoverage once,
                                    // whatever the outcome, giving one copyCoverage per job.
                                    unZip(HybridCore.getInstance().getContext(), "www.zip", AppConfig.QII_LOCAL_PATH);
                                    LogUtils.i(TAG, "[www线程2] www.zip解压成功: " + AppConfig.QII_LOCAL_PATH);
                                    if (resourceListener != null) {
                                        resourceListener.copyCoverage();
                                    }
                                } catch (IOException e1) {
                                    LogUtils.e(TAG, "[www线程2] www.zip解压失败: " + AppConfig.QII_LOCAL_PATH, e1);
                                    if (resourceListener != null) {
                                        resourceListener.copyCoverage();
                                    }
                                }
                            } else {
                                /* 复制www的资源到sandbox */
                                LogUtils.i(TAG, "[www线程2] copyFilesFromAssets开始: " + AppConfig.QII_LOCAL_PATH);
                                GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("www"),
                                        AppConfig.QII_LOCAL_PATH);
                                LogUtils.i(TAG, "[www线程2] copyFilesFromAssets成功: " + AppConfig.QII_LOCAL_PATH);
                                if (resourceListener != null) {
                                    resourceListener.copyCoverage();
                                }
                            }
                        }
                    });

                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Same wipe-then-refill pattern as the www job, with gmu.zip extracted
                            // into the sandbox root.
                            deleteFile(new File(AppConfig.QII_LOCAL_GMU_PATH));
                            boolean checkFile = checkFile("gmu.zip");
                            if (checkFile) {
                                LogUtils.i(TAG, "[gmu线程2] assets下存在gmu.zip,进行解压缩gmu.zip到沙盒");
                                try {
                                    unZip(HybridCore.getInstance().getContext(), "gmu.zip", AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                                    LogUtils.i(TAG, "[gmu线程2] gmu.zip解压成功: " + AppConfig.QII_LOCAL_PATH);
                                    if (resourceListener != null) {
                                        resourceListener.copyCoverage();
                                    }
                                } catch (IOException e1) {
                                    LogUtils.e(TAG, "[gmu线程2] gmu.zip解压失败: " + AppConfig.QII_LOCAL_PATH, e1);
                                    if (resourceListener != null) {
                                        resourceListener.copyCoverage();
                                    }
                                }
                            } else {
                                LogUtils.i(TAG, "[gmu线程2] copyFilesFromAssets开始: " + AppConfig.QII_LOCAL_PATH);
                                GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("gmu"),
                                        AppConfig.QII_LOCAL_GMU_PATH);
                                LogUtils.i(TAG, "[gmu线程2] copyFilesFromAssets成功: " + AppConfig.QII_LOCAL_PATH);
                                if (resourceListener != null) {
                                    resourceListener.copyCoverage();
                                }

                            }
                        }
                    });
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {

                            // No wipe here: only the app versions present in both the sandbox and
                            // the assets are replaced.
                            boolean checkFile = checkFile("stream.zip");
                            if (checkFile) {
                                LogUtils.i(TAG, "[stream线程2] assets下存在stream.zip,进行解压缩stream.zip到沙盒");
                                try {
                                    /* 解压前检查是否有重复版本，有的话删除沙盒旧版本，从assets里拷贝最新的 */
                                    checkStreamResource("stream.zip");
                                    LogUtils.i(TAG, "[stream线程2] checkStreamResource结束: " + AppConfig.QII_LOCAL_PATH);
                                    // Removing the duplicate version folders first matters because
                                    // unZip truncates and rewrites matching files but leaves any
                                    // file missing from the new zip, which would mix two versions.
                                    unZip(HybridCore.getInstance().getContext(), "stream.zip",
                                            AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                                    LogUtils.i(TAG, "[stream线程2] stream.zip解压成功：" + AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                                    if (resourceListener != null) {
                                        resourceListener.copyStreamResource();
                                        // copyStreamResource fires only after a completed
                                        // extraction; the IOException branch below sends
                                        // copyCoverage alone.
                                        resourceListener.copyCoverage();
                                    }
                                } catch (IOException e1) {
                                    LogUtils.e(TAG, "[stream线程2] gmu.zip解压失败: " + AppConfig.QII_LOCAL_PATH, e1);
                                    if (resourceListener != null) {
                                        resourceListener.copyCoverage();
                                    }
                                }
                            } else {
                                LogUtils.i(TAG, "[stream线程2] 未检测到stream.zip,使用文件夹拷贝模式");
                                // In folder mode this deletion is required, because
                                // copyFilesFromAssets keeps existing non-empty files and would
                                // otherwise leave the old version in place.
                                checkStreamResource("stream");
                                // The folder scan passes "stream" so checkStreamResource reads the
                                // asset directory tree instead of the zip.
                                LogUtils.i(TAG, "[stream线程2] 文件夹拷贝模式-checkStreamResource结束: " + AppConfig.QII_LOCAL_PATH);
                                GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("stream"),
                                        AppConfig.QII_LOCAL_STREAM_PATH);
                                LogUtils.i(TAG, "[stream线程2] stream.zip拷贝成功：" + AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                                if (resourceListener != null) {
                                    resourceListener.copyStreamResource();
                                    resourceListener.copyCoverage();
                                }
                            }
                        }
                    });
                } else {
                    /** 检查是否有文件丢失的情况,有的话恢复丢失的文件 */
                    LogUtils.i(TAG, "文件恢复模式: 检查并恢复被删除的沙盒文件");

                    // 1、无license文件
                    if (!fileIsExists(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "LIGHT_LICENSE")) {
                        // The license restore runs synchronously on the calling thread, before the
                        // jobs are scheduled.
                        LogUtils.d(TAG, "LICENSE文件丢失,开始恢复");
                        GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(),
                                GMULicenseManager.getInstance().getLicensePath(),
                                AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "LIGHT_LICENSE");
                    }

                    // 2、无gmu目录
                    threadPool.execute(new Runnable() {
                        // Each recovery job still calls copyCoverage exactly once, including when
                        // its folder already exists, so the listener's count stays the same on
                        // every launch.
                        @Override
                        public void run() {
                            // Only the folder's existence is tested; its contents are not compared
                            // with the assets.
                            if (!fileIsExists(AppConfig.QII_LOCAL_GMU_PATH)) {
                                boolean checkFile = checkFile("gmu.zip");
                                if (checkFile) {
                                    LogUtils.i(TAG, "[gmu线程3] assets下存在gmu.zip,进行解压缩gmu.zip到沙盒");
                                    try {
                                        unZip(HybridCore.getInstance().getContext(), "gmu.zip", AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                                        LogUtils.i(TAG, "[gmu线程3] gmu.zip解压成功: " + AppConfig.QII_LOCAL_PATH);
                                        if (resourceListener != null) {
                                            resourceListener.copyCoverage();
                                        }
                                    } catch (IOException e1) {
                                        LogUtils.e(TAG, "[gmu线程3] gmu.zip解压失败: " + e1.getMessage(), e1);
                                        if (resourceListener != null) {
                                            resourceListener.copyCoverage();
                                        }
                                    }
                                } else {
                                    LogUtils.i(TAG, "[gmu线程3] 未检测到gmu.zip,使用文件夹拷贝模式");
                                    GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("gmu"),
                                            AppConfig.QII_LOCAL_GMU_PATH);
                                    LogUtils.i(TAG, "[stream线程3] 未检测到stream.zip,使用文件夹拷贝模式，拷贝成功");
                                    if (resourceListener != null) {
                                        resourceListener.copyCoverage();
                                    }
                                }
                            } else {
                                LogUtils.i(TAG, "[gmu线程3] gmu沙盒文件夹已经存在");
                                if (resourceListener != null) {
                                    resourceListener.copyCoverage();
                                }
                            }
                        }
                    });

                    // 3、无www目录
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!fileIsExists(AppConfig.QII_LOCAL_PATH)) {
                                boolean checkFile = checkFile("www.zip");
                                if (checkFile) {
                                    LogUtils.i(TAG, "[www线程3]assets下存在www.zip,进行解压缩www.zip到沙盒");
                                    try {
                                        unZip(HybridCore.getInstance().getContext(), "www.zip", AppConfig.QII_LOCAL_PATH);
                                        LogUtils.i(TAG, "[www线程3] www.zip解压成功: " + AppConfig.QII_LOCAL_PATH);
                                        if (resourceListener != null) {
                                            resourceListener.copyCoverage();
                                        }
                                    } catch (IOException e1) {
                                        LogUtils.e(TAG, "[www线程3] www.zip解压失败: " + e1.getMessage(), e1);
                                        if (resourceListener != null) {
                                            resourceListener.copyCoverage();
                                        }
                                    }
                                } else {
                                    /* 复制www的资源到sandbox */
                                    LogUtils.i(TAG, "[www线程3] 未检测到www.zip,使用文件夹拷贝模式");
                                    GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("www"),
                                            AppConfig.QII_LOCAL_PATH);
                                    if (resourceListener != null) {
                                        resourceListener.copyCoverage();
                                    }
                                }
                            } else {
                                LogUtils.i(TAG, "[www线程3] www沙盒目录已存在");
                                if (resourceListener != null) {
                                    resourceListener.copyCoverage();
                                }
                            }
                        }
                    });

                    // 4、无stream目录
                    if (!fileIsExists(AppConfig.QII_LOCAL_STREAM_PATH)) {
                        // The branch outcomes match the overwrite path: copyStreamResource only
                        // after a completed copy, copyCoverage once in every case.
                        boolean checkFile = checkFile("stream.zip");
                        if (checkFile) {
                            LogUtils.i(TAG, "[stream线程3] assets下存在stream.zip,进行解压缩stream.zip到沙盒");
                            try {
                                unZip(HybridCore.getInstance().getContext(), "stream.zip", AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                                LogUtils.i(TAG, "[stream线程3] stream.zip解压成功：" + AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                                if (resourceListener != null) {
                                    resourceListener.copyStreamResource();
                                    resourceListener.copyCoverage();
                                }
                            } catch (IOException e) {
                                LogUtils.e(TAG, "[stream线程3] stream.zip解压失败: " + e.getMessage(), e);
                                if (resourceListener != null) {
                                    resourceListener.copyCoverage();
                                }
                            }
                        } else {
                            LogUtils.i(TAG, "[stream线程3] 未检测到stream.zip,使用文件夹拷贝模式");
                            GmuUtils.copyFilesFromAssets(HybridCore.getInstance().getContext(), constructAssetName("stream"),
                                    AppConfig.QII_LOCAL_STREAM_PATH);
                            LogUtils.i(TAG, "[stream线程3] 未检测到stream.zip,使用文件夹拷贝模式，拷贝成功");
                            if (resourceListener != null) {
                                resourceListener.copyStreamResource();
                                resourceListener.copyCoverage();
                            }
                        }
                    } else {
                        LogUtils.i(TAG, "[stream线程3] 沙盒下存在stream文件夹");
                        if (resourceListener != null) {
                            resourceListener.copyCoverage();
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除App缓存的首选项数据
     */
    public static void deleteAppData() {
        // Removes a fixed list of preference keys through SharedPreferencesManager; any key not
        // named here survives an upgrade, so a new cached value that must reset on version change
        // has to be added to this list.
        LogUtils.i(TAG, "开始删除App缓存数据");
        SharedPreferencesManager.deletePreferenceValue("light_token");
        SharedPreferencesManager.deletePreferenceValue("light_token_expire");
        SharedPreferencesManager.deletePreferenceValue("light_token_appversion");
        SharedPreferencesManager.deletePreferenceValue("light_token_uuid");
        SharedPreferencesManager.deletePreferenceValue("light_newlconf");
        SharedPreferencesManager.deletePreferenceValue("light_dnsgw_server");
        SharedPreferencesManager.deletePreferenceValue("light_authgw_server");
        SharedPreferencesManager.deletePreferenceValue("light_configgw_server");
        SharedPreferencesManager.deletePreferenceValue("light_h5_host_suffix");
        SharedPreferencesManager.deletePreferenceValue("light_ubasKey");
        SharedPreferencesManager.deletePreferenceValue("ubasserver");
        SharedPreferencesManager.deletePreferenceValue("light_gwserver_map");
        SharedPreferencesManager.deletePreferenceValue("jsapiPerSwitch");
        SharedPreferencesManager.deletePreferenceValue("offline_widgets_map");
        SharedPreferencesManager.deletePreferenceValue("offline_version_map");
        SharedPreferencesManager.deletePreferenceValue("disableDiffServiceCalled");
        SharedPreferencesManager.deletePreferenceValue("light_jsapiPermission_map");
        SharedPreferencesManager.deletePreferenceValue("remote_config_map");
        SharedPreferencesManager.deletePreferenceValue("local_cached_config_map");
        SharedPreferencesManager.deletePreferenceValue("local_uesd_config_map");
        SharedPreferencesManager.deletePreferenceValue("assetspath");
        LogUtils.i(TAG, "App缓存数据删除完成");
    }

    /**
     * 检查assets资源目录下文件是否存在
     * 
     * @param fileName
     * @return
     */
    public static boolean checkFile(String fileName) {
        // The asset listing is loaded only while the list is null or empty; once it holds entries,
        // including sandbox paths added by listGmu, it is never re-read.
        LogUtils.d(TAG, "检查文件: " + fileName);
        if (gmuFileNamesList == null || gmuFileNamesList.size() == 0) {
            gmuFileNamesList = new ArrayList<String>();
            String[] tempList;
            try {
                tempList = HybridCore.getInstance().getContext().getAssets().list(AppConfig.QII_LIGHT_RESOURCE_PATH);
                if (tempList != null && tempList.length > 0) {
                    gmuFileNamesList.addAll(Arrays.asList(tempList));
                    LogUtils.d(TAG, "加载assets文件列表: " + tempList.length + "个文件");
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "加载assets文件列表失败: " + e.getMessage(), e);
                e.printStackTrace();
            }

        }

        boolean isExist = false;
        // When the listing failed or the folder is empty, the list stays empty, every lookup
        // returns false, and the next call retries the listing.
        if (gmuFileNamesList != null && gmuFileNamesList.size() > 0) {
            int size = gmuFileNamesList.size();
            for (int i = 0; i < size; i++) {
                // Only the argument is trimmed; cached names are compared exactly and
                // case-sensitively.
                if (gmuFileNamesList.get(i).equals(fileName.trim())) {
                    isExist = true;
                    break;
                }
            }
        }
        if (isExist) {
            LogUtils.d(TAG, "文件存在: " + fileName);
        } else {
            LogUtils.d(TAG, "文件不存在: " + fileName);
        }
        return isExist;
    }

    /**
     * 检查assets下文件是否存在
     * 
     * @param path
     * @param name
     * @return
     */
    public static boolean assetExists(String path, String name) {
        // Unlike checkFile, this lists the given asset folder on every call, with no cache, and
        // matches a direct child by exact name.
        try {
            // An IOException from listing is logged and reported as "not found".
            String[] list = HybridCore.getInstance().getContext().getAssets().list(path);
            for (String file : list) {
                if (file.equals(name)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取assets中的zip文件解压到指定的目录
     * 
     * @param context
     * @param assetsPath
     * @param savePath
     * @throws IOException
     */
    public static void unZip(Context context, String assetsPath, String savePath) throws IOException {
        LogUtils.d(TAG, "解压开始: assetName=" + assetsPath + ", outputDirectory=" + savePath);

        // ZipFile needs a real file, so the asset is first copied into getFilesDir; naming the
        // temp file by the MD5 of the prefixed asset name keeps different assets, unzipped by
        // parallel jobs, from sharing one temp file.
        String tempZipName = md5(constructAssetName(assetsPath)) + ".zip";
        final File tempFile = new File(context.getFilesDir(), tempZipName);
        LogUtils.d(TAG, "创建临时文件: " + tempFile.getAbsolutePath());

        // A temp file left by an earlier interrupted run is removed before a new empty one is
        // created.
        if (tempFile.exists()) {
            tempFile.delete();
            LogUtils.d(TAG, "删除已存在的临时文件");
        }
        tempFile.createNewFile();

        LogUtils.d(TAG, "开始拷贝assets文件到临时目录");
        // 先把文件拷贝到/data/data/<packageName>/files目录下
        InputStream is = context.getAssets().open(constructAssetName(assetsPath));
        // The same 1KB buffer serves the asset copy and, later, every entry's extraction.
        byte[] buffer = new byte[1024];
        int len = 0;
        final FileOutputStream fos = new FileOutputStream(tempFile);
        long totalSize = 0;
        while ((len = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
            totalSize += len;
        }

        is.close();
        fos.close();

        LogUtils.d(TAG, "临时文件拷贝完成: size=" + totalSize + " bytes");

        // 读取文件
        ZipFile zipFile = new ZipFile(tempFile);
        // Entries come from the zip's central directory, in the order the archive lists them.
        Enumeration<?> emu = zipFile.entries();

        LogUtils.d(TAG, "开始解压到目标目录: " + savePath);
        int fileCount = 0;
        int dirCount = 0;

        while (emu.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) emu.nextElement();
            // 会把目录作为一个file读出一次，所以只建立目录就可以，之下的文件还会被迭代到。
            InputStream in = zipFile.getInputStream(entry);

            // Entry names are relative paths with "/" separators, as stored in the archive.
            String name = entry.getName();
            // An entry whose name contains "../" is skipped and its stream closed, so nothing is
            // written outside savePath through a parent reference.
            if (name.contains("../")) {
                in.close();
                continue;
            } else if (name.startsWith("www/")) {
                // A leading "www/" is dropped: "www/js/app.js" becomes savePath + "js/app.js".
                name = name.substring(4);
            }

            File file = new File(savePath + name);
            // Parent folders are created for every entry, since archives may list files without
            // separate directory entries.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // Directory entries only create folders; their files arrive as separate entries later
            // in the loop.
            if (entry.isDirectory()) {
                // 如果是文件夹，就创建个文件夹
                if (!file.exists()) {
                    file.mkdirs();
                    dirCount++;
                }
            } else {
                // 如果是文件，就先创建一个文件，然后用io流把内容copy过去
                if (!file.exists()) {
                    file.createNewFile();
                }
                // 将压缩文件内容写入到这个文件中
                FileOutputStream fout = new FileOutputStream(file);
                // Opening the FileOutputStream truncates any existing file, so each extracted file
                // fully replaces the old one, while sandbox files absent from the zip remain.
                int temp;
                while ((temp = in.read(buffer)) > 0) {
                    fout.write(buffer, 0, temp);
                }
                fout.flush();
                fout.close();
                fileCount++;
            }
            in.close();
        }
        // 删除临时文件
        tempFile.delete();

        // The temp file is deleted only when the loop finishes; after an exception it stays until
        // the next call for the same asset removes it.
        LogUtils.i(TAG, "解压完成: 文件数=" + fileCount + ", 目录数=" + dirCount + ", 输出目录=" + savePath);
    }

    /**
     * 解压存储设备上的zip文件到指定目录，去掉条目路径中的www/前缀。
     * 
     * @param context
     * @param zipPath zip文件路径
     * @param savePath
     * @throws IOException
     */
    public static void unZipStorage(Context context, String zipPath, String savePath) throws IOException {

        // Reads a zip from a filesystem path in one sequential pass through ZipInputStream, using
        // a 1MB buffer, so no temp copy is needed.
        int length = 0;
        byte[] buffer = new byte[1024 * 1024];
        File zipFile = new File(zipPath);
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        ZipEntry zipEntry = null;
        FileOutputStream fileOutputStream = null;
        inputStream = new FileInputStream(zipFile);
        // Buffering the file stream cuts down on small reads while entries are inflated.
        zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        // getNextEntry moves to the next local entry and returns null once the archive is
        // exhausted.
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            // Entries with "../" are skipped so no path climbs out of savePath.
            if (entryName.contains("../")) {
                continue;
            }
            if (zipEntry.isDirectory()) {
                // The "www/" prefix is stripped for folders as well as files, so "www/css/"
                // becomes savePath + "css/" and "www/" alone maps to savePath itself.
                if (entryName.startsWith("www/")) {
                    File dir = new File(savePath + entryName.substring(4));
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                } else {
                    File dir = new File(savePath + entryName);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                continue;
            } else {
                File file = null;
                if (entryName.startsWith("www/")) {
                    file = new File(savePath + entryName.substring(4));
                } else {
                    file = new File(savePath + entryName);
                }

                // Parents are created only when the target file is new; for an existing file its
                // folder must already exist.
                if (!file.exists()) {
                    File dirx = file.getParentFile();
                    if (!dirx.exists()) {
                        dirx.mkdirs();
                    }
                    file.createNewFile();
                }
                // The existing file is truncated and then filled with this entry's bytes.
                fileOutputStream = new FileOutputStream(file);
                if (fileOutputStream != null) {
                    while ((length = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                    fileOutputStream.close();
                }
            }

            // closeEntry finishes the current entry so the next getNextEntry starts cleanly.
            zipInputStream.closeEntry();
        }

        // Closing the ZipInputStream also closes the buffered and file streams beneath it.
        zipInputStream.close();
    }

    /**
     * Assets目录下文件拷贝
     * 
     * @param context
     * @param oldPath
     * @param newPath
     */
    public static void copyFilesFromAssets(Context context, String oldPath, String newPath) {
        // Recurses over an asset tree: a path with children is treated as a folder and created at
        // newPath, a path without children is treated as a file and copied.
        try {
            // AssetManager.list returns an empty array for an asset file, which is how files and
            // folders are told apart; an empty asset folder therefore takes the file branch, its
            // open fails, and the catch logs it.
            String fileNames[] = context.getAssets().list(oldPath);// 获取assets目录下的所有文件及目录名
            // A folder target is created with mkdirs even when the folder is already there.
            if (fileNames.length > 0) {// 如果是目录
                File file = new File(newPath);
                file.mkdirs();// 创建目标文件夹
                for (String fileName : fileNames) {
                    // Children are addressed with "/": ("www", "/s/www") with child "a.html"
                    // recurses as ("www/a.html", "/s/www/a.html").
                    copyFilesFromAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {// 如果是文件
                // File branch: newPath is the full target file name, not a folder.
                File file = new File(newPath);
                // Because non-empty files are kept, a changed asset never replaces an existing
                // sandbox copy; callers wipe the target or call checkStreamResource before relying
                // on fresh content.
                if (!file.exists() || file.length() <= 0) { // 当大小为零的时候再复制，避免断点时错误文件问题
                    InputStream is = context.getAssets().open(oldPath);
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取 buffer字节
                        fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
                    }
                    fos.flush();// 刷新缓冲区
                    is.close();
                    fos.close();
                }
            }
        } catch (Exception e) {
            // Each recursive call has its own try, so a failed file is logged and its siblings are
            // still copied.
            LogUtils.e(TAG, "拷贝文件失败: oldPath=" + oldPath + ", newPath=" + newPath + ", error=" + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * 删除单个文件或者所有文件(Recursive Algorithms)
     * 
     * @param file
     */
    public static void deleteFile(File file) {
        // Missing paths are ignored, so wiping a target that was never created is harmless.
        if (!file.exists()) {
            return;
        }
        // Children are removed before their folder because File.delete only removes empty
        // directories; the delete results are not checked.
        if (file.isDirectory()) {
            LogUtils.d(TAG, "删除目录: " + file.getPath());
            // listFiles returns null for an unreadable folder; its children are then skipped and
            // the folder delete simply fails.
            File files[] = file.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
            LogUtils.d(TAG, "目录已删除: " + file.getPath());
        } else {
            if (file.exists()) {
                LogUtils.d(TAG, "删除文件: " + file.getPath());
                file.delete();
            }
        }
    }

    /**
     * Fills the shared name list with every file under the first child folder named "gmu" of the
     * given directory, then appends the asset resource folder's names.
     */
    public static void listGmu(final File file) {
        Log.d("gmuFileList", "initStartTime:" + System.currentTimeMillis());
        // Only the given folder's direct children are scanned for "gmu"; deeper "gmu" folders are
        // not looked for.
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File temp : files) {
                String name = temp.getName();
                // The first match is walked recursively and the scan stops there.
                if ("gmu".equals(name)) {
                    listFile(temp);
                    break;
                }
            }
        }
        /** 遍历assets下gmu文件夹 */
        try {
            // Asset names are appended after the sandbox paths and never de-duplicated, so calling
            // this twice lists every name twice.
            String[] tempList = HybridCore.getInstance().getContext().getAssets().list(AppConfig.QII_LIGHT_RESOURCE_PATH);
            if (tempList != null && tempList.length > 0) {
                if (gmuFileNamesList == null) {
                    gmuFileNamesList = new ArrayList<String>();
                }
                // Once this list is non-empty, checkFile stops reloading and searches these mixed
                // entries.
                gmuFileNamesList.addAll(Arrays.asList(tempList));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("gmuFileList", "initEndTime:" + System.currentTimeMillis());
    }

    /**
     * Records regular files only; folders are descended into and never added themselves.
     */
    private static void listFile(File file) {
        if (!file.exists()) {// 判断文件是否存在
            return;
        }
        if (!file.isDirectory()) {// 判断是否是目录
            return;
        }
        File files[] = file.listFiles();// 声明目录下所有的文件 files[];
        if (files != null && files.length > 0) {
            for (int i = 0, len = files.length; i < len; i++) {// 遍历目录下所有的文件
                if (files[i].isDirectory()) {// 判断是否文件夹
                    listFile(files[i]);// 递归
                } else {
                    // The shared list is created on demand, so this also works when listGmu has
                    // not allocated it yet.
                    if (gmuFileNamesList == null) {
                        gmuFileNamesList = new ArrayList<String>();
                    }
                    if (files[i] != null) {
                        String path = files[i].getPath();
                        // Paths are stored relative to QII_LOCAL_FILE_PATH, as getSandBoxFile
                        // names them. With "A/", the file "A/light/gmu/b.json" is stored as
                        // "light/gmu/b.json".
                        if (!TextUtils.isEmpty(path) && path.length() > mRootPathLength && mRootPathLength > -1) {
                            path = path.substring(mRootPathLength);
                        }
                        // Entries are the platform's File paths, so they use the File separator.
                        gmuFileNamesList.add(path);
                        Log.d("gmuFileList", path);
                    }
                }
            }
        }
    }

    /**
     * 判断文件是否存在
     * 
     * @param strFile
     */
    public static boolean fileIsExists(String strFile) {
        // True for any existing file or directory; any exception during the check, such as a null
        // path, is reported as false.
        LogUtils.d(TAG, "检查文件是否存在: " + strFile);
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                LogUtils.d(TAG, "文件不存在: " + strFile);
                return false;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "检查文件出错: " + strFile + ", error=" + e.getMessage(), e);
            return false;
        }
        LogUtils.d(TAG, "文件存在: " + strFile);
        return true;
    }

    /**
     * 读取assets文件夹下面文件
     * 
     * @param context
     * @param fileName
     * @return
     */
    public static String readFileFromAssets(Context context, String fileName) {
        // Returns null for a null context, an empty name or a failed open or read; otherwise the
        // text built by getString(InputStream).
        String ret = null;
        if (null != context && !TextUtils.isEmpty(fileName)) {
            InputStream is = null;
            try {
                is = context.getAssets().open(fileName);
                // getString re-adds "\n" after every line, so "a\r\nb" comes back as "a\nb\n".
                ret = getString(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 读取存储设备上文件
     * 
     * @param context
     * @param fileName
     * @return
     */
    public static String readFileFromStorage(Context context, String fileName) {
        // Also returns null when the path is missing or is a directory, without raising an error.
        String ret = null;
        if (null != context && !TextUtils.isEmpty(fileName)) {
            FileInputStream is = null;
            try {
                File file = new File(fileName);
                // The directory check avoids opening a folder as a stream.
                if (file.exists() && !file.isDirectory()) {
                    is = new FileInputStream(file);
                    ret = getString(is);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 从输入流中获取字符串
     * 
     * @param is
     * @return
     */
    public static String getString(InputStream is) {
        // Decodes as UTF-8 and rebuilds the text line by line; the stream is not closed here, so
        // both callers close it in their finally blocks.
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // readLine strips "\n", "\r\n" or "\r"; every line, the last one included, gets a single
        // "\n" back, and empty input gives "".
        BufferedReader br = new BufferedReader(isr);
        String line = "";
        StringBuffer buffer = new StringBuffer("");
        try {
            // A read error ends the loop early and returns what was collected so far.
            while ((line = br.readLine()) != null) {
                buffer.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * 将文件流转换为字符串
     * 
     * @param aFilePath
     * @return
     */
    public static String getString(String aFilePath) {
        // Unlike the stream overload, the raw bytes are decoded in one piece, so line endings are
        // kept as they are; null is returned on any exception.
        String res = null;
        try {
            FileInputStream in = new FileInputStream(aFilePath);
            // The array is sized from available(), which for a local file is its remaining length,
            // and filled with one read call.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            res = new String(bytes, "UTF-8");
            in.close();
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
        return res;
    }

    /**
     * 存临时数据
     * 
     * @path:临时路径
     * @fType:文件类型
     * @aFileName：文件扩展名
     * @return：真实存放文件地址
     */
    public static String saveToCommonFileData(String path, String fType, String aFileName) {
        // Opens the file at path as the data source and uses aFileName as the extension; a missing
        // source file is logged and "" is returned.
        String retValue = "";
        try {
            // The four-argument overload reads and closes the stream it is given here.
            retValue = saveToCommonFileData(path, fType, new FileInputStream(path), aFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * 存临时数据
     * 
     * @path:临时路径
     * @fType:文件类型
     * @return：真实存放文件地址
     */
    public static String saveToCommonFileData(String path, String fType) {
        // An empty extension makes the type decide the suffix: "image", "file", "video" or
        // "audio".
        return saveToCommonFileData(path, fType, "");
    }

    /**
     * 存临时数据
     * 
     * @path:临时路径
     * @fType:文件类型
     * @stream:文件数据
     * @return：真实存放文件地址
     */
    public static String saveToCommonFileData(String path, String fType, InputStream stream) {
        // A null extension, which the four-argument version treats like an empty one.
        return saveToCommonFileData(path, fType, stream, null);
    }

    /**
     * 存临时数据
     * 
     * @path:临时路径
     * @fType:文件类型
     * @stream:文件数据
     * @fileExt:到底要存什么类型的文件
     * @return：真实存放文件地址
     */
    public static String saveToCommonFileData(String path, String fType, InputStream stream, String fileExt) {
        // Copies the stream into the sandbox's commonFile folder and returns a LightResource URI
        // naming the copy; getCommonFilePath maps that URI back to the stored file.
        String retValue;
        String dPath;
        // The id is the MD5 of the current milliseconds joined with the path, so two saves of one
        // path in the same millisecond get the same id.
        String resourceId = GmuUtils.md5(System.currentTimeMillis() + path);

        if (!TextUtils.isEmpty(fileExt)) {
            retValue = "LightResource://" + resourceId + "." + fileExt;
            dPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile/" + resourceId + "." + fileExt;
        } else if ("image".equals(fType)) {
            retValue = "LightResource://" + resourceId + ".image";
            dPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile/" + resourceId + ".image";
        } else if ("file".equals(fType)) {
            retValue = "LightResource://" + resourceId + ".file";
            dPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile/" + resourceId + ".file";
        } else if ("video".equals(fType)) {
            retValue = "LightResource://" + resourceId + ".video";
            dPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile/" + resourceId + ".video";
        } else if ("audio".equals(fType)) {
            retValue = "LightResource://" + resourceId + ".audio";
            dPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile/" + resourceId + ".audio";
        } else {
            // An unknown type with no extension returns "" at once, without touching the stream.
            return "";

        }
        // With a null stream the URI is still returned, but no file is written behind it.
        if (stream != null) {

            try {
                OutputStream out;
                File file = new File(dPath);
                // The parent folder is found by removing the file name from the path string and is
                // created if missing.
                File fileTemp = new File(file.getPath().replace(file.getName(), ""));
                if (!fileTemp.exists()) {
                    fileTemp.mkdirs();
                }
                out = new FileOutputStream(dPath);
                /**
                 * 根据实际运行效果 设置缓冲区大小
                 */
                byte[] buffer = new byte[1444];
                int len;
                while ((len = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                stream.close();

            } catch (Exception e) {
                // A write failure is only logged; the URI is returned anyway.
                e.printStackTrace();
            }

        }

        return retValue;
    }

    /**
     * Calculates md5 of input string
     * 
     * @param s
     * @return
     */
    public static String md5(final String s) {
        // null or empty input gives "" rather than a digest; other strings are hashed as UTF-8
        // bytes.
        try {
            if (TextUtils.isEmpty(s)) {
                return "";
            }
            return md5(s.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException uee) {
            return "";
        }

    }

    public static String md5(byte[] bytes) {
        try {
            // MessageDigest instances are not shared, so a new one per call keeps concurrent
            // callers apart.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            // Signum 1 keeps the number positive, and BigInteger.toString(16) drops leading zeros,
            // so a digest that starts with zero bits gives fewer than 32 hex characters.
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (final NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * 根据ResourceId获取正式文件储存路径
     * 
     * @param aResourceId
     * @return
     */
    public static String getCommonFilePath(String aResourceId) {

        // Returns "" for any id not starting with "LightResource".
        String path = "";
        if (aResourceId.startsWith("LightResource")) {
            path = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile" + aResourceId.substring(aResourceId.indexOf("//") + 1);
        }
        return path;
    }

    /**
     * 根据ResourceId获取临时存储文件储存路径
     * 
     * @param aResourceId
     * @return
     */
    public static String getCommonTempFilePath(String aResourceId) {

        // Same mapping as getCommonFilePath, but into the commonTempFile folder.
        String path = "";
        if (aResourceId.startsWith("LightResource")) {
            path = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile" + aResourceId.substring(aResourceId.indexOf("//") + 1);
        }
        return path;
    }

    /** 根据图片名称前缀获取图片路径 */
    public static String getLightResourceFilePath(final String aImageUrl) {

        // The common-folder path from LightResourcePathUtils is used when that file exists.
        String path = LightResourcePathUtils.lightResourceToGmuCommonPath(aImageUrl);
        File file = new File(path);
        // Otherwise the temp-folder path is returned without checking that it exists.
        if (!file.exists()) {
            path = LightResourcePathUtils.lightResourceToGmuCommonTempPath(aImageUrl);
        }
        return path;
    }

    /**
     * 根据图片名称前缀获取图片路径，并获取文件内容base64编码
     * 
     * @param aImageUrl 图片名称
     * @return 图片文件内容的base64编码，无效获取结果为空
     */
    public static String getLightResourceBase64(final String aImageUrl) {

        // Any failure in lookup or encoding gives an empty string rather than an exception.
        String res = "";
        try {
            String path = getLightResourceFilePath(aImageUrl);
            res = Base64Utils.encodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 删除单个文件
     * 
     * @param filePath 被删除文件的文件名
     * @return 文件删除成功返回true,否则返回false
     */
    public static boolean deleteFile(String filePath) {
        // Removes a single regular file; directories and missing paths return false.
        boolean flag = false;
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.isFile() && file.exists()) {
            // The flag becomes true once delete has been called on an existing file; File.delete's
            // own result is not looked at.
            file.delete();
            flag = true;
        }
        return flag;
    }

    /**
     * 删除目录及目录下的文件
     * 
     * @param filePath 被删除目录的文件路径
     * @return 目录删除成功返回true,否则返回false
     */
    public static boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            // A trailing separator is added so the path always names the folder itself.
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Depth-first removal that stops at the first child that cannot be deleted, leaving the
        // rest in place and returning false.
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        try {
            // Files go through deleteFile(String) and subfolders recurse, each by canonical path,
            // so symbolic names are resolved first.
            for (int i = 0; i < files.length; i++) {
                // 删除子文件
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getCanonicalPath());
                    if (!flag)
                        break;
                } // 删除子目录
                else {
                    flag = deleteDirectory(files[i].getCanonicalPath());
                    if (!flag)
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The folder itself is deleted only after all of its children are gone, since File.delete
        // needs it empty.
        if (!flag)
            return false;
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据路径删除指定的目录或文件
     * 
     * @param filePath 要删除的目录或文件
     * @return 删除成功返回 true，否则返回 false。
     */
    public static boolean deleteFolder(String filePath) {
        // Dispatches on type: a missing path returns false, a file goes to deleteFile and a folder
        // to deleteDirectory.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteFile(filePath);
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(filePath);
            }
        }
    }

    /**
     * Runs synchronously, and the callback fires on the caller's thread before the log line.
     */
    private static void removeOfflinePkgByPath(String aFilePath, ActionCallBack aActionCallBack) {
        boolean flag = deleteFolder(aFilePath);
        if (flag) {
            if (aActionCallBack != null) {
                aActionCallBack.onSuccess();
            }
            LogUtils.d("gmubase", "删除文件" + aFilePath + "成功");
        } else {
            if (aActionCallBack != null) {
                aActionCallBack.onFailed();
            }
            LogUtils.d("gmubase", "删除文件" + aFilePath + "失败");
        }
    }

    /**
     * 删除离线包
     * 
     * @param aWidgetId 应用id
     * @param aActionCallBack 回调
     */
    public static void removeOfflinePkgWithPackageID(String aWidgetId, ActionCallBack aActionCallBack) {
        // Removes every version of one package: the stream path + widgetId.
        removeOfflinePkgByPath(AppConfig.QII_LOCAL_STREAM_PATH + aWidgetId, aActionCallBack);
    }

    /**
     * 删除指定版本离线包
     * 
     * @param aWidgetId 应用id
     * @param aVersion 版本号
     * @param aActionCallBack 回调
     */
    public static void removeOfflinePkgWithPackageID(String aWidgetId, String aVersion, ActionCallBack aActionCallBack) {
        // Removes one version folder: the stream path + widgetId + "/" + version, the same layout
        // the marker-file methods use.
        removeOfflinePkgByPath(AppConfig.QII_LOCAL_STREAM_PATH + aWidgetId + "/" + aVersion, aActionCallBack);
    }

    /**
     * 删除所有离线包
     * 
     * @param aActionCallBack 回调
     */
    public static void removeAllOfflinePkg(ActionCallBack aActionCallBack) {
        // Deletes the stream folder itself along with its content; on a later launch that takes
        // the recovery branch, the bundled stream resources are then restored because the folder
        // is missing.
        removeOfflinePkgByPath(AppConfig.QII_LOCAL_STREAM_PATH, aActionCallBack);
    }

    /** 得到沙盒目录： 不带斜杠（/）结尾（供一些外部模块使用） */
    public static String getSandBoxPathNoSlash() {
        // Cuts at the last "/": "/data/app/sb/" gives "/data/app/sb".
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER.substring(0, AppConfig.QII__LOCAL_FILEPATH_TRANSFER.lastIndexOf("/"));
    }

    /**
     * Builds a name relative to QII_LOCAL_FILE_PATH, the form listFile stores, assuming the
     * sandbox root starts with that path.
     */
    public static String getSandBoxFile(final String aName) {
        String res = "";
        int len = AppConfig.QII_LOCAL_FILE_PATH.length();
        // With a root of "A/" and a sandbox root of "A/light/", the folder is "light/" and
        // "b.json" becomes "light/b.json".
        String folder = AppConfig.QII__LOCAL_FILEPATH_TRANSFER.substring(len);
        if (TextUtils.isEmpty(folder)) {
            res = aName;
        } else {
            res = folder + aName;
        }
        return res;
    }

    /**
     * 为了assset目录更加清晰组织文件，统一添加路径
     * 
     * @param aName
     * @return
     */
    public static String constructAssetName(final String aName) {
        String res = "";
        if (TextUtils.isEmpty(AppConfig.QII_LIGHT_RESOURCE_PATH)) {
            res = aName;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(AppConfig.QII_LIGHT_RESOURCE_PATH);
            sb.append("/");
            sb.append(aName);
            res = sb.toString();
        }
        return res;
    }

    /**
     * 减少本地轻应用预览包数量，保证下载那些新下载的预览应用包，同时保证效率——暂定让离线包总数小于10个
     */
    private static int MAX_PACKCOUNT = 10;

    /**
     * Trims preview packages: collects the second-level folders under stream/lightview* and, when
     * there are more than MAX_PACKCOUNT, deletes only the least recently modified one per call.
     */
    public static void updateLightPreviewPackage() {
        File file = new File(getSandBoxPathNoSlash() + "/stream/");
        if (!file.exists() || !file.isDirectory()) {
            return;// 判断是否是目录
        }
        /** 轻应用服务关于本地预览的资源特征 */
        File[] subFile = file.listFiles(new FileFilter() {
            // matches() tests the whole folder name, so it must start with "lightview";
            // "mylightview" is not picked.
            Pattern pattern = Pattern.compile("lightview.*");

            @Override
            public boolean accept(File dir) {
                return pattern.matcher(dir.getName()).matches();
            }
        });
        // Only folders two levels down are counted; files at either level are ignored.
        List<File> fileList = new ArrayList<File>();
        for (File dir : subFile) {// 遍历该目录
            if (dir.isDirectory()) {
                /** 日期层 */
                File[] datefiles = dir.listFiles();// 遍历目录下所有的文件
                for (File datefile : datefiles) { // 判断是否文件夹
                    if (datefile.isDirectory()) {
                        /** 包id控制目录 */
                        fileList.add(datefile);
                    }
                }
            }
        }
        // With 13 folders one call removes one and leaves 12; further calls are needed to reach
        // the limit.
        if (fileList.size() > MAX_PACKCOUNT) {
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File arg0, File arg1) {
                    // The long difference is turned into a sign instead of being cast to int,
                    // which could overflow and flip the order.
                    long diff = arg0.lastModified() - arg1.lastModified();
                    if (diff > 0) {
                        return 1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            /** 如果预览轻应用包数量太大，找出最长时间没有用过的删除 */
            try {
                // After the ascending sort, index 0 holds the oldest modification time.
                deleteFolder(fileList.get(0).getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazily built lookup from leading-byte prefixes, written as colon-separated hex, to extension
     * names; shared by all calls.
     */
    private static HashMap<String, String> mFileTypes;

    /**
     * Returns "" for null, missing or directory input; otherwise a type from the content
     * signature, and failing that the name's extension.
     */
    public static String getFileExtension(File file) {
        /* 文件存在且不是文件夹 */
        String fileExtension = "";
        // Signatures are checked before the name, so a file's real content wins over a misleading
        // extension.
        if (null != file && file.exists() && !file.isDirectory()) {
            /* 首次初始化文件头格式 */
            if (null == mFileTypes) {
                mFileTypes = new HashMap<String, String>();
                /* 图片 ======================================================= */
                mFileTypes.put("FF:D8:FF", "jpg");
                mFileTypes.put("89:50:4E:47", "png");
                mFileTypes.put("47:49:46:38", "gif");
                mFileTypes.put("49:49:2A:00", "tif");
                mFileTypes.put("42:4D", "bmp");
                mFileTypes.put("41:43:31:30", "dwg");
                mFileTypes.put("38:42:50:53", "psd");
                /* 文档 ======================================================= */
                mFileTypes.put("7B:5C:72:74:66", "rtf");
                mFileTypes.put("3C:3F:78:6D:6C", "xml");
                mFileTypes.put("68:74:6D:6C:3E", "html");
                mFileTypes.put("44:65:6C:69:76:65:72:79:2D:64:61:74:65:3A", "eml");
                mFileTypes.put("D0:CF:11:E0", "doc");
                mFileTypes.put("53:74:61:6E:64:61:72:64:20:4A", "mdb");
                mFileTypes.put("25:21:50:53:2D:41:64:6F:62:65", "ps");
                mFileTypes.put("25:50:44:46:2D:31:2E", "pdf");
                /* 压缩包 ===================================================== */
                mFileTypes.put("50:4B:03:04", "zip");
                mFileTypes.put("52:61:72:21", "rar");
                /* 音视频 ===================================================== */
                mFileTypes.put("57:41:56:45", "wav");
                mFileTypes.put("41:56:49:20", "avi");
                mFileTypes.put("2E:52:4D:46", "rm");
                mFileTypes.put("00:00:01:BA", "mpg");
                mFileTypes.put("00:00:01:B3", "mpg");
                mFileTypes.put("6D:6F:6F:76", "mov");
                mFileTypes.put("00:00:00:18:66:74:79:70", "mp4");
                mFileTypes.put("00:00:00:20:66:74:79:70", "3gp");
                mFileTypes.put("30:26:B2:75:8E:66:CF:11", "asf");
                /* 其他 ======================================================= */
                mFileTypes.put("4D:54:68:64", "mid");
                mFileTypes.put("1F:8B:08", "gz");
                /* 更多格式，请自行查找，并添加到该map中 */
            }

            /* 取出文件头,并格式化为:XX:XX:XX的形式 */
            byte[] rawHeader = new byte[14];
            // Fourteen bytes are read, as many as the longest prefix in the table needs; a shorter
            // file leaves the rest of the array as zeros.
            try {
                FileInputStream is = new FileInputStream(file);
                is.read(rawHeader, 0, rawHeader.length);
                String dataHeader = DataConver.byte2HexFormatted(rawHeader);
                /* 在map中寻找是否存在与该文件头相对应的类型s */
                Set<Map.Entry<String, String>> fileTypeSet = mFileTypes.entrySet();
                // The first key that the formatted header starts with wins; HashMap iteration has
                // no fixed order.
                for (Map.Entry<String, String> entry : fileTypeSet) {
                    if (dataHeader.startsWith(entry.getKey())) {
                        fileExtension = entry.getValue();
                        break;
                    }
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* 根据文件后缀名获取文件类型 */
            if (TextUtils.isEmpty(fileExtension)) {
                // Name fallback: "a.tar.gz" gives "gz", while ".bashrc" gives "" because a dot at
                // index 0 is ignored.
                String filename = file.getName();
                int index = filename.lastIndexOf(".");
                if (index > 0) {
                    fileExtension = filename.substring(index + 1);
                }
            }
        }
        return fileExtension;
    }

    /**
     * Builds a response object whose "data" holds the error code, a looked-up message, the system
     * code and info, and a combined "defaultInfo" string.
     */
    public static JSONObject getErrorInfoJSON(String aErrorCode, String aSysCode, String aSysErrorInfo) {
        JSONObject responseJson = new JSONObject();
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("errorCode", aErrorCode);
            // The lookup goes in two steps, code to key via errorcodeMap and key to text via
            // errorinfoMap; an unknown code gives a null message.
            String errorInfo = ErrorDefs.errorinfoMap.get(ErrorDefs.errorcodeMap.get(aErrorCode));
            dataJSON.put("errorInfo", errorInfo);
            dataJSON.put("sysErrorCode", aSysCode);
            dataJSON.put("sysErrorInfo", aSysErrorInfo);
            // With message "X", system code "E5" and code "10001" the result is "X(E5):10001";
            // without a system code it is "X:10001".
            String defaultInfo = TextUtils.isEmpty(aSysCode) ? (errorInfo + ":" + aErrorCode) : (errorInfo + "(" + aSysCode + "):"
                    + aErrorCode);
            dataJSON.put("defaultInfo", defaultInfo);

            // "success" is 1 and "info" the success text whenever an error code was supplied, and
            // 0 with the failure text when it is empty.
            responseJson.put("success", TextUtils.isEmpty(aErrorCode) ? 0 : 1);
            responseJson.put("info", TextUtils.isEmpty(aErrorCode) ? "获取失败" : "获取成功");
            responseJson.put("data", dataJSON);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
        return responseJson;
    }

    /**
     * 主界面url转化成tabBar索引 startPage需要包含url or pageid等于url
     * 
     * @param aUrl
     * @return 索引
     */
    public static int changeUrlToTabIndex(String aUrl) {
        // Returns the index of the first main menu entry whose page matches aUrl, or -1 for an
        // empty url, no menus or no match.
        int index = -1;
        if (TextUtils.isEmpty(aUrl)) {
            return index;
        }
        JSONArray mainMenuArray = GmuManager.getInstance().getMainMenus();
        if (mainMenuArray != null) {
            for (int i = 0, len = mainMenuArray.length(); i < len; i++) {
                JSONObject temps = mainMenuArray.optJSONObject(i);
                if (temps != null) {
                    String action = temps.optString("action");
                    // Each menu's "action" string is parsed into a GmuConfig; entries that do not
                    // parse are skipped.
                    GmuConfig gmuConfig = GmuManager.getInstance().parseGmuConfig(action);
                    if (gmuConfig != null) {
                        // First test: the raw config's "pageid" equals aUrl exactly.
                        String pageid = gmuConfig.getRawValue().optString("pageid");
                        if (pageid.equals(aUrl)) {
                            index = i;
                            break;
                        }
                        String startPage = gmuConfig.getInputParams().optString("startPage");
                        // Second test: the startPage input parameter contains aUrl anywhere.
                        if (startPage.contains(aUrl)) {
                            index = i;
                            break;
                        }
                        // Third test: the text after "app.miniapp.js" (14 characters) is read as a
                        // page route.
                        int k = startPage.indexOf("app.miniapp.js");
                        if (k != -1) {
                            // For startPage "x/app.miniapp.js#/home/index" and aUrl "/home", the
                            // route becomes "#/home/index", then "home/index" once "#" and "/" are
                            // stripped, and "home" is a prefix, so this index matches.
                            startPage = startPage.substring(k + 14);
                            String pageid2 = startPage.substring(0);
                            if (pageid2.startsWith("#")) {
                                pageid2 = pageid2.substring(1);
                            }
                            if (aUrl.startsWith("/")) {
                                aUrl = aUrl.substring(1);
                            }
                            if (pageid2.startsWith("/")) {
                                pageid2 = pageid2.substring(1);
                            }
                            if (pageid2.startsWith(aUrl)) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return index;
    }

    /**
     * 判断是否是折叠屏 实现在所有折叠屏上允许折叠屏适配
     * 
     * @return
     */
    public static boolean isFoldingScreen() {
        // The device-split flag overrides everything; otherwise only four manufacturers are
        // checked against fixed model lists, and every other maker returns false.
        String[] mx = { "22061218C", "2308CPXD0C", "00-B324-238711", "M2011J18C" };
        String[] oppo = { "CPH2499", "PGU110", "PEUM00" };
        String[] vivo = { "V2178A", "V2229A", "V2266A" };
        String[] huawei = { "RLIAN00", "RLIN29", "TAH-AN00", "TAHN29", "TAH-AN00m", "TET-AN00", "ALT-AL00", "TAH-N29m", "PAL-AL00",
                "MGI-AN00", "VER-AN10", "FRI-AN00" };
        if (SplitRuleRegister.getInstance().deviceSplitEnable) {
            return true;
        }
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            // The model is searched inside the lower-cased, bracketed list text, so any substring
            // of an entry matches, and the test ignores case.
            return TextUtils.isEmpty(Build.MODEL) ? false : Arrays.toString(mx).toLowerCase().contains(Build.MODEL.toLowerCase()) ? true : false;
        } else if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return TextUtils.isEmpty(Build.MODEL) ? false : Arrays.toString(oppo).toLowerCase().contains(Build.MODEL.toLowerCase()) ? true : false;
        } else if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return TextUtils.isEmpty(Build.MODEL) ? false : Arrays.toString(vivo).toLowerCase().contains(Build.MODEL.toLowerCase()) ? true : false;
        } else if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            return TextUtils.isEmpty(Build.MODEL) ? false : Arrays.toString(huawei).toLowerCase().contains(Build.MODEL.toLowerCase()) ? true : false;
        } else
            return false;
    }

    /**
     * 判断是否是平板设备 实现保证此方法和前端判断的尺寸平板一致
     * 
     * @return
     */
    public static boolean isPadDevice(Context context) {
        // Without a context the device is treated as a phone.
        if (context == null) {
            return false;
        }
        // Screen-size buckets are ordered small, normal, large, xlarge, so large or xlarge counts
        // as a pad.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 从系统方法中获取屏幕设备尺寸
     * 
     * @param context
     * @return
     */
    public static String getTelphoneScreenFromSys(Context context) {
        // Maps the screen-size bucket to "small", "normal", "large" or "xlarge".
        String telphoneSize = "";
        Configuration cf = context.getResources().getConfiguration();

        // Each branch masks out just the size bits before comparing.
        if ((cf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            telphoneSize = "xlarge";
        } else if ((cf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            telphoneSize = "large";
        } else if ((cf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            telphoneSize = "small";
        } else if ((cf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            telphoneSize = "normal";
        } else if ((cf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
        }
        // 未识别时默认为normal
        if (telphoneSize.isEmpty()) {
            // An undefined size bucket, or any value not matched above, is reported as "normal".
            telphoneSize = "normal";
        }
        return telphoneSize;
    }

    /**
     * 复制文件
     * 
     * @param sourceFilePath
     * @param targetFilePath
     * @param overwrite 如果已经存在，是否覆盖
     * @return 如果复制成功，则返回true，否则返回false
     */
    public static boolean copyFile(String sourceFilePath, String targetFilePath, boolean overwrite) {
        // Rules: both paths non-empty, the source an existing regular file, an existing target
        // replaced only when overwrite is set, and missing parent folders created.
        if (TextUtils.isEmpty(sourceFilePath) || TextUtils.isEmpty(targetFilePath)) {
            LogUtils.d("HSLight", "复制文件失败：源文件或者目标文件为空");
            return false;
        }
        File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            return false;
        }
        if (!sourceFile.isFile()) {
            return false;
        }
        File targetFile = new File(targetFilePath);
        // With overwrite the old target is deleted first; without it an existing target makes the
        // call fail and leaves the target untouched.
        if (targetFile.exists()) {
            if (overwrite) {
                new File(targetFilePath).delete();
            } else {
                return false;
            }
        } else {
            // A parent that cannot be created makes the call fail before any stream is opened.
            if (!targetFile.getParentFile().exists()) {
                if (!targetFile.getParentFile().mkdirs()) {
                    return false;
                }
            }
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int i = 0;
            // Bytes are copied in 1KB chunks until end of stream.
            while ((i = in.read(buffer)) != -1) {
                out.write(buffer, 0, i);
            }
            // true is returned from inside the try, and the finally block still closes both
            // streams; a failure while closing is only logged.
            return true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 复制文件
     * 
     * @param sourceFilePath
     * @param targetFilePath
     * @return 如果复制成功，则返回true，否则返回false
     */
    public static boolean copyFile(String sourceFilePath, String targetFilePath) {
        // Defaults to overwrite=true.
        return copyFile(sourceFilePath, targetFilePath, true);
    }

    /**
     * 复制目录
     * 
     * @param sourceDir
     * @param targetDir
     * @return 如果复制成功，则返回true，否则返回false
     */
    public static boolean copyDirectory(String sourceDir, String targetDir) {
        // Defaults to overwrite=true and no filter.
        return copyDirectory(sourceDir, targetDir, true);
    }

    /**
     * 复制目录
     * 
     * @param sourceDir
     * @param targetDir
     * @param overwrite 如果目标目录已经存在，是否覆盖
     * @return 如果复制成功，则返回true，否则返回false
     */
    public static boolean copyDirectory(String sourceDir, String targetDir, boolean overwrite) {
        // Without a filter every entry is copied.
        return copyDirectory(sourceDir, targetDir, overwrite, null);
    }

    /**
     * 复制目录
     * 
     * @param sourceDir
     * @param targetDir
     * @param overwrite 如果目标目录已经存在，是否覆盖
     * @return 如果复制成功，则返回true，否则返回false
     */
    public static boolean copyDirectory(String sourceDir, String targetDir, boolean overwrite, FilenameFilter filenameFilter) {
        // Copies a folder tree file by file, stopping at the first file or subfolder that fails
        // and returning false.
        if (TextUtils.isEmpty(sourceDir) || TextUtils.isEmpty(targetDir)) {
            LogUtils.d("HSLight", "复制目录失败：源目录或者目标目录为空");
            return false;
        }
        File sourceFileDir = new File(sourceDir);
        if (!sourceFileDir.exists()) {
            LogUtils.d("HSLight", "复制目录失败：源目录" + sourceDir + "不存在！");
            return false;
        }
        if (!sourceFileDir.isDirectory()) {
            LogUtils.d("HSLight", "复制目录失败：" + sourceDir + "不是目录！");
            return false;
        }
        // 判断目录是否已存在
        if (!targetDir.endsWith(File.separator)) {
            // The separator lets child names be appended directly: targetDir + name.
            targetDir = targetDir + File.separator;
        }
        File targetFileDir = new File(targetDir);
        // An existing target with overwrite off fails at once.
        if (targetFileDir.exists()) {
            if (!overwrite) {
                LogUtils.d("HSLight", "复制目录失败：目的目录" + targetDir + "已存在！");
                return false;
            } else {
                // File.delete removes the target only if it is empty; a non-empty target stays,
                // and files are copied into it, each replaced by copyFile.
                new File(targetDir).delete();
            }
        } else {
            // 创建目的目录
            if (!targetFileDir.mkdirs()) {
                LogUtils.d("HSLight", "复制目录失败：创建目的目录失败！");
                return false;
            }
        }
        // If the empty target was deleted, copyFile and the recursive calls recreate it through
        // their mkdirs calls.
        boolean flag = true;
        // 复制目录下的所有文件及子目
        File[] files = sourceFileDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // The filter runs at every level and gets the entry File itself together with its
            // name.
            if (filenameFilter != null) {
                if (!filenameFilter.accept(files[i], files[i].getName())) {
                    continue;
                }
            }
            // 复制子文件
            try {
                if (files[i].isFile()) {
                    flag = copyFile(files[i].getCanonicalPath(), targetDir + files[i].getName(), overwrite);
                    // The first failure ends the loop; entries already copied stay in the target.
                    if (!flag)
                        break;
                } else if (files[i].isDirectory()) {
                    flag = copyDirectory(files[i].getCanonicalPath(), targetDir + files[i].getName(), overwrite, filenameFilter);
                    if (!flag)
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!flag) {
            LogUtils.d("HSLight", "复制目录" + sourceDir + "至" + targetDir + "失败！");
            return false;
        }
        return true;
    }

    /**
     * 获取当前进程名
     * 
     * @param context
     * @return 进程名
     */
    public static String getCurrentProcessName(Context context) {
        // From Android P onward the framework's Application.getProcessName is used; older versions
        // read the name from /proc.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The version check keeps the newer API from being called on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else {
            return getProcessNameByPid(pid);
        }
    }

    private static String getProcessNameByPid(int pid) {
        // Returns null when the proc entry cannot be read.
        String processName = null;
        BufferedReader reader = null;
        try {
            // /proc/<pid>/cmdline holds the process name followed by NUL bytes.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // trim removes characters up to U+0020, so the trailing NUL bytes are stripped
                // along with whitespace.
                processName = processName.trim();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return processName;
    }

    /**
     * Sevlet路径转换
     * 
     * @param href
     * @param relative
     * @return
     */
    public static String resolvePath(String href, String relative) {
        // Resolves a relative reference against a base with java.net.URI's RFC 3986 rules; "" is
        // returned when parsing fails.
        String resolved = "";
        try {
            Uri baseUri = Uri.parse(href);
            URI netUri = URI.create(baseUri.toString());
            resolved = netUri.resolve(relative).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resolved;
    }

    /**
     * Map到字符串的转化
     * 
     * @param map
     * @return
     */
    public static String transMapToString(Map<?, ?> map) {
        // Writes entries as key'value joined by "^", with a null value written as empty: {a=1,
        // b=null} becomes "a'1^b'" in the map's iteration order.
        java.util.Map.Entry<?, ?> entry;
        StringBuffer sb = new StringBuffer();
        for (Iterator<?> iterator = map.entrySet().iterator(); iterator.hasNext();) {
            entry = (java.util.Map.Entry<?, ?>) iterator.next();
            sb.append(entry.getKey().toString()).append("'").append(entry.getValue() == null ? "" : entry.getValue().toString());
            // No separator follows the last entry.
            if (iterator.hasNext()) {
                sb.append("^");
            }
        }
        return sb.toString();
    }

    /**
     * 字符串到Map的转化
     * 
     * @param mapString
     * @return
     */
    public static Map transStringToMap(String mapString) {
        // Reverses transMapToString, but only for keys and values that contain neither "'" nor
        // "^", since nothing is escaped.
        Map<Object, Object> map = new HashMap<Object, Object>();
        java.util.StringTokenizer items;
        // The put runs as the for-loop update, after the body has tokenized the current pair;
        // StringTokenizer skips empty tokens, so "a'1^b'" gives {a="1", b=null} and an empty value
        // comes back as null.
        for (StringTokenizer entrys = new StringTokenizer(mapString, "^"); entrys.hasMoreTokens(); map.put(items.nextToken(),
                items.hasMoreTokens() ? ((Object) (items.nextToken())) : null))
            items = new StringTokenizer(entrys.nextToken(), "'");
        return map;
    }

    /**
     * 解压Zip文件
     * 
     * @param aSrcFile 源文件
     * @param aSaveFilePath 解压路径
     * @throws IOException
     */
    public static void unzipFiles(File aSrcFile, String aSaveFilePath) throws IOException {

        // A trailing "/" is added so entry names can be joined directly.
        String savePath = aSaveFilePath;
        if(!aSaveFilePath.endsWith("/")){
            savePath = aSaveFilePath + "/";
        }
        // Unlike unZip and unZipStorage, entry names are kept whole, with no "www/" stripping.
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(aSrcFile));
        ZipEntry zipEntry;
        String szName = "";
        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();
            // Entries containing "../" are skipped, so nothing is written above the target folder.
            if (szName.contains("../")) {
                continue;
            }
            // Parent folders are created first because archives may omit directory entries.
            File file = new File(savePath + szName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (zipEntry.isDirectory()) {
                // 目录条目：创建文件夹
                if (!file.exists()) {
                    file.mkdirs();
                }

            } else {
                // 文件条目：创建文件并写入内容
                if (!file.exists()) {
                    file.createNewFile();
                }
                // 将压缩文件内容写入到这个文件中
                FileOutputStream fos = new FileOutputStream(file);
                int count;
                byte[] buf = new byte[1024];
                while ((count = inZip.read(buf)) > 0) {
                    fos.write(buf, 0, count);
                }
                // 关闭流
                fos.flush();
                fos.close();
            }
        }

        inZip.close();
    }

    /**
     * 移动文件
     * 
     * @param sourceFilePath
     * @param targetDir
     * @return 如果移动成功，则返回true，否则返回false
     */
    public static boolean moveFile(String sourceFilePath, String targetDir) {
        // Moves one regular file into targetDir under the same name, creating the folder when
        // needed.
        File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            return false;
        }
        if (!sourceFile.isFile()) {
            return false;
        }

        File targetFileDir = new File(targetDir);
        if (!targetFileDir.exists()) {
            targetFileDir.mkdirs();
        }
        // A pure rename with no copy fallback; the result is false wherever the platform cannot
        // rename, for example across mount points.
        return sourceFile.renameTo(new File(targetDir + File.separator + sourceFile.getName()));
    }

    /**
     * 移动目录
     * 
     * @param sourceDir
     * @param targetDir
     * @return 如果移动成功，则返回true，否则返回false
     */
    public static boolean moveDirectory(String sourceDir, String targetDir) {
        // Moves children one by one, recursing into subfolders, and ignores each child's result.
        File sourceFileDir = new File(sourceDir);
        if (!sourceFileDir.exists()) {
            return false;
        }
        if (!sourceFileDir.isDirectory()) {
            return false;
        }
        File targetFileDir = new File(targetDir);
        if (!targetFileDir.exists()) {
            targetFileDir.mkdirs();
        }
        // 移动目录下的所有文件及子目
        File[] files = sourceFileDir.listFiles();
        try {
            // Subfolders are moved to targetDir/<name>, keeping the tree's shape.
            for (File f : files) {
                if (f.isFile()) {
                    moveFile(f.getCanonicalPath(), targetFileDir.getCanonicalPath());
                } else if (f.isDirectory()) {
                    moveDirectory(f.getCanonicalPath(), targetFileDir.getCanonicalPath() + File.separator + f.getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The source can only be deleted once it is empty, so true means every child was moved.
        return sourceFileDir.delete();
    }

    /** 将 InputStream 转换成 byte[] */
    public static byte[] readStreamByte(InputStream inputStream) throws Exception {
        // Reads the whole stream into memory and closes it; a null stream gives an empty array
        // rather than an error.
        byte[] bytes = null;
        if (inputStream != null) {
            // The output buffer starts at 2KB and grows as needed.
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream(1024 * 2);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            outSteam.close();
            inputStream.close();
            bytes = outSteam.toByteArray();
        } else {
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Returns the bytes behind an http(s) URL or a local path, or an empty array on any failure.
     */
    public static byte[] getByteFromUrl(String aUrl) {
        byte[] bytes = new byte[0];
        try {
            String scheme = null;
            InputStream input = null;
            Uri uri = Uri.parse(aUrl);
            scheme = uri.getScheme();
            // Only "http" and "https" schemes go through ResourceReCoverUtil; any other scheme, or
            // none, is read as a local file path.
            if (!TextUtils.isEmpty(scheme) && ("http".equals(scheme) || "https".equals(scheme))) {
                input = ResourceReCoverUtil.getRemoteUrlResource(aUrl);
            } else {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    input = new FileInputStream(file);
                }
            }
            // A missing local file leaves input null, which readStreamByte turns into an empty
            // array.
            bytes = readStreamByte(input);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Checks the app-wide notification switch on Android O and later, then the post-notification
     * app-op through reflection; any reflective failure reports false.
     */
    public static boolean isNotificationEnabled(Context context) {

        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        // App-wide importance NONE means notifications are fully blocked, so false is returned
        // without checking the app-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mManager.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class<?> appOpsClass = null;
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are not public API, so they are looked up by
            // name at runtime.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // For a static field Field.get ignores its argument, so passing Integer.class just
            // reads the op code.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; ignored, errored or default modes give false.
            int op = (Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
            return op == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 拼接url，去除各段之间多余的斜杠并用单个斜杠连接
     * 
     * @param aStrings
     * @return
     */
    public static String appendUrl(String... aStrings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aStrings.length; i++) {
            String url = aStrings[i];
            if (!TextUtils.isEmpty(url)) {
                // Trailing slashes are trimmed from every segment except the last, and the varargs
                // array is updated in place, so an array the caller passes in is changed too.
                if (i != aStrings.length - 1) {
                    while (aStrings[i].endsWith("/")) {
                        aStrings[i] = aStrings[i].substring(0, aStrings[i].length() - 1);
                    }
                }
                // Leading slashes are trimmed from every segment except the first, so an absolute
                // first path keeps its "/".
                if (i != 0) {
                    while (aStrings[i].startsWith("/")) {
                        aStrings[i] = aStrings[i].substring(1);
                    }
                }
                sb.append(aStrings[i]);
                if (i != aStrings.length - 1) {
                    sb.append("/");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 判断是否是Http路径
     * 
     * @param path
     * @return
     */
    public static boolean isHttpPath(String path) {
        // True for any string starting with "http", which covers both "http" and "https".
        if (path != null && path.startsWith("http")) {
            return true;
        }
        return false;
    }

    /**
     * 离线包创建文件夹完整性校验文件
     * 
     * @param widgetId
     * @param version
     * @return
     */
    public static boolean createFolderCheckFile(String widgetId, String version) {
        // The marker lives in stream/<widgetId>/<version>/; "w1" and "1.0" give
        // stream/w1/1.0/__FOLDER_CHECK_1.0__.gmu.
        File file = new File(AppConfig.QII_LOCAL_STREAM_PATH + widgetId + File.separator + version, GmuUtils.getFolderCheckFileName(version));
        if (file.exists()) {
            return true;
        } else {
            try {
                // An existing marker already counts as success; the folder is not created here, so
                // a missing version folder makes createNewFile throw and the method returns false.
                if (file.createNewFile()) {
                    LogUtils.d(TAG, "离线包创建文件夹完整性校验文件成功,widgetId:" + widgetId + " version" + version);
                    return true;
                } else {
                    LogUtils.d(TAG, "离线包创建文件夹完整性校验文件失败,widgetId:" + widgetId + " version" + version);
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "离线包创建文件夹完整性校验文件失败1,widgetId:" + widgetId + " version" + version, e);
            }
        }
        return false;
    }

    /**
     * 离线包删除文件夹完整性校验文件
     * 
     * @param widgetId
     * @param version
     * @return
     */
    public static boolean deleteFolderCheckFile(String widgetId, String version) {
        // Returns false when no marker exists; otherwise File.delete's result.
        File file = new File(AppConfig.QII_LOCAL_STREAM_PATH + widgetId + File.separator + version, GmuUtils.getFolderCheckFileName(version));
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 离线包检查文件夹完整性校验文件
     * 
     * @param widgetId
     * @param version
     * @return
     */
    public static boolean checkFolderIntegrity(String widgetId, String version) {
        // A package version counts as complete exactly when its marker file exists; the folder's
        // contents are not checked.
        String folderPath = AppConfig.QII_LOCAL_STREAM_PATH + widgetId + File.separator + version;
        File file = new File(folderPath, GmuUtils.getFolderCheckFileName(version));
        return file.exists();
    }

    /**
     * 得到文件名称的规则
     * 
     * @param version
     * @return
     */
    public static String getFolderCheckFileName(String version) {
        // The version is part of the name, so one package's version folders each hold their own
        // marker.
        return "__FOLDER_CHECK_" + version + "__.gmu";// 标志文件
    }

    /**
     * 获取相册文件地址
     * 
     * @return
     */
    public static String getAlbumAddress(String ext) {
        // Builds a target path in DCIM named after the current milliseconds, such as
        // <storage>/DCIM/<millis>.jpg; no folder is created here.
        String path = "";

        // Three listed brands put the file under DCIM/Camera; every other brand puts it directly
        // in DCIM.
        if (Build.BRAND.equalsIgnoreCase("xiaomi") || Build.BRAND.equalsIgnoreCase("Huawei") ||
                Build.BRAND.equalsIgnoreCase("oppo")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + System.currentTimeMillis() + "." + ext;
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + System.currentTimeMillis() + "." + ext;
        }

        return path;
    }

    /**
     * 解压stream前检查是否有重复版本，有则删除沙盒中的旧版本
     * 
     * @param fileName assets下stream的路径
     */
    public static void checkStreamResource(String fileName) {
        // Deletes each sandbox stream version that the assets also ship, so the following
        // extraction or copy installs the bundled content fresh.
        LogUtils.d(TAG, "检查stream资源: streamName=" + fileName);
        /**
         * assets和沙盒重复的路径Map
         * Map<String,List<String>>形式为：
         * app1
         * |_version1
         * |_version2
         * app2
         * |_version1
         * |_version2
         */
        Map<String, List<String>> duplicateLocalFolder;
        Map<String, List<String>> assetsFileMap = new HashMap<String, List<String>>();

        // The map holds sandbox app folders mapped to their version folder names.
        duplicateLocalFolder = getLocalFolderNames(AppConfig.QII_LOCAL_STREAM_PATH);

        // "stream.zip" is read through its directory entries and "stream" as an asset folder; any
        // other value leaves the asset map empty and nothing is deleted.
        if (fileName.equals("stream.zip")) {
            assetsFileMap = traverseAssetsZipFile(constructAssetName(fileName));
        } else if (fileName.equals("stream")) {
            assetsFileMap = traverseAssetsDirectory(constructAssetName(fileName));
        }

        LogUtils.d(TAG, "本地stream文件夹数: " + duplicateLocalFolder.size() +
                ", assets文件夹数: " + assetsFileMap.size());

        // Only versions present on both sides are removed; sandbox apps or versions unknown to the
        // assets are kept.
        for (Map.Entry<String, List<String>> entry : duplicateLocalFolder.entrySet()) {
            List<String> assetsVersion = assetsFileMap.get(entry.getKey());
            if (assetsVersion != null) {
                for (String version : entry.getValue()) {
                    if (assetsVersion.contains(version)) {
                        // The stream path is concatenated directly, so it must end with a
                        // separator.
                        String deleteFolderPath = AppConfig.QII_LOCAL_STREAM_PATH + entry.getKey() + File.separator + version;
                        LogUtils.i(TAG, "检测到重复版本,删除沙盒旧版本: app=" + entry.getKey() +
                                ", version=" + version);
                        GmuUtils.deleteFolder(deleteFolderPath);
                    }
                }
            }
        }

        LogUtils.d(TAG, "stream资源检查完成");
    }

    /**
     * 检测本地stream文件夹，返回一个Map<String,List<String>>形式为：
     * app1
     * |_version1
     * |_version2
     * app2
     * |_version1
     * |_version2
     * 
     * @param pathName
     * @return 如上
     */
    private static Map<String, List<String>> getLocalFolderNames(String pathName) {
        // Scans two levels, app folders and their version folders, ignoring files at both; an app
        // with no versions maps to an empty list.
        Map<String, List<String>> appVersionMap = new HashMap<String, List<String>>();

        File file = new File(pathName);
        // listFiles is called again for the size check, so the folder is listed more than once.
        if (file.exists() && file.isDirectory() && file.listFiles() != null && file.listFiles().length > 0) {
            File[] appFolders = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });

            if (appFolders != null) {
                for (File threeLevelFolder : appFolders) {
                    List<String> folders = new ArrayList<>(); // version
                    String threeLevelName = threeLevelFolder.getName(); // app

                    // The name is joined to pathName directly, which assumes pathName ends with a
                    // separator.
                    File folder = new File(pathName + threeLevelName);
                    File[] versionFolders = folder.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isDirectory();
                        }
                    });
                    if (versionFolders != null && versionFolders.length > 0) {
                        for (File version : versionFolders) {
                            folders.add(version.getName());
                        }
                    }
                    // Every app folder gets an entry, even an empty one.
                    appVersionMap.put(threeLevelName, folders);
                }
            }
        }

        return appVersionMap;
    }

    /**
     * 返回assets下文件夹内容 和 解压回来的stream.zip 一样
     * 
     * @param assetsPath
     * @return Map<String, List<String>>的形式
     */
    public static Map traverseAssetsDirectory(String assetsPath) {
        // Builds the same app-to-versions map from an asset folder: its children are app names and
        // their children version names.
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> list;
        AssetManager assetManager = HybridCore.getInstance().getContext().getAssets();

        try {
            // An IOException during listing stops the scan and keeps whatever was gathered up to
            // then.
            String[] rootLevelNames = assetManager.list(assetsPath);

            for (String rootLevelName : rootLevelNames) {

                list = new ArrayList<>();

                // File.separator is "/" on Android, which matches AssetManager path syntax.
                String[] secondLevelNames = assetManager.list(assetsPath + File.separator + rootLevelName);

                for (String secondLevelName : secondLevelNames) {
                    list.add(secondLevelName);
                    // The put runs inside the inner loop, so an app with no children, or an asset
                    // file at the first level, gets no entry.
                    map.put(rootLevelName, list);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * 解析stream.zip成Map，形式和文件夹一样
     * 
     * @param zipFilePath
     * @return Map<String, List<String>>的形式
     */
    public static Map<String, List<String>> traverseAssetsZipFile(String zipFilePath) {
        // Reads the zip asset sequentially and records only explicit directory entries three
        // levels deep, such as "stream/app1/1.0/".
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        AssetManager assetManager = HybridCore.getInstance().getContext().getAssets();

        try {
            InputStream inputStream = assetManager.open(zipFilePath);
            // A stream read suffices here; the archive is only walked for names, never extracted.
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();

                // A zip that carries only file entries and no directory entries yields an empty
                // map, and then nothing is deleted.
                if (zipEntry.isDirectory() && isThirdLevelFolder(entryName)) {
                    String[] parts = entryName.split("/");

                    // parts[0] is the archive's top folder and is ignored; "stream/app1/1.0/" maps
                    // app1 to "1.0".
                    String thirdLevelFolderName = parts[1];
                    String fourthLevelFolderName = parts[2];

                    List<String> fourthLevelFolderNames = map.get(thirdLevelFolderName);
                    if (fourthLevelFolderNames == null) {
                        fourthLevelFolderNames = new ArrayList<>();
                        map.put(thirdLevelFolderName, fourthLevelFolderNames);
                    }
                    fourthLevelFolderNames.add(fourthLevelFolderName);
                }

                zipInputStream.closeEntry();
            }

            zipInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * String.split drops trailing empty strings, so "stream/app/ver/" has 3 parts and matches,
     * while "stream/app/" has 2 and "stream/app/ver/sub/" has 4.
     */
    private static boolean isThirdLevelFolder(String entryName) {
        return entryName.split("/").length == 3;
    }
}
