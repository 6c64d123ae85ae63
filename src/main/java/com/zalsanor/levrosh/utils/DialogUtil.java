/*
 * Builds, but does not show, an alert with a title, a message and one OK button whose null
 * listener leaves the dialog to dismiss itself.
 */
package com.zalsanor.levrosh.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {
    public static AlertDialog createDialog(String title, String message, Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
