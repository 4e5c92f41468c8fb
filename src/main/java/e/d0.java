package e;

import java.io.Closeable;

import okhttp3.Response;

/**
 * Thin class under the short name of OkHttp's Response: every call is handed on to the real one.
 */
public class d0 implements Closeable {
    final Response response;

    d0(Response response) {
        this.response = response;
    }

    /** body, null when there is none */
    public e0 a() {
        return response.body() == null ? null : new e0(response.body());
    }

    /** isSuccessful */
    public boolean r() {
        return response.isSuccessful();
    }

    /** code */
    public int n() {
        return response.code();
    }

    /** request, the last one after redirects */
    public b0 y() {
        return new b0(response.request());
    }

    @Override
    public void close() {
        response.close();
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
