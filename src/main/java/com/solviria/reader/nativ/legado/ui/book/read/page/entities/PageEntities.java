/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities;

public final class PageEntities {
}
