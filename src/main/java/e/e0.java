package e;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Thin class under the short name of OkHttp's ResponseBody: every call is handed on to the real one.
 */
public class e0 {
    final ResponseBody body;

    e0(ResponseBody body) {
        this.body = body;
    }

    /** string */
    public String n() throws IOException {
        return body.string();
    }
}
