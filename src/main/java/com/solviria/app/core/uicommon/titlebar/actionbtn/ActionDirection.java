/*
 * The side of the title bar that holds an action view.
 */
package com.solviria.app.core.uicommon.titlebar.actionbtn;

public enum ActionDirection {
    LEFT,
    RIGHT;
}
