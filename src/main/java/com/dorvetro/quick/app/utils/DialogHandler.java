/*
 * Shows a confirmation dialog with a positive and a negative button, each of which runs the
 * Runnable passed in for it.
 */
package com.dorvetro.quick.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogHandler{

    /**
     * These hold the callbacks from the latest Confirm call, and the listeners read them at click
     * time, so a later Confirm on the same instance replaces the actions of a dialog still
     * showing.
     */
    public Runnable ans_true=null;
    public Runnable ans_false=null;
    public boolean Confirm(Activity context,
                           String title,
                           String message,
                           String negative,
                           String positive,
                           Runnable function_if_true,
                           Runnable function_if_false){
        ans_true=function_if_true;
        ans_false=function_if_false;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // With cancel off, the user can leave the dialog only through one of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A null runnable makes this click throw NullPointerException; the same holds for
                // the negative button.
                ans_true.run();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ans_false.run();
            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
        // Always returns true at once, before the user answers; the choice arrives only through
        // the runnables.
        return true;
    }
}
