// Stand-in for xUtils' HttpRequest: only its HttpMethod names are used.
package com.lidroid.xutils.http.client;

public final class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }

    private HttpRequest() {
    }
}
