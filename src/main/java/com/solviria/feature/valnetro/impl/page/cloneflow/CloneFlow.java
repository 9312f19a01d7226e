/*
 * Declares an empty final class with no fields or methods.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow;

public final class CloneFlow {
}
