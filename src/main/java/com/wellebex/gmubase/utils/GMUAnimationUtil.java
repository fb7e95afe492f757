/*
 * Scans a transform string with a regex for name(args) groups. Each recognized group becomes a
 * rotate, scale or translate animation, added to one shared AnimationSet so all parts play
 * together. An error in one group is logged and skipped without affecting the others, and a null
 * string yields an empty set.
 */
package com.wellebex.gmubase.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把菜单配置的 transform 文本（CSS 写法，如 "rotate(45deg) scale(1.2) translate(0px,-10px)"）
 * 转为按钮动画：300 毫秒，以视图中心为基点，结束后保持终态。不认识的部分被忽略。
 */
public class GMUAnimationUtil {
    private static final long DURATION = 300;
    /**
     * Group 1 is the letters before "(", and group 2 is the raw text up to the next ")".
     */
    private static final Pattern FUNCTION = Pattern.compile("([a-zA-Z]+)\\s*\\(([^)]*)\\)");

    public static Animation parse(String transform) {
        // true makes the children share the set's interpolator. The duration and fill-after set on
        // the set apply to every child added later.
        AnimationSet set = new AnimationSet(true);
        set.setDuration(DURATION);
        set.setFillAfter(true);
        if (transform == null) {
            return set;
        }
        Matcher matcher = FUNCTION.matcher(transform);
        while (matcher.find()) {
            String name = matcher.group(1);
            // An empty group such as "rotate()" gives one empty argument; parsing it throws, and
            // the group is logged as bad.
            String[] args = matcher.group(2).split(",");
            try {
                float a = number(args[0]);
                // NaN marks a missing second argument: "scale(2)" scales both axes by 2, and
                // "translate(10px)" moves only along x.
                float b = args.length > 1 ? number(args[1]) : Float.NaN;
                if ("rotate".equals(name)) {
                    // Rotates from 0 to the given degrees around the view's centre.
                    set.addAnimation(new RotateAnimation(0, a, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                } else if ("scale".equals(name)) {
                    set.addAnimation(scale(a, Float.isNaN(b) ? a : b));
                } else if ("scaleX".equals(name)) {
                    set.addAnimation(scale(a, 1));
                } else if ("scaleY".equals(name)) {
                    set.addAnimation(scale(1, a));
                } else if ("translate".equals(name)) {
                    // Offsets are absolute pixels, moving from 0 to the target offset.
                    set.addAnimation(new TranslateAnimation(0, a, 0, Float.isNaN(b) ? 0 : b));
                } else if ("translateX".equals(name)) {
                    set.addAnimation(new TranslateAnimation(0, a, 0, 0));
                } else if ("translateY".equals(name)) {
                    set.addAnimation(new TranslateAnimation(0, 0, 0, a));
                } else {
                    LogUtils.w("GMUAnimationUtil", "unknown transform: " + name);
                }
            } catch (NumberFormatException e) {
                LogUtils.w("GMUAnimationUtil", "bad transform: " + matcher.group());
            }
        }
        return set;
    }

    private static ScaleAnimation scale(float x, float y) {
        // Scaling starts at 1, the current size, and pivots at the view's centre.
        return new ScaleAnimation(1, x, 1, y, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    private static float number(String text) {
        // Only one trailing "deg" or "px" is stripped after trimming, so " 45deg " gives 45;
        // values such as "50%" or "1rad" fail to parse.
        return Float.parseFloat(text.trim().replaceAll("(deg|px)$", ""));
    }
}
