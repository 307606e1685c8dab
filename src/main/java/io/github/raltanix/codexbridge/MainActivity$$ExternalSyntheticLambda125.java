package io.github.raltanix.codexbridge;

import android.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * f$0 holds the activity; run() passes f$1 to f$5 unchanged, in field order, to its
 * _lambda$inbox$104 method.
 */
public final class MainActivity$$ExternalSyntheticLambda125 implements Runnable {
    public final MainActivity f$0;

    public final String f$1;

    public final JSONObject f$2;

    public final String f$3;

    public final JSONArray f$4;

    public final Dialog f$5;

    public MainActivity$$ExternalSyntheticLambda125(MainActivity activity, String firstText, JSONObject payload, String secondText, JSONArray items, Dialog dialog) {
        this.f$0 = activity;
        this.f$1 = firstText;
        this.f$2 = payload;
        this.f$3 = secondText;
        this.f$4 = items;
        this.f$5 = dialog;
    }

    @Override
    public final void run() {
        this.f$0._lambda$inbox$104$io_github_raltanix_codexbridge_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
