package e;

import java.io.IOException;

/**
 * Thin interface under the short name of OkHttp's Callback.
 */
public interface g {
    /** onFailure */
    void a(f_2 call, IOException e);

    /** onResponse */
    void a(f_2 call, d0 response) throws IOException;
}
