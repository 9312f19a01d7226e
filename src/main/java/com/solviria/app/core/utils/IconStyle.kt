/*
 * Three icon style choices; nothing here attaches behavior to them.
 */
package com.solviria.app.core.utils

enum class IconStyle {
    Auto,
    Dark,
    Light
}
