/*
 * Supplies fixed service flags and API names through static getters for LightRequestHelper, which
 * joins them as server address, flag and API path. For example, getServerFlagFlowGw with
 * getApiNoticeJson forms a URL ending in flowgw/notice/notice.json.
 */
package com.wellebex.servicegmu;

/**
 * 服务标识与接口名：请求经 LightRequestHelper 发往 服务地址/服务标识/接口名
 */
public class LightServiceBean {

    /**
     * 流量网关（快讯）
     */
    private static final String SERVER_FLAG_FLOW_GW = "flowgw";

    /**
     * 快讯接口
     */
    private static final String API_NOTICE_JSON = "/notice/notice.json";

    /**
     * 离线包列表（全部）
     */
    private static final String FUNCTION_APPPKG = "Apppkg";

    /**
     * 离线包列表（按 h5AppIds）
     */
    private static final String FUNCTION_APPPKG_LIST = "ApppkgList";

    /**
     * gmu 配置包列表
     */
    private static final String FUNCTION_APPCONFIG = "Appconfig";

    public static String getServerFlagFlowGw() {
        return SERVER_FLAG_FLOW_GW;
    }

    public static String getApiNoticeJson() {
        return API_NOTICE_JSON;
    }

    /**
     * Function names have no leading slash; buildUrl inserts one, so "Apppkg" under flag F becomes
     * F/Apppkg.
     */
    public static String getFunctionApppkg() {
        return FUNCTION_APPPKG;
    }

    public static String getFunctionApppkgList() {
        return FUNCTION_APPPKG_LIST;
    }

    public static String getFunctionAppconfig() {
        return FUNCTION_APPCONFIG;
    }
}
