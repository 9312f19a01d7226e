/*
 * Declares an empty final class with no members or behaviour.
 */
package app.binding3;

public final class DataBinderMapper {}
