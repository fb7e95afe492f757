/*
 * Holds one gmu config-pack entry as plain fields, and toJSON writes them under keys equal to the
 * field names. The int fields default to -1, so an unset value is distinguishable from 0. network
 * and confLifeTimeSwitch have setters only and are read back only through toJSON.
 */
package com.wellebex.servicegmu.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * gmu 配置包信息（来自 gmuconfgw 的 Appconfig 列表）
 */
public class ConfigPackBean {

    private String url;
    private String gmuConfVersion;
    private String network;
    /**
     * -1 marks a strategy that was never set, and it is written to JSON as -1.
     */
    private int updateStrategy = -1;
    private int confLifeTimeSwitch = -1;
    private String startTime;
    private String endTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGmuConfVersion() {
        return gmuConfVersion;
    }

    public void setGmuConfVersion(String gmuConfVersion) {
        this.gmuConfVersion = gmuConfVersion;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public int getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(int updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public void setConfLifeTimeSwitch(int confLifeTimeSwitch) {
        this.confLifeTimeSwitch = confLifeTimeSwitch;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * 转为配置缓存用的 JSON
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key. Unset string fields are therefore
            // absent from the JSON rather than stored as null.
            json.put("url", url);
            json.put("gmuConfVersion", gmuConfVersion);
            json.put("network", network);
            json.put("updateStrategy", updateStrategy);
            json.put("confLifeTimeSwitch", confLifeTimeSwitch);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
