/*
 * Describes one offline package as mutable fields, and toJSON flattens them into the widget-cache
 * entry stored per virtual domain. Several JSON keys differ from the field or accessor names, so
 * code reading the cache must use the JSON keys. network, is_enc_file and recentVer have setters
 * only and appear only in the toJSON output.
 */
package com.wellebex.servicegmu.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * 离线包信息（来自 deploygw 的离线包列表），toJSON 的结果存为离线包（widget）缓存
 */
public class OfflinePackBean implements Serializable {

    /**
     * With an explicit UID, adding fields does not by itself stop earlier serialized instances
     * from being deserialized.
     */
    private static final long serialVersionUID = 1L;

    private String virtualDomain;
    private boolean sync;
    private String type;
    private String url;
    private String version;
    private String network;
    private String failbackUrl;
    /**
     * -1 marks an unset value, and it is written to JSON as -1.
     */
    private int is_enc_file = -1;
    private String h5AppId;
    private String source_url;
    private String diffUrl;
    private String diff_digest;
    private String diffContentCrc32;
    private String source_digest;
    private String downLoadFlag;
    private String recentVer;
    private String h5pkg_Type;
    /**
     * May be null; toJSON then omits jsapi_permission entirely rather than writing an empty array.
     */
    private List<String> jsApiPermission;

    public String getVirtualDomain() {
        return virtualDomain;
    }

    public void setVirtualDomain(String virtualDomain) {
        this.virtualDomain = virtualDomain;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getFailbackUrl() {
        return failbackUrl;
    }

    public void setFailbackUrl(String failbackUrl) {
        this.failbackUrl = failbackUrl;
    }

    public void setIs_enc_file(int is_enc_file) {
        this.is_enc_file = is_enc_file;
    }

    public String getH5AppId() {
        return h5AppId;
    }

    public void setH5AppId(String h5AppId) {
        this.h5AppId = h5AppId;
    }

    /**
     * The accessor name Source_Url differs in case from the field and from the JSON key
     * source_url.
     */
    public String getSource_Url() {
        return source_url;
    }

    public void setSource_Url(String source_url) {
        this.source_url = source_url;
    }

    public String getDiffUrl() {
        return diffUrl;
    }

    public void setDiffUrl(String diffUrl) {
        this.diffUrl = diffUrl;
    }

    public String getDiff_digest() {
        return diff_digest;
    }

    public void setDiff_digest(String diff_digest) {
        this.diff_digest = diff_digest;
    }

    public String getDiffContentCrc32() {
        return diffContentCrc32;
    }

    public void setDiffContentCrc32(String diffContentCrc32) {
        this.diffContentCrc32 = diffContentCrc32;
    }

    public String getSource_digest() {
        return source_digest;
    }

    public void setSource_digest(String source_digest) {
        this.source_digest = source_digest;
    }

    public String getDownLoadFlag() {
        return downLoadFlag;
    }

    public void setDownLoadFlag(String downLoadFlag) {
        this.downLoadFlag = downLoadFlag;
    }

    public void setRecentVer(String recentVer) {
        this.recentVer = recentVer;
    }

    public String getH5pkg_Type() {
        return h5pkg_Type;
    }

    public void setH5pkg_Type(String h5pkg_Type) {
        this.h5pkg_Type = h5pkg_Type;
    }

    public List<String> getJsApiPermission() {
        return jsApiPermission;
    }

    public void setJsApiPermission(List<String> jsApiPermission) {
        this.jsApiPermission = jsApiPermission;
    }

    /**
     * 转为缓存用的 JSON（键名与服务端字段一致，isSync 为布尔值）
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // put removes the key for a null value, so unset string fields are missing from the
            // cached JSON.
            json.put("virtualDomain", virtualDomain);
            // Written as the boolean key isSync; an unset value is false because the field is
            // primitive.
            json.put("isSync", sync);
            json.put("type", type);
            json.put("url", url);
            json.put("version", version);
            json.put("network", network);
            json.put("failbackUrl", failbackUrl);
            json.put("is_enc_file", is_enc_file);
            json.put("h5AppId", h5AppId);
            json.put("source_url", source_url);
            json.put("diffUrl", diffUrl);
            json.put("diff_digest", diff_digest);
            // From here on, several camelCase fields map to snake_case keys: diffContentCrc32 to
            // diff_content_crc32, downLoadFlag to download_flag and h5pkg_Type to h5pkg_type.
            json.put("diff_content_crc32", diffContentCrc32);
            json.put("source_digest", source_digest);
            json.put("download_flag", downLoadFlag);
            json.put("recentVer", recentVer);
            json.put("h5pkg_type", h5pkg_Type);
            if (jsApiPermission != null) {
                // An empty list gives an empty array; only a null list leaves the key out.
                json.put("jsapi_permission", new JSONArray(jsApiPermission));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
