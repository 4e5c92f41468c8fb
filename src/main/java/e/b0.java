package e;

import okhttp3.Request;

/**
 * Thin class under the short name of OkHttp's Request: every call is handed on to the real one.
 */
public class b0 {
    final Request request;

    b0(Request request) {
        this.request = request;
    }

    /** url */
    public v h() {
        return new v(request.url());
    }

    @Override
    public String toString() {
        return request.toString();
    }

    /**
     * Thin class under the short name of OkHttp's Request.Builder.
     */
    public static class a_2 {
        final Request.Builder builder = new Request.Builder();

        /** url */
        public a_2 a(v url) {
            builder.url(url.url);
            return this;
        }

        /** url */
        public a_2 b(String url) {
            builder.url(url);
            return this;
        }

        /** build */
        public b0 a() {
            return new b0(builder.build());
        }
    }
}
