/*
 * Declares an empty final class with no members or behavior.
 */
package com.solviria.app.core.utils;

public final class EmptyUtils {
}
