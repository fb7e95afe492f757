/*
 * Holds string keys for split screens: the intent action that starts a secondary-page activity,
 * and three intent extra names that mark which split activity sent the intent.
 */
package com.wellebex.gmubase.split;

public class SplitConstant {

    //启动二级页面Activity的intent_action
    public final static String MINIAPP_SPLIT_SECONDARY_INTENT_ACTION = "miniapp_split_intent_action";
    //在intent中传递，用于内部判断
    public final static String INTENT_FROM_APP_SPLIT_ACTIVITY = "intent_from_app_split_activity";
    //在intent中传递，用于内部判断
    public final static String INTENT_FROM_MINIAPP_SPLIT_ACTIVITY = "intent_from_miniapp_split_activity";
    //在intent中传递，用于内部判断
    public final static String INTENT_FROM_MINIAPP_PLACEHOLDER_ACTIVITY = "intent_from_miniapp_placeholder_activity";
}
