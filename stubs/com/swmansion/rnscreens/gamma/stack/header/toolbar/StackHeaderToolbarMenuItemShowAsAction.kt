// Stand-in for react-native-screens' toolbar menu "show as action" option (not served by any
// registry); the values follow Android's MenuItem.SHOW_AS_ACTION_* flags.
package com.swmansion.rnscreens.gamma.stack.header.toolbar

import android.view.MenuItem

enum class StackHeaderToolbarMenuItemShowAsAction(val flag: Int) {
    NEVER(MenuItem.SHOW_AS_ACTION_NEVER),
    IF_ROOM(MenuItem.SHOW_AS_ACTION_IF_ROOM),
    ALWAYS(MenuItem.SHOW_AS_ACTION_ALWAYS),
}
