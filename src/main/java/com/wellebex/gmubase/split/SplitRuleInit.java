/*
 * Registers activity-embedding split rules at application start when the main gmu config enables
 * config.splitEnabled, and returns whether it did. initSplitRule first initializes
 * SplitRuleRegister and adds a pair filter for GMUActivity opening SplitFragmentWrapperActivity.
 * It then turns the configured breakpoints into a minimum width and height in dp and registers the
 * split rule with the configured ratio and tab flag. When a tab action is configured, it also adds
 * a placeholder rule using the same ratio and sizes.
 */
package com.wellebex.gmubase.split;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;

public class SplitRuleInit extends DefaultAppInitializerImpl {

    public static final int DEFAULT_SPLIT_RULE_INIT_PRIORITY = 100;

    @Override
    public boolean initOnApplicationCreate(Application application) {
        if (GmuSplitParamsReader.splitEnable()) {
            initSplitRule(application);
            return true;
        }
        return false;
    }

    @Override
    public int priority() {
        return DEFAULT_SPLIT_RULE_INIT_PRIORITY;
    }

    public static void initSplitRule(Context context) {
        SplitRuleRegister.getInstance().init(context);

        //分屏规则，用于fragment的场景
        //创建一个splitpairfilter，给二级页面GMUActivity-SplitFragmentWrapperActivity配置分屏规则
        //其中intentAction为定义的启动GMUActivity作为二级页面时使用的intentAction
        SplitRuleRegister.getInstance().createSplitPairFilter(GMUActivity.class, SplitFragmentWrapperActivity.class, SplitRuleRegister.GMU_SPLIT_SECONDARY_INTENT_ACTION);

        double splitRatio = GmuSplitParamsReader.splitRatio();
        String[] breakPoints = GmuSplitParamsReader.splitBreakPoints();
        //最小窗口缺省断点
        int minWidthDpInMd = Integer.MAX_VALUE;
        int minHeightDPInSm = Integer.MAX_VALUE;
        // Each breakpoint has the form width_height, and the smallest of each part is kept. For
        // example, the default md_md, lg_sm, xl_sm gives the least of WIDTH_DP_MEDIUM,
        // WIDTH_DP_EXPAND and WIDTH_DP_LARGE, and the least of HEIGHT_DP_MEDIUM, 0 and 0.
        for (String bp : breakPoints) {
            String[] arr = bp.split("_");
            if (arr.length == 2) {
                int minWidth = breakPointToWidth(arr[0]);
                int minHeight = breakPointToHeight(arr[1]);
                minWidthDpInMd = Math.min(minWidthDpInMd, minWidth);
                minHeightDPInSm = Math.min(minHeightDPInSm, minHeight);
            }
        }
        // Reached only when no breakpoint split into exactly two parts.
        if (minWidthDpInMd == Integer.MAX_VALUE) {
            //不配置为md_sm
            minWidthDpInMd = SplitRuleRegister.WIDTH_DP_MEDIUM;
            minHeightDPInSm = SplitRuleRegister.HEIGHT_DP_MEDIUM;
        }
        //注册分pair，所有的分屏规则
        SplitRuleRegister.getInstance().registerSplitRule(
                (float) splitRatio,
                minWidthDpInMd,
                minHeightDPInSm,
                GmuSplitParamsReader.isTabMode(),
                SplitRuleRegister.getInstance().getSplitPairFilters(SplitRuleRegister.DEFAULT_SPLIT_PAIR_GROUP));

        //创建占位页分屏规则，用于管理SplitPlaceHolderActivity在一级页面GMUActivity中的显示占位页的分屏规则
        if (!TextUtils.isEmpty(GmuSplitParamsReader.tabAction())) {
            SplitRuleRegister.getInstance().createSplitPlaceholderFilter(GMUActivity.class,
                    SplitPlaceHolderActivity.class,
                    (float) splitRatio, minWidthDpInMd, minHeightDPInSm);
        }
    }

    private static int breakPointToWidth(String breakPoint) {
        switch (breakPoint) {
            case "md":
                return SplitRuleRegister.WIDTH_DP_MEDIUM;
            case "lg":
                return SplitRuleRegister.WIDTH_DP_EXPAND;
            case "xl":
                return SplitRuleRegister.WIDTH_DP_LARGE;
            // Unknown width names fall back to the medium width.
            default:
                return SplitRuleRegister.WIDTH_DP_MEDIUM;
        }
    }

    private static int breakPointToHeight(String breakPoint) {
        switch (breakPoint) {
            case "sm":
                return 0;
            case "md":
                return SplitRuleRegister.HEIGHT_DP_MEDIUM;
            case "lg":
                return SplitRuleRegister.HEIGHT_DP_EXPAND;
            // Unknown height names fall back to the expanded height, not to 0.
            default:
                return SplitRuleRegister.HEIGHT_DP_EXPAND;
        }
    }
}
