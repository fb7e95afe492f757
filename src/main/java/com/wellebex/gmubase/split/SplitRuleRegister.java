/*
 * Registers Jetpack WindowManager activity-embedding rules with a RuleController and tracks the
 * device's fold posture. The lazily created singleton must have init called first: init captures
 * the application context and the controllers that every later create, register and remove call
 * uses. Split-pair filters build up per group in splitPairFiltersMap, are read back with
 * getSplitPairFilters, and are passed to registerSplitRule to become a SplitPairRule. Separately,
 * registerWindowInfoTracker attaches a LayoutStateChangeCallback, which writes the static
 * foldState and then notifies each FoldStateChangeListener. Most rule methods act only when
 * SDK_INT is strictly greater than S, so Android 12 itself is excluded.
 */
package com.wellebex.gmubase.split;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.core.util.Consumer;
import androidx.window.embedding.ActivityEmbeddingController;
import androidx.window.embedding.ActivityFilter;
import androidx.window.embedding.ActivityRule;
import androidx.window.embedding.EmbeddingAspectRatio;
import androidx.window.embedding.RuleController;
import androidx.window.embedding.SplitAttributes;
import androidx.window.embedding.SplitController;
import androidx.window.embedding.SplitPairFilter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.embedding.SplitPlaceholderRule;
import androidx.window.embedding.SplitRule;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * 规则管理器
 */
public class SplitRuleRegister {

    /**
     * Log tag passed to LogUtils by the layout callback.
     */
    private final static String TAG = "SplitRuleRegister";

    // 展开状态
    public static final int FOLD_STATE_FLAT = 1;
    /**
     * FOLDED is never reported directly by a FoldingFeature here; the callback infers it when the
     * feature list becomes empty after a HALF_OPENED state.
     */
    public static final int FOLD_STATE_FOLDED = 3;
    // 半屏状态
    public static final int FOLD_STATE_HALF_OPENED = 2;
    // 无状态
    public static final int FOLD_STATE_UNKNOWN = 0;
    /**
     * Group key used by the createSplitPairFilter overloads that take no group argument.
     */
    public static final String DEFAULT_SPLIT_PAIR_GROUP = "default";
    public static final String GMU_SPLIT_SECONDARY_INTENT_ACTION = "gmu_split_intent_action";
    public static final String GMU_SPLIT_SECONDARY_TO_MINIAPP_INTENT_ACTION = "gmu_split_to_miniapp_intent_action";

    //窗口宽度断点
    public static final int WIDTH_DP_SMALL = 320;
    /**
     * Each width constant is the lower bound of the next bucket in getWindowWidthBreakPoint, so
     * exactly 600 maps to "md", not "sm".
     */
    public static final int WIDTH_DP_MEDIUM = 600;
    public static final int WIDTH_DP_EXPAND = 840;
    public static final int WIDTH_DP_LARGE = 1200;
    //窗口高度断点
    public static final int HEIGHT_DP_MEDIUM = 480;
    /**
     * Same scheme for heights: below 480 is "sm", 480 up to 899 is "md", and 900 or more is "lg".
     */
    public static final int HEIGHT_DP_EXPAND = 900;

    // 折叠状态
    @IntDef({FOLD_STATE_FLAT, FOLD_STATE_FOLDED, FOLD_STATE_HALF_OPENED, FOLD_STATE_UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FoldState {
    }

    /**
     * Last known posture, shared across the process; it stays UNKNOWN until the layout callback
     * sees a FoldingFeature. The callback writes it on the tracker's executor thread, not the main
     * thread.
     */
    public static int foldState = FOLD_STATE_UNKNOWN;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the layout
     * callback also goes through this to reach the listeners.
     */
    public static SplitRuleRegister getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SplitRuleRegister();
        }
        return INSTANCE;
    }

    private static SplitRuleRegister INSTANCE;

