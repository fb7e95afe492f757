/*
 * Exposes the current user id and nickname as static values that start as empty strings.
 */
package com.wellebex.gmubase.manager;

/**
 * 当前用户信息，用于服务请求中的 userId、userName；未登录时为空串
 */
public class UserManager {

    private static String uid = "";
    private static String nickname = "";

    public static String getUid() {
        return uid;
    }

    public static String getNickname() {
        return nickname;
    }
}
