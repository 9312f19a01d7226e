package function;

/** Consumer that may rethrow the value it receives (IoUtils.closeQuietly's close-error callback). */
public interface ThrowingConsumer<E extends Throwable> {
    void accept(E e) throws E;
}