    /**
     * Assigned in init; isActivityEmbedded dereferences it, so it must not run before init.
     */
    protected ActivityEmbeddingController activityEmbeddingController;
    protected final Set<SplitPairFilter> splitPairFilters = new HashSet<>();
    /**
     * Maps a group name to its split-pair filters; createSplitPairFilter creates each group's set
     * on first use, and registerSplitRule consumes one set to build a rule.
     */
    protected final HashMap<String, Set<SplitPairFilter>> splitPairFiltersMap = new HashMap<>();
    protected RuleController ruleController;
    protected Context applicationContext;
    //当前设备是否支持分屏
    public boolean deviceSplitEnable = false;
    /**
     * A non-null tracker marks registration as active; the callback is kept so
     * unRegisterWindowInfoTracker can remove that exact instance.
     */
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;
    private LayoutStateChangeCallback layoutStateChangeCallback;
    /**
     * Listeners are notified in the order they were added; the ArrayList allows one listener to be
     * added twice, and then it is called twice.
     */
    private ArrayList<FoldStateChangeListener> foldStateChangeListeners = new ArrayList<>();

    /**
     * Set once any FoldingFeature arrives and never reset. Without it, the empty feature lists
     * sent by windows with no hinge could be read as a fold.
     */
    private boolean hasSeenFoldingFeature = false;

    /**
     * The null check on applicationContext makes repeat calls no-ops. ruleController must be
     * assigned before registerDefaultExpandedActivityRule, because that path calls addRule on it.
     * deviceSplitEnable records whether SplitController reports SPLIT_AVAILABLE.
     */
    public void init(Context context) {
        if (applicationContext == null) { //防止重复init
            applicationContext = context.getApplicationContext();
            ruleController = RuleController.getInstance(context);
            SplitController splitController = SplitController.getInstance(context);
            deviceSplitEnable = splitController.getSplitSupportStatus() == SplitController.SplitSupportStatus.SPLIT_AVAILABLE;
            activityEmbeddingController = ActivityEmbeddingController.getInstance(context);
            FoldingStateHelper.getInstance().init(context);
            registerDefaultExpandedActivityRule(context);
        }
    }

    /**
     * Makes FragmentWrapperActivity always open expanded, so it fills the window instead of
     * joining a split.
     */
    private void registerDefaultExpandedActivityRule(Context context) {
        registerExpandedActivityRule(context, FragmentWrapperActivity.class);
    }

    /**
     * 注册单独展开的Activity,默认铺满全屏
     *
     * @param activityClasses 需要展开的Activity类
     */
    public void registerExpandedActivityRule(Context context, Class<? extends Activity>... activityClasses) {
        // All the given classes go into one ActivityRule, matched by component only (the filter's
        // intent action is null). There is no SDK check here, unlike the other rule methods, and
        // ruleController must already be set by init.
        Set<ActivityFilter> activityFilterSet = new HashSet<>();
        for (Class<? extends Activity> activityClass : activityClasses) {
            ActivityFilter activityFilter = new ActivityFilter(
                    new ComponentName(context, activityClass),
                    null);
            activityFilterSet.add(activityFilter);
        }
        ActivityRule activityRule = new ActivityRule
                .Builder(activityFilterSet)
                .setAlwaysExpand(true)
                .build();
        ruleController.addRule(activityRule);
    }

