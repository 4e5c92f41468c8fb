package b.c.a.a.h;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Thin class under the short name of play-services' Task: every call is handed on to the real one.
 */
public class h<T> {
    final Task<T> task;

    public h(Task<T> task) {
        this.task = task;
    }

    /** isSuccessful */
    public boolean e() {
        return task.isSuccessful();
    }

    /** getResult */
    public T b() {
        return task.getResult();
    }

    /** addOnCompleteListener: the listener gets this same wrapper. */
    public h<T> a(final c_2<T> listener) {
        task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> t) {
                listener.a(h.this);
            }
        });
        return this;
    }
}
