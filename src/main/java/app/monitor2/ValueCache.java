/*
 * Loads a stored value with a fallback, and saves a new one.
 */
package app.monitor2;

public interface ValueCache<T> {

    T load(T def);

    void save(T v);

}
