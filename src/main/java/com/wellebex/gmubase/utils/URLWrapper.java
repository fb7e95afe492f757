/*
 * Builds a configured URLConnection for one parsed URL. It applies timeout, headers, TLS settings,
 * redirects and method, and writes an optional body before returning the connection.
 */
package com.wellebex.gmubase.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 对 URL 建立连接，参数为 null 时取默认值
 */
public class URLWrapper {
    private final URL mUrl;

    public URLWrapper(String url) throws IOException {
        // A malformed address throws MalformedURLException, a subclass of IOException.
        mUrl = new URL(url);
    }

    /**
     * @param method          请求方法，null 为 GET
     * @param timeout         连接与读取超时（毫秒）
     * @param headers         请求头
     * @param body            请求体，非 null 时写出
     * @param contentType     请求体类型
     * @param followRedirects 是否跟随重定向
     * @param socketFactory   https 的 SSLSocketFactory
     * @param verifier        https 的主机名校验
     * @param proxy           代理
     */
    public URLConnection openConnection(String method, int timeout, Map<String, String> headers, byte[] body,
                                        String contentType, boolean followRedirects, SSLSocketFactory socketFactory,
                                        HostnameVerifier verifier, Proxy proxy) throws IOException {
        // openConnection only creates the object; every setting below must be applied before the
        // body write connects it.
        URLConnection connection = proxy == null ? mUrl.openConnection() : mUrl.openConnection(proxy);
        // The same value bounds connecting and each read; 0 means no limit.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Set after the header map, so it replaces any Content-Type given there.
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        // The socket factory and verifier apply only to https; for http they are ignored.
        if (connection instanceof HttpsURLConnection) {
            if (socketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            if (verifier != null) {
                ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
            }
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(followRedirects);
            // A method name that HttpURLConnection does not accept throws ProtocolException.
            http.setRequestMethod(method == null ? "GET" : method);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Getting the output stream connects and sends the headers, so the returned connection
            // has its request written and only the response remains to read.
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }
}
