/*
 * Its name becomes the innermost directory segment.
 */
package storage.dirs

interface BusinessKey {
    val name: String
}
