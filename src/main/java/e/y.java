package e;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Thin class under the short name of OkHttp's OkHttpClient: every call is handed on to the real one.
 * Its one addition is the backend-address setting, the system property backend.url.
 */
public class y {
    /** Hosts that the system property backend.url (e.g. http://127.0.0.1:8080) points elsewhere. */
    static final List<String> BACKEND_HOSTS = Arrays.asList("yapi-2.appspot.com", "music-api.example", "www.youtube.com");

    final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String backend = System.getProperty("backend.url");
            if (backend != null && !backend.isEmpty() && BACKEND_HOSTS.contains(request.url().host())) {
                HttpUrl to = HttpUrl.get(backend);
                request = request.newBuilder().url(request.url().newBuilder()
                        .scheme(to.scheme()).host(to.host()).port(to.port()).build()).build();
            }
            return chain.proceed(request);
        }
    }).build();

    /** newCall */
    public f_2 a(b0 request) {
        return new f_2(client.newCall(request.request));
    }
}
