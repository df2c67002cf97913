/*
 * Status and body text of one HTTP call. Success means a 2xx status, and parseBody reads the body
 * as JSON into the given type with Gson.
 */
package com.lanbeto.ads.util;

import com.google.gson.Gson;

public class HttpResponse {
    private final int status;
    private final String body;

    public HttpResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    public String getBody() {
        return body;
    }

    public <T> T parseBody(Class<T> type) {
        return new Gson().fromJson(body, type);
    }
}
