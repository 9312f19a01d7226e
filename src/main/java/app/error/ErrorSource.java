/*
 * Abstract base for objects that can hand back an underlying Throwable.
 */
package app.error;

/**
 * 可提供异常的地方。
 */
public abstract class ErrorSource {

    protected ErrorSource() {
    }

    /**
     * 获取原始异常。
     */
    protected abstract Throwable getThrowable();

}
