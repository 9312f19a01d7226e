/*
 * Single-method boolean test over one value of type T.
 */
package app.util;

import android.annotation.SuppressLint;

@SuppressLint("UnknownNullness")
public interface Predicate<T> {

    boolean test(T t);
}
