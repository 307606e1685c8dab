package io.github.raltanix.codexbridge;

import android.webkit.ValueCallback;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Constructor parameters map to f$1 through f$15 in order, and onReceiveValue passes them in that
 * same order, followed by the received value.
 */
public final class MainActivity$$ExternalSyntheticLambda33 implements ValueCallback {
    public final MainActivity f$0;

    public final BooleanSupplier f$1;

    public final JSONObject f$10;

    public final String f$11;

    public final Runnable f$12;

    public final boolean f$13;

    public final String f$14;

    public final String f$15;

    public final BooleanSupplier f$2;

    public final BooleanSupplier f$3;

    public final Runnable f$4;

    public final String f$5;

    public final String f$6;

    public final DeviceBinding.Credential f$7;

    public final String f$8;

    public final String f$9;

    public MainActivity$$ExternalSyntheticLambda33(MainActivity activity, BooleanSupplier firstCheck, BooleanSupplier secondCheck, BooleanSupplier thirdCheck, Runnable firstAction, String firstText, String secondText, DeviceBinding.Credential credential, String thirdText, String fourthText, JSONObject payload, String fifthText, Runnable secondAction, boolean flag, String sixthText, String seventhText) {
        this.f$0 = activity;
        this.f$1 = firstCheck;
        this.f$2 = secondCheck;
        this.f$3 = thirdCheck;
        this.f$4 = firstAction;
        this.f$5 = firstText;
        this.f$6 = secondText;
        this.f$7 = credential;
        this.f$8 = thirdText;
        this.f$9 = fourthText;
        this.f$10 = payload;
        this.f$11 = fifthText;
        this.f$12 = secondAction;
        this.f$13 = flag;
        this.f$14 = sixthText;
        this.f$15 = seventhText;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // A value that is not a Boolean throws ClassCastException here; a null value is passed on
        // as null.
        this.f$0._lambda$moveChannel$34$io_github_raltanix_codexbridge_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, (Boolean) value);
    }
}
