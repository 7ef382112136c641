/*
 * Value object pairing an action string with an optional Intent, plus the action names it carries.
 */
package com.dorvetro.quick.app.utils;

import android.content.Intent;

public class Message {
    public String action;
    public Intent intent;

    /**
     * The intent stays null with this constructor, so readers must check it before use.
     */
    public Message(String action) {
        this.action = action;
    }
    public Message(String action, Intent intent) {
        this.action = action;
        this.intent = intent;
    }

    public static final String ACTION_SCREEN_CAPTURE = "action.screen_capture";
    public static final String ACTION_INIT_BUTTON = "action.init_button";
    public static final String ACTION_DELETE_ROW = "action.delete_row";
    public static final String ACTION_UPDATE_LIST = "action.update_list";
    public static final String ACTION_SHARE = "action.share";
    public static final String ACTION_DESTROY_ACTION_MODE = "action.destroy_action_mode";
}
