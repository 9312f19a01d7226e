/*
 * Kinds of action button, each mapped by TitleBar to its own layout.
 */
package com.solviria.app.core.uicommon.titlebar.actionbtn;

public enum ActionBtnType {
    TEXT,
    IMAGE,
    BTN;
}
