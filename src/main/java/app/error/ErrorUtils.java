/*
 * Lets callers outside app.error read an ErrorSource's protected Throwable.
 */
package app.error;

/**
 * {@link ErrorSource} 工具类。
 */
public final class ErrorUtils {

    /**
     * 获取原始异常。
     */
    public static Throwable unwrapThrowable(ErrorSource source) {
        return source.getThrowable();
    }

}
