package e;

import okhttp3.HttpUrl;

/**
 * Thin class under the short name of OkHttp's HttpUrl: every call is handed on to the real one.
 */
public class v {
    final HttpUrl url;

    v(HttpUrl url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url.toString();
    }

    /**
     * Thin class under the short name of OkHttp's HttpUrl.Builder.
     */
    public static class a_2 {
        final HttpUrl.Builder builder = new HttpUrl.Builder();

        /** scheme */
        public a_2 f(String scheme) {
            builder.scheme(scheme);
            return this;
        }

        /** host */
        public a_2 d(String host) {
            builder.host(host);
            return this;
        }

        /** addPathSegment */
        public a_2 a(String segment) {
            builder.addPathSegment(segment);
            return this;
        }

        /** addPathSegments */
        public a_2 b(String segments) {
            builder.addPathSegments(segments);
            return this;
        }

        /** addQueryParameter */
        public a_2 a(String name, String value) {
            builder.addQueryParameter(name, value);
            return this;
        }

        /** build */
        public v a() {
            return new v(builder.build());
        }
    }
}
