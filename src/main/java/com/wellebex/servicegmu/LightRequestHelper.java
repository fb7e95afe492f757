/*
 * Sends JSON POST requests to a service chosen by its service flag and passes the parsed JSON
 * response, or null on any failure, to a callback on the main thread. parseServiceGMU must run
 * first for the config's server entries to take precedence; until then serviceServers is null and
 * every lookup falls back to the License gateways. request wraps doRequest in a task that runs
 * either on a shared single-thread executor or on a fresh thread. getServerUrl and buildUrl
 * resolve the address, and readText drains the response stream.
 */
package com.wellebex.servicegmu;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.network.GMUServiceHelper;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 框架的服务请求：按服务标识找到服务地址，POST JSON 请求体，结果（JSON，失败为 null）在主线程回调。
 * <p>
 * 服务地址：service 配置中 config.servers.&lt;服务标识&gt; 优先；否则 "gmuconfgw" 用 License 的配置网关
 * （GMULicenseManager.getServerConfigGw），其他标识用 License 的网关（GMULicenseManager.getServerDnsGw）。
 * 请求地址为 服务地址/服务标识/接口名。
 */
public class LightRequestHelper {

    private static final String TAG = "servicegmu-LightRequestHelper";

    /**
     * Connect and read timeouts in milliseconds. A stalled request can hold the sequential queue
     * for up to about 10 s per phase, and every later request waits behind it.
     */
    private static final int TIMEOUT = 10000;

    private static LightRequestHelper mInstance;

    /**
     * 普通请求按顺序执行
     */
    private final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();

    /**
     * Results are posted through this handler, so onResult always runs on the main thread,
     * whichever worker thread finished the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * service 配置中的服务地址表
     */
    private JSONObject serviceServers;

    private LightRequestHelper() {
    }

    public static synchronized LightRequestHelper getInstance() {
        if (mInstance == null) {
            mInstance = new LightRequestHelper();
        }
        return mInstance;
    }

    /**
     * 读取 service 配置（config.servers）
     */
    public void parseServiceGMU() {
        // An exception is only logged and leaves serviceServers at its previous value. A missing
        // service config, or a config without a config/servers node, instead resets it to null.
        try {
            JSONObject serviceGmu = GmuManager.getInstance().loadGmuConfig("service");
            JSONObject config = serviceGmu == null ? null : serviceGmu.optJSONObject("config");
            serviceServers = config == null ? null : config.optJSONObject("servers");
        } catch (Exception e) {
            LogUtils.e(TAG, "service配置读取失败: " + e.getMessage());
        }
    }

    /**
     * @return License 中的 lightId，未加载 License 时为空
     */
    public String getLightId() {
        return GMULicenseManager.getInstance().getLightId();
    }

    public String getDeviceUUID() {
        return GMUServiceHelper.getInstance().getDeviceUUID();
    }

    /**
     * 服务标识对应的服务地址，没有时返回空
     */
    String getServerUrl(String serverFlag) {
        // optString with a null fallback yields null for an absent key, and the isEmpty check
        // below treats an empty string value the same way.
        String server = serviceServers == null ? null : serviceServers.optString(serverFlag, null);
        if (TextUtils.isEmpty(server)) {
            // Example: flag "gmuconfgw" with no servers entry resolves to the License config
            // gateway, and "flowgw" with no entry resolves to the DNS gateway. The gateway value
            // may itself be empty, and buildUrl then returns null.
            if ("gmuconfgw".equals(serverFlag)) {
                server = GMULicenseManager.getInstance().getServerConfigGw();
            } else {
                server = GMULicenseManager.getInstance().getServerDnsGw();
            }
        }
        return server;
    }

    /**
     * 拼出 服务地址/服务标识/接口名；api 为完整 http 地址时直接使用
     */
    String buildUrl(String serverFlag, String api) {
        // An absolute http or https api skips the server lookup and is returned unchanged, so
        // serverFlag is ignored in that case.
        if (api != null && (api.startsWith("http://") || api.startsWith("https://"))) {
            return api;
        }
        String server = getServerUrl(serverFlag);
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        StringBuilder builder = new StringBuilder(server);
        // Only one separator is ever inserted. Example: server "S" and flag "flowgw" give
        // "S/flowgw"; api "/notice/notice.json" then gives "S/flowgw/notice/notice.json". Server
        // "S/" with api "notice.json" gives "S/flowgw/notice.json".
        if (!server.endsWith("/")) {
            builder.append("/");
        }
        builder.append(serverFlag);
        // With a null or empty api, the URL ends at the service flag.
        if (!TextUtils.isEmpty(api)) {
            builder.append(api.startsWith("/") ? "" : "/").append(api);
        }
        return builder.toString();
    }

    /**
     * Default entry point, which queues the request on the sequential executor behind earlier
     * ones.
     */
    public void request(String serverFlag, String api, Map headers, JSONObject params, IGMUServiceCallback callback) {
        request(serverFlag, api, headers, params, false, callback);
    }

    /**
     * @param immediately true 时在单独线程立即执行（同步离线包等待中的请求），不排在其他请求之后
     */
    public void request(final String serverFlag, final String api, final Map headers, final JSONObject params,
                        boolean immediately, final IGMUServiceCallback callback) {
        // The blocking network call runs on the worker thread and only the result is handed to the
        // main thread. A null callback still performs the request.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final JSONObject result = doRequest(serverFlag, api, headers, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        };
        if (immediately) {
            // A new, unpooled thread per immediate request lets it start even while the single
            // executor is busy with earlier requests. The thread name includes the api.
            new Thread(task, "LightRequest-" + api).start();
        } else {
            requestExecutor.execute(task);
        }
    }

    private JSONObject doRequest(String serverFlag, String api, Map headers, JSONObject params) {
        // Every failure below returns null: an unresolvable address, a network error, an
        // unparseable body or an empty body. Callers cannot tell these apart from the result
        // alone.
        String url = buildUrl(serverFlag, api);
        if (TextUtils.isEmpty(url)) {
            LogUtils.e(TAG, "服务地址为空: serverFlag=" + serverFlag + ", api=" + api);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            LogUtils.d(TAG, "请求: " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Custom headers are set after Content-Type, so a map entry with that name replaces
            // it. Entries with a null key or null value are skipped, and the others are sent as
            // their toString text.
            if (headers != null) {
                for (Object entryObj : headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;
                    if (entry.getKey() != null && entry.getValue() != null) {
                        connection.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            }
            // A null params still sends "{}" as the body, encoded as UTF-8.
            byte[] body = (params == null ? new JSONObject() : params).toString().getBytes("UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();

            int code = connection.getResponseCode();
            // For status 400 and above the error stream is read, so a JSON error body is parsed
            // and returned as a result rather than null. getErrorStream can give null, which leads
            // to a null result.
            InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = readText(is);
            LogUtils.d(TAG, "响应: " + url + " code=" + code + " body=" + text);
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            // A body that is not a JSON object throws here and is caught as a failure, returning
            // null.
            return new JSONObject(text);
        } catch (Exception e) {
            LogUtils.e(TAG, "请求失败: " + url + " error=" + e.getMessage());
            return null;
        } finally {
            // disconnect runs on every path. connection is still null if the URL constructor
            // throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String readText(InputStream is) throws java.io.IOException {
        // A null stream, as getErrorStream can return, yields null text instead of an exception.
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            // The whole body is buffered before decoding, so a multibyte UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return bos.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws, and the exception still reaches
            // doRequest's catch.
            is.close();
        }
    }
}
