package com.wellebex.plugin;

import com.wellebex.gmubase.utils.LogUtils;

import java.lang.reflect.Method;

/**
 * Reflection helpers for classes that may be absent (optional modules, JS API classes).
 */
public class ClassManager {

    private static final String TAG = "ClassManager";

    /**
     * @return the class, or null when it is not in the app
     */
    public static Class getClass(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            LogUtils.d(TAG, "class not found: " + className);
            return null;
        }
    }

    /**
     * @return a new instance made by the public no-arg constructor, or null
     */
    public static Object newInstance(Class cls) {
        try {
            return cls.getConstructor().newInstance();
        } catch (Throwable e) {
            LogUtils.e(TAG, "newInstance failed: " + e);
            return null;
        }
    }

    /**
     * Calls a public method of target. Returns null when the target or method is missing or the
     * call throws; a void method that ran gives Boolean.TRUE.
     */
    public static Object invoke(Object target, String methodName, Object[] args, Class[] paramTypes) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName, paramTypes);
            Object result = method.invoke(target, args);
            if (result == null && method.getReturnType() == void.class) {
                return Boolean.TRUE;
            }
            return result;
        } catch (Throwable e) {
            LogUtils.e(TAG, "invoke " + methodName + " failed: " + e);
            return null;
        }
    }
}
