/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog of the material-dialogs library, which
 * no repository serves for androidx. Built on AppCompat's AlertDialog, with only the builder
 * members that the app's code calls: title, content, two buttons with their colours and
 * callbacks, auto-dismiss and cancelable.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Unlike the library's MaterialDialog, which is itself a Dialog, this class only wraps an
 * AlertDialog and exposes none of its methods, so a button callback gets an object it cannot
 * dismiss, hide or query.
 */
public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    private final AlertDialog dialog;

    private MaterialDialog(Builder builder) {
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context)
                .setCancelable(builder.cancelable);
        if (builder.title != null) alert.setTitle(builder.title);
        if (builder.content != null) alert.setMessage(builder.content);
        // The buttons get their listeners after show(), so that a button can leave the dialog
        // open when autoDismiss is off.
        if (builder.positiveText != null) alert.setPositiveButton(builder.positiveText, null);
        if (builder.negativeText != null) alert.setNegativeButton(builder.negativeText, null);
        dialog = alert.create();
        dialog.setOnShowListener(d -> {
            bind(DialogInterface.BUTTON_POSITIVE, DialogAction.POSITIVE, builder.positiveColor, builder.onPositive, builder.autoDismiss);
            bind(DialogInterface.BUTTON_NEGATIVE, DialogAction.NEGATIVE, builder.negativeColor, builder.onNegative, builder.autoDismiss);
        });
    }

    private void bind(int whichButton, DialogAction action, Integer color, SingleButtonCallback callback, boolean autoDismiss) {
        Button button = dialog.getButton(whichButton);
        if (button == null) {
            return;
        }
        if (color != null) {
            button.setTextColor(color);
        }
        button.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick(this, action);
            }
            if (autoDismiss) {
                dialog.dismiss();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private Integer positiveColor;
        private Integer negativeColor;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private boolean autoDismiss = true;
        private boolean cancelable = true;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(@StringRes int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(@StringRes int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder positiveText(@StringRes int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(@StringRes int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder positiveColor(@ColorInt int color) {
            positiveColor = color;
            return this;
        }

        public Builder negativeColor(@ColorInt int color) {
            negativeColor = color;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(@NonNull SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        /**
         * True (the default): a button closes the dialog after its callback.
         */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog materialDialog = new MaterialDialog(this);
            materialDialog.dialog.show();
            return materialDialog;
        }
    }
}
