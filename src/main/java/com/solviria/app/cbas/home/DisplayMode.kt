/*
 * Two display layouts, grid and list, each paired with its lowercase string value.
 */
package com.solviria.app.cbas.home

enum class DisplayMode(val value: String) {
    GRID("grid"),
    LIST("list");
}
