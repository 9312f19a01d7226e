/*
 * An empty final class with no members or behavior.
 */
package com.solviria.app.di.lifecycle;

public final class LifecyclePlaceholder {
}
