/*
 * Mutable book description holder whose level starts at 1.
 */
package app.foreground

class BookInfo {
    var name: String = ""
    var title: String = ""
    var summary: String = ""
    var level: Int = 1
    var tag: String = ""
}
