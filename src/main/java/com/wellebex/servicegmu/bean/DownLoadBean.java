/*
 * Carries the two inputs that LightServiceManager's download reads. One is the address, either
 * absolute or relative to a service's server; the other is an optional flag sent as the
 * downloadFlag request header.
 */
package com.wellebex.servicegmu.bean;

/**
 * 平台包下载参数：真实下载地址与下载标记
 */
public class DownLoadBean {

    private String realUrl;
    private String downLoadFlag;

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public String getDownLoadFlag() {
        return downLoadFlag;
    }

    public void setDownLoadFlag(String downLoadFlag) {
        this.downLoadFlag = downLoadFlag;
    }
}
