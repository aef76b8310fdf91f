/*
 * Defines a host-replaceable HTTP transport: implementations supply only request, and the GET and
 * JSON POST helpers call it with a fixed method.
 */
package com.privebex.sdk.net;

import java.util.Map;

/** 宿主可替换的 HTTP 传输端口 */
public interface HttpTransportPort {
    HttpResult request(String method, String url, Map<String, String> headers, String body);

    default HttpResult get(String url, Map<String, String> headers) {
        return request("GET", url, headers, null);
    }

    default HttpResult postJson(String url, Map<String, String> headers, String bodyJson) {
        // Adds the JSON content type only when the caller has not set one. A null header map is
        // passed on unchanged, and a non-null map must be mutable.
        if (headers != null && !headers.containsKey("Content-Type")) headers.put("Content-Type", "application/json");
        return request("POST", url, headers, bodyJson);
    }
}
