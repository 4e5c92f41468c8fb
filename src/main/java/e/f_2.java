package e;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Thin class under the short name of OkHttp's Call: every call is handed on to the real one.
 */
public class f_2 {
    final Call call;

    f_2(Call call) {
        this.call = call;
    }

    /** enqueue: the callback gets this same wrapper. */
    public void a(final g callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.a(f_2.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                callback.a(f_2.this, new d0(response));
            }
        });
    }

    /** execute */
    public d0 l() throws IOException {
        return new d0(call.execute());
    }
}