    /**
     * 创建页面过滤器，可以重复调用添加多个
     */
    public void createSplitPairFilter(
            ComponentName primaryActivityComponent,
            ComponentName secondaryActivityComponent,
            String secondActivityIntentAction) {
        // Delegates to the group overload under DEFAULT_SPLIT_PAIR_GROUP; the callee repeats the
        // same SDK check.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            createSplitPairFilter(DEFAULT_SPLIT_PAIR_GROUP,
                    primaryActivityComponent,
                    secondaryActivityComponent,
                    secondActivityIntentAction);
        }

    }

    /**
     * 创建页面过滤器，可以重复调用添加多个
     */
    public void createSplitPairFilter(
            String group,
            ComponentName primaryActivityComponent,
            ComponentName secondaryActivityComponent,
            String secondActivityIntentAction) {
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            SplitPairFilter splitPairFilter = new SplitPairFilter(
                    primaryActivityComponent,
                    secondaryActivityComponent,
                    secondActivityIntentAction);

            // Adds to the group's existing set, or creates a new set for the first filter of that
            // group. Filters added after registerSplitRule has already built its rule from this
            // set do not change that rule.
            if (splitPairFiltersMap.containsKey(group)) {

                splitPairFiltersMap.get(group).add(splitPairFilter);
            } else {
                Set<SplitPairFilter> tempFilters = new HashSet<>();
                tempFilters.add(splitPairFilter);
                splitPairFiltersMap.put(group, tempFilters);
            }
        }

    }

    public void createSplitPairFilter(
            Class<?> primaryActivityComponent,
            Class<?> secondaryActivityComponent,
            String secondActivityIntentAction) {
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            // ComponentNames are built from applicationContext, so init must have run before these
            // Class overloads are called.
            createSplitPairFilter(DEFAULT_SPLIT_PAIR_GROUP,
                    new ComponentName(applicationContext, primaryActivityComponent),
                    new ComponentName(applicationContext, secondaryActivityComponent),
                    secondActivityIntentAction);
        }
    }

    public void createSplitPairFilter(
            String group,
            Class<?> primaryActivityComponent,
            Class<?> secondaryActivityComponent,
            String secondActivityIntentAction) {
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            createSplitPairFilter(
                    group,
                    new ComponentName(applicationContext, primaryActivityComponent),
                    new ComponentName(applicationContext, secondaryActivityComponent),
                    secondActivityIntentAction);
        }
    }

    /**
     * 获取分屏过滤器
     * @param group 分组
     */
    public Set<SplitPairFilter> getSplitPairFilters(String group) {
        // Returns the live set stored in the map, or null for a group that never had a filter.
        // Passing that null on to registerSplitRule hands it straight to SplitPairRule.Builder.
        return splitPairFiltersMap.get(group);
    }

    /**
     * 创建占位分栏规则
     */
    public SplitPlaceholderRule createSplitPlaceholderFilter(Class<?> primaryStub,
                                                             Class<?> placeholderStub,
                                                             float ratio,
                                                             int minWidth,
                                                             int minSmallestWidth) {
        // Returns null when the SDK check fails. The placeholder rule puts the primary activity on
        // the left. The ratio sets how much width the primary side gets, for example 0.4f leaves
        // 60% for the placeholder. A portrait window taller than 1.5 times its width, such as
        // 800×1280 dp (1.6), does not split. Because the rule is not sticky, the placeholder is
        // dropped when the window becomes too narrow.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            ComponentName primaryComponentName =
                    new ComponentName(applicationContext, primaryStub);
            ActivityFilter primaryActivityFilter =
                    new ActivityFilter(primaryComponentName, null);
            Set<ActivityFilter> primaryActivityFilterSet = new HashSet<>();
            primaryActivityFilterSet.add(primaryActivityFilter);

            SplitAttributes splitAttributes = new SplitAttributes.Builder()
                    .setSplitType(SplitAttributes.SplitType.ratio(ratio))
                    .setLayoutDirection(SplitAttributes.LayoutDirection.LEFT_TO_RIGHT)
                    .build();

            // 占位分栏规则
            SplitPlaceholderRule splitPlaceholderRule =
                    new SplitPlaceholderRule.Builder(
                            primaryActivityFilterSet,
                            new Intent(applicationContext, placeholderStub)
                    )
                            //设置占位分栏展示时默认属性
                            .setDefaultSplitAttributes(splitAttributes)
                            //占位分栏最小可展示宽度
                            .setMinWidthDp(minWidth)
                            //占位分栏最小可展示的最短边宽度
                            .setMinSmallestWidthDp(minSmallestWidth)
                            //竖屏时占位分栏最大的宽高比
                            .setMaxAspectRatioInPortrait(EmbeddingAspectRatio.ratio(1.5f))
                            //占位 Activity 结束时，primary Activity 的结束规则
                            .setFinishPrimaryWithPlaceholder(
                                    SplitRule.FinishBehavior.ALWAYS)
                            //设置占位分栏是否粘滞分栏
                            .setSticky(false)
                            .build();

            ruleController.addRule(splitPlaceholderRule);
            return splitPlaceholderRule;
        }
        return null;
    }

    /**
     * 注册规则,规则里的过滤器需要通过{@link #createSplitPairFilter}创建
     */
    public SplitPairRule registerSplitRule(
            float ratio,
            int minWidth,
            int minSmallestWidth,
            boolean finishAdjacent, //新开的页面关闭时是否同时关闭相邻的先开启的页面
            Set<SplitPairFilter> splitPairFilterSet) {
        // The caller keeps the returned rule, because this class does not store it and removeRule
        // needs the same instance. With finishAdjacent true, finishing the secondary also finishes
        // the adjacent primary; otherwise the primary stays. Finishing the primary always finishes
        // the secondary, and clearTop replaces any earlier secondary when a new one opens.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            SplitAttributes splitAttributes =
                    new SplitAttributes.Builder()
                            .setSplitType(
                                    SplitAttributes.SplitType.ratio(ratio))
                            .setLayoutDirection(
                                    SplitAttributes.LayoutDirection.LEFT_TO_RIGHT)
                            .build();
            SplitPairRule splitPairRule = new SplitPairRule.Builder(
                    splitPairFilterSet
            ).setDefaultSplitAttributes(splitAttributes)
                    //分栏拆分的最小宽度
                    .setMinWidthDp(minWidth)
                    //分栏拆分的最小最短边宽度
                    .setMinSmallestWidthDp(minSmallestWidth)
                    //竖屏时最大的宽高比
                    .setMaxAspectRatioInPortrait(EmbeddingAspectRatio.ratio(1.5f))
                    //设置 双Activity 的焦点或分栏切换时的行为
                    //setFinishPrimaryWithSecondary：secondary Activity 结束时，primary Activity 的结束规则
                    .setFinishPrimaryWithSecondary(finishAdjacent ? SplitRule.FinishBehavior.ADJACENT : SplitRule.FinishBehavior.NEVER)
                    //setFinishSecondaryWithPrimary：primary Activity 结束时，secondary Activity 的结束规则
                    .setFinishSecondaryWithPrimary(SplitRule.FinishBehavior.ALWAYS)
                    //新的 secondary Activity 启动时是否清除副栏中已有的Activity
                    .setClearTop(true)
                    .build();
            ruleController.addRule(splitPairRule);
            return splitPairRule;
        }
        return null;
    }

    /**
     * 删除规则
     */
    public void removeRule(SplitRule splitPairRule) {
        // Removes a rule previously returned by registerSplitRule or createSplitPlaceholderFilter;
        // below the SDK check it does nothing.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            ruleController.removeRule(splitPairRule);
        }
    }

    public boolean isActivityEmbedded(Activity activity) {
        // Returns false without asking the controller when the SDK is too old or when
        // GmuSplitParamsReader.splitEnable() returns false.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S && GmuSplitParamsReader.splitEnable()) {
            return activityEmbeddingController.isActivityEmbedded(activity);
        }
        return false;
    }

    //注册窗口布局变化监听
    public void registerWindowInfoTracker(Activity activity) {
        // Only the first call registers, so later activities are ignored until
        // unRegisterWindowInfoTracker runs. Each registration creates a new single-thread
        // executor, so listeners are called on that thread rather than the UI thread.
        if (windowInfoTracker == null) {
            windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
            layoutStateChangeCallback = new LayoutStateChangeCallback();
            windowInfoTracker.addWindowLayoutInfoListener(
                    activity,
                    Executors.newSingleThreadExecutor(),
                    layoutStateChangeCallback
            );
        }
    }

    //取消窗口布局变化监听
    public void unRegisterWindowInfoTracker() {
        // Clearing the tracker lets a later registerWindowInfoTracker call attach a fresh callback
        // to another activity.
        if (windowInfoTracker != null) {
            windowInfoTracker.removeWindowLayoutInfoListener(layoutStateChangeCallback);
            windowInfoTracker = null;
        }
    }

    public void addFoldStateChangeListener(FoldStateChangeListener listener) {
        foldStateChangeListeners.add(listener);
    }

    public void removeFoldStateChangeListener(FoldStateChangeListener listener) {
        foldStateChangeListeners.remove(listener);
    }

    /**
     * Calls every listener synchronously on the caller's thread, which for layout changes is the
     * tracker executor.
     */
    public void notifyFoldStateChanged(@FoldState int state) {
        for (FoldStateChangeListener listener : foldStateChangeListeners) {
            listener.onFoldStateChanged(state);
        }
    }

    /**
     * Converts a FoldState value to a text label; 0 and any value outside the three known states
     * return "unknown".
     */
    public static String getFoldState(int foldState) {
        switch (foldState) {
            case SplitRuleRegister.FOLD_STATE_FLAT:
                return "expanded";
            case SplitRuleRegister.FOLD_STATE_HALF_OPENED:
                return "half_folded";
            case SplitRuleRegister.FOLD_STATE_FOLDED:
                return "folded";
            default:
                return "unknown";
        }
    }

    /**
     * Worked example: 479 returns "sm", 480 returns "md", and 900 returns "lg".
     */
    public String getWindowHeightBreakPoint(int height) {
        if (height < HEIGHT_DP_MEDIUM) {
            return "sm";
        } else if (height < HEIGHT_DP_EXPAND) {
            return "md";
        } else {
            return "lg";
        }
    }

    /**
     * Worked example: 319 returns "xs", 840 returns "lg", and 1200 or more returns "xl".
     */
    public String getWindowWidthBreakPoint(int width) {
        if (width < WIDTH_DP_SMALL) {
            return "xs";
        } else if (width < WIDTH_DP_MEDIUM) {
            return "sm";
        } else if (width < WIDTH_DP_EXPAND) {
            return "md";
        } else if (width < WIDTH_DP_LARGE) {
            return "lg";
        } else {
            return "xl";
        }
    }

    /**
     * Turns WindowLayoutInfo updates into FoldState changes. An empty feature list counts as
     * FOLDED only after a hinge has been seen and the previous state was HALF_OPENED; an empty
     * list after FLAT changes nothing. For each FoldingFeature, FLAT and HALF_OPENED are stored
     * and broadcast on every update, even when the state is unchanged, so listeners can see
     * repeats. Display features that are not FoldingFeatures are ignored.
     */
    public class LayoutStateChangeCallback implements Consumer<WindowLayoutInfo> {
        @Override
        public void accept(WindowLayoutInfo windowLayoutInfo) {
            List<DisplayFeature> displayFeatures = windowLayoutInfo.getDisplayFeatures();
            if (displayFeatures.isEmpty()) {
                //没有触发过折叠事件，直接return
                if (!hasSeenFoldingFeature) {
                    return;
                }
                // 触发过折叠，没有折叠状态事件，可能是完全折叠状态，判断一下之前是半开状态，
                if (SplitRuleRegister.foldState == FOLD_STATE_HALF_OPENED) {
                    LogUtils.d(TAG, "监听折叠变化：" + " " + "完全折叠");
                    SplitRuleRegister.foldState = FOLD_STATE_FOLDED;
                    SplitRuleRegister.getInstance().notifyFoldStateChanged(SplitRuleRegister.FOLD_STATE_FOLDED);
                }
            } else {
                for (DisplayFeature displayFeature : displayFeatures) {
                    if (displayFeature instanceof FoldingFeature) {
                        hasSeenFoldingFeature = true;

                        FoldingFeature foldingFeature = (FoldingFeature) displayFeature;

                        FoldingFeature.State state = foldingFeature.getState();

                        if (state == FoldingFeature.State.FLAT) { //展开态
                            LogUtils.d(TAG, "监听折叠变化：" + " " + "展开");
                            SplitRuleRegister.foldState = FOLD_STATE_FLAT;
                            SplitRuleRegister.getInstance().notifyFoldStateChanged(SplitRuleRegister.FOLD_STATE_FLAT);
                        } else if (state == FoldingFeature.State.HALF_OPENED) { //半开态
                            LogUtils.d(TAG, "监听折叠变化：" + " " + "半开");
                            SplitRuleRegister.foldState = FOLD_STATE_HALF_OPENED;
                            SplitRuleRegister.getInstance().notifyFoldStateChanged(SplitRuleRegister.FOLD_STATE_HALF_OPENED);
                        }
                    }
                }
            }
        }
    }

    /**
     * 折叠状态变化监听
     */
    public interface FoldStateChangeListener {
        /**
         * Called from notifyFoldStateChanged; when driven by the layout callback, the value is
         * FLAT, HALF_OPENED or FOLDED, never UNKNOWN.
         */
        void onFoldStateChanged(@FoldState int foldState);
    }
}
