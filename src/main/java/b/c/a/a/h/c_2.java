package b.c.a.a.h;

/**
 * Thin interface under the short name of play-services' OnCompleteListener.
 */
public interface c_2<T> {
    /** onComplete */
    void a(h<T> task);
}
