/*
 * Stand-in for com.afollestad.materialdialogs.DialogAction of the material-dialogs library, which
 * no repository serves for androidx. Only what the app's code uses: which button was pressed.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
