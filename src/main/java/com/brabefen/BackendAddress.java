package com.brabefen;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The backend-address setting, the system property backend.url (e.g. http://127.0.0.1:8080).
 * With it set, requests to the hosts named in BACKEND_HOSTS go to that scheme, host and port
 * instead; unset, they go to the code's own hosts. Each OkHttpClient of the app carries it.
 */
public class BackendAddress implements Interceptor {
    /** Hosts that the system property backend.url (e.g. http://127.0.0.1:8080) points elsewhere. */
    static final List<String> BACKEND_HOSTS = Arrays.asList("yapi-2.appspot.com", "music-api.example", "www.youtube.com");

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
}
