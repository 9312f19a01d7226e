// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; opt-in marker for experimental API.
package org.readium.r2.shared

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.TYPEALIAS, AnnotationTarget.CONSTRUCTOR)
public annotation class ExperimentalReadiumApi
