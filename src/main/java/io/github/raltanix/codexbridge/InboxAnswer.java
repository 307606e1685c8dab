package io.github.raltanix.codexbridge;

import android.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands what the gateway answered for the inbox, unchanged, to the activity's showInbox method on
 * the UI thread.
 */
public final class InboxAnswer implements Runnable {
    public final MainActivity activity;

    public final String subject;

    public final JSONObject payload;

    public final String error;

    public final JSONArray items;

    public final Dialog dialog;

    public InboxAnswer(MainActivity activity, String subject, JSONObject payload, String error, JSONArray items, Dialog dialog) {
        this.activity = activity;
        this.subject = subject;
        this.payload = payload;
        this.error = error;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.activity.showInbox(this.subject, this.payload, this.error, this.items, this.dialog);
    }
}
